/*
 * Blocks its thread for three seconds, then restarts recording to PanoramaRecorder.outputPath.
 */
package com.fenvevia.smarttravel.recording

internal class RestartRecordingAfterDelay(private val recorder: PanoramaRecorder): () -> Unit {
    override fun invoke() {
        Thread.sleep(3000,)
        recorder.startRecording(PanoramaRecorder.outputPath,)
    }
}
