package com.fenvevia.smarttravel.recording

// Stops recording off the caller's thread (PanoramaRecorder.stopIfNeeded).
internal class StopTask(private val recorder: PanoramaRecorder) : () -> Unit {
    override fun invoke() {
        recorder.stopRecording()
    }
}
