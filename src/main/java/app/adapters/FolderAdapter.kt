/*
 * Binds folder names into rows and marks selected folders. It uses the theme's highlight color for
 * selected rows and the selectable-background drawable for the rest, and reports clicks through
 * the base listener.
 */
package app.adapters

import android.content.Context
import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.R
import com.fenvevia.smarttravel.databinding.ItemFolderBinding
import items.FolderItem

class FolderAdapter(context: Context, list: MutableList<FolderItem>) : SingleTypeAdapter<FolderItem, ItemFolderBinding>(context, list, ItemFolderBinding::class.java) {
    /**
     * Records the first selected row seen while binding; it is set only while still -1 and is not
     * reset here.
     */
    private var selectedPosition = -1
    /**
     * Reused for every theme lookup, so it holds only the result of the latest resolveAttribute
     * call.
     */
    private val typedValue = TypedValue()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because the base class's final onCreateViewHolder only creates
        // BindingHolder instances.
        val holder = holder as SingleTypeAdapter<FolderItem, ItemFolderBinding>.BindingHolder
        val item = items[position]
        val binding = holder.binding
        binding.folderTextView.text = item.name
        if (item.selected) {
            if (selectedPosition == -1) selectedPosition = holder.adapterPosition
            // For a color attribute the resolved value is read from data, whereas the unselected
            // branch reads resourceId for a drawable.
            context.theme.resolveAttribute(R.attr.colorControlHighlight, typedValue, true)
            binding.folderTextView.setBackgroundColor(typedValue.data)
        } else {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            binding.folderTextView.background = ResourcesCompat.getDrawable(context.resources, typedValue.resourceId, context.theme)
        }
        binding.folderTextView.isSelected = item.selected
        holder.itemView.setOnClickListener {
            onClicked(holder)
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun onClicked(holder: SingleTypeAdapter<FolderItem, ItemFolderBinding>.BindingHolder) {
        // The position is read at click time rather than captured at bind time, so it follows the
        // row if items have moved since binding.
        listener?.invoke(items[holder.adapterPosition], holder.adapterPosition)
    }

}
