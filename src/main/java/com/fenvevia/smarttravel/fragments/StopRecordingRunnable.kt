package com.fenvevia.smarttravel.fragments

import com.fenvevia.smarttravel.recording.PanoramaRecorder
import com.fenvevia.smarttravel.recording.RestartRecordingAfterDelay
import logging.Logger
import kotlin.concurrent.thread

// Last step of a stop, run on the recorder thread before its looper quits; with restart, recording
// starts again after a delay.
class StopRecordingRunnable(private val recorder: PanoramaRecorder, private val restart: Boolean) : Runnable {
    override fun run() {
        Logger.log("全景录制已停止")
        if (restart) {
            thread(block = RestartRecordingAfterDelay(recorder))
        }
    }
}
