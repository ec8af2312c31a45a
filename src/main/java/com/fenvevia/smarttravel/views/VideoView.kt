/*
 * Extends the JzvdStd player to play local VideoItem files in landscape, filling the view, with
 * the battery and clock views hidden. setUp loads a poster thumbnail with Glide and fills a
 * caller's TextView with a duration label, taken from the item or cached per file in MMKV. It then
 * either switches the source on a running player or does a full setup. At completion, onCompletion
 * asks setupNextVideo for another item and tears playback down only when none comes. The
 * processingOnCompletion flag tells onStatePreparingChangeUrl whether that source switch happens
 * inside completion.
 */
package com.fenvevia.smarttravel.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import cn.jzvd.JZDataSource
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import items.VideoItem
import logging.ErrorReporter
import kotlin.math.abs

class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): JzvdStd(context, attrs) {
    init {
        // Hiding is posted so it runs after construction rather than inside it.
        batteryLevel.post {
            batteryLevel.visibility = View.GONE
        }
        videoCurrentTime.post {
            videoCurrentTime.visibility = View.GONE
        }
        setVideoImageDisplayType(VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
        // Both orientations are static Jzvd fields, so creating any VideoView forces landscape for
        // every player.
        FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Returning a non-null item means the next video was set up, so onCompletion skips its
     * end-of-playback teardown. Null or an unset callback lets playback finish.
     */
    var setupNextVideo: (() -> VideoItem?)? = null

    /**
     * The gesture is claimed on press and released on lift, so a scrolling parent cannot take seek
     * drags. Every event still reaches the base player.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) = when (ev.action) {
        MotionEvent.ACTION_DOWN -> {
            requestDisallowInterceptTouchEvent(true)
            super.dispatchTouchEvent(ev)
        }
        MotionEvent.ACTION_UP -> {
            requestDisallowInterceptTouchEvent(false)
            super.dispatchTouchEvent(ev)
        }
        else -> super.dispatchTouchEvent(ev)
    }

    override fun getLayoutId() = R.layout.view_video

    /**
     * Display type is reapplied after each screen switch so the video keeps filling the view in
     * both modes.
     */
    override fun gotoFullscreen() {
        super.gotoFullscreen()
        setVideoImageDisplayType(VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
    }

    override fun gotoNormalScreen() {
        super.gotoNormalScreen()
        setVideoImageDisplayType(VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
    }

    /**
     * True only while onCompletion runs. onStatePreparingChangeUrl reads it to choose between
     * resetting just the current player and releasing all players.
     */
    private var processingOnCompletion = false

    override fun onCompletion() {
        processingOnCompletion = true
        runCatching {
            Runtime.getRuntime().gc()
            cancelProgressTimer()
            dismissBrightnessDialog()
            dismissProgressDialog()
            dismissVolumeDialog()
            context.getSharedPreferences("JZVD_PROGRESS", Context.MODE_PRIVATE)
                .edit().remove("newVersion:${jzDataSource.currentUrl}").apply()
            cancelDismissControlViewTimer()
            // A non-null item from the callback means playback goes on with it, and none of the
            // teardown below runs.
            setupNextVideo?.invoke() ?: run {
                onStateAutoComplete()
                mediaInterface.release()
                JZUtils.scanForActivity(context).window
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                JZUtils.saveProgress(context, jzDataSource.currentUrl, 0)
                // In fullscreen, an empty CONTAINER_LIST leaves no normal container to go back to,
                // so the float screen is cleared instead.
                if (screen == SCREEN_FULLSCREEN) {
                    if (CONTAINER_LIST.isEmpty()) {
                        clearFloatScreen()
                    } else {
                        gotoNormalCompletion()
                    }
                }
            }
        }.onFailure {
            // Failures anywhere in completion are swallowed. Only those ErrorReporter accepts for
            // this package are posted to CrashReport.
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
        }
        // This sits outside runCatching so the flag clears even when a step above throws.
        processingOnCompletion = false
    }

    override fun onStatePlaying() {
        // The resume position applies only when leaving the prepared state. A pending
        // seekToInAdvance wins and is consumed; otherwise the saved progress for this URL is used,
        // and 0 means start from the beginning.
        if (state == STATE_PREPARED) {
            if (seekToInAdvance != 0L) {
                mediaInterface.seekTo(seekToInAdvance)
                seekToInAdvance = 0
            } else {
                val position = JZUtils.getSavedProgress(context, jzDataSource.currentUrl)
                if (position != 0L) {
                    mediaInterface.seekTo(position)
                }
            }
        }
        state = STATE_PLAYING
        startProgressTimer()
        super.changeUiToPlayingClear()
    }

    override fun onStatePreparingChangeUrl() {
        // During completion only the current player is reset and unset. At other times every video
        // is released before startVideo.
        state = STATE_PREPARING_CHANGE_URL
        if (processingOnCompletion) {
            CURRENT_JZVD?.reset()
            CURRENT_JZVD = null
        } else {
            releaseAllVideos()
        }
        startVideo()
    }

    @SuppressLint("CheckResult")
    fun setUp(videoItem: VideoItem, durationTextView: TextView, useChangeUrl: Boolean) {
        // A placeholder duration shows at once; the Glide listener replaces it when the thumbnail
        // load ends.
        context.run {
            durationTextView.text = getString(
                R.string.duration_format, getString(R.string.calculating)
            )
        }
        // Cancels any earlier load on the poster view before the new one starts.
        Glide.with(context).clear(posterImageView)
        Glide.with(context).load(videoItem.file.absolutePath)
            .set(Option.memory<VideoItem>("VideoItem"), videoItem).apply {
                if (videoItem.label.isEmpty()) {
                    // Labels are cached in an MMKV store named after the parent folder ("default"
                    // with no parent) and keyed by file name. If the item and the cache both lack
                    // a label, disk and memory caches are skipped so the load runs fresh.
                    if (MMKV.mmkvWithID(videoItem.file.parentFile?.name ?: "default")
                            .decodeString(videoItem.file.name, videoItem.label).isNullOrEmpty()) {
                        diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    }
                }
            }.override(192, 108).addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: Target<Drawable>, isFirstResource: Boolean,
                ): Boolean {
                    // The TextView is only updated while this view is still attached. On failure
                    // the item's label is shown as is, even when empty.
                    if (isAttachedToWindow) {
                        durationTextView.text = context.getString(
                            R.string.duration_format, videoItem.label
                        )
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable, model: Any,
                    target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean,
                ): Boolean {
                    if (isAttachedToWindow) {
                        durationTextView.text = context.getString(
                            R.string.duration_format, if (videoItem.label.isEmpty()) {
                                MMKV.mmkvWithID(videoItem.file.parentFile?.name ?: "default")
                                    .decodeString(videoItem.file.name, videoItem.label)
                            } else {
                                MMKV.mmkvWithID(videoItem.file.parentFile?.name ?: "default")
                                    .encode(videoItem.file.name, videoItem.label)
                                videoItem.label
                            }
                        )
                    }
                    return false
                }
            }).into(posterImageView)
        // useChangeUrl switches the source on an already set-up player, starting at position 0.
        // Otherwise a full setup runs with the file name as title.
        if (useChangeUrl) {
            changeUrl(JZDataSource(videoItem.file.absolutePath, videoItem.file.name), 0)
        } else {
            super.setUp(videoItem.file.absolutePath, videoItem.file.name)
        }
    }

    override fun showProgressDialog(
        deltaX: Float,
        seekTime: String,
        seekTimePosition: Long,
        totalTime: String,
        totalTimeDuration: Long,
    ) {
        // The dialog and its child views are built once from dialog_seek and reused; the base
        // method then fills them with the values.
        if (mProgressDialog == null) {
            val dialogView =
                LayoutInflater.from(jzvdContext).inflate(R.layout.dialog_seek, null)
            mDialogProgressBar = dialogView.findViewById(R.id.duration_progressbar)
            mDialogSeekTime = dialogView.findViewById(R.id.tv_current)
            mDialogTotalTime = dialogView.findViewById(R.id.tv_duration)
            mDialogIcon = dialogView.findViewById(R.id.duration_image_tip)
            mProgressDialog = createDialogWithView(dialogView)
        }
        super.showProgressDialog(
            deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration,
        )
    }

    /**
     * Left empty, so the Wi-Fi prompt is never shown.
     */
    override fun showWifiDialog() {}

    override fun touchActionMove(xPosition: Float, yPosition: Float) {
        var deltaPosition = xPosition - mDownX
        val absDeltaPosition = abs(deltaPosition)
        if (screen == SCREEN_FULLSCREEN) {
            // In fullscreen, touches starting beyond the screen width or inside the status bar
            // never begin a seek.
            if ((mDownX > JZUtils.getScreenWidth(context)) || mDownY < JZUtils.getStatusBarHeight(context)) {
                return
            }
            // A seek begins once the finger moves at least 80 horizontally while no other gesture
            // is active. The progress timer stops, and the start position is recorded unless the
            // player is in error.
            if (!mChangePosition && !mChangeVolume && !mChangeBrightness
                && absDeltaPosition >= 80f
            ) {
                cancelProgressTimer()
                if (state != STATE_ERROR) {
                    mChangePosition = true
                    mGestureDownPosition = currentPositionWhenPlaying
                }
            }
        }
        if (mChangePosition) {
            val duration = duration
            // This keeps a zero or negative rate from dividing by zero or reversing the drag.
            if (PROGRESS_DRAG_RATE <= 0f) {
                PROGRESS_DRAG_RATE = 1f
            }
            // The target is the start position plus duration × drag / (screen width × rate). With
            // duration 600000, a 540 drag on a 1080 width at rate 1, and start 100000, the target
            // is 400000.
            mSeekTimePosition = (duration * deltaPosition / (mScreenWidth * PROGRESS_DRAG_RATE)
                    + mGestureDownPosition).toInt().toLong()
            if (mSeekTimePosition > duration) {
                mSeekTimePosition = duration
            }
            val seekTime = JZUtils.stringForTime(mSeekTimePosition)
            val totalTime = JZUtils.stringForTime(duration)
            // The dialog receives the already capped position and formatted times.
            showProgressDialog(
                deltaPosition, seekTime, mSeekTimePosition, totalTime, duration
            )
        }
    }
}
