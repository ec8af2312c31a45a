/*
 * Builds a VideoRecorder for the given file and wires its hang, restart-request and file-ready
 * callbacks to the panorama recorder. It then installs the recorder and starts the handler thread.
 * The frame rate is reduced only when parking and reduceFPSWhenPowerOff are both true.
 */
package com.fenvevia.smarttravel.recording

import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import logging.Logger
import logging.ErrorReporter
import java.io.File

internal class StartRecordingAction(private val file: File,
                                    private val parking: Boolean): () -> Unit {
    override fun invoke() {
        Logger.log("启动全景录制")
        val recorder = PanoramaRecorder
        val result = runCatching {
            val videoRecorder = VideoRecorder(file,parking && AppSettings.reduceFPSWhenPowerOff,
                EncoderHangReboot(recorder))
            videoRecorder.onRestartRequest = RestartStopAction(recorder)

            videoRecorder.onFileReady = StorageCheckOnFileReady(recorder, videoRecorder,)

            // The new recorder is stored on PanoramaRecorder before startHandleThread is called.
            PanoramaRecorder.videoRecorder = videoRecorder

            recorder.startHandleThread()
        }
        result.exceptionOrNull()?.let {
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
        }
        // Any exception in the block, including one from startHandleThread, ends up here after the
        // optional crash report, and the recording flag is cleared.
        if (result.exceptionOrNull() != null) {
            Logger.log("初始化编码器出错")
            PanoramaRecorder.clearRecordingFlag()
        }
    }
}
