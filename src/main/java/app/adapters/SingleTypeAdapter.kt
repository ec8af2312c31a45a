/*
 * Gives RecyclerView adapters a single row type backed by a view binding class. Rows are inflated
 * by reflection through the binding class's static inflate method and wrapped in BindingHolder.
 * Subclasses bind data and call listener on clicks.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import java.lang.reflect.Method

abstract class SingleTypeAdapter<DATA_TYPE : Any, VIEW_BINDING : ViewBinding>(
        protected val context: Context,
        var items: MutableList<DATA_TYPE>,
        val viewBindingClass: Class<VIEW_BINDING>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Subclasses invoke this with the clicked item and its adapter position.
     */
    var listener: ((DATA_TYPE, Int) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    private val inflateMethod: Method by lazy {
        viewBindingClass.getMethod(
                "inflate",
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType
        )
    }

    fun removeAt(index: Int) {
        // An index outside 0 until itemCount is ignored without any notification.
        if (index > -1 && index < itemCount) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int { return items.size }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The receiver is null because inflate is static; attachToParent is false because
        // RecyclerView attaches the row itself.
        val binding = inflateMethod.invoke(null, LayoutInflater.from(context), parent, false) as VIEW_BINDING
        return BindingHolder(binding)
    }

    inner class BindingHolder(viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root) {
        val binding = viewBinding as VIEW_BINDING
    }
}
