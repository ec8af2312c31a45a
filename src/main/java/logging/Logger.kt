package logging

import android.app.ActivityThread
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App log: each line goes to logcat (log) and, with a time stamp, to one file per day named
 * "<prefix>yyyy-MM-dd.log" in "<base>/logs", base being the app's externalCacheDir unless setup()
 * names another (the helper process). Descending name order lists the newest file first.
 */
object Logger {
    private var baseDir: File? = null
    private var prefix = ""

    fun setup(dir: File, prefix: String) {
        baseDir = dir
        this.prefix = prefix
    }

    @JvmStatic
    fun log(message: String) {
        Log.i("Logger", message)
        write(message)
    }

    @Synchronized
    fun write(message: String) {
        runCatching {
            val base = baseDir ?: ActivityThread.currentApplication()?.externalCacheDir ?: return
            val dir = File(base, "logs").apply { mkdirs() }
            val now = Date()
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
            File(dir, "$prefix$day.log").appendText("$time $message\n")
        }
    }
}
