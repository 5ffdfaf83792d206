// Stand-ins for Dagger/Hilt provider glue, the data-transport event store, a named thread factory
// and a file-open error helper, which the served libraries keep internal.
package unnamed

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.FileNotFoundException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The event store's database: one table of queued events. */
class EventSchemaManager(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, payload BLOB)")
    }

    /**
     * Upgrading drops every queued event here, while the data-transport SchemaManager runs its
     * migrations step by step and keeps the stored events.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}

fun interface ComponentHolder {
    fun component(): Any?
}

interface ComponentValue

class ApplicationHolder(@JvmField val application: Context)

class AppModule(@JvmField val application: Application)

object DefaultInstances {
    @JvmField
    var sharedValue: Any? = null
}

object Guards {
    @JvmStatic
    fun checkNotNull(value: Any?) {
        if (value == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
    }
}

class CallbackBinding(@JvmField val callback: MenuModeCallback, @JvmField val value: Any?)

object Errors {
    @JvmStatic
    fun fail(message: String) {
        throw FileNotFoundException(message)
    }
}

/** Names each thread it makes after the pool: name-1, name-2, ... */
class NamedThreadFactory(private val name: String) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name + "-" + count.incrementAndGet())
}
