/*
 * Runs tasks on the main thread through one handler bound to the main looper.
 */
package app.ui

import android.os.Handler
import android.os.Looper

object MainThread {
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    fun runOnMainThread(task: () -> Unit) {
        val looper = Looper.myLooper()
        // On the main thread the task runs at once, before this returns. From any other thread,
        // including one with no looper where myLooper is null, it is posted and runs later.
        if (looper == mainHandler.looper) {
            task()
        } else {
            mainHandler.post { task() }
        }
    }
}
