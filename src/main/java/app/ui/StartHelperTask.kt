package app.ui

import app.bridge.SystemBridge
import com.fenvevia.smarttravel.services.SentryService

/**
 * Task that hands the helper's start command, built for the service, to SystemBridge.
 */
internal class StartHelperTask(service: SentryService) : () -> Unit {
    private val context = service

    override fun invoke() {
        SystemBridge.invokeCommands(context, AppFlags.helperCommand(context))
    }
}
