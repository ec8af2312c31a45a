package app.ui

import android.content.Context
import app.bridge.SystemBridge

/**
 * Task that hands the share-logs command built for context to SystemBridge.
 */
internal class ShareLogsTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        SystemBridge.invokeCommands(context, AppFlags.shareLogsCommand(context))
    }
}
