// Stand-ins for Play services' binder proxies, clients and status callback: calls go through real
// android.os Binders, which are in-process here; Play services themselves are not rebuilt.
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/** A proxy for a remote service interface. */
open class BinderStub(@JvmField val remote: IBinder, @JvmField val descriptor: String) {
    fun obtainParcel(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    fun transactOneway(parcel: Parcel, code: Int) {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }
}

typealias RemoteServiceStub = BinderStub

typealias ServiceStub = BinderStub

/** A connected client of a service. */
class ServiceClient(private val service: BinderStub) {
    /**
     * Returns the service at once, unlike Play services' BaseGmsClient.getService, which throws
     * when the client is not connected.
     */
    fun getService(): Any = service
}

typealias RemoteServiceClient = ServiceClient

typealias RequestParcel = Parcelable

/** What a call through ResultCallback asked for. */
class CallbackRequest

/** The binder that a service calls back with a status code; 0 completes the task with the text that follows. */
class ResultCallback(@JvmField val request: CallbackRequest, private val source: TaskSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val statusCode = data.readInt()
        if (statusCode == 0) {
            source.setResult(data.readString())
        } else {
            source.setException(ApiStatusException(ApiStatusException.Status(statusCode)))
        }
        return true
    }
}

object ParcelWriter {
    @JvmStatic
    fun writeStrongBinder(parcel: Parcel, binder: IBinder?) {
        parcel.writeStrongBinder(binder)
    }
}
