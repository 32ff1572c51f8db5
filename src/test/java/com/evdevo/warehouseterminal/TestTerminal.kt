package com.evdevo.warehouseterminal

import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.bridatra.networking.TerminalGrpc
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The terminal server's side of the tests: a server on 127.0.0.1:50061 that answers with the
 * screens a test queues (a plain input screen when none is queued) and records every request.
 */
abstract class TestTerminal {
    val requests = LinkedBlockingQueue<SendInputRequest>()
    private val screens = LinkedBlockingQueue<DisplayState>()
    /** While set, the server keeps its answers back. */
    @Volatile var hold = false
    private lateinit var server: Server
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val grid: TextGridView get() = activity.findViewById(R.id.parent_tg)

    @Before
    fun startServer() {
        server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 50061))
            .addService(object : TerminalGrpc.TerminalImplBase() {
                override fun sendInput(request: SendInputRequest, observer: StreamObserver<DisplayState>) {
                    requests.add(request)
                    while (hold) Thread.sleep(5)
                    observer.onNext(screens.poll() ?: input("READY"))
                    observer.onCompleted()
                }
            }).build().start()
        // the app's connection outlives a test's application: each test starts a new one
        RemoteRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        prefs().edit().putString("IP", "127.0.0.1").commit()
    }

    @After
    fun stopServer() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
    }

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    fun queue(vararg screen: DisplayState) = screens.addAll(screen)

    /** Starts the app as the launcher does, and waits for the server's first screen. */
    fun start(vararg first: DisplayState = arrayOf(input("READY"))): MainActivity {
        queue(*first)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        nextRequest()
        return activity
    }

    /** The next request the server got, after the app has drawn the answer to it. */
    fun nextRequest(): SendInputRequest {
        val end = System.currentTimeMillis() + 10000
        var request: SendInputRequest? = null
        while (request == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            request = requests.poll(10, TimeUnit.MILLISECONDS)
        }
        assertTrue("no request reached the server", request != null)
        idle()
        return request!!
    }

    val editText: EditText get() = activity.findViewById(R.id.main_edittext)

    fun type(s: String) = s.forEach { editText.append(it.toString()) }

    /** Enter on the soft keyboard (IME action done); the app sends 200 ms later. */
    fun enter() {
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun noRequest() {
        idle(250)
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS))
    }

    /** Idles the main looper until cond holds, for 10 s at most. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(cond())
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /** Runs what the main looper has due within ms, then waits for the requests in flight. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ms))
        val pending = field<Set<*>>("pendingTasks")
        val end = System.currentTimeMillis() + 10000
        while (pending.isNotEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            looper.idle()
        }
    }

    /** What the grid shows: its texts and the input echo. */
    fun shown(): String = (grid.texts.map { it.text } + listOfNotNull(grid.getInputText()?.text)).joinToString("|")

    companion object {
        fun text(s: String, row: Int = 0) = DisplayState.DisplayText.newBuilder().setRow(row).setText(s)

        fun menu(title: String, vararg options: String, edit: DisplayState.Menu.Builder.() -> Unit = {}): DisplayState =
            DisplayState.newBuilder().setMenu(DisplayState.Menu.newBuilder().addTitle(title)
                .addAllOptions(options.asList()).setCancelText("Back").apply(edit)).build()

        fun error(base: String, timeoutSec: Int, vararg texts: String): DisplayState =
            DisplayState.newBuilder().addTexts(text(base)).setErrorDisplay(DisplayState.ErrorDisplay.newBuilder()
                .setTimeoutSec(timeoutSec).addAllTexts(texts.map { text(it, 5).build() })).build()

        fun input(s: String, edit: DisplayState.TerminalInput.Builder.() -> Unit = {}): DisplayState =
            DisplayState.newBuilder().addTexts(text(s)).setTermInput(
                DisplayState.TerminalInput.newBuilder().setAllowKeyboard(true).setAllowScanner(true)
                    .setCursorRow(2).setCursorCol(0).setInputWidth(10).apply(edit)
            ).build()
    }
}
