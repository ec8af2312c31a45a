package app.reflect

import android.content.Context
import android.os.IBinder
import app.ui.AppFlags
import app.ui.RestartHelperTask
import logging.Logger
import kotlin.concurrent.thread

internal class BinderDeathRecipient(
    private val target: Any,
    private val kind: Int,
) : IBinder.DeathRecipient {
    override fun binderDied() {
        when (kind) {
            0 -> {
                val binder = target as FileTransferBinder
                Logger.log("\u4E3B\u8FDB\u7A0B\u88ABkill\uFF0C\u5C1D\u8BD5\u62C9\u8D77")
                binder.service.onServiceRun()
            }
            else -> {
                val context = target as Context
                AppFlags.binderLock.lock()
                try {
                    AppFlags.communicationBinder = null
                } finally {
                    AppFlags.binderLock.unlock()
                }
                Logger.log("KingAnaconda\u88ABkill\uFF0C\u5C1D\u8BD5\u91CD\u65B0\u542F\u52A8")
                thread(block = RestartHelperTask(context))
            }
        }
    }
}
