// Stand-ins for Play services' Task, TaskCompletionSource, ApiException, ConnectionResult and
// app set ID client, and for a settable future; sign-in and ID services are not rebuilt.
package unnamed

import java.util.concurrent.CompletableFuture

/** A task's outcome: a result, a failure or a cancellation. */
class PendingTask {
    @JvmField
    var complete = false

    @JvmField
    var canceled = false

    @JvmField
    var value: Any? = null

    @JvmField
    var error: Exception? = null

    fun isSuccessful(): Boolean = complete && !canceled && error == null

    fun exception(): Exception? = error

    /**
     * A failure throws IllegalStateException and a cancellation is not checked. Play services'
     * getResult throws RuntimeExecutionException or CancellationException instead.
     */
    fun result(): Any? {
        check(complete) { "Task is not yet complete" }
        error?.let { throw IllegalStateException(it) }
        return value
    }
}

class TaskSource {
    @JvmField
    val task = PendingTask()

    /**
     * A second result overwrites the first here, while TaskCompletionSource throws once its task
     * is complete.
     */
    fun setResult(result: Any?) {
        task.value = result
        task.complete = true
    }

    fun setException(e: Exception) {
        task.error = e
        task.complete = true
    }
}

open class FutureBase : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    fun setException(e: Throwable): Boolean = completeExceptionally(e)
}

class TaskFuture : FutureBase()

class ApiStatusException(@JvmField val status: Status) : Exception("API call failed with status " + status.statusCode) {
    class Status(@JvmField val statusCode: Int)
}

class ConnectionOutcome

/** The app set ID client, with the client it falls back on when the service cannot answer. */
class AppSetIdClient(@JvmField val fallbackClient: Fallback) {
    fun interface Fallback {
        fun getAppSetIdInfo(): PendingTask
    }
}

object Checks {
    @JvmStatic
    fun unreachable() {
        throw IllegalStateException()
    }
}
