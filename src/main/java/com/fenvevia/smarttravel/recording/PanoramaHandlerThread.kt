/*
 * Runs camera setup on its own looper thread. The constructor publishes itself as
 * PanoramaRecorder.handlerThread. Once the looper is ready, it opens the panorama camera and ties
 * it to the VideoRecorder's encoder at that recorder's frame rate. It then registers the bodywork
 * listener and schedules frameCheckTask on this thread's handler. Any failure on that path logs,
 * posts a toast to the main thread, stops the encoder and quits the looper. onCameraEvent, called
 * with the camera's events, stamps lastFrameTime on each frame update.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import android.hardware.AVMCamera
import android.hardware.AVMCameraEvent
import android.hardware.BmmCameraInfo
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.os.HandlerThread
import app.strings.StringHelper
import app.ui.MainThread
import logging.Logger

/**
 * The recorder thread: opens the panorama camera ("pano_h", else "pano_l"), hands it the encoder,
 * starts preview and the frame watchdog, then clears the "starting" flag.
 */
class PanoramaHandlerThread : HandlerThread("PanoramaRecorder") {
    init {
        // Set during construction, before start(), so the recorder can reach this thread before
        // the looper runs.
        PanoramaRecorder.handlerThread = this
    }

    override fun onLooperPrepared() {
        val recorder = PanoramaRecorder
        try {
            recorder.initCamera()
            // A negative id means the tag has no valid entry. If neither tag has one, open(-1)
            // returns null, as the library tests show, and the !! throws into the catch below.
            var id = BmmCameraInfo.getCameraId("pano_h")
            if (id < 0) {
                id = BmmCameraInfo.getCameraId("pano_l")
            }
            val camera = AVMCamera.open(id)!!
            val videoRecorder = recorder.videoRecorder
            val codec = videoRecorder.encoder!!
            camera.setEventCallback(StringHelper)
            camera.setMediaCodec(codec, AVMCamera.VIEW_DECUSSATION)
            camera.setMediaCodecFps(codec, videoRecorder.frameRate)
            camera.startPreview()
            recorder.camera = camera
            recorder.previewing = true
            BYDAutoBodyworkDevice.getInstance(ActivityThread.currentApplication())
                .registerListener(recorder.bodyworkListener)
            // The frame check runs on this looper after checkIntervalMs, so it shares this thread
            // with camera setup.
            threadHandler.postDelayed(recorder.frameCheckTask, recorder.checkIntervalMs)
            Logger.log("全景摄像头${id}已开始录制")
        } catch (th: Throwable) {
            Logger.log("打开全景摄像头失败：${th.stackTraceToString()}")
            MainThread.runOnMainThread(InitErrorToast(th))
            // Called from this thread rather than the drain thread, so it joins the drain thread
            // for up to 5 s while the open segment is finished and the codec released.
            recorder.videoRecorder.stopEncoder()
            // quitSafely lets messages already due run before the looper ends.
            quitSafely()
        }
        // Runs after both the success path and the catch, so the flag is cleared even when opening
        // failed.
        recorder.clearRecordingFlag()
    }

    companion object {
        // Camera events from StringHelper.onEvent; each frame update feeds the frame watchdog.
        @JvmStatic
        fun onCameraEvent(event: Int) {
            if (event == AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
                PanoramaRecorder.lastFrameTime = System.currentTimeMillis()
            } else {
                Logger.log("全景摄像头事件$event")
            }
        }
    }
}
