package launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.ui.MainThread
import app.ui.showConfirmDialog
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import logging.Logger
import logging.ErrorReporter

/**
 * Launches what [target] names: a "package/class" component, else a package's launcher activity.
 * May be called off the main thread; a failure is shown in a dialog on the main thread.
 */
fun openRz(context: Context, target: String) {
    runCatching {
        val intent = ComponentName.unflattenFromString(target)?.let { Intent().setComponent(it) }
            ?: context.packageManager.getLaunchIntentForPackage(target)
            ?: throw ActivityNotFoundException(target)
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        Logger.log("启动失败：$it")
        if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
            CrashReport.postCatchedException(it)
        }
        MainThread.runOnMainThread {
            context.showConfirmDialog(
                if (it is ActivityNotFoundException) R.string.failed_to_start_start_manager
                else R.string.failed_to_start_start_manager2
            )
        }
    }
}
