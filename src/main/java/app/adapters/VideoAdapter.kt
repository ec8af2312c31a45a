/*
 * Binds video files into rows with a Glide thumbnail and a duration or description label, and
 * marks one row as selected. Holders are recycled, so each bind first clears the old image, text
 * and pending load before starting a new request. VideoThumbListener fills the label once the load
 * settles, with the text taken from the item or from an MMKV store named after the file's parent
 * folder. select keeps item.selected and selectedPosition in step.
 */
package app.adapters

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenvevia.smarttravel.databinding.ItemVideoBinding
import com.fenvevia.smarttravel2.R
import com.tencent.mmkv.MMKV
import items.VideoItem

class VideoAdapter(context: Context, list: MutableList<VideoItem>) : SingleTypeAdapter<VideoItem, ItemVideoBinding>(context, list, ItemVideoBinding::class.java) {
    /**
     * Set during bind only while still -1, and overwritten by select.
     */
    var selectedPosition = -1
    private val typedValue = TypedValue()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as SingleTypeAdapter<VideoItem, ItemVideoBinding>.BindingHolder
        val item = items[position]
        val binding = holder.binding
        if (item.selected) {
            if (selectedPosition == -1) selectedPosition = holder.adapterPosition
            binding.root.setBackgroundResource(R.drawable.shape_stroke_frame)
        } else {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            binding.root.background = ResourcesCompat.getDrawable(context.resources, typedValue.resourceId, context.theme)
        }
        binding.root.isSelected = item.selected

        binding.titleTextView.text = item.file.name
        // A recycled holder may still show another file's image and text, and may still have that
        // file's request running, so all three are reset here.
        binding.previewImageView.setImageBitmap(null)
        binding.durationTextView.setText(R.string.nan)
        binding.sd.visibility = if (item.locked) View.INVISIBLE else View.VISIBLE
        Glide.with(context).clear(binding.previewImageView)
        // The item is attached to the request under the memory option key "VideoItem".
        val requestBuilder = Glide.with(context).load(item.file.absolutePath).set(Option.memory("VideoItem"), item)
        // With no label on the item and no cached text in MMKV, both caches are bypassed so the
        // load runs in full again.
        if (item.label.isEmpty()) {
            val cachedDesc = MMKV.mmkvWithID(item.file.parentFile?.name ?: "default").decodeString(item.file.name, item.label) ?: ""
            if (cachedDesc.isEmpty() || cachedDesc.isEmpty()) {
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            }
        }
        // Loads at 192x108; the listener sets the label text on success or failure.
        requestBuilder.override(192, 108).addListener(VideoThumbListener(binding, item)).into(binding.previewImageView)
        holder.itemView.setOnClickListener {
            onClicked(holder)
        }
    }

    /** Makes the row at [position] the one selected row; only the rows whose mark changes are rebound. */
    fun select(position: Int) {
        // With rows marked [false, true, false], select(2) flips index 1 and index 2 and sends two
        // notifyItemChanged calls.
        items.forEachIndexed { index, item ->
            if (item.selected != (index == position)) {
                item.selected = index == position
                notifyItemChanged(index)
            }
        }
        selectedPosition = position
    }

    private inline fun onClicked(holder: SingleTypeAdapter<VideoItem, ItemVideoBinding>.BindingHolder) {
        listener?.invoke(items[holder.adapterPosition], holder.adapterPosition)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val holder = holder as SingleTypeAdapter<VideoItem, ItemVideoBinding>.BindingHolder
        // Clearing here cancels any load still running for a holder that is leaving the screen.
        Glide.with(context).clear(holder.binding.previewImageView)
    }
}
