package app.reflect

import android.app.WallpaperManager
import android.os.UserHandle
import logging.Logger

/** Helper side: restarts the sentry service by setting its live wallpaper anew, which makes the system bind it again. */
object WallpaperRestarter {
    fun restart() {
        Logger.log("重启哨兵壁纸服务")
        val service = WallpaperServiceFetcher.service()
        service.clearWallpaper("com.android.shell", WallpaperManager.FLAG_SYSTEM, UserHandle.myUserId())
        service.setWallpaperComponent(WallpaperServiceFetcher.SENTRY_SERVICE)
    }
}
