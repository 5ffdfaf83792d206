// Stand-ins for the callback interfaces of the libraries that RouterApi serves (Play services, app
// measurement, Dagger/Hilt providers, Guava splitting, protobuf, RecyclerView and AppCompat menus).
package unnamed

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import java.io.IOException
import java.nio.channels.FileChannel

fun interface EventSink {
    fun logEvent(appId: String?, name: String?, params: Bundle?)
}

fun interface InstanceProvider {
    fun get(): Any?
}

fun interface LazyProvider {
    fun get(): Any?
}

fun interface ValueSupplier {
    fun provide(): Any?
}

typealias ProvidedValue = ValueSupplier

fun interface SplitStrategy {
    fun iterator(splitter: TextSplitter, sequence: CharSequence): Iterator<*>
}

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean

    fun onMenuModeChange(menu: MenuModel)
}

typealias MenuModeCallback = MenuCallback

fun interface ChannelSource {
    @Throws(IOException::class)
    fun channel(): FileChannel?
}

fun interface ConnectionFailedCallback {
    fun onConnectionFailed(result: ConnectionOutcome)
}

typealias ConnectionFailedHandler = ConnectionFailedCallback

interface BoundsCallback {
    fun childAt(index: Int): View?

    fun parentStart(): Int

    fun parentEnd(): Int

    fun childStart(view: View): Int

    fun childEnd(view: View): Int
}

fun interface CompletionListener {
    fun onComplete(task: PendingTask)
}

fun interface TaskContinuation {
    fun then(task: PendingTask): Any?
}

fun interface BiCallback {
    fun accept(client: Any?, source: Any?)
}

interface ProtoInfoFactory {
    fun isSupported(messageType: Class<*>): Boolean

    fun messageInfoFor(messageType: Class<*>): ProtoMessageInfo?
}
