/*
 * Shows the first-run guide and sends its four buttons through one listener to onButtonClick,
 * which dispatches by the clicked view. The shell test runs a command through SystemBridge on a
 * worker thread behind a progress dialog, then hands the exit code back to the main thread through
 * GuideShellTestRunnable. Confirm is accepted only with the agreement box checked; it stores and
 * flushes the Initialized property before finishing with RESULT_OK. Exit finishes without setting
 * a result.
 */
package com.fenvevia.smarttravel.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.bridge.SystemBridge
import app.ui.showConfirmDialog
import app.ui.showShortToastRes
import com.fenvevia.smarttravel.databinding.ActivityGuideBinding
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import config.PropertyStore
import logging.Logger
import logging.ErrorReporter
import kotlin.concurrent.thread

/**
 * First-run guide: agree to the terms, turn on ADB and test the shell, then confirm. Started by
 * RecordsFragment for result 123; only confirm returns RESULT_OK.
 */
class GuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val listener = GuideClickListener(this, binding)
        listOf(binding.confirm, binding.exit, binding.requireOpenAdb, binding.requireOpenShellTest)
            .forEach { it.setOnClickListener(listener) }
    }

    /** Runs a shell command through the bridge off the main thread; the outcome closes the dialog. */
    private fun requireOpenShellTest() {
        // Indeterminate and not cancelable, so the screen stays blocked until the result runnable
        // closes it.
        val dialog = ProgressDialog.show(this, null, getString(R.string.please_do_not_touch), true, false)
        thread {
            // id is a short command whose exit code shows whether the bridge works: 0 on success,
            // -1 when the daemon can't be reached.
            val code = SystemBridge.invokeCommands(this, arrayOf("id"))
            Logger.log("shell测试结果：$code")
            runOnUiThread(GuideShellTestRunnable(dialog, this, code))
        }
    }

    private fun requireOpenAdb() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }.onFailure {
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
            // ActivityNotFoundException picks one message; any other failure picks the second.
            showConfirmDialog(
                if (it is ActivityNotFoundException) R.string.failed_to_start_adb_activity
                else R.string.failed_to_start_adb_activity2
            )
        }
    }

    companion object {
        @JvmStatic
        fun onButtonClick(binding: ActivityGuideBinding, activity: GuideActivity, view: View) {
            when (view) {
                binding.confirm -> {
                    // Returns before anything is stored, so the guide stays open.
                    if (!binding.agreed.isChecked) {
                        activity.showShortToastRes(R.string.attention)
                        return
                    }
                    PropertyStore.setProperty(true, "Initialized")
                    // Flushed before finishing so the flag is written when the result reaches the
                    // caller.
                    PropertyStore.flush()
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                binding.exit -> activity.finish()
                binding.requireOpenAdb -> activity.requireOpenAdb()
                binding.requireOpenShellTest -> activity.requireOpenShellTest()
            }
        }
    }
}
