// Stand-ins for RecyclerView's ViewHolder, LayoutParams, LayoutManager and AdapterHelper.UpdateOp,
// whose members the served library keeps package-private.
package unnamed

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(@JvmField val itemView: View) {
    @JvmField
    var position = -1

    @JvmField
    var flags = 0

    fun addFlags(flag: Int) {
        flags = flags or flag
    }

    fun shouldIgnore(): Boolean = (flags and FLAG_IGNORE) != 0

    fun isRemoved(): Boolean = (flags and FLAG_REMOVED) != 0

    /**
     * Only the position moves here, and applyToPreLayout is ignored. RecyclerView's ViewHolder
     * also keeps the old and pre-layout positions, shifts the pre-layout one when the flag is set,
     * and marks the decor insets dirty.
     */
    fun offsetPosition(offset: Int, applyToPreLayout: Boolean) {
        position += offset
    }

    companion object {
        const val FLAG_REMOVED = 8
        const val FLAG_IGNORE = 128
    }
}

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    var viewHolder: ItemViewHolder? = null

    @JvmField
    val decorInsets = Rect()

    @JvmField
    var insetsDirty = false
}

/** Lays out a RecyclerView's children; the onItems hooks are for subclasses. */
open class ItemLayoutManager(@JvmField val recyclerView: RecyclerView) {
    val height: Int
        get() = recyclerView.height

    fun paddingTop(): Int = recyclerView.paddingTop

    fun paddingBottom(): Int = recyclerView.paddingBottom

    fun childAt(index: Int): View? = recyclerView.getChildAt(index)

    open fun onItemsAdded(positionStart: Int, itemCount: Int) {}

    open fun onItemsRemoved(positionStart: Int, itemCount: Int) {}

    open fun onItemsUpdated(positionStart: Int, itemCount: Int) {}

    open fun onItemsMoved(from: Int, to: Int) {}
}

/** One adapter change: cmd 1 add, 2 remove, 4 update, 8 move. */
class AdapterUpdateOp(@JvmField val cmd: Byte, @JvmField val positionStart: Int, @JvmField val itemCount: Int)
