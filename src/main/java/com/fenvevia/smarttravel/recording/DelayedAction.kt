/*
 * Sleeps 10 seconds on the calling thread, then runs the action only if the owner's encoder is
 * still null.
 */
package com.fenvevia.smarttravel.recording

class DelayedAction(private val owner: VideoRecorder, val action: () -> Unit): () -> Unit {
    private val delayMillis = 10000L
    override fun invoke() {
        Thread.sleep(delayMillis,)
        if (owner.encoder == null) {
            action()
        }
    }
}
