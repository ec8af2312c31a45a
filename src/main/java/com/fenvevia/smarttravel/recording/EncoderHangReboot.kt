/*
 * Callback for a hang during encoder initialisation. It logs the hang and sends a reboot broadcast
 * from the current application. A failure to send is passed to the crash reporter only when
 * ErrorReporter.shouldReport accepts it; otherwise it is dropped.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import android.content.Intent
import com.tencent.bugly.crashreport.CrashReport
import logging.Logger
import logging.ErrorReporter

// 初始化错误
internal class EncoderHangReboot(recorder: PanoramaRecorder): () -> Unit {
    override fun invoke() {
        Logger.log("初始化编码器卡死，直接发起重启系统")
        runCatching {
            ActivityThread.currentApplication().sendBroadcast(Intent("android.intent.action.AUTOHAL_REBOOT"),)
        }.exceptionOrNull()?.let {
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
        }
    }
}
