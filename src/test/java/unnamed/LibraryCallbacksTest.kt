/*
 * Drives RouterApi as the callback, adapter or provider of many libraries: each test wraps one
 * library object, usually together with an int, calls RouterApi as that library would, and asserts
 * what reached the wrapped object or came back. Robolectric supplies the Android classes, the
 * application context and ShadowLog, whose captured lines several tests check.
 * WebkitFeature.webViewFeatures and DefaultInstances.sharedValue are global, and some tests set
 * them.
 */
package unnamed

import android.app.Application
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog

/** RouterApi as the callback of each library, through the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallbacksTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Without this, a feature switched on or a shared value set by one test would change the
     * results of the tests that run after it.
     */
    @After
    fun reset() {
        WebkitFeature.webViewFeatures = emptySet()
        DefaultInstances.sharedValue = null
    }

    @Test
    fun threadPoolNamesItsThreads() {
        val pool = RouterApi(NamedThreadFactory("router")).delegate as ThreadPoolExecutor
        // The first thread the factory makes is named from its prefix and a count that starts at
        // 1.
        assertEquals("router-1", pool.submit(Callable { Thread.currentThread().name }).get())
        pool.shutdown()
    }

    /**
     * Builds a holder at position whose view carries it in ItemLayoutParams, where
     * RecyclerView.getChildViewHolderInt looks for it; with a null recyclerView the view stays
     * detached, like a holder kept in the cache.
     */
    private fun holder(recyclerView: RecyclerView?, position: Int): ItemViewHolder {
        val view = View(context)
        val holder = ItemViewHolder(view)
        holder.position = position
        view.layoutParams = ItemLayoutParams(10, 10).also { it.viewHolder = holder }
        recyclerView?.addView(view)
        return holder
    }

    @Test
    fun listUpdatesShiftAndFlagHolders() {
        val recyclerView = RecyclerView(context)
        val children = (0..3).map { holder(recyclerView, it) }
        val cachedFar = holder(null, 5)
        val cachedNear = holder(null, 0)
        recyclerView.mRecycler.cachedViews.addAll(listOf(cachedFar, cachedNear))
        val api = RouterApi(recyclerView, 0)

        // Adding 3 items at 2 raises every position of 2 or more by 3: children at 2 and 3 go to 5
        // and 6, the cached 5 goes to 8, and the cached 0 stays; both structure flags are raised.
        api.offsetPositionsForAdd(2, 3)
        assertEquals(listOf(0, 1, 5, 6, 8, 0), (children + cachedFar + cachedNear).map { it.position })
        assertTrue(recyclerView.mItemsAddedOrRemoved && recyclerView.mState.structureChanged)

        // Moving 6 to 1 puts the holder at 6 at 1 and shifts positions 1 to 5 up by one, so 1
        // becomes 2 and 5 becomes 6; 0 and 8 lie outside the range and stay.
        api.offsetPositionsForMove(6, 1)
        assertEquals(listOf(0, 2, 6, 1, 8), (children + cachedFar).map { it.position })

        // Updating 2 items from 0 covers positions 0 and 1, the first and last children, which
        // gain flags 2 or 1024 and dirty insets; the cached holder at 0 leaves the cache, while
        // the one at 8 stays.
        api.markViewHoldersUpdated(0, 2)
        assertEquals(listOf(2 or 1024, 0, 0, 2 or 1024), children.map { it.flags })
        assertTrue((children[0].itemView.layoutParams as ItemLayoutParams).insetsDirty)
        assertEquals(listOf(cachedFar), recyclerView.mRecycler.cachedViews)
        assertTrue(recyclerView.mItemsChanged)

        val moves = ArrayList<Pair<Int, Int>>()
        recyclerView.mLayout = object : ItemLayoutManager(recyclerView) {
            override fun onItemsMoved(from: Int, to: Int) {
                moves.add(from to to)
            }
        }
        // The op built from 8, 1 and 4 reaches the layout manager's onItemsMoved as the pair (1,
        // 4).
        api.dispatchUpdate(AdapterUpdateOp(8, 1, 4))
        assertEquals(listOf(1 to 4), moves)

        // After the move, position 2 belongs to the second child; once its view counts as hidden,
        // the lookup skips it and finds nothing.
        assertSame(children[1], api.findViewHolder(2))
        recyclerView.mChildHelper.hiddenViews.add(children[1].itemView)
        assertNull(api.findViewHolder(2))
    }

    @Test
    fun boundsComeFromPaddingMarginsAndInsets() {
        val recyclerView = RecyclerView(context)
        recyclerView.setPadding(0, 5, 0, 7)
        recyclerView.layout(0, 0, 100, 200)
        val child = holder(recyclerView, 0).itemView
        (child.layoutParams as ItemLayoutParams).apply {
            topMargin = 3
            bottomMargin = 4
            decorInsets.set(0, 2, 0, 6)
        }
        child.layout(0, 20, 100, 70)
        val api = RouterApi(recyclerView.mLayout, 0)
        assertSame(child, api.childAt(0))
        // Worked: parentStart is padding top 5, parentEnd is 200 minus padding 7 = 193, childStart
        // is top 20 minus margin 3 and inset 2 = 15, and childEnd is bottom 70 plus margin 4 and
        // inset 6 = 80.
        assertEquals(listOf(5, 193, 15, 80), listOf(api.parentStart(), api.parentEnd(), api.childStart(child), api.childEnd(child)))
    }

    @Test
    fun menuModeChangePreparesProvidersUnlessOverflowShows() {
        val toolbar = Toolbar()
        var prepared = 0
        toolbar.mMenuHostHelper.mMenuProviders.add(MenuProviderEntry { prepared++ })
        val changes = ArrayList<MenuModel>()
        toolbar.mMenuBuilderCallback = object : MenuCallback {
            override fun onMenuItemSelected(menu: MenuModel, item: android.view.MenuItem) = true

            override fun onMenuModeChange(menu: MenuModel) {
                changes.add(menu)
            }
        }
        val api = RouterApi(toolbar, 0)
        val menu = MenuModel()
        // The first change comes with no presenter, so the providers are prepared; the second
        // comes while the overflow menu shows, so they are not, yet both reach the callback.
        api.onMenuModeChange(menu)
        toolbar.mMenuView.mPresenter = Toolbar.ActionMenuPresenter().also { it.overflowShowing = true }
        api.onMenuModeChange(menu)
        assertEquals(1, prepared)
        assertEquals(listOf(menu, menu), changes)
        // The callback's true does not decide this answer: the test expects false.
        assertFalse(api.onMenuItemSelected(menu, RoboMenuItem()))
    }

    @Test
    fun profileNeedsMultiProfileProvider() {
        // Every call on the store answers with a new InvocationHandler whose getName returns that
        // call's first argument, so a profile created as work reports the name work.
        val store = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProfileStoreBoundaryInterface::class.java)) { _, _, args ->
            InvocationHandler { _, method, _ -> if (method.name == "getName") args[0] else null }
        } as ProfileStoreBoundaryInterface
        val api = RouterApi(store, 0)
        assertThrows(UnsupportedOperationException::class.java) { api.createProfile("work") }
        WebkitFeature.webViewFeatures = setOf("MULTI_PROFILE")
        assertEquals("work", api.createProfile("work").boundaryInterface.name)
    }

    /**
     * Fakes a boundary object: getOrCreatePeer runs the Callable passed in and returns its result,
     * and any other method answers from answers by its name, or null.
     */
    private fun handlerOf(vararg answers: Pair<String, Any?>) = InvocationHandler { _, method, args ->
        if (method.name == "getOrCreatePeer") (args[0] as Callable<*>).call() else mapOf(*answers)[method.name]
    }

    @Test
    fun webMessagesReachOmidHandler() {
        val handled = ArrayList<String>()
        // handled records each message as its method plus the id in its data, so method start with
        // id 7 becomes start7.
        val api = RouterApi(ads_mobile_sdk.OmidWebMessageListener(ads_mobile_sdk.OmidBridge(
            OmidMessageHandler { method, data -> handled.add(method + data.getInt("id")) })), 0)
        val webView = WebView(context)
        val reply = handlerOf()
        fun post(message: InvocationHandler) = api.onPostMessage(webView, message, Uri.EMPTY, true, reply)

        // A JSON message read through getData with one port is handled; text that is not JSON is
        // dropped and logged under OMIDLIB.
        post(handlerOf("getData" to """{"method":"start","data":{"id":7}}""", "getPorts" to arrayOf<InvocationHandler>(handlerOf())))
        post(handlerOf("getData" to "not json", "getPorts" to arrayOf<InvocationHandler>()))
        // With this feature on, the message is read from getMessagePayload, which answers type 0
        // and gives its text through getAsString, instead of from getData.
        WebkitFeature.webViewFeatures = setOf("WEB_MESSAGE_ARRAY_BUFFER")
        val payload = handlerOf("getType" to 0, "getAsString" to """{"method":"end","data":{"id":8}}""")
        post(handlerOf("getMessagePayload" to payload, "getPorts" to arrayOf<InvocationHandler>()))

        assertEquals(listOf("start7", "end8"), handled)
        assertTrue(ShadowLog.getLogsForTag("OMIDLIB").any { it.msg == "Error parsing JS message" })
        // The expected list is WEB_MESSAGE_LISTENER followed by the feature switched on above.
        assertArrayEquals(arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"), api.getSupportedFeatures())
    }

    @Test
    fun crashSettingsParsedForVersionThreeOnly() {
        val api = RouterApi(TimeSource { 1000L }, 0)
        val json = """{"settings_version":3,"expires_at":5000,"session":{"max_custom_exception_events":4},
            "features":{"collect_anrs":true},"on_demand_upload_rate_per_minute":2.5}"""
        // For version 3, the JSON's expiry, event limit, collect_anrs switch and upload rate are
        // taken, and the other fields keep their defaults.
        assertEquals(
            CrashSettings(5000L, SessionLimits(4), FeatureSwitches(true, true, false, 0), 2.5, 1.2, 60),
            api.parseSettings(JSONObject(json))
        )
        // A version 2 document is not read: every field takes its default, and expiry is the
        // clock's 1000 plus 3,600,000 ms, one hour later.
        assertEquals(
            CrashSettings(1000L + 3600000L, SessionLimits(8), FeatureSwitches(true, false, false, 0), 10.0, 1.2, 60),
            api.parseSettings(JSONObject("""{"settings_version":2}"""))
        )
    }

    private class Factory(val type: Class<*>, val info: ProtoMessageInfo) : ProtoInfoFactory {
        override fun isSupported(messageType: Class<*>) = messageType == type

        override fun messageInfoFor(messageType: Class<*>) = info
    }

    @Test
    fun protobufFactoriesAndMessageField() {
        val stringInfo = object : ProtoMessageInfo {}
        val longInfo = object : ProtoMessageInfo {}
        val api = RouterApi(arrayOf<ProtoInfoFactory>(Factory(String::class.java, stringInfo), Factory(Long::class.java, longInfo)), 0)
        assertTrue(api.isSupported(Long::class.java))
        assertSame(longInfo, api.messageInfoFor(Long::class.java))
        assertFalse(api.isSupported(Any::class.java))
        assertThrows(UnsupportedOperationException::class.java) { api.messageInfoFor(Any::class.java) }

        val bytes = ByteArrayOutputStream()
        val writer = RouterApi(ProtoOutput(bytes))
        val message = object : ProtoMessage {
            override fun serializedSize(schema: ProtoSchema) = 3
        }
        val schema = object : ProtoSchema {
            // Writes straight through the writer's ProtoOutput: a tag for field 1 with wire type
            // 0, then the value 150.
            override fun writeTo(message: Any?, writer: RouterApi) {
                val output = writer.delegate as ProtoOutput
                output.writeTag(1, 0)
                output.writeUInt32NoTag(150)
            }
        }
        writer.writeMessageField(2, message, schema)
        // Expected: (2 shl 3) or 2 = 0x12 for field 2 as a length-delimited message, the size 3
        // from serializedSize, then (1 shl 3) or 0 = 0x08 and 150 as a varint, 0x96 0x01.
        assertArrayEquals(byteArrayOf(0x12, 3, 0x08, 0x96.toByte(), 1), bytes.toByteArray())
    }

    @Test
    fun binderCallsReachServiceAndCompleteTask() {
        val calls = ArrayList<String>()
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("test.Service")
                if (code == 1) {
                    calls.add("1:" + data.readInt() + ":" + data.readBundle(javaClass.classLoader)!!.getString("k"))
                } else {
                    calls.add("$code")
                    val answer = Parcel.obtain()
                    answer.writeInt(0)
                    answer.writeString("id-1")
                    // Calls back through the binder the request carried, with status 0 and an id,
                    // which ResultCallback sets as the task's result.
                    data.readStrongBinder().transact(1, answer, null, 0)
                    answer.recycle()
                }
                return true
            }
        }
        val client = ServiceClient(BinderStub(service, "test.Service"))
        val request = Bundle().also { it.putString("k", "v") }
        val source = TaskSource()
        RouterApi(request, 16).accept(client, source)
        assertTrue(source.task.isSuccessful())

        val callbackSource = TaskSource()
        // A local Binder runs onTransact inside transact, so the callback has already completed
        // the task when accept returns.
        RouterApi(CallbackRequest(), 0).accept(client, callbackSource)
        assertEquals(listOf("1:1:v", "27"), calls)
        assertEquals("id-1", callbackSource.task.result())
    }

    @Test
    fun measurementLogsEventsAndSessions() {
        val worker = Handler(Looper.getMainLooper())
        val host = MeasurementHost(context, worker)
        val api = RouterApi(MeasurementService(host, worker), 0)
        api.logEvent(null, "open", null)
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "AppId not known when logging event: open" })
        api.logEvent("app-1", "purchase", Bundle())
        assertTrue(host.eventLogger.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("purchase", host.eventLogger.events.single().name)

        val sessions = RouterApi(SessionTracker(host), 0)
        var expired = 0
        host.onSessionExpired = SessionExpiryHandler { expired++ }
        // Session ids are in seconds: a start at 1,000,000 ms gives id 1000, which is also the
        // parameter of the event logged last.
        sessions.startSession(1_000_000L, 0L)
        assertEquals(1000L, host.prefs.sessionId.get())
        assertFalse(host.prefs.foregroundFlag.get())
        assertEquals(1000L, host.eventLogger.events.last().params.getLong(""))
        // 60 s later the session is still live: nothing expires, and one more event is logged.
        sessions.updateSession(1_060_000L, 0L)
        assertEquals(listOf(0, 2), listOf(expired, host.eventLogger.events.size))
        // 2,940 s after the last update the session has expired: the handler fires once, a third
        // event is logged and the new id is 4000.
        sessions.updateSession(4_000_000L, 0L)
        assertEquals(listOf(1, 3), listOf(expired, host.eventLogger.events.size))
        assertEquals(4000L, host.prefs.sessionId.get())
        // With no timestamp given, the new session id comes from the current clock; the check
        // allows 5 s of difference.
        sessions.checkSessionStart()
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "Detected application was in foreground" })
        assertEquals(System.currentTimeMillis() / 1000.0, host.prefs.sessionId.get().toDouble(), 5.0)

        val playStore = RouterApi(MeasurementService(host, worker))
        // False while no Play Store package is installed; installing one with the version code
        // below makes it true.
        assertFalse(playStore.isPlayStoreUpToDate())
        @Suppress("DEPRECATION")
        val info = PackageInfo().also { it.packageName = "com.android.vending"; it.versionCode = 80837300 }
        shadowOf(context.packageManager).installPackage(info)
        assertTrue(playStore.isPlayStoreUpToDate())
    }

    @Test
    fun tasksCompleteFuturesAndFallBack() {
        val done = TaskFuture()
        RouterApi(done, 0).onComplete(TaskSource().also { it.setResult("ok") }.task)
        assertEquals("ok", done.get())
        val failed = TaskFuture()
        RouterApi(failed, 0).onComplete(CommonUtils.forException(IOException("down")))
        assertEquals("down", assertThrows(ExecutionException::class.java) { failed.get() }.cause!!.message)
        val canceled = TaskFuture()
        RouterApi(canceled, 0).onComplete(PendingTask().also { it.canceled = true })
        assertTrue(canceled.isCancelled)

        val fallback = TaskSource().task
        val api = RouterApi(AppSetIdClient { fallback }, 0)
        fun failedWith(code: Int) = CommonUtils.forException(ApiStatusException(ApiStatusException.Status(code)))
        // Code 43001 swaps in the AppSetIdClient's fallback task, 43000 and 15 become failures
        // with readable messages, and any other failed task, such as code 8, is returned as it is.
        assertSame(fallback, api.then(failedWith(43001)))
        assertTrue((api.then(failedWith(43000)) as PendingTask).exception()!!.message!!.contains("internal error"))
        assertTrue((api.then(failedWith(15)) as PendingTask).exception()!!.message!!.contains("timed out"))
        val other = failedWith(8)
        assertSame(other, api.then(other))

        val outcome = ConnectionOutcome()
        var received: ConnectionOutcome? = null
        RouterApi(ConnectionFailedHandler { received = it }, 0).onConnectionFailed(outcome)
        assertSame(outcome, received)
    }

    @Test
    fun providersBuildTheirValues() {
        val schema = RouterApi(InstanceProvider { context }, 4).get() as EventSchemaManager
        assertEquals("com.google.android.datatransport.events", schema.databaseName)
        assertEquals(EventSchemaManager.SCHEMA_VERSION, schema.writableDatabase.version)
        val component = object : ComponentValue {}
        assertSame(component, RouterApi(LazyProvider { ComponentHolder { component } }, 0).get())

        assertSame(context, (RouterApi(ApplicationHolder(context), 19).provide() as AppModule).application)
        val callback = RouterApi(null, 0)
        // With no shared value set, building the binding throws NullPointerException; once
        // sharedValue is set, the binding pairs the callback with it.
        assertThrows(NullPointerException::class.java) { RouterApi(callback, 20).provide() }
        DefaultInstances.sharedValue = "shared"
        val binding = RouterApi(callback, 20).provide() as CallbackBinding
        assertEquals(listOf(callback, "shared"), listOf(binding.callback, binding.value))
        assertEquals(42, RouterApi(ValueSupplier { 42 }, 0).provide())
        assertThrows(IllegalStateException::class.java) { RouterApi(null, 0).provide() }
    }

    @Test
    fun fileChannelOnlyForStattableFiles() {
        val file = File.createTempFile("channel", ".bin").also { it.writeText("abc") }
        // An open descriptor gives a channel over the whole 3-byte file, while a closed one makes
        // channel throw FileNotFoundException.
        RouterApi(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0).channel()!!.use {
            assertEquals(3L, it.size())
        }
        val closed = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { it.close() }
        assertThrows(FileNotFoundException::class.java) { RouterApi(closed, 0).channel() }
    }

    @Test
    fun splitterYieldsPieces() {
        // Splits on the two-character separator and keeps the empty piece between two adjacent
        // separators.
        val pieces = RouterApi(", ", 0).iterator(TextSplitter(), "a, b, , c")
        assertEquals(listOf("a", "b", "", "c"), pieces.asSequence().toList())
    }
}
