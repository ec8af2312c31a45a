package cn.jzvd

import com.fenvevia.smarttravel.recording.PanoramaRecorder
import java.io.File

// The recorder's tasks that take an argument, picked by index.
class g_2(private val arg: Any, private val index: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (index) {
            3 -> PanoramaRecorder.uploadFiles(arg as File)
            4 -> (arg as PanoramaRecorder).initCamera()
            5 -> PanoramaRecorder.sendFiles(arg as Array<String>)
        }
    }
}
