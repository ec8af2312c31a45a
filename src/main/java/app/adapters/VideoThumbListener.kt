/*
 * Shows a video row's label once its thumbnail load ends. On failure it shows item.label as it is.
 * On success an empty label is read from the MMKV store of the parent folder, named "default" when
 * there is none, and a non-empty label is stored there first.
 */
package app.adapters

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenvevia.smarttravel.databinding.ItemVideoBinding
import com.tencent.mmkv.MMKV
import items.VideoItem

class VideoThumbListener(private val binding: ItemVideoBinding, private val item: VideoItem) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
        binding.durationTextView.text = item.label
        // Returning false leaves Glide to run its normal failure handling on the target.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // A stored value may itself be null, which leaves the text empty.
        binding.durationTextView.text = if (item.label.isEmpty())
            MMKV.mmkvWithID(item.file.parentFile?.name ?: "default").decodeString(
                    item.file.name, item.label) else {
            MMKV.mmkvWithID(item.file.parentFile?.name ?: "default").encode(item.file.name, item.label)
            item.label
        }
        // Returning false lets Glide place the drawable into the target as usual.
        return false
    }

}
