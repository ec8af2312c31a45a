package com.fenvevia.smarttravel.recording

// The recorder's argument-less tasks, picked by index.
class TaskRunnable(private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            3 -> PanoramaRecorder.stopIfNeeded(true)
            4 -> PanoramaRecorder.checkFrameTimeout()
            5 -> PanoramaRecorder.initCamera()
        }
    }
}
