/*
 * Glide decoder that turns a video file descriptor into a scaled thumbnail bitmap. While the
 * retriever is open, it also fills an empty label on the VideoItem passed in the decode options
 * with the formatted duration, so the caller gets the label as a side effect of loading the image.
 */
package com.fenvevia.smarttravel.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import items.VideoItem
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewVideoDecoder(private val bitmapPool: BitmapPool) : ResourceDecoder<ParcelFileDescriptor, Bitmap> {

    /**
     * Formats durations as minutes and seconds only, so an hour or more wraps: 3,725,000 ms
     * becomes "02:05". UTC, so a zone's offset adds no minutes.
     */
    private var timeFormatter: SimpleDateFormat = SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Accepting every source means this decoder is tried for each descriptor it is registered
     * against.
     */
    override fun handles(source: ParcelFileDescriptor, options: Options): Boolean {
        return true
    }

    @Throws(IOException::class)
    override fun decode(
        resource: ParcelFileDescriptor,
        width: Int,
        height: Int,
        options: Options
    ): Resource<Bitmap>? {
        // use closes the retriever even when setDataSource or frame extraction throws.
        val bitmap = MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(resource.fileDescriptor)
            // VideoItem label处理
            val videoItem = options.get(Option.memory<VideoItem>("VideoItem"))
            // 时长label
            if (videoItem != null && videoItem.label.isEmpty()) {
                // A missing duration falls back to "0", giving "00:00". A duration of 65,000 ms
                // gives "01:05". Only an empty label is replaced, so an earlier label is kept.
                videoItem.label = timeFormatter.format(
                    Date(
                        (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?: "0")
                            .toLong()
                    )
                )
            }
            // A time of -1 lets the retriever pick a representative sync frame, scaled to Glide's
            // target size. A null frame becomes FrameRetrievalException.
            retriever.getScaledFrameAtTime(
                -1,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                width,
                height
            ) ?: throw FrameRetrievalException()
        }
        // Wrapping the frame lets Glide hand the bitmap back to bitmapPool when the resource is
        // released.
        return BitmapResource.obtain(bitmap, bitmapPool)
    }
    class FrameRetrievalException : RuntimeException("MediaMetadataRetriever failed to retrieve a frame without throwing, check the adb logs for .*MetadataRetriever.* prior to this exception for details")

}
