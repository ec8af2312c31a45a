package com.fenvevia.smarttravel.recording

import java.io.File

// The recorder's tasks that take an argument, picked by index.
class ArgumentTaskRunnable(private val arg: Any, private val index: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (index) {
            3 -> PanoramaRecorder.uploadFiles(arg as File)
            4 -> (arg as PanoramaRecorder).initCamera()
            5 -> PanoramaRecorder.sendFiles(arg as Array<String>)
        }
    }
}
