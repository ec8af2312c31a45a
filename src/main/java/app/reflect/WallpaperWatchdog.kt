package app.reflect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import logging.Logger

/**
 * The helper process, started with shell rights by [app.ui.AppFlags.helperCommand]: serves
 * [FileTransferBinder] to the app and watches the sentry wallpaper service for it.
 */
class WallpaperWatchdog : ServiceBase(Context.WALLPAPER_SERVICE) {
    internal val binder = FileTransferBinder(this)

    /** Hands the binder to the app; the explicit broadcast also brings up the app's process when it is gone. */
    override fun onServiceRun() {
        running = this
        val extras = Bundle()
        extras.putBinder(BinderReceiver.EXTRA_BINDER, binder)
        application.sendBroadcast(Intent().setClassName(PACKAGE, BinderReceiver::class.java.name).putExtras(extras))
        Logger.log("已发送通讯binder")
    }

    fun announceStarted() {
        Logger.log("主进程已接收通讯binder，KingAnaconda已启动")
    }

    fun killProcess() {
        Logger.log("收到结束命令")
        Process.killProcess(Process.myPid())
    }

    companion object {
        private const val PACKAGE = "com.fenvevia.smarttravel2"

        @Volatile
        internal var running: WallpaperWatchdog? = null
    }
}

fun main() = WallpaperWatchdog().runService()
