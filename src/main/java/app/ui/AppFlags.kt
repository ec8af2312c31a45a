package app.ui

import android.content.Context
import android.os.IBinder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

object AppFlags {
    // The sentry service is up and the recorder is starting or recording.
    fun isSentryRunning(context: Context): Boolean = isServiceEnabled(context) &&
        (com.fenvevia.smarttravel.recording.PanoramaRecorder.recording ||
            com.fenvevia.smarttravel.recording.PanoramaRecorder.previewing)

    // The sentry wallpaper service is alive (the system destroys it when it stops being the wallpaper).
    fun isServiceEnabled(context: Context): Boolean =
        com.fenvevia.smarttravel.services.SentryService.isAlive

    // The car's power is off (parked): the bodywork device reports system state 0.
    fun isEngineOff(): Boolean = runCatching {
        android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
            .getInstance(android.app.ActivityThread.currentApplication()).autoSystemState == 0
    }.getOrDefault(false)

    // No storage toasts while parked: nobody is in the car to see them.
    fun isSilentMode(): Boolean = isEngineOff()

    val binderLock = ReentrantLock()

    // The helper's FileTransferBinder, handed over by its broadcast (app.reflect.BinderReceiver).
    @Volatile
    var communicationBinder: IBinder? = null

    var nullBinderCount = 0

    // Starts the helper process through the shell off the calling thread.
    fun startService(context: Context) {
        thread {
            app.bridge.SystemBridge.invokeCommands(context, helperCommand(context))
        }
    }

    // The shell command that starts the helper process from this app's APK.
    fun helperCommand(context: Context): Array<String> = arrayOf(
        "app_process -Djava.class.path=${context.applicationInfo.sourceDir} /system/bin " +
            "app.reflect.WallpaperWatchdogKt >/dev/null 2>&1 &"
    )
}
