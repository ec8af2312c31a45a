package app.reflect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui.AppFlags
import logging.Logger
import kotlin.concurrent.withLock

/** App side of the helper's start: takes the helper's binder, watches it for the helper's death and acknowledges it. */
class BinderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val binder = intent.extras?.getBinder(EXTRA_BINDER) ?: return
        Logger.log("收到KingAnaconda通讯binder")
        AppFlags.binderLock.withLock {
            AppFlags.communicationBinder = binder
        }
        binder.linkToDeath(BinderDeathRecipient(context.applicationContext, 1), 0)
        FileTransferBinder.BinderClient.notifyBinder(binder, context.packageName, true)
    }

    companion object {
        const val EXTRA_BINDER = "binder"
    }
}
