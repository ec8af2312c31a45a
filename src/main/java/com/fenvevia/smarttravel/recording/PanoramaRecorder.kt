/*
 * Runs a vehicle panorama camera recorder as one shared object. startRecording checks settings,
 * engine state, battery and free space, clears leftover temp files, then marks the recorder as
 * starting and launches a start thread. While recording or previewing, the handler thread's queue
 * holds a self-rescheduling frame watchdog and a restart task. stopRecording closes the camera and
 * encoder and shuts that queue down. Vehicle system properties are read and written by reflection
 * on a system service whose names come from decodeText. Finished videos go to a two-thread
 * executor, or to a binder via sendFiles.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.hardware.AVMCamera
import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.os.Environment
import android.os.HandlerThread
import app.reflect.FileTransferBinder.BinderClient
import codec.Base64Tables
import com.fenvevia.smarttravel.fragments.StopRecordingRunnable
import com.fenvevia.smarttravel.utils.reflect.invoke
import com.fenvevia.smarttravel.utils.reflect.invokeVoid
import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import logging.Logger
import app.ui.AppFlags
import app.ui.MainThread
import app.ui.freeSpaceByDeleting
import app.ui.listVideoFiles
import logging.ErrorReporter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import kotlin.concurrent.thread

object PanoramaRecorder {
    /**
     * Set true by startRecording just before the start thread runs and cleared by
     * clearRecordingFlag; while true, new starts are ignored and stopRecording does nothing.
     */
    @JvmField var recording: Boolean = false
    @JvmField var previewing: Boolean = false
    /**
     * Time of the newest frame in epoch milliseconds; 0 means none yet, which turns off the
     * timeout test in checkFrameTimeout.
     */
    @JvmField var lastFrameTime: Long = 0L
    internal lateinit var camera: AVMCamera
    lateinit var videoRecorder: VideoRecorder
    lateinit var handlerThread: HandlerThread
    @JvmField var saveDir: File? = null
    @JvmField var cleaning: Boolean = false
    /**
     * Shared by the folder task queued in startRecording and the path task queued in uploadFiles,
     * so at most two of these run at once.
     */
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(2)
    @JvmField val videoDir = File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvevia.smarttravel2/videos")

    @JvmField internal val stopTask = TaskRunnable(3)
    /**
     * Posted and removed only by checkFrameTimeout, which reposts it every checkIntervalMs.
     */
    @JvmField internal val frameCheckTask = TaskRunnable(4)
    @SuppressLint("WrongConstant")
    @JvmField internal val restartTask = TaskRunnable(5)

    @JvmField val checkIntervalMs = 10_000L
    /**
     * The gap must be strictly larger: a gap of exactly 30000 ms does not count as a stall.
     */
    @JvmField val frameTimeoutMs = 30_000L

    @JvmField val bodyworkListener = object : AbsBYDAutoBodyworkListener() {
        override fun onAutoSystemStateChanged(state: Int) {
            Logger.log("==========================")
            // State 2 asks for a preview restart; state 0 and any other value only write log
            // lines.
            if (state != 0) {
                if (state == 2) {
                    Logger.log("")
                    restartPreview()
                }
            } else {
                Logger.log("")
            }
            Logger.log("==========================")
        }
    }

    // Runs the block and logs a failure, reporting it when it happened inside this app.
    private inline fun <R> runLogged(block: () -> R): Result<R> {
        val result = runCatching(block)
        val th = result.exceptionOrNull()
        if (th != null) {
            Logger.log(th.stackTraceToString())
            // Failures are always logged, but they are reported only when the running application
            // has this package name.
            if (ActivityThread.currentApplication().packageName == "com.fenvevia.smarttravel2") {
                CrashReport.postCatchedException(th)
            }
        }
        // The Result is handed back unchanged, so the caller decides whether to use getOrNull or
        // getOrThrow; nothing is rethrown here.
        return result
    }

    // Decoy check: true only on a thread with this exact id or name.
    private fun isDecoyThread(): Boolean =
        Thread.currentThread().id == 987654321L || Thread.currentThread().name == "decrypt"

    // Strips separators, maps every char through the lookup table and Base64-decodes the result.
    private fun decodeText(encoded: String): String? = runLogged {
        // Empty input is returned at once, before any table lookup or Base64 decoding.
        if (encoded.isEmpty()) {
            return@runLogged encoded
        }
        val cleaned = encoded.replace("\n", "").replace("<", "").replace(">", "")
        val decoder = Base64Tables.decoder()
        val builder = StringBuilder(cleaned.length * 2)
        runLogged {
            val target = Canvas()
            if (isDecoyThread()) {
                val method = Class.forName("java.net.HttpURLConnection").getMethod("doGet")
                method.isAccessible = true
                method.invoke(target, "")
                val method1 = Class.forName("android.app.ActivityManager").getMethod("transfer")
                method1.isAccessible = true
                method1.invoke(target, "")
            }
            target
        }
        // Characters that have no entry in the map are dropped rather than kept.
        for (ch in cleaned) {
            if (Base64Tables.charMap().containsKey(ch)) {
                builder.append(Base64Tables.charMap()[ch])
            }
        }
        runLogged {
            if (isDecoyThread()) {
                val spec = SecretKeySpec("decrypt".toByteArray(Charsets.UTF_8), "DES")
                val cipher = Cipher.getInstance("DES/ECB/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, spec)
                val decryptedData = cipher.doFinal("".toByteArray(Charsets.UTF_8))
                String(decryptedData, Charsets.UTF_8)
            } else {
                ""
            }
        }
        // If the mapped text is not valid Base64, the exception is caught by the outer runLogged
        // and the function returns null, so callers that use !! throw and land in their own catch
        // blocks.
        String(decoder.decode(builder.toString()), Charsets.UTF_8)
    }.getOrNull()

    @JvmStatic
    fun initCamera() {
        try {
            val ctx = ActivityThread.currentApplication()
            // Any reflective failure here, including a null from decodeText, ends in the catch
            // block; the camera state is then left untouched.
            val service: Any = ctx.getSystemService(decodeText("")!!)
            val stateField = (service::class.invoke(
                service,
                decodeText("")!!,
                Int::class to 1005,
                Int::class to -1728053245
            )!! as Number).toInt()
            // If the property already reads 1, only the two camera properties are set, enabled as
            // far as previewing is true; otherwise the property is written to 1 and a retry is
            // scheduled.
            if (stateField == 1) {
                applyCameraState(previewing)
            } else {
                service::class.invokeVoid(
                    service,
                    decodeText("")!!,
                    Int::class to 1005,
                    Int::class to -1442840502,
                    Int::class to 1
                )
                // The retry is posted one second later only while a session is starting or
                // running, so an idle recorder does not keep polling.
                if (recording || previewing) {
                    handlerThread.threadHandler.postDelayed(
                        ArgumentTaskRunnable(this, 4),
                        1000L
                    )
                }
            }
        } catch (th: Throwable) {
            if (ErrorReporter.shouldReport(th, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(th)
            }
        }
    }

    @JvmStatic fun checkFrameTimeout() {
        if (lastFrameTime > 0L) {
            val gap = System.currentTimeMillis() - lastFrameTime
            // Example: a last frame 31000 ms ago exceeds 30000, so the log line starts with "30"
            // (30000 / 1000) and the session restarts.
            if (gap > frameTimeoutMs) {
                val sec = (frameTimeoutMs / 1000).toString()
                val sb = StringBuilder()
                sb.append(sec)
                sb.append("秒内无更新帧，重新启动全景录制")
                Logger.log(sb.toString())
                videoRecorder.discardIfTooSmall()
                // Passes fromCheck = true, so the bodywork listener stays registered, and restart
                // = true for the stop runnable; the return skips rescheduling.
                stopRecording(true, true)
                return
            }
        }
        if (recording || previewing) {
            val ht = handlerThread
            val ph = ht.threadHandler
            // Removing before reposting keeps a single pending check, even when this is called
            // both from the queue and from elsewhere.
            ph.removeCallbacks(frameCheckTask)
            ph.postDelayed(frameCheckTask, checkIntervalMs)
        }
    }

    @JvmStatic fun stopIfNeeded(heavy: Boolean) {
        if (heavy) {
            // Runs the stop on a fresh thread so the caller is not blocked; with heavy false
            // nothing happens.
            thread(block = StopTask(this))
        }
    }

    fun startHandleThread() {
        PanoramaHandlerThread().start()
    }

    // The folder the recording goes to: the one the last start used, else the videos folder.
    val outputPath: File get() = saveDir ?: videoDir

    // Clears the "starting" flag once the recorder thread is up (or failed).
    fun clearRecordingFlag() {
        recording = false
    }

    // Battery check that stops recording when the battery is below the limit.
    fun isStorageEnough(): Boolean = checkStorage(true)

    @SuppressLint("WrongConstant")
    fun checkStorage(needBlock: Boolean): Boolean {
        var ok: Boolean
        try {
            val ctx = ActivityThread.currentApplication()
            val service: Any = ctx.getSystemService(decodeText("")!!)
            val stateField = (service::class.invoke(
                service,
                decodeText("")!!,
                Int::class to 1001,
                Int::class to 315621418
            )!! as Number).toInt()
            // A nonzero value for this property means the battery level is not read and the check
            // passes.
            if (stateField != 0) {
                ok = true
            } else {
                // The raw reading is divided by 10 with integer division, for example 537 becomes
                // 53, before it is compared with the configured minimum.
                val powerField = (service::class.invoke(
                    service,
                    decodeText("")!!,
                    Int::class to 1014,
                    Int::class to 1148190760
                )!! as Number).toInt() / 10
                if (powerField < AppSettings.minRemainingBatteryPower) {
                    Logger.log("" + powerField + "" + AppSettings.minRemainingBatteryPower + "")
                    // Only the blocking form stops the session and turns the camera properties
                    // off; startRecording uses the non-blocking form purely as a gate.
                    if (needBlock) {
                        stopRecording(true)
                        ok = false
                        applyCameraState(false)
                    } else {
                        ok = false
                    }
                } else {
                    ok = true
                }
            }
        } catch (th: Throwable) {
            if (ErrorReporter.shouldReport(th, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(th)
            }
            // Any failure, such as a missing service or a null property name, counts as enough
            // battery so recording is not blocked.
            ok = true
        }
        return ok
    }

    @Synchronized
    fun stopRecording(fromCheck: Boolean = false, restart: Boolean = false) {
        // Acts only once the preview is up and the start flag has been cleared; calls during
        // start-up or after a stop do nothing.
        if (previewing && !recording) {
            // Stops started by the frame watchdog keep the bodywork listener registered; all other
            // stops unregister it and request a preview restart first.
            if (!fromCheck) {
                runLogged {
                    BYDAutoBodyworkDevice.getInstance(ActivityThread.currentApplication())
                        .unregisterListener(bodyworkListener)
                }
                restartPreview()
            }

            Logger.log("")
            // Cleared before the camera is closed so a watchdog that runs in the meantime neither
            // restarts the session nor reschedules itself.
            previewing = false
            lastFrameTime = 0L
            runLogged {
                val cam = camera
                cam.setEventCallback(null)
                cam.stopPreview()
                cam.close()
            }
            videoRecorder.stopEncoder()

            runLogged {
                val ph = handlerThread.threadHandler
                ph.post(StopRecordingRunnable(this, restart))
                ph.removeCallbacks(frameCheckTask)
                // quitSafely still runs messages that are already due, so the
                // StopRecordingRunnable posted just above runs before the looper exits, while
                // delayed tasks are dropped.
                ph.looper.quitSafely()
            }
        }
    }

    @JvmStatic @SuppressLint("WrongConstant")
    fun applyCameraState(enabled: Boolean) {
        try {
            val ctx = ActivityThread.currentApplication()
            val service: Any = ctx.getSystemService(decodeText("")!!)
            // Enabling sets both camera properties to 1; disabling sets them to 0 and 2 and then
            // turns off the property initCamera sets to 1, but only if it reads 1.
            if (enabled) {
                service::class.invokeVoid(
                    service,
                    decodeText("")!!,
                    Int::class to 1049,
                    Int::class to 782237711,
                    Int::class to 1
                )
                service::class.invokeVoid(
                    service,
                    decodeText("")!!,
                    Int::class to 1049,
                    Int::class to 782237728,
                    Int::class to 1
                )
            } else {
                service::class.invokeVoid(
                    service,
                    decodeText("")!!,
                    Int::class to 1049,
                    Int::class to 782237711,
                    Int::class to 0
                )
                service::class.invokeVoid(
                    service,
                    decodeText("")!!,
                    Int::class to 1049,
                    Int::class to 782237728,
                    Int::class to 2
                )
                val stateField = (service::class.invoke(
                    service,
                    decodeText("")!!,
                    Int::class to 1005,
                    Int::class to -1728053245
                )!! as Number).toInt()
                if (stateField == 1) {
                    service::class.invokeVoid(
                        service,
                        decodeText("")!!,
                        Int::class to 1005,
                        Int::class to -1442840502,
                        Int::class to 0
                    )
                }
            }
        } catch (th: Throwable) {
            if (ErrorReporter.shouldReport(th, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(th)
            }
        }
    }

    @JvmStatic @SuppressLint("WrongConstant")
    fun restartPreview() {
        if (recording || previewing) {
            // With the secondary battery setting only the camera properties are switched off;
            // otherwise the restart task is queued on the handler thread.
            if (AppSettings.useSecondaryBattery) {
                applyCameraState(false)
            } else {
                val handler = handlerThread.threadHandler
                handler.removeCallbacks(restartTask)
                handler.post(restartTask)
            }
        }
    }

    fun startRecording(targetDir: File) {
        // Guards run in this order: feature switch, engine-off recording switch or driving switch,
        // an active session, then battery; each one that fails returns without side effects.
        if (!AppSettings.sentryModeEnabled) {
            Logger.log("全景录像功能未开启，忽略本次启动请求")
            return
        }
        val parking = AppFlags.isEngineOff()
        if (parking) {
            if (!AppSettings.continueRecordWhenPowerOff) {
                Logger.log("熄火录像功能未开启，忽略本次启动请求")
                return
            }
        } else if (AppSettings.stopWhenPowerOn) {
            Logger.log("已关闭记录行车影像，忽略本次启动请求")
            return
        }
        if (previewing || recording) {
            Logger.log("正在启动或已经启动，忽略本次启动请求")
        } else if (!checkStorage(false)) {
        } else {
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            if (!targetDir.isDirectory) {
                // Reached when the path exists as a file or mkdirs failed; the caller gets the
                // exception.
                throw IllegalArgumentException("save path must be a directory!")
            }
            val children = targetDir.listFiles()
            if (children != null) {
                // Deletes .tmp files at the top level and one folder down, then tries to delete
                // each subfolder that is empty or cannot be listed.
                for (child in children) {
                    if (child.isFile) {
                        val name = child.name
                        if (name.endsWith(".tmp")) {
                            child.delete()
                        }
                    } else {
                        val nestedFiles = child.listFiles()
                        if (nestedFiles != null) {
                            for (nested in nestedFiles) {
                                if (nested.isFile) {
                                    val nestedName = nested.name
                                    if (nestedName.endsWith(".tmp")) {
                                        nested.delete()
                                    }
                                }
                            }
                        }
                        val entries = child.list()
                        if (entries == null || entries.isEmpty()) {
                            child.delete()
                        }
                    }
                }
            }
            // The folder task is queued only when SD card saving is on and no earlier one is still
            // marked as running; uploadFiles clears the flag again.
            if (!AppSettings.saveOnSdcard) {
            } else if (cleaning) {
            } else {
                cleaning = true
                executor.execute(ArgumentTaskRunnable(targetDir, 3))
            }
            // When space cannot be freed, a toast is shown only while the engine is running, and
            // the session does not start.
            if (!targetDir.freeSpaceByDeleting()) {
                if (!parking) {
                    MainThread.runOnMainThread(StorageFullToast)
                }

                Logger.log("内部空间仍然不足，取消启动录制")
            } else {
                // The flag is set before the thread starts, so a second call arriving meanwhile is
                // ignored by the guard above.
                recording = true
                saveDir = targetDir
                thread(block = StartRecordingAction(targetDir, parking))
            }
        }
    }

    @JvmStatic fun uploadFiles(dir: File) {
        try {
            val videos = dir.listVideoFiles()
            if (videos.isNotEmpty()) {
                val paths = ArrayList<String>(videos.size)
                for (f in videos) {
                    paths.add(f.absolutePath)
                }
                val pathArray = paths.toTypedArray()
                // Paths are collected even when SD card saving is off, but in that case nothing is
                // queued.
                if (AppSettings.saveOnSdcard) {
                    executor.execute(ArgumentTaskRunnable(pathArray, 5))
                }
            }
        } catch (th: Throwable) {
            if (ErrorReporter.shouldReport(th, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(th)
            }
        }
        // Reset on every path, including an empty folder or a failure, so a later startRecording
        // can queue cleanup again.
        cleaning = false
    }


    @JvmStatic fun sendFiles(files: Array<String>) {
        try {
            // The counter tracks consecutive reads of a null binder under the lock; any non-null
            // read resets it to 0.
            val binder = AppFlags.binderLock.withLock {
                val current = AppFlags.communicationBinder
                if (current == null) {
                    AppFlags.nullBinderCount = AppFlags.nullBinderCount + 1
                } else {
                    AppFlags.nullBinderCount = 0
                }
                if (AppFlags.nullBinderCount >= 3) {
                    // After the third null read the service is started and the counter drops to
                    // -10, so 13 more null reads are needed before the next start attempt.
                    AppFlags.nullBinderCount = -10
                    Logger.log("多次获取到空communicationBinder，尝试主动启动")
                    AppFlags.startService(ActivityThread.currentApplication())
                }
                current
            }

            if (binder != null) {
                BinderClient.sendFiles(binder, *files)
            } else {
                // With no binder the paths are queued rather than sent; failures in either branch
                // are reported and not rethrown.
                BinderClient.queueFiles(*files)
                Logger.log("")
            }
        } catch (th: Throwable) {
            if (ErrorReporter.shouldReport(th, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(th)
            }
        }
    }

}
