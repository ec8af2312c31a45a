package app.reflect

import android.app.IWallpaperManager
import android.content.ComponentName
import android.content.Context
import config.AppSettings
import logging.Logger

/** Helper side: keeps the sentry service (a live wallpaper, where the recorder runs) the current wallpaper. */
object WallpaperServiceFetcher {
    val SENTRY_SERVICE = ComponentName("com.fenvevia.smarttravel2", "com.fenvevia.smarttravel.services.SentryService")

    /** The system's wallpaper service, called directly with the helper's shell rights. */
    fun service() = ServiceBase.getRemoteService(IWallpaperManager::class.java, Context.WALLPAPER_SERVICE) as IWallpaperManager

    /** With sentry mode on, sets the sentry service as the live wallpaper again when another one took its place. */
    fun fetch(context: Context) {
        runCatching {
            val service = service()
            if (AppSettings.sentryModeEnabled && service.getWallpaperInfo(context.userId)?.component != SENTRY_SERVICE) {
                Logger.log("哨兵壁纸未运行，重新设置")
                service.setWallpaperComponent(SENTRY_SERVICE)
            }
        }.onFailure { Logger.log("设置哨兵壁纸失败：$it") }
    }
}
