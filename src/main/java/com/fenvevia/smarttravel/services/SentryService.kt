package com.fenvevia.smarttravel.services

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.ui.MainThread
import app.ui.StartHelperTask
import com.fenvevia.smarttravel.recording.PanoramaRecorder
import com.fenvevia.smarttravel2.R
import config.AppSettings
import logging.Logger
import kotlin.concurrent.thread

/**
 * @属性：全景监控服务
 * The app's live wallpaper, also started by [start]: while it lives, the panorama recording into
 * the videos folder runs. Its surface shows the logo when ShowLogoOnWallpaper is on.
 */
class SentryService : WallpaperService() {
    override fun onCreate() {
        super.onCreate()
        Logger.log("全景监控服务已启动")
        alive = this
        thread(block = StartHelperTask(this))
        PanoramaRecorder.startRecording(PanoramaRecorder.videoDir)
    }

    override fun onDestroy() {
        Logger.log("全景监控服务已销毁")
        alive = null
        PanoramaRecorder.stopRecording()
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine = LogoEngine()

    inner class LogoEngine : Engine() {
        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            draw(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) {
                draw(surfaceHolder)
            }
        }

        private fun draw(holder: SurfaceHolder) {
            val canvas = holder.lockCanvas() ?: return
            canvas.drawColor(Color.BLACK)
            if (AppSettings.showLogoOnWallpaper) {
                val logo = getDrawable(R.drawable.ic_logo)
                if (logo != null) {
                    val size = minOf(canvas.width, canvas.height) / 3
                    val left = (canvas.width - size) / 2
                    val top = (canvas.height - size) / 2
                    logo.setBounds(left, top, left + size, top + size)
                    logo.draw(canvas)
                }
            }
            holder.unlockCanvasAndPost(canvas)
        }
    }

    companion object {
        @Volatile
        private var alive: SentryService? = null

        val isAlive: Boolean get() = alive != null

        /**
         * Starts sentry mode: a live service restarts recording once the main thread is free (Setup's
         * Save stores its settings after this call), otherwise the service is started (and records
         * once created). Keeping it the live wallpaper needs shell rights: the helper
         * process does that (WallpaperServiceFetcher).
         * byUser: started by the user (Setup's Save) rather than by boot or keep-alive.
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, byUser: Boolean = false) {
            Logger.log(if (byUser) "手动启动全景监控服务" else "自动启动全景监控服务")
            if (alive != null) {
                MainThread.mainHandler.post { PanoramaRecorder.startRecording(PanoramaRecorder.videoDir) }
            } else {
                context.startService(Intent(context, SentryService::class.java))
            }
        }

        @JvmStatic
        fun stopAll() {
            Logger.log("停止全景监控")
            PanoramaRecorder.stopRecording()
        }
    }
}
