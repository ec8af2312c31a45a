package app.ui

import android.content.Context
import android.os.IBinder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

object AppFlags {
    // ---- sentry side (owned by the sentry-mode helper) ----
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

    fun isEmpty(): Boolean = isEngineOff()

    // ---- helper-process side (owned by the helper-process helper) ----
    // The helper's binder and its lock under the names BinderDeathRecipient first used.
    val lock get() = binderLock

    var instance: IBinder?
        get() = communicationBinder
        set(value) {
            communicationBinder = value
        }

    val binderLock = ReentrantLock()

    // The helper's FileTransferBinder, handed over by its broadcast (app.reflect.BinderReceiver).
    @Volatile
    var communicationBinder: IBinder? = null

    var nullBinderCount = 0

    // Starts the helper process through the shell off the calling thread ([flag] picks between the
    // two command names, which build the one launch command).
    fun startService(context: Context, flag: Boolean) {
        thread {
            app.bridge.SystemBridge.invokeCommands(context, if (flag) uploadLogsCommand(context) else shareLogsCommand(context))
        }
    }

    // The shell command that starts the helper process from this app's APK.
    fun shareLogsCommand(context: Context): Array<String> = arrayOf(
        "app_process -Djava.class.path=${context.applicationInfo.sourceDir} /system/bin " +
            "app.reflect.WallpaperWatchdogKt >/dev/null 2>&1 &"
    )

    // The same launch command under the name SentryService's start task uses.
    fun uploadLogsCommand(context: Context): Array<String> = shareLogsCommand(context)
}
