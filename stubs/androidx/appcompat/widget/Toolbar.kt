// Stand-in for AppCompat's Toolbar with its menu view, presenter and androidx.core's MenuHostHelper:
// the served libraries keep these members package-private.
package androidx.appcompat.widget

import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuCallback
import unnamed.MenuProviderEntry

/**
 * Built with no Context, unlike AppCompat's Toolbar, a View whose constructors all need one.
 */
class Toolbar {
    @JvmField
    val mMenuView = ActionMenuView()

    @JvmField
    val mMenuHostHelper = MenuHostHelper()

    @JvmField
    var mMenuBuilderCallback: MenuCallback? = null

    class ActionMenuView {
        @JvmField
        var mPresenter: ActionMenuPresenter? = null
    }

    class ActionMenuPresenter {
        @JvmField
        var overflowShowing = false

        fun isOverflowMenuShowing(): Boolean = overflowShowing
    }

    class MenuHostHelper {
        @JvmField
        val mMenuProviders = CopyOnWriteArrayList<MenuProviderEntry>()
    }
}
