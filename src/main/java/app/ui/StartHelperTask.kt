package app.ui

import app.bridge.SystemBridge
import com.fenvevia.smarttravel.services.SentryService

/**
 * Task that hands the helper's start command, built for the service, to SystemBridge.
 */
internal class StartHelperTask(private val context: SentryService) : () -> Unit {
    override fun invoke() {
        SystemBridge.invokeCommands(context, AppFlags.helperCommand(context))
    }
}
