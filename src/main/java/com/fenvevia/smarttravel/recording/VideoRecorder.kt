/*
 * Configures an AVC encoder at 1280x960 with a key frame every second: 25 fps at 4 Mbit/s, or 5
 * fps at 1 Mbit/s when lowFps is set. It starts the encoder and drains its output on a dedicated
 * thread into MP4 segments. write rolls over to a new segment once a sample lies
 * AppSettings.videoDuration ms past the segment's first sample. stopEncoder clears running, so
 * drain finishes the last segment and releases the codec. An encoder error also ends the loop,
 * after asking onRestartRequest to restart recording.
 */
package com.fenvevia.smarttravel.recording

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import config.AppSettings
import logging.Logger
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * H.264 encoder that the panorama camera feeds (AVMCamera.setMediaCodec), writing segments of
 * AppSettings.videoDuration into dir/<yyyy-MM-dd>/"HH։mm։ss yyyy-MM-dd.mp4", named by their start
 * time. While written, a segment carries its final name + ".tmp"; once finished it is renamed and
 * handed to onFileReady.
 */
class VideoRecorder(private val dir: File, lowFps: Boolean, onInitHang: () -> Unit) {
    // Null until the encoder exists; DelayedAction reboots through onInitHang if it stays null 10 s.
    @Volatile
    var encoder: MediaCodec? = null
        /**
         * Assigned only in init, after the codec has started, so a failure while creating or
         * configuring it leaves this null.
         */
        private set
    var onRestartRequest: (() -> Unit)? = null
    var onFileReady: ((File) -> Unit)? = null
    /**
     * Public because the camera is given the same rate through setMediaCodecFps.
     */
    val frameRate = if (lowFps) 5 else 25

    @Volatile
    private var running = true
    @Volatile
    private var discardSmall = false
    /**
     * Taken from INFO_OUTPUT_FORMAT_CHANGED and used when adding the muxer track.
     */
    private var format: MediaFormat? = null
    private var muxer: MediaMuxer? = null
    private var track = 0
    private var tempFile: File? = null
    private var segmentStartUs = 0L
    /**
     * muxer, track, tempFile and segmentStartUs are read and written only from drain and the
     * methods it calls, so they need no lock.
     */
    private val drainThread = Thread({ drain() }, "VideoRecorder")

    init {
        // Started before the codec is created, so the hang check is already running if creation or
        // configuration blocks.
        thread(block = DelayedAction(this, onInitHang))
        val videoFormat = MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, if (lowFps) 1_000_000 else 4_000_000)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        val codec = MediaCodec.createEncoderByType(MIME)
        codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        encoder = codec
        drainThread.start()
    }

    // Ends encoding: the current segment is finished and the encoder released.
    fun stopEncoder() {
        running = false
        // onRestartRequest and onFileReady run on the drain thread. A stopEncoder reached from
        // them must not join its own thread, which would stall for the whole timeout.
        if (Thread.currentThread() !== drainThread) {
            // Waits at most 5 s. After that, stopEncoder returns even if drain is still finishing
            // the segment.
            drainThread.join(5000)
        }
    }

    // The segment being written is dropped at the stop if it holds less than about a second.
    fun discardIfTooSmall() {
        discardSmall = true
    }

    private fun drain() {
        val codec = encoder ?: return
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // The 100 ms timeout means a stop is noticed within about 100 ms even when no
                // frames arrive.
                val index = codec.dequeueOutputBuffer(info, 100_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.outputFormat
                } else if (index >= 0) {
                    // The sample is written before the buffer is handed back, because after
                    // releaseOutputBuffer the buffer belongs to the codec again.
                    write(codec.getOutputBuffer(index)!!, info)
                    codec.releaseOutputBuffer(index, false)
                }
            }
        } catch (th: Throwable) {
            Logger.log("编码器出错，重新启动录制：${th.stackTraceToString()}")
            // Stops the loop for good; the code after the catch still finishes the open segment
            // and releases the codec.
            running = false
            onRestartRequest?.invoke()
        }
        // Reached on both a normal stop and an error, so the last segment is always closed and
        // renamed or discarded.
        finishSegment()
        runCatching {
            codec.stop()
            codec.release()
        }
    }

    private fun write(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Empty buffers and codec-config buffers are skipped; the muxer gets the config from the
        // track format instead.
        if (info.size == 0 || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            return
        }
        // videoDuration is in ms and timestamps are in µs. For example, with videoDuration 60000
        // the limit is 60,000,000 µs, so the first sample 60 s or more after the segment start
        // closes it and opens the next.
        if (muxer != null && info.presentationTimeUs - segmentStartUs >= AppSettings.videoDuration * 1000) {
            finishSegment()
        }
        // A new segment starts at this sample's timestamp, so segment length is measured from the
        // first sample it holds.
        val current = muxer ?: startSegment(info.presentationTimeUs)
        current.writeSampleData(track, buffer, info)
    }

    private fun startSegment(startUs: Long): MediaMuxer {
        val now = System.currentTimeMillis()
        // Folder and file names use the wall clock at segment start, not the codec timestamps.
        val day = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now))
        day.mkdirs()
        // Hour, minute and second are separated by U+0589 rather than ':', so the file name
        // contains no colon.
        val name = SimpleDateFormat("HH\u0589mm\u0589ss yyyy-MM-dd", Locale.getDefault()).format(now) + ".mp4"
        val file = File(day, "$name.tmp")
        val created = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Falls back to the encoder's current output format if INFO_OUTPUT_FORMAT_CHANGED has not
        // yet been seen.
        track = created.addTrack(format ?: encoder!!.outputFormat)
        created.start()
        muxer = created
        tempFile = file
        segmentStartUs = startUs
        Logger.log("开始录制视频文件$name")
        return created
    }

    private fun finishSegment() {
        val current = muxer ?: return
        val file = tempFile!!
        muxer = null
        // A failing stop is swallowed, so the muxer is still released and the file still renamed
        // or discarded.
        runCatching { current.stop() }
        current.release()
        // MIN_FILE_SIZE is 512 x 1024 = 524,288 bytes: about 1 s at 4,000,000 bit/s, or about 4 s
        // at the low 1,000,000 bit/s.
        if (discardSmall && file.length() < MIN_FILE_SIZE) {
            Logger.log("视频文件$file 过小，已丢弃")
            file.delete()
            return
        }
        val target = File(file.parentFile, file.name.removeSuffix(".tmp"))
        // If the rename fails, the .tmp file stays where it is and onFileReady is not called.
        if (file.renameTo(target)) {
            onFileReady?.invoke(target)
        }
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val WIDTH = 1280
        const val HEIGHT = 960
        const val MIN_FILE_SIZE = 512 * 1024L
    }
}
