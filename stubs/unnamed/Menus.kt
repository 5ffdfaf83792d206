// Stand-ins for AppCompat's MenuBuilder and androidx.core's menu provider entries.
package unnamed

/** A menu whose mode or items change. */
class MenuModel

class MenuProviderEntry(@JvmField val target: Provider) {
    fun interface Provider {
        fun prepareMenu()
    }
}
