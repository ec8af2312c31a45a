package app.ui

import android.content.Context
import app.bridge.SystemBridge

/**
 * Task that hands the helper's start command, built for context, to SystemBridge.
 */
internal class RestartHelperTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        SystemBridge.invokeCommands(context, AppFlags.helperCommand(context))
    }
}
