// Stand-ins for androidx.webkit's internals (feature checks, profiles, web messages and ports, reply
// proxies) over the served org.chromium.support_lib_boundary interfaces. The WebView provider is not
// rebuilt: webViewFeatures lists what the installed provider supports, none by default.
package unnamed

import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

enum class WebkitFeature {
    MULTI_PROFILE,
    WEB_MESSAGE_ARRAY_BUFFER;

    fun isSupported(): Boolean = BoundaryInterfaceReflectionUtil.containsFeature(webViewFeatures, name)

    companion object {
        @JvmField
        var webViewFeatures: Collection<String> = emptySet()

        @JvmStatic
        fun unsupportedOperation(): UnsupportedOperationException =
            UnsupportedOperationException("This method is not supported by the current version of the WebView APK")
    }
}

object BoundaryReflection {
    @JvmStatic
    fun <T : Any> castTo(type: Class<T>, handler: InvocationHandler?): T? =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler)
}

class ProfileAdapter(@JvmField val boundaryInterface: ProfileBoundaryInterface)

abstract class MessagePort

class MessagePortImpl : MessagePort() {
    @JvmField
    var boundaryInterface: WebMessagePortBoundaryInterface? = null
}

/** A web message: text (type 0) or an array buffer (type 1), with its ports. */
class WebMessageData private constructor(
    @JvmField val type: Int,
    private val text: String?,
    private val buffer: ByteArray?,
    @JvmField val ports: Array<MessagePort?>
) {
    constructor(data: String?, ports: Array<MessagePort?>) : this(0, data, null, ports)

    constructor(buffer: ByteArray, ports: Array<MessagePort?>) : this(1, null, buffer, ports)

    /**
     * Only text has an accessor here. WebMessageCompat in androidx.webkit also has getArrayBuffer
     * for messages of type 1.
     */
    val data: String?
        get() {
            checkType(0)
            return text
        }

    fun checkType(expected: Int) {
        if (type != expected) {
            throw IllegalStateException("Wrong data accessor type detected: message has type $type, not $expected")
        }
    }
}

class ReplyProxy(@JvmField val boundaryInterface: JsReplyProxyBoundaryInterface)

/** Makes the peer object of a boundary object: type 3 is the reply proxy. */
class PeerFactory(private val boundary: IsomorphicObjectBoundaryInterface, type: Byte) : Callable<Any> {
    override fun call(): Any = ReplyProxy(boundary as JsReplyProxyBoundaryInterface)
}
