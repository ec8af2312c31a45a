/*
 * Shows a panorama initialisation error to the user. A NullPointerException, whether thrown
 * directly or given as the cause, maps to the panorama-not-found string. Any other error puts its
 * full stack trace into the failed-to-init message.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import android.provider.Settings
import android.view.WindowManager
import com.fenvevia.smarttravel2.R
import app.ui.showAlertDialogTitled
import app.ui.showLongToast

// 初始化错误
internal class InitErrorToast(private val e: Throwable): () -> Unit {
    override fun invoke() {
        val app = ActivityThread.currentApplication()
        val errorMsg = if (e is NullPointerException || e.cause is NullPointerException) {
            app.getString(R.string.panorama_not_found)
        } else {
            app.getString(R.string.failed_to_init_panorama, e.stackTraceToString())
        }

        // With overlay permission, the message appears as an application-overlay alert dialog;
        // without it, a long toast is shown instead.
        if (Settings.canDrawOverlays(app)) {
            app.showAlertDialogTitled(errorMsg, windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        } else {
            showLongToast(app, errorMsg,)
        }
    }
}
