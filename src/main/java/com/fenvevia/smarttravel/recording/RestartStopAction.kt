/*
 * Answers a restart request by calling stopRecording(true, true) on the recorder.
 */
package com.fenvevia.smarttravel.recording

internal class RestartStopAction(private val recorder: PanoramaRecorder): () -> Unit {
    override fun invoke() {
        recorder.stopRecording(true,true)
    }
}
