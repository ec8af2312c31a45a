/*
 * Collects small string-building helpers that concatenate values through StringBuilder, plus one
 * that reads RecyclerView's private exception label by reflection. The object also acts as an
 * AVMCamera event callback and passes each event code on to PanoramaHandlerThread.
 */
package app.strings

import android.hardware.AVMCamera
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.smarttravel.recording.PanoramaHandlerThread

object StringHelper : AVMCamera.IEventCallback {

    /**
     * Example: delta 10, startBase 4, scaleFactor 2 and startPos 1 give 1 + (6 × 2) = 13.
     */
    fun scaleAndOffset(delta: Float, startBase: Float, scaleFactor: Float, startPos: Float): Float {
        val diff = delta - startBase
        return startPos + (diff * scaleFactor)
    }

    /**
     * Makes RecyclerView's private exceptionLabel method accessible and calls it on recycler; sb
     * is changed in place, and its whole contents are returned.
     */
    fun appendExceptionLabel(recycler: RecyclerView, sb: StringBuilder): String { sb.append(RecyclerView::class.java.getDeclaredMethod("exceptionLabel").apply { isAccessible = true }.invoke(recycler))
        return sb.toString()
    }

    fun concatInt(base: String, value: Int): String { return StringBuilder(base).append(value).toString()
    }

    /**
     * countInner is appended through its toString.
     */
    fun concatWithBase(base: String, countInner: Fragment, tail: String): String {
        return StringBuilder(base).append(countInner).append(tail).toString()
    }
    /**
     * Only the event code is forwarded; camera, param and extra are dropped.
     */
    override fun onEvent(camera: AVMCamera?, event: Int, param: Int, extra: Int) { PanoramaHandlerThread.onCameraEvent(event) }

    fun concatTwo(a: String, b: String): String {
        return a + b
    }

    fun concatThree(a: String, b: String, c: String): String {
        return StringBuilder(a).append(b).append(c).toString()
    }

    /**
     * Appends to the caller's builder and returns everything it now holds, not just the two parts.
     */
    fun appendPair(sb: StringBuilder, first: String, second: String): String { sb.append(first).append(second)
        return sb.toString()
    }

    fun newBuilder(initialValue: String): StringBuilder {
        return StringBuilder().append(initialValue)
    }

    /**
     * Example: ("id=", 7, ";") yields a builder holding "id=7;".
     */
    fun newBuilderWithInt(key: String, value: Int, suffix: String): StringBuilder {
        return StringBuilder(key)
            .append(value)
            .append(suffix)
    }

    fun newBuilderPair(primary: String, secondary: String): StringBuilder {
        return StringBuilder()
            .append(primary)
            .append(secondary)
    }

    fun concatStrings(a: String, b: String): String { return StringBuilder(a).append(b).toString()
    }

    
}
