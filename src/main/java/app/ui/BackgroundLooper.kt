package app.ui

import android.os.Handler
import android.os.HandlerThread

/** The shared background thread; RecordsFragment starts it once and posts through handler. */
class BackgroundLooper : HandlerThread("BackgroundLooper") {
    companion object {
        @JvmStatic
        var instance: BackgroundLooper? = null

        @JvmStatic
        var handler: Handler? = null
    }
}
