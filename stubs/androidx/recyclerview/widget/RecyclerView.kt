// Stand-in for androidx.recyclerview's RecyclerView: the served library keeps these members
// package-private. Children are this ViewGroup's own views; each carries its holder in its
// ItemLayoutParams.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import unnamed.ItemLayoutManager
import unnamed.ItemLayoutParams
import unnamed.ItemViewHolder

open class RecyclerView(context: Context) : ViewGroup(context) {
    @JvmField
    val mChildHelper = ChildHelper()

    @JvmField
    val mRecycler = Recycler()

    @JvmField
    val mState = State()

    @JvmField
    var mLayout = ItemLayoutManager(this)

    @JvmField
    var mItemsChanged = false

    @JvmField
    var mItemsAddedOrRemoved = false

    /**
     * Empty, while RecyclerView's onLayout runs a layout pass through its layout manager.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    inner class ChildHelper {
        @JvmField
        val hiddenViews = ArrayList<View>()

        fun unfilteredChildCount(): Int = childCount

        fun unfilteredChildAt(index: Int): View = getChildAt(index)
    }

    class Recycler {
        @JvmField
        val cachedViews = ArrayList<ItemViewHolder?>()

        fun recycleCachedViewAt(index: Int) {
            // Only drops the holder, while RecyclerView's Recycler also moves it into the recycled
            // view pool.
            cachedViews.removeAt(index)
        }
    }

    class State {
        @JvmField
        var structureChanged = false
    }

    companion object {
        @JvmField
        var sVerboseLoggingEnabled = false

        @JvmStatic
        fun getChildViewHolderInt(child: View?): ItemViewHolder? = (child?.layoutParams as? ItemLayoutParams)?.viewHolder
    }
}
