/*
 * Runs after each video file is finished. It queues a storage check on PanoramaRecorder's
 * executor. When saveOnSdcard is on, it also queues a task with the finished file's path and an
 * argument of 5. The check frees space by deleting from the output path. If that still fails, it
 * posts a toast unless silent mode is on, and then stops recording.
 */
package com.fenvevia.smarttravel.recording

import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import logging.Logger
import app.ui.AppFlags
import app.ui.MainThread
import app.ui.freeSpaceByDeleting
import logging.ErrorReporter
import java.io.File

// 视频文件生成后
internal class StorageCheckOnFileReady(private val recorder: PanoramaRecorder, private val videoRecorder: VideoRecorder): (File) -> Unit {
    override fun invoke(lastFile: File) {
        PanoramaRecorder.executor.execute(storageCheck)

        val paths = arrayOf(lastFile.absolutePath)
        if (AppSettings.saveOnSdcard) {
            PanoramaRecorder.executor.execute(ArgumentTaskRunnable(paths, 5))
        }
    }

    /**
     * This runnable is initialised during construction, so it is ready before invoke runs even
     * though it is declared below invoke. It is reused for every file, and its exceptions are
     * caught inside it and may go to the crash reporter.
     */
    private val storageCheck = Runnable {
        runCatching {
            if (!PanoramaRecorder.outputPath.freeSpaceByDeleting()) {
                if (!AppFlags.isSilentMode()) {
                    MainThread.runOnMainThread(StorageFullToastMain)
                }

                Logger.log("内部空间仍然不足，停止录制")

                recorder.stopRecording()
            }
            recorder.isStorageEnough()
        }.exceptionOrNull()?.let {
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
        }
    }
}
