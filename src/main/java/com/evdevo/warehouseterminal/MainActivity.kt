/*
 * Runs a warehouse terminal client that draws server-sent screens (DisplayState) on a text grid
 * and turns keyboard, scanner, menu, password and timeout events into SendInputRequest messages.
 * Each request goes through sendInputRequest, which starts a SendInputTask on the serial AsyncTask
 * executor; the task calls RemoteRepository in the background and hands the reply to showResponse
 * on the main thread. showResponse replaces the shared displayState, redraws the grid, queues
 * tones and speech and may at once send another request. A 100 ms timer thread reads displayState
 * and sendTimeoutAt for the cursor blink and input timeouts. Preferences are read once in
 * initSettings and then followed through prefChangeListener.
 */
package com.evdevo.warehouseterminal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.evdevo.warehouseterminal.scanner.BarcodeSymbology
import com.evdevo.warehouseterminal.scanner.DataWedge
import com.evdevo.warehouseterminal.scanner.HoneywellData
import com.evdevo.warehouseterminal.scanner.ScanHandler
import com.evdevo.warehouseterminal.scanner.ScannerProperties
import com.evdevo.warehouseterminal.scanner.toProtobufValue
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Also acts as its own CoroutineScope, so launch and async inside it run on the main dispatcher of
 * mainScope and stop when onDestroy cancels that scope.
 */
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener,
    CoroutineScope {
    /**
     * Owns every coroutine the activity starts (sound playback, popup image loading, error
     * timeouts); onDestroy cancels it.
     */
    private val mainScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    private lateinit var textGridView: TextGridView
    private lateinit var editText : EditText
    private lateinit var choiceList: ListView
    private lateinit var choiceFrame: FrameLayout
    private lateinit var choiceTitle: TextView
    private lateinit var choiceButton: Button
    private lateinit var tts : TextToSpeech

    /**
     * Epoch-millisecond deadline for the current screen's input timeout, or null for none.
     * showResponse sets it, and sendInputRequest and the no-network path clear it, so a timeout
     * never outlives the screen it belongs to.
     */
    private var sendTimeoutAt : Long? = null

    private var soundPool: SoundPool? = null

    /**
     * Tasks started but not yet finished. While it is non-empty a request is in flight, and
     * processScanResult buffers scans instead of sending them.
     */
    private val pendingTasks = mutableSetOf<SendInputTask>()
    /**
     * Resent as-is by onNetworkConnectionChanged when connectivity returns.
     */
    private var lastInputRequest = SendInputRequest.newBuilder().build()
    /**
     * Start of the blink phase. The cursor is drawn during the first 500 ms of every 1000 ms
     * counted from this instant.
     */
    private var cursorBlinkStartTime = Date()

    /**
     * Only one of dataWedge and honeywell is set, chosen by startScanner; the other stays null, so
     * the ?. calls on it do nothing.
     */
    private var dataWedge: DataWedge? = null
    private val connectivityReceiver = ConnectivityReceiver()
    private var honeywell: HoneywellData? = null

    // used when a scan is received before the current connection request is complete
    // we shouldn't send another input request until the current one completes
    // buffer the scan and send it in "onPostExecute" or discard it if the display state says to suspend scans
    private var mBufferedScan: String? = null
    private var mBufferedSymbology: BarcodeSymbology? = null

    /**
     * Set after the local "Error connecting" screen. The next Enter then restarts the session
     * instead of sending the typed text.
     */
    private var enterAttemptsReconnection = false
    private var pronounceLeadingZeroes : Boolean = false
    private var speechEnabled : Boolean = false
    // if on, every outgoing request is appended to a local text file
    private var outboundLoggingEnabled : Boolean = false
    /**
     * The error branch of showResponse replaces this with a closure that sends one timeout event
     * and then puts NoOpAction back, so repeated taps or keys dismiss an error only once.
     */
    var clearError: () -> Unit = NoOpAction

    /**
     * Starts disabled. showResponse enables it only on the screens it checks for; while it is
     * disabled the back key reaches onKeyDown and is sent to the server as ESC.
     */
    private val quitOnBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    /**
     * Callback of the TextToSpeech constructor. On success it configures the engine, marks it
     * ready and applies the reading speed. It then plays every SpokenText queued before readiness,
     * in order, or a 100 ms silent warm-up utterance when nothing was queued. On failure ttsReady
     * stays false, so speech keeps collecting in queuedSpokenText.
     */
    private val ttsInit = { status: Int ->
        if (status == TextToSpeech.SUCCESS) {
            val listener =
                AudioManager.OnAudioFocusChangeListener { }
            tts.setOnUtteranceProgressListener(TtsProgressListener(this, listener))
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            ttsReady = true
            tts.setSpeechRate(readingSpeed)
            if (queuedSpokenText.isEmpty())
                tts.playSilentUtterance(100, TextToSpeech.QUEUE_ADD, WarmupUtteranceId)
            for (sp in queuedSpokenText)
                enqueueSound(SoundRequest.SpeechRequest(sp))
            queuedSpokenText.clear()
        } else {
            Log.e(
                "BridatraMainActivity",
                "TTS initialization failed with error code $status"
            )
        }
    }

    private var ttsReady = false // true when the tts engine has finished initializing
    /**
     * Utterance id given to the silent warm-up utterance queued by ttsInit.
     */
    val WarmupUtteranceId = "TTSWarmup"
    /**
     * Serializes sound output. Each tone request holds it through its delay, so the next tone or
     * speech starts only after the previous tone's time has passed.
     */
    private val soundLock = Mutex()

    /**
     * Milliseconds held after a tone starts before the next queued sound may play, given for both
     * sound enums; a tone missing from the map gets 1500 ms in enqueueSound.
     */
    private val toneDelay = mapOf(
        DisplayState.Sound.Good1 to 600L,
        DisplayState.Sound.Good2 to 1100L,
        DisplayState.Sound.Attn to 800L,
        DisplayState.Sound.Verify to 1500L,
        DisplayState.Sound.Error to 1400L,
        DisplayState.Sound.Done to 1400L,
        DisplayState.Sound.High to 600L,
        DisplayState.Sound.Many to 800L,
        DisplayState.Sound.More to 500L,
        DisplayState.Sound.NLoc to 600L,

        DisplayState.TerminalInput.Sound.Good1 to 600L,
        DisplayState.TerminalInput.Sound.Good2 to 1100L,
        DisplayState.TerminalInput.Sound.Attn to 800L,
        DisplayState.TerminalInput.Sound.Verify to 1500L,
        DisplayState.TerminalInput.Sound.Error to 1400L,
        DisplayState.TerminalInput.Sound.Done to 1400L,
        DisplayState.TerminalInput.Sound.High to 600L,
        DisplayState.TerminalInput.Sound.Many to 800L,
        DisplayState.TerminalInput.Sound.More to 500L,
        DisplayState.TerminalInput.Sound.NLoc to 600L
    )

    /**
     * The screen currently shown. Key, text and click handlers read it on the main thread and the
     * cursor timer reads it from its own thread.
     */
    private var displayState = DisplayState.newBuilder().build()
    private lateinit var cursorTimer: Timer

    /**
     * Preferences are read first because the layout callbacks and the connecting screen depend on
     * them. The scanner, receivers and listeners are set up before the final empty request opens
     * the session with the server.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSettings()

        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        // Tapping the toolbar shows a build notice and hides the action bar again.
        toolbar.setOnClickListener {
            Toast.makeText(this, "Version 1.6.189 -- " + SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(1739834487284L), Toast.LENGTH_LONG).show()
            this.supportActionBar?.hide()
        }
        setSupportActionBar(toolbar)

        this.supportActionBar?.hide()

        // On devices with a hardware keyboard this window flag keeps the soft keyboard from
        // opening when the edit field takes focus; setSoftKeyboard clears and restores it.
        if (ScannerProperties.thisDevice().hasBuiltinKeyboard) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

        textGridView = findViewById(R.id.parent_tg)
        editText = findViewById(R.id.main_edittext)

        choiceList = findViewById(R.id.main_choices)
        // The adapter is backed by items, which showResponse refills for each menu screen before
        // calling notifyDataSetChanged.
        choiceList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        // The row position is sent as the menu selection index, counted from 0 in the order of
        // menu.optionsList.
        choiceList.setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            val sir = SendInputRequest.newBuilder().setMenu(
                SendInputRequest.MenuEvent.newBuilder().setSelection(position)
            ).build()
            sendInputRequest(sir)
        }

        choiceTitle = findViewById(R.id.choices_title)
        choiceButton = findViewById(R.id.choices_button)
        // The cancel button sends selection -1, the same value the password dialog's cancel sends.
        choiceButton.setOnClickListener {
            val sir = SendInputRequest.newBuilder().setMenu(
                SendInputRequest.MenuEvent.newBuilder().setSelection(-1)
            ).build()
            sendInputRequest(sir)
        }
        choiceFrame = findViewById(R.id.main_choicepopup)

        // This daemon timer thread ticks every 100 ms. That tick is the resolution of both the
        // cursor blink and the input timeout. It is cancelled in onDestroy.
        cursorTimer = Timer(true)
        cursorTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {

                val displayMillisCursor = Date().time

                // Example: 1250 ms after cursorBlinkStartTime, 1250 / 500 = 2 is even, so the
                // cursor is on; at 1700 ms the result 3 is odd, so it is off. Screens that accept
                // neither keyboard nor scanner never show it.
                val cursorOn = displayState.hasTermInput() && (displayState.termInput.allowKeyboard || displayState.termInput.allowScanner) && ((displayMillisCursor - cursorBlinkStartTime.time) / 500) % 2 == 0L

                // The grid is redrawn only when the blink state flips, and the redraw is posted to
                // the UI thread because this runs on the timer thread.
                if (cursorOn != textGridView.getCursorOn()) {
                    textGridView.setCursorOn(cursorOn)
                    runOnUiThread {
                        textGridView.invalidate()
                    }
                }

                // With no deadline the comparison is against now + 1, so it never fires. The
                // deadline is checked again and cleared on the main thread, where screens set it,
                // so each timeout is sent exactly once and a new screen's deadline stays.
                if (displayMillisCursor > (sendTimeoutAt ?: displayMillisCursor + 1)) {
                    runOnUiThread {
                        if (Date().time <= (sendTimeoutAt ?: Long.MAX_VALUE)) return@runOnUiThread
                        sendTimeoutAt = null
                        val sir = SendInputRequest.newBuilder().setTimeout(
                            SendInputRequest.TimeoutEvent.newBuilder()
                        ).build()
                        sendInputRequest(sir)
                    }
                }
            }
        }, 100, 100
        )

        // Created here and again in onResume, since onPause releases it.
        initSoundPool()

        onBackPressedDispatcher.addCallback(quitOnBack)

        // Shown before any network call so the user sees the target address while the first
        // request is in flight.
        showConnectingScreen()

        // The preference holds either "SystemDefault" or the package name of a chosen engine;
        // prefChangeListener rebuilds the engine when it changes.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val ttsEngine = sp.getString("ttsEngine", "SystemDefault")
        if (ttsEngine == "SystemDefault") {
            tts = TextToSpeech(this, { ttsInit(it) })
        } else {
            tts = TextToSpeech(this, { ttsInit(it) }, ttsEngine)
        }

        startScanner()
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        setUp()

        // A request with no event set opens the session; the reply is the first server screen.
        val sir = SendInputRequest.newBuilder().build()
        sendInputRequest(sir)
    }
    /**
     * Builds a local screen in the server's DisplayState format and shows it through showResponse,
     * so it gets the same input handling as a real screen: keyboard and scanner allowed, a 3-wide
     * input at row 5, col 2, and no timeout. The stored server address appears on row 3.
     */
    private fun showConnectingScreen () {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val connConnecting = DisplayState.newBuilder().setTermInput(
            DisplayState.TerminalInput.newBuilder()
                .setAllowScanner(true)
                .setAllowKeyboard(true)
                .setClearScanBuffer(true)
                .setCursorRow(5)
                .setCursorCol(2)
                .setInputWidth(3)
                .setInputTimeoutMS(0)
        ).addTexts(
            DisplayState.DisplayText.newBuilder().setCol(2).setRow(2)
                .setText("Connecting...")
        ).addTexts(
            DisplayState.DisplayText.newBuilder().setCol(2).setRow(3)
                .setText(sp.getString("IP", "192.168.1.70"))
        ).addTexts(
            DisplayState.DisplayText.newBuilder().setCol(0).setRow(5)
                .setText("->").setBackgroundRGB("000000")
                .setForegroundRGB("ffffff")
        ).build()

        showResponse(connConnecting)
    }
    /**
     * Uses the DataWedge broadcast receiver when the EMDK service package is installed or the
     * manufacturer string matches. Otherwise it uses HoneywellData. Both deliver to the same
     * handler, which routes scans to processScanResult and quick triggers to onFastTrigger.
     */
    private fun startScanner () {
        val scanHandler = object : ScanHandler {
            override fun onQuickTrigger() {
                onFastTrigger()
            }

            override fun onScan(scan: String, symbology: BarcodeSymbology) {
                processScanResult(scan, symbology)
            }
        }

        if (isPackageInstalled("com.symbol.emdk.emdkservice") ||
                Build.MANUFACTURER.contains("Zebra Technologies") ||
                Build.MANUFACTURER.contains("Motorola Solutions")) {
            val wedge = DataWedge(this, scanHandler)
            // Registered here and unregistered in onDestroy; the honeywell branch registers no
            // receiver.
            registerReceiver(wedge, wedge.intentFilter())
            wedge.onCreateActivity()
            dataWedge = wedge
        } else {
            honeywell = HoneywellData(this, scanHandler)
        }
    }
    /**
     * Wires the edit field and the text grid. The edit field never shows its own text; every
     * keystroke is echoed onto the grid by afterTextChanged through setInputText.
     */
    private fun setUp() {
        // A null key event means an IME action. For a hardware Enter only the down event is
        // handled. Actions other than unspecified and done are left to the default handling.
        editText.setOnEditorActionListener { _, actionId, kevent ->
            if (kevent?.action == KeyEvent.ACTION_UP || !(actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE)) return@setOnEditorActionListener false

            // After a connection error, Enter shows the connecting screen again and restarts the
            // session with an empty request; the typed text is not sent.
            if (enterAttemptsReconnection) {
                enterAttemptsReconnection = false

                showConnectingScreen()

                val sir = SendInputRequest.newBuilder().build()
                sendInputRequest(sir)
                return@setOnEditorActionListener true
            }

            if (displayState.hasTermInput() && displayState.termInput.disallowEmptyInput && editText.text.isEmpty()) {
                // empty input is not sent; give the focus back to the input field
                Handler(Looper.getMainLooper()).postDelayed({ editText.requestFocus() }, 500)
                return@setOnEditorActionListener true
            }

            // Restores the flag that setSoftKeyboard(true) clears, so the soft keyboard does not
            // return after Enter on devices with a hardware keyboard.
            if (ScannerProperties.thisDevice().hasBuiltinKeyboard) {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }

            val data = editText.text.toString()

            val ke = SendInputRequest.KeyboardEvent.newBuilder()
            // Text starting with the function-key marker is matched exactly against marker plus 1
            // to 12. A match becomes an F-key code; anything else is cleared with an "Invalid
            // function code" toast and nothing is sent.
            if (isSoftFunctionKeyHack(data)) {
                if (softFunctionKeyCode(data) == null) {
                    editText.text.clear()
                    textGridView.hintBottomHalfObscured = false
                    Toast.makeText(this, "Invalid function code", Toast.LENGTH_SHORT).show()
                    return@setOnEditorActionListener true
                } else {
                    ke.setKeyCode(softFunctionKeyCode(data))
                }
            } else if (displayState.hasTermInput() && displayState.termInput.immediatelyTakeFirstChar) {
                ke.setKeyCode(SendInputRequest.KeyboardEvent.KeyCode.ENTER)
            } else if (displayState.hasTermInput() && displayState.termInput.forceCapsLock) {
                ke.setData(data.uppercase())
            } else {
                ke.setData(data)
            }

            // Sent after a 200 ms delay. The condition is checked when the post runs, against the
            // displayState current at that moment; if the screen then has no terminal input,
            // nothing is sent.
            Handler(Looper.getMainLooper()).postDelayed({
                if (displayState.hasTermInput() && (displayState.termInput.immediatelyTakeFirstChar || !displayState.termInput.disallowEmptyInput || data.isNotEmpty())) {
                    val sir = SendInputRequest.newBuilder().setKeyboard(ke.build()).build()
                    sendInputRequest(sir)
                }
            }, 200)
            // Returning false lets the field's default editor action run after this handler.
            return@setOnEditorActionListener false
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // nothing
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // When the screen disallows function keys, marker text is wiped as soon as it
                // appears, so it never reaches the Enter handler.
                if (isSoftFunctionKeyHack(s.toString()) && displayState.termInput.disallowFunctionKeys) {
                    editText.text.clear()
                }
            }

            override fun afterTextChanged(s: Editable) {
                if (displayState.hasTermInput()) {
                    // First-character mode sends the first character as data, upper-cased if caps
                    // lock is forced, whenever the text changes and is non-empty. Later characters
                    // are ignored.
                    if (displayState.termInput.immediatelyTakeFirstChar && s.isNotEmpty() && !isSoftFunctionKeyHack(s.toString())) {
                        var firstChar = s.subSequence(0, 1).toString()
                        if (displayState.termInput.forceCapsLock) firstChar = firstChar.uppercase(Locale.ROOT)
                        val sir = SendInputRequest.newBuilder().setKeyboard(
                            SendInputRequest.KeyboardEvent.newBuilder().setData(firstChar)
                        ).build()
                        sendInputRequest(sir)
                    } else if (!isSoftFunctionKeyHack(s.toString()) && !displayState.termInput.disableAutoReturnWhenFull && displayState.termInput.inputWidth != 0 &&
                        s.toString().length == displayState.termInput.inputWidth
                    ) {
                        val sir = SendInputRequest.newBuilder().setKeyboard(
                            SendInputRequest.KeyboardEvent.newBuilder()
                                .setData(if (displayState.termInput.forceCapsLock) s.toString().uppercase() else s.toString())
                        ).build()
                        sendInputRequest(sir)
                    }

                    // Shows the marker text as a toast, so the user sees which soft function key
                    // was entered.
                    if (isSoftFunctionKeyHack(s.toString())) {
                        Toast.makeText(this@MainActivity, s.toString(), Toast.LENGTH_SHORT).show()
                    }

                    // Example: with maxInputLength 5, typing "ABCDEF" resets the field to "ABCDE"
                    // with the caret at the end. setText fires this watcher again with the short
                    // text, which then does the echo, so this pass returns without echoing.
                    if (displayState.termInput.maxInputLength != 0 && s.length > displayState.termInput.maxInputLength) {
                        val sv = s.subSequence(0, displayState.termInput.maxInputLength).toString()
                        editText.setText(sv)
                        editText.setSelection(sv.length)
                        return
                    } else if (!displayState.termInput.disableEcho) {
                        val upperCaseStr = if (displayState.termInput.forceCapsLock) s.toString().uppercase() else s.toString()

                        // Masked screens echo one asterisk per character; the real text stays in
                        // editText and is what gets sent.
                        val str = if (displayState.termInput.maskInput) "*".repeat(upperCaseStr.length) else upperCaseStr

                        setInputText(str, displayState.termInput)
                    }
                }
            }
        })

        // A tap first hides a visible action bar, then dismisses an error screen, and otherwise
        // toggles the soft keyboard. hintBottomHalfObscured serves as the record of whether the
        // keyboard is open.
        textGridView.setOnClickListener {
            if (supportActionBar != null && supportActionBar!!.isShowing) {
                supportActionBar?.hide()
            } else if (displayState.hasErrorDisplay()) {
                clearError()
            } else {
                setSoftKeyboard(!textGridView.hintBottomHalfObscured)
            }
        }
        // A long press is the only way shown here to bring up the action bar and its menu.
        textGridView.setOnLongClickListener {
            if (supportActionBar != null) {
                this.supportActionBar!!.show()
            }
            true
        }
    }
    /**
     * Each request remembers itself for a resend and blocks further typing and DataWedge scans
     * until showResponse re-enables them. It also drops the pending timeout and any buffered scan.
     * Running tasks are cancelled with cancel(false): their network call still finishes, but
     * AsyncTask then calls onCancelled instead of onPostExecute, so only the newest reply is
     * shown.
     */
    private fun sendInputRequest(inputRequest: SendInputRequest) {
        lastInputRequest = inputRequest
        editText.isEnabled = false
        dataWedge?.suspend()

        sendTimeoutAt = null
        mBufferedScan = null
        mBufferedSymbology = null

        if (pendingTasks.any { it.status == AsyncTask.Status.RUNNING }) {
            for (task in pendingTasks)
                task.cancel(false)
        }

        // Offline, the request is not queued. The no-internet screen replaces the display, and
        // onNetworkConnectionChanged resends lastInputRequest later.
        if (!ConnectivityReceiver.isConnected(this)) {
            pendingTasks.clear()
            setNoInternet()
        } else {
            // The current screen's inputCounter goes with the request. SERIAL_EXECUTOR runs the
            // tasks one after another, never in parallel.
            pendingTasks += SendInputTask(inputRequest, displayState.inputCounter).also { task -> task.executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR)
            }
        }
    }

    /**
     * A server configuration barcode is handled first, on any screen: it stores the address and
     * restarts the session. With a request in flight the scan is buffered, and a later scan
     * overwrites an earlier one, so only the last is kept. Otherwise the scan is sent only on
     * terminal-input screens; on menus and other screens it is dropped.
     */
    private fun processScanResult(barCode : String, symbology : BarcodeSymbology) {
        val serverScan = checkForServerScan(barCode)

        if (serverScan != null) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            // Writing "IP" also triggers prefChangeListener, which posts another connecting screen
            // and empty request.
            editor.putString("IP", serverScan)
            editor.apply()

            showConnectingScreen()

            val sir = SendInputRequest.newBuilder().build()
            sendInputRequest(sir)
        } else if (pendingTasks.isNotEmpty()) { // connection request inflight, buffer the scan
            mBufferedScan = barCode
            mBufferedSymbology = symbology
            // DataWedge is resumed so scans keep arriving while the request is in flight; they
            // land in the buffer too.
            dataWedge?.resume()
        } else if (displayState.hasTermInput()) {
            val sir = SendInputRequest.newBuilder().setScanner(
                SendInputRequest.ScannerEvent.newBuilder().setData(barCode).setBarcodeType(symbology.toProtobufValue())
            ).build()
            sendInputRequest(sir)
            // The scanned text is echoed into the input area right away, before the reply arrives.
            setInputText(barCode, displayState.termInput)
        }
    }
    /**
     * Replays every spoken text of the current screen, including those marked suppress;
     * playSpokenText still drops silenced tags.
     */
    private fun onFastTrigger() {
        if (!speechEnabled) return
        for (sp in displayState.spokenTextsList) {
            enqueueSound(SoundRequest.SpeechRequest(sp))
        }
    }

    /**
     * Shows only the tail of the input that fits. Without a maxInputLength one cell is kept free
     * for the cursor. Example: inputWidth 5, maxInputLength 0, text "1234567" gives shownWidth 4,
     * shows "4567" and puts the cursor at cursorCol + 4. With maxInputLength 8 it shows "34567"
     * and the cursor stops at cursorCol + min(5, 4).
     */
    private fun setInputText(str: String, termInput: DisplayState.TerminalInput) {
        var modifyStr = str
        val shownWidth = max(termInput.inputWidth - if (termInput.maxInputLength == 0) 1 else 0, 0)

        val truncFromLeft = modifyStr.length - shownWidth
        if (truncFromLeft > 0) {
            modifyStr = modifyStr.substring(truncFromLeft)
        }

        if (termInput.forceCapsLock) modifyStr = modifyStr.uppercase()

        textGridView.setInputText(
            DisplayState.DisplayText.newBuilder()
                .setCol(termInput.cursorCol)
                .setRow(termInput.cursorRow)
                .setText(modifyStr)
                .build()
        )

        val truncatedLength = modifyStr.length

        textGridView.setCursorCol(
            termInput.cursorCol + if (termInput.maxInputLength == 0) truncatedLength else min(
                truncatedLength,
                termInput.inputWidth - 1
            )
        )

        textGridView.invalidate()
    }
    /**
     * Always keeps inputWidth - 1 characters of the default. The cursor column set to 0 here is
     * replaced by showResponse, which sets it to termInput.cursorCol right after this call.
     */
    private fun setInputTextToDefault(str: String, termInput: DisplayState.TerminalInput) {
        val truncFromLeft = str.length - max(termInput.inputWidth - 1, 0)

        var modifyStr = str
        if (truncFromLeft > 0) {
            modifyStr = modifyStr.substring(truncFromLeft)
        }
        if (termInput.forceCapsLock) modifyStr = modifyStr.uppercase()

        textGridView.setInputText(
            DisplayState.DisplayText.newBuilder()
                .setCol(termInput.cursorCol)
                .setRow(termInput.cursorRow)
                .setText(modifyStr)
                .build()
        )

        textGridView.setCursorCol(0)

        textGridView.invalidate()

    }

    /**
     * Scanners are enabled before super.onResume. The sound pool released in onPause is rebuilt,
     * and this activity becomes the connectivity listener again.
     */
    override fun onResume() {
        dataWedge?.enable()
        honeywell?.enable()
        super.onResume()

        setSoftKeyboard(false)
        ConnectivityReceiver.connectivityReceiverListener = this

        if (soundPool == null) initSoundPool()
    }
    /**
     * The sound pool is released here; playSound does nothing while it is null. DataWedge is not
     * suspended here.
     */
    override fun onPause() {
        super.onPause()

        soundPool?.release()
        soundPool = null

        honeywell?.suspend()

    }
    /**
     * Cancelling mainScope stops queued sounds and pending error timeouts. The timer is cancelled
     * so its thread no longer touches the views.
     */
    override fun onDestroy() {
        super.onDestroy()

        cursorTimer.cancel()
        dataWedge?.let{ unregisterReceiver(it) }
        unregisterReceiver(connectivityReceiver)

        if (tts.isSpeaking) {
            tts.stop()
        }
        tts.shutdown()

        mainScope.cancel()

    }

     override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The export entry appears only while outbound logging is on; it is re-evaluated each time
        // the menu is prepared.
        menu?.findItem(R.id.action_export_log)?.isVisible = outboundLoggingEnabled
        return super.onPrepareOptionsMenu(menu)
    }

     override fun onOptionsItemSelected(item: MenuItem): Boolean {
         when (item.itemId) {
             R.id.action_keyboard -> {
                 // Switches the field to a plain text keyboard before opening it, overriding a
                 // numeric type set by showResponse.
                 editText.setInputType(InputType.TYPE_NULL)
                 editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
                 editText.setTextIsSelectable(true)
                 setSoftKeyboard(true)
                 this.supportActionBar?.hide()
                 return true
             }
             R.id.action_volume -> {
                 startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
                 this.supportActionBar?.hide()
                 return true
             }
             R.id.action_settings -> {
                 startActivity(Intent(this, SettingsActivity::class.java))
                 this.supportActionBar?.hide()
                 return true
             }
             R.id.action_export_log -> {
                 // The log file name is passed as input to ExportLogFileContract; the chosen
                 // destination arrives in exportLogActivity's callback.
                 exportLogActivity.launch(requestLogFileName)
                 return true
             }
             else -> return super.onOptionsItemSelected(item)
         }
     }

    /**
     * When the network drops, the no-internet screen is shown and any timeout deadline is
     * discarded. When it returns, the last request is sent again, which may be the one lost when
     * the connection went away.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (!isConnected) {
            setNoInternet()
            sendTimeoutAt = null
        } else {
            sendInputRequest(lastInputRequest)
        }
    }

    /**
     * Carries one request and the inputCounter of the screen it answers. It logs the request if
     * enabled and calls RemoteRepository on a background thread. A null reply is turned into a
     * local error screen on the main thread.
     */
    inner class SendInputTask(private val inputRequest: SendInputRequest, private val lastInputCounter: Int) :
        AsyncTask<Void, Void, DisplayState>() {

        override fun doInBackground(vararg voids: Void): DisplayState? {

            if (outboundLoggingEnabled) {
                val file = File(filesDir, requestLogFileName)
                // A log modified less than 4 hours ago is appended to; an older one is
                // overwritten. Example: last written 5 hours ago, so the file is truncated and
                // this request starts it afresh.
                val appendToExisting = file.exists() && System.currentTimeMillis() - file.lastModified() < 4 * 60 * 60 * 1000 // 4 hrs
                FileOutputStream(file, appendToExisting).use {
                    // the answer to a password challenge is a credential, keep it out of the log
                    val loggedRequest = if (displayState.hasPasswordChallenge() && inputRequest.hasKeyboard())
                        "[password response redacted]" else inputRequest.toString()
                    val data =
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.US
                        ).format(Calendar.getInstance().time) + " - SEND - " + loggedRequest + "\n"
                    try {
                        it.write(data.toByteArray(Charset.defaultCharset()))
                    } catch (ex: IOException) {
                        Log.e(
                            "BridatraMainActivity",
                            "Failed to log outgoing request: " + ex.message
                        )
                    }
                }
            }

            // The grid's rows and columns go with each request. The timeout preference is in
            // seconds, so the default 10 becomes 10000 ms.
            return RemoteRepository.getInstance(application).sendInputRequest(inputRequest,
                textGridView.screenRows,
                textGridView.screenColumns,
                PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    .getInt("connectionTimeoutSec", 10) * 1000, lastInputCounter)
        }

        /**
         * Runs on the main thread after a finished, uncancelled task. It shows the reply or a
         * local error screen, then replays a buffered scan only if the new screen accepts scanner
         * input and does not ask for the scan buffer to be cleared.
         */
        override fun onPostExecute(result: DisplayState?) {
            pendingTasks.remove(this)
            if(result == null) {
                // The local error screen uses the same input layout as the connecting screen so
                // Enter can trigger the reconnection path.
                val error = DisplayState.newBuilder().setTermInput(
                    DisplayState.TerminalInput.newBuilder()
                        .setAllowKeyboard(true)
                        .setAllowScanner(true)
                        .setCursorRow(5)
                        .setCursorCol(2)
                        .setInputWidth(3)
                        .setClearScanBuffer(true)
                        .setInputTimeoutMS(0)
                ).addTexts(
                    DisplayState.DisplayText.newBuilder().setCol(0).setRow(3)
                        .setText("Error connecting")
                ).addTexts(
                    DisplayState.DisplayText.newBuilder().setCol(3).setRow(4)
                        .setText("Enter to retry")
                ).addTexts(
                    DisplayState.DisplayText.newBuilder().setCol(0).setRow(5)
                        .setText("->").setBackgroundRGB("000000")
                        .setForegroundRGB("ffffff")
                ).build()

                showResponse(error)
                enterAttemptsReconnection = true
                editText.requestFocus()
            } else {
                showResponse(result)
            }

            // show a buffered scan if we have one and didn't request the display state to not take scans
            val bufferedScan = mBufferedScan
            val bufferedSymbology = mBufferedSymbology
            if (bufferedScan != null && bufferedSymbology != null && displayState.hasTermInput() && displayState.termInput.allowScanner && !displayState.termInput.clearScanBuffer) {
                // Replaying the buffered scan starts a new request, which sendInputRequest also
                // clears from the buffer.
                val sir = SendInputRequest.newBuilder().setScanner(
                    SendInputRequest.ScannerEvent.newBuilder().setData(bufferedScan)
                        .setBarcodeType(bufferedSymbology.toProtobufValue())
                ).build()
                sendInputRequest(sir)
                setInputText(bufferedScan, displayState.termInput)
            }

            mBufferedScan = null
            mBufferedSymbology = null
        }

        /**
         * Cancelled tasks leave the set without touching the display.
         */
        override fun onCancelled() {
            pendingTasks.remove(this)
        }
    }

    /**
     * Central place where a screen takes effect, from the server or built locally. Branches are
     * tried in order: pending, terminal input, menu, password challenge, error display. Each
     * branch resets the views it uses and may set a new input deadline.
     */
    fun showResponse(displayState: DisplayState) {
        this.displayState = displayState

        // back quits the app only on these screens
        val exitsOnBack = displayState.textsList.any{ it.text.contains("Main menu closed") } || displayState.textsList.any{ it.text.contains("Error connecting") }
        quitOnBack.setEnabled(exitsOnBack)

        // A pending reply is not drawn; a wait event is sent at once and the screen currently
        // drawn stays until a non-pending reply arrives.
        if (displayState.hasPending()) {
            val sir = SendInputRequest.newBuilder().setWait(SendInputRequest.WaitEvent.newBuilder()).build()
            sendInputRequest(sir)
        } else if (displayState.hasTermInput()) {
            if (displayState.termInput.allowScanner) dataWedge?.resume()
            else dataWedge?.suspend()

            // The screen-level sound wins over the terminal-input sound; at most one tone is
            // queued per screen.
            if (displayState.sound != DisplayState.Sound.None && displayState.sound != DisplayState.Sound.UNRECOGNIZED) {
                enqueueSound(SoundRequest.ToneRequest(displayState.sound))
            } else if (displayState.termInput.sound != DisplayState.TerminalInput.Sound.None && displayState.termInput.sound != DisplayState.TerminalInput.Sound.UNRECOGNIZED) {
                enqueueSound(SoundRequest.TermInputSoundRequest(displayState.termInput.sound))
            }

            choiceFrame.visibility = View.GONE

            textGridView.texts = displayState.textsList
            if (speechEnabled) {
                displayState.spokenTextsList
                    .filter { st -> !st.suppress }
                    .forEach { st -> enqueueSound(SoundRequest.SpeechRequest(st)) }
            }

            if (displayState.hasPopupImage()) {
                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                // Popup images load only when enabled in settings. The async job runs on the IO
                // dispatcher within the activity scope and its result is not awaited.
                if (sp.getBoolean("enableImagePopups", false)) async(
                    Dispatchers.IO
                ) { loadPopupImage(displayState, this@MainActivity) }
            }

            // Clears the previous screen's echoed input before the default input is drawn.
            textGridView.setInputText(null)

            // draw default input if we have it
            if (displayState.termInput.defaultInput.isNotEmpty() && !displayState.termInput.disableEcho)
                setInputTextToDefault(displayState.termInput.defaultInput, displayState.termInput)

            textGridView.setUnderlineCol(displayState.termInput.cursorCol)
            textGridView.setUnderlineRow(displayState.termInput.cursorRow)
            textGridView.setUnderlineWidth(displayState.termInput.inputWidth)

            textGridView.setCursorCol(displayState.termInput.cursorCol)
            textGridView.setCursorRow(displayState.termInput.cursorRow)
            textGridView.setCursorOn(displayState.termInput.allowKeyboard || displayState.termInput.allowScanner)

            textGridView.invalidate()

            // Numeric screens get a number keyboard; all others get plain text.
            when {
                displayState.termInput.onlyAllowNumbers -> editText.setInputType(InputType.TYPE_CLASS_NUMBER)
                displayState.termInput.inputKeyboard == DisplayState.TerminalInput.KeyboardInputType.Numpad -> editText.setInputType(InputType.TYPE_CLASS_NUMBER)
                else -> {
                    editText.setInputType(InputType.TYPE_NULL)
                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    editText.setTextIsSelectable(true)
                }
            }
            editText.text.clear()
            // The default input is placed in the field and selected, so the first keystroke
            // replaces it while Enter sends it unchanged.
            if (displayState.termInput.defaultInput.isNotEmpty()) {
                editText.setText(displayState.termInput.defaultInput)
                editText.selectAll()
            }

            // The field stays disabled on screens that take neither typed input nor a
            // first-character response; scanner-only screens still get a visible cursor.
            editText.isEnabled = displayState.termInput.allowKeyboard || displayState.termInput.immediatelyTakeFirstChar
            if(displayState.termInput.allowKeyboard || displayState.termInput.immediatelyTakeFirstChar)
                editText.requestFocus()
            setSoftKeyboard(false)

            // Zero or less means no timeout. Example: inputTimeoutMS 30000 sets the deadline 30 s
            // from now, and the timer thread sends a timeout event on its first tick past it.
            if (displayState.termInput.inputTimeoutMS > 0) {
                sendTimeoutAt = Date().time + displayState.termInput.inputTimeoutMS
            }
        } else if (displayState.hasMenu()) {
            dataWedge?.resume()

            choiceFrame.visibility = View.VISIBLE
            // The list adapter shares this list, so the options must be replaced in place before
            // notifyDataSetChanged.
            items.clear()
            for (menuOption in displayState.menu.optionsList)
                items.add(menuOption)
            (choiceList.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            if (displayState.menu.titleCount > 0) {
                choiceTitle.visibility = View.VISIBLE
                choiceTitle.text = (displayState.menu.titleList).joinToString("\n")
            } else {
                choiceTitle.visibility = View.GONE
            }
            choiceButton.text = displayState.menu.cancelText
            textGridView.texts = displayState.textsList
            textGridView.setInputText(null)

            // Menus hide the grid's underline and cursor, since input comes from the list.
            textGridView.setUnderlineCol(0)
            textGridView.setUnderlineRow(0)
            textGridView.setUnderlineWidth(0)

            textGridView.setCursorCol(0)
            textGridView.setCursorRow(0)
            textGridView.setCursorOn(false)

            textGridView.invalidate()

            editText.text.clear()
            editText.isEnabled = true
            editText.requestFocus()
            setSoftKeyboard(false)

            if (displayState.menu.inputTimeoutMS > 0) {
                sendTimeoutAt = Date().time + displayState.menu.inputTimeoutMS
            }
        } else if (displayState.hasPasswordChallenge()) {
            // The dialog answers the challenge with a derived key, not the typed password.
            val passwordView = LayoutInflater.from(this)
                .inflate(R.layout.password_entry, null)
            val txtEntry: EditText = passwordView.findViewById(R.id.txtPasswordEntry)

            val alert = AlertDialog.Builder(this)
                .setTitle("Enter password")
                .setView(passwordView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // answer: the salt followed at offset 16 by the PBKDF2 key, base64 encoded
                    val salt = displayState.passwordChallenge.salt.toByteArray()
                    val pwdCharArray = txtEntry.text.toString().toCharArray()
                    // 100000 iterations of PBKDF2 with HMAC-SHA1, with a 160-bit output of 20
                    // bytes that fills offsets 16 to 35 of the 36-byte answer buffer.
                    val spec = PBEKeySpec(pwdCharArray, salt, 100000, 160)
                    val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    val key = secretKeyFactory.generateSecret(spec)

                    val saltAndKey = ByteArray(36)
                    salt.copyInto(saltAndKey, destinationOffset = 0)
                    key.encoded.copyInto(saltAndKey, destinationOffset = 16)
                    val sir = SendInputRequest.newBuilder().setKeyboard(
                              SendInputRequest.KeyboardEvent.newBuilder().setData(Base64.encodeToString(saltAndKey, Base64.DEFAULT)).build()
                            ).build()
                    sendInputRequest(sir)
                }.setNegativeButton(android.R.string.cancel) { _, _ ->
                    val sir = SendInputRequest.newBuilder().setMenu(SendInputRequest.MenuEvent.newBuilder().setSelection(-1).build()).build()
                    sendInputRequest(sir)
                }.create()

            alert.show()
            // On hardware-keyboard devices the soft keyboard is hidden for the password field.
            if (ScannerProperties.thisDevice().hasBuiltinKeyboard) {
                val mgr = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                mgr.hideSoftInputFromWindow(txtEntry.windowToken, 0)
            }
        } else if (displayState.hasErrorDisplay()) {

            choiceFrame.visibility = View.GONE

            // The error texts are drawn over the current screen's texts; the terminal input state
            // is left as it was.
            textGridView.texts = displayState.textsList + displayState.errorDisplay.textsList
            textGridView.invalidate()

            if (displayState.sound != DisplayState.Sound.None && displayState.sound != DisplayState.Sound.UNRECOGNIZED) {
                enqueueSound(SoundRequest.ToneRequest(displayState.sound))
            }
            if (speechEnabled) {
                displayState.spokenTextsList
                    .filter { st -> !st.suppress }
                    .forEach { st -> enqueueSound(SoundRequest.SpeechRequest(st)) }
            }

            // Dismissing the error sends a timeout event, which asks the server for the next
            // screen.
            clearError = {
                val clearTimeout = SendInputRequest.newBuilder().setTimeout(SendInputRequest.TimeoutEvent.newBuilder()).build()
                sendInputRequest(clearTimeout)
                clearError = NoOpAction
            }

            setSoftKeyboard(false)

            // With a positive timeoutSec, clearErrorAfterTimeout runs in the activity scope, so it
            // stops when onDestroy cancels mainScope.
            if (displayState.errorDisplay.timeoutSec > 0)
                launch {
                    clearErrorAfterTimeout(displayState, this@MainActivity)
                }
        }
    }
    /**
     * Local screen that still accepts keyboard and scanner input but has no input width or
     * timeout.
     */
    private fun setNoInternet() {
        val connectivityError = DisplayState.newBuilder().setTermInput(
            DisplayState.TerminalInput.newBuilder()
                .setAllowScanner(true)
                .setAllowKeyboard(true)
                .setClearScanBuffer(true)
                .setCursorRow(1)
                .setCursorCol(0)
                .setInputWidth(0)
                .setInputTimeoutMS(0)
        ).addTexts(
            DisplayState.DisplayText.newBuilder().setCol(0).setRow(0)
                .setText("No Internet connection.")
        ).build()

        showResponse(connectivityError)
    }

    // Returns the server address carried by a server configuration barcode, or null if the scan is not one
    private fun checkForServerScan(scan: String) : String? {
        // Only scans with this prefix are decoded; all others return at once and go down the
        // ordinary scan path.
        if (!scan.startsWith("OiE6I/s"))
            return null

        try {
            val dataBytes = Base64.decode(scan, Base64.DEFAULT)

            // The last decoded byte is the checksum over all earlier bytes. The address runs from
            // index 5 up to the zero byte just before the checksum. Example: 20 decoded bytes put
            // the checksum at 19 and the zero at 18, so bytes 5 to 17 are the address.
            if (isBSDChecksumValid(dataBytes)) {
                // the address is terminated by a zero byte before the checksum
                if (dataBytes[dataBytes.size-2].toInt() == 0) {
                    return String(dataBytes.sliceArray(5..dataBytes.size-3), StandardCharsets.US_ASCII)
                }
            }
        }
        // a malformed code is treated as an ordinary scan
        catch (ex: Exception) {
        }
        return null
    }

    /**
     * Runs before the layout is set up and registers the preference listener, so changes made
     * later in SettingsActivity reach this activity.
     */
    private fun initSettings() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        // An address stored in the "settings" file is copied only when the default preferences
        // have none yet, before the listener is registered, so the copy starts no second session.
        val oldPref = application.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("IP", "")

        if (!oldPref.isNullOrEmpty() && !sp.contains("IP"))
            sp.edit().putString("IP", oldPref).apply()
        sp.registerOnSharedPreferenceChangeListener(prefChangeListener)

        speechEnabled = sp.getBoolean("enableSpeech", false)
        // Notches 1 to 10 map to speech rates; a stored value outside that range gives rate 1.0.
        readingSpeed = readingSpeedNotches[sp.getInt("speechReadingSpeed", 5)] ?: 1f
        outboundLoggingEnabled = sp.getBoolean("enableOutboundLogging", false)
        if (sp.getBoolean("silencePickLocation", false))
            silencedSpeechTags.add("pickLocation")
        else
            silencedSpeechTags.remove("pickLocation")
        pronounceLeadingZeroes = sp.getBoolean("pronounceLeadingZeroes", false)

    }

    /**
     * Current TTS rate from readingSpeedNotches; ttsInit and prefChangeListener apply it to the
     * engine.
     */
    private var readingSpeed: Float = 1f

    /**
     * A single stream means a new tone replaces any that is still sounding.
     */
    private fun initSoundPool() {
        soundPool = SoundPool.Builder().setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).setMaxStreams(1).build()
    }
    /**
     * Loading is asynchronous. The load-complete listener, set again on each call, plays the clip
     * once and unloads it. While the pool is released (between onPause and onResume) nothing
     * plays.
     */
    fun playSound(sound : DisplayState.Sound) {
        soundPool?.setOnLoadCompleteListener { soundPool, id, _ ->
            soundPool.play(id, 1f, 1f, 1, 0, 1f)
            soundPool.unload(id)
        }

        val id = when (sound) {
            DisplayState.Sound.Good1 -> R.raw.good1
            DisplayState.Sound.Good2 -> R.raw.good2
            DisplayState.Sound.Attn -> R.raw.attn
            DisplayState.Sound.Verify -> R.raw.verify
            DisplayState.Sound.Error -> R.raw.error
            DisplayState.Sound.Done -> R.raw.done
            DisplayState.Sound.High -> R.raw.high
            DisplayState.Sound.Many -> R.raw.many
            DisplayState.Sound.More -> R.raw.more
            DisplayState.Sound.NLoc -> R.raw.high // same as high right now
            else -> null
        }

        if (id != null) soundPool?.load(applicationContext, id, 1)
    }
    /**
     * Maps the terminal-input sound enum onto the screen-level enum so both play the same clips;
     * None and unrecognized values play nothing.
     */
    fun playTermInputSound(sound : DisplayState.TerminalInput.Sound) {
        val toneSound = when (sound) {
            DisplayState.TerminalInput.Sound.Good1 -> DisplayState.Sound.Good1
            DisplayState.TerminalInput.Sound.Good2 -> DisplayState.Sound.Good2
            DisplayState.TerminalInput.Sound.Attn -> DisplayState.Sound.Attn
            DisplayState.TerminalInput.Sound.Verify -> DisplayState.Sound.Verify
            DisplayState.TerminalInput.Sound.Error -> DisplayState.Sound.Error
            DisplayState.TerminalInput.Sound.Done -> DisplayState.Sound.Done
            DisplayState.TerminalInput.Sound.High -> DisplayState.Sound.High
            DisplayState.TerminalInput.Sound.Many -> DisplayState.Sound.Many
            DisplayState.TerminalInput.Sound.More -> DisplayState.Sound.More
            DisplayState.TerminalInput.Sound.NLoc -> DisplayState.Sound.NLoc
            else -> null
        }
        if (toneSound != null) playSound(toneSound)
    }

    /**
     * Speech is skipped when disabled or when any tag is silenced. Example: "AB-0042" becomes "A,
     * B-0042". With pronounceLeadingZeroes on it is spoken as "A, B. 0042"; otherwise each
     * dash-separated piece first passes through LeadingZeroTrimmer. Empty text stays empty.
     */
    fun playSpokenText(spokenText: DisplayState.SpokenText) {
        if (!speechEnabled) return
        if (spokenText.tagsList.any{ it in silencedSpeechTags }) return

        // put a comma between consecutive uppercase letters to try improving pronunciation
        val spelledText = spokenText.text.asIterable().zipWithNext { a, b ->
            when {
                a.isUpperCase() && b.isUpperCase() -> a.toString() + ", "
                else -> a.toString()
            } }.joinToString("") + spokenText.text.takeLast(1)

        // dashes are spoken as pauses
        val boundSpokenText = if (pronounceLeadingZeroes) spelledText.replace("-", ". ") else
            spelledText.split("-").joinToString(separator = "-", prefix="", transform = LeadingZeroTrimmer)
                .replace("-", ". ")

        // Each repeat queues the text followed by a silent gap of pauseMS; all of it goes on the
        // engine's queue behind earlier speech.
        if (spokenText.hasRepeatOptions()) {
            repeat(spokenText.repeatOptions.nRepeats) {
                tts.speak(boundSpokenText, TextToSpeech.QUEUE_ADD, Bundle.EMPTY, UUID.randomUUID().toString())
                tts.playSilentUtterance(spokenText.repeatOptions.pauseMS.toLong(), TextToSpeech.QUEUE_ADD, UUID.randomUUID().toString())
            }
        } else {
            tts.speak(boundSpokenText, TextToSpeech.QUEUE_ADD, Bundle.EMPTY, UUID.randomUUID().toString())
        }
    }
    /**
     * Speech that arrives before the engine is ready is kept for ttsInit. Every other request
     * starts a coroutine that waits for soundLock, so sounds play one at a time. Speech releases
     * the lock as soon as it is queued on the engine, while tones hold it for their toneDelay.
     */
    private fun enqueueSound(req: SoundRequest) {
        // If it is too early to speak, buffer the request and return
        if (req is SoundRequest.SpeechRequest && !ttsReady) {
            queuedSpokenText.add(req.speech)
            return
        }

        launch {
            soundLock.withLock {
                when (req) {
                    is SoundRequest.ToneRequest -> {
                        playSound(req.tone)
                        delay(toneDelay[req.tone] ?: 1500)
                    }
                    is SoundRequest.SpeechRequest -> playSpokenText(req.speech)
                    is SoundRequest.TermInputSoundRequest -> {
                        playTermInputSound(req.tone)
                        delay(toneDelay[req.tone] ?: 1500)
                    }
                    SoundRequest.None -> {}
                }
            }
        }
    }
    /**
     * Speech held back until ttsInit reports success; ttsInit plays and empties it.
     */
    private val queuedSpokenText = mutableListOf<DisplayState.SpokenText>()

    /**
     * Soft keyboards cannot send F-keys, so typed text starting with this marker character stands
     * in for one.
     */
    private fun isSoftFunctionKeyHack(s: String): Boolean = s.startsWith('\u24BB')
    private fun softFunctionKeyCode(s: String): SendInputRequest.KeyboardEvent.KeyCode? = when (s) {
        "\u24BB1" -> SendInputRequest.KeyboardEvent.KeyCode.F1
        "\u24BB2" -> SendInputRequest.KeyboardEvent.KeyCode.F2
        "\u24BB3" -> SendInputRequest.KeyboardEvent.KeyCode.F3
        "\u24BB4" -> SendInputRequest.KeyboardEvent.KeyCode.F4
        "\u24BB5" -> SendInputRequest.KeyboardEvent.KeyCode.F5
        "\u24BB6" -> SendInputRequest.KeyboardEvent.KeyCode.F6
        "\u24BB7" -> SendInputRequest.KeyboardEvent.KeyCode.F7
        "\u24BB8" -> SendInputRequest.KeyboardEvent.KeyCode.F8
        "\u24BB9" -> SendInputRequest.KeyboardEvent.KeyCode.F9
        "\u24BB10" -> SendInputRequest.KeyboardEvent.KeyCode.F10
        "\u24BB11" -> SendInputRequest.KeyboardEvent.KeyCode.F11
        "\u24BB12" -> SendInputRequest.KeyboardEvent.KeyCode.F12
        else -> null
    }

    /**
     * Used only to detect the EMDK service. A missing package surfaces as NameNotFoundException
     * and gives false.
     */
    private fun isPackageInstalled(nameToCheck: String): Boolean {
        return try {
            val pm = packageManager
            pm.getPackageInfo(nameToCheck, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * hintBottomHalfObscured tells the grid that the keyboard covers its lower half; the text
     * grid's click handler also reads it to decide the next toggle. Opening is delayed 200 ms and
     * happens only if the field takes focus.
     */
    private fun setSoftKeyboard(enable: Boolean) {
        if(enable) {
            textGridView.hintBottomHalfObscured = true
            if (ScannerProperties.thisDevice().hasBuiltinKeyboard) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }

            // open the virtual keyboard after a short delay
            Handler().postDelayed ({
                if (editText.requestFocus()) {
                    val mgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }, 200)

        } else {
            textGridView.hintBottomHalfObscured = false
            if (ScannerProperties.thisDevice().hasBuiltinKeyboard) {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
            val mgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys go to the default handling when they are not back, no error is shown and the screen
        // takes no typed input, or when back is pressed while quitOnBack is enabled. Every other
        // case is handled by the code below.
        return if (keyCode != KeyEvent.KEYCODE_BACK && !displayState.hasErrorDisplay() && (!displayState.hasTermInput() || !displayState.termInput.allowKeyboard) || (keyCode == KeyEvent.KEYCODE_BACK && quitOnBack.isEnabled)) {
            super.onKeyDown(keyCode, event)
        } else {
            if (displayState.hasErrorDisplay()) {
                // any key except these two device key codes dismisses the error
                return if (keyCode != 10027 && keyCode != 10028)
                    {
                        clearError()
                        true
                    }
                    else super.onKeyDown(keyCode, event)
            }
            // Disallowed F-keys fall through to default handling instead of being sent.
            if (displayState.termInput.disallowFunctionKeys && keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
                return super.onKeyDown(keyCode, event)
            }
            // Back becomes ESC. Keys outside this mapping return default handling, so ordinary
            // characters reach the edit field.
            val keyEvent = when(keyCode) { // only these keys are sent to the server
                KeyEvent.KEYCODE_BACK -> { SendInputRequest.KeyboardEvent.KeyCode.ESC }
                KeyEvent.KEYCODE_F1 -> { SendInputRequest.KeyboardEvent.KeyCode.F1 }
                KeyEvent.KEYCODE_F2 -> { SendInputRequest.KeyboardEvent.KeyCode.F2 }
                KeyEvent.KEYCODE_F3 -> { SendInputRequest.KeyboardEvent.KeyCode.F3 }
                KeyEvent.KEYCODE_F4 -> { SendInputRequest.KeyboardEvent.KeyCode.F4 }
                KeyEvent.KEYCODE_F5 -> { SendInputRequest.KeyboardEvent.KeyCode.F5 }
                KeyEvent.KEYCODE_F6 -> { SendInputRequest.KeyboardEvent.KeyCode.F6 }
                KeyEvent.KEYCODE_F7 -> { SendInputRequest.KeyboardEvent.KeyCode.F7 }
                KeyEvent.KEYCODE_F8 -> { SendInputRequest.KeyboardEvent.KeyCode.F8 }
                KeyEvent.KEYCODE_F9 -> { SendInputRequest.KeyboardEvent.KeyCode.F9 }
                KeyEvent.KEYCODE_F10 -> { SendInputRequest.KeyboardEvent.KeyCode.F10 }
                KeyEvent.KEYCODE_F11 -> { SendInputRequest.KeyboardEvent.KeyCode.F11 }
                KeyEvent.KEYCODE_F12 -> { SendInputRequest.KeyboardEvent.KeyCode.F12 }
                KeyEvent.KEYCODE_DPAD_UP -> { SendInputRequest.KeyboardEvent.KeyCode.UP }
                KeyEvent.KEYCODE_DPAD_DOWN -> { SendInputRequest.KeyboardEvent.KeyCode.DOWN }
                KeyEvent.KEYCODE_DPAD_LEFT -> { SendInputRequest.KeyboardEvent.KeyCode.LEFT }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { SendInputRequest.KeyboardEvent.KeyCode.RIGHT }
                else -> { return super.onKeyDown(keyCode, event) }
            }
            val sir = SendInputRequest.newBuilder().setKeyboard(
                SendInputRequest.KeyboardEvent.newBuilder().setKeyCode(keyEvent)
            ).build()
            sendInputRequest(sir)
            true
        }
    }

    // spoken texts carrying one of these tags are not read out
    private val silencedSpeechTags = mutableSetOf<String>()

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed directly could be collected and stop firing.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when(key) {
            "enableSpeech" -> {
                speechEnabled = sharedPreferences.getBoolean("enableSpeech", false)
            }
            "ttsEngine" -> {
                // Speech is buffered again until the new engine reports ready. The old engine is
                // shut down.
                ttsReady = false
                // The old engine is shut down before the new one is created. Its initialization
                // runs ttsInit again, which flushes speech queued in the meantime.
                tts.shutdown()
                when(sharedPreferences.getString("ttsEngine", "SystemDefault")) {
                    "SystemDefault" -> tts = TextToSpeech(this, { ttsInit(it) })
                    else -> tts = TextToSpeech(this, { ttsInit(it) }, sharedPreferences.getString("ttsEngine", "SystemDefault"))
                }
            }
            "IP" -> {
                // A changed server address starts a new session once every listener has returned,
                // so the request goes out on RemoteRepository's channel to the new address.
                Handler(Looper.getMainLooper()).post {
                    showConnectingScreen()
                    val sir = SendInputRequest.newBuilder().build()
                    sendInputRequest(sir)
                }
            }
            "enableOutboundLogging" -> {
                outboundLoggingEnabled = sharedPreferences.getBoolean("enableOutboundLogging", false)
            }
            "speechReadingSpeed" -> {
                // The new rate is applied at once only to a ready engine; otherwise ttsInit
                // applies it when the engine comes up.
                readingSpeed = readingSpeedNotches[sharedPreferences.getInt("speechReadingSpeed", 5)] ?: 1f
                if (ttsReady) tts.setSpeechRate(readingSpeed)
            }
            "silencePickLocation" -> {
                if (sharedPreferences.getBoolean("silencePickLocation", false))
                    silencedSpeechTags.add("pickLocation")
                else
                    silencedSpeechTags.remove("pickLocation")
            }
            "pronounceLeadingZeroes" -> {
                pronounceLeadingZeroes = sharedPreferences.getBoolean("pronounceLeadingZeroes", false)
            }
        }
    }

    companion object {
        /**
         * Each step rotates the 8-bit sum right by one bit and adds the next byte, modulo 256; the
         * result must equal the last byte. Example: for [0x01, 0x02, c], 0 + 1 = 0x01, which
         * rotates to 0x80, and 0x80 + 2 = 0x82, so c must be 0x82. A one-byte input is valid only
         * if that byte is 0.
         */
        fun isBSDChecksumValid(input: ByteArray) : Boolean {
            if (input.isEmpty()) return false
            var checksum = 0
            for (i in 0..input.size-2)
                checksum = ((((checksum and 0xFF) ushr 1) or ((checksum and 0x01) shl 7)) + input[i]) and 0xFF

            return( checksum.toByte() == input[input.size - 1] )
        }
        /**
         * Stored in filesDir. SendInputTask writes it and exportLogActivity copies it out.
         */
        const val requestLogFileName = "TrafficLog.txt"
    }

    /**
     * Registered as a field initializer, before the activity starts, as registerForActivityResult
     * requires. It copies the whole log to the document the user picked. A cancelled picker gives
     * null and nothing is written; a missing log or a write failure is only logged.
     */
    private val exportLogActivity = registerForActivityResult(ExportLogFileContract()) { uri: Uri? ->
        if (uri != null) {
            try {
                val fileContents = this.openFileInput(requestLogFileName).use { it.readBytes() }
                contentResolver.openFileDescriptor(uri, "w")?.use {
                    FileOutputStream(it.fileDescriptor).use {
                        it.write(fileContents)
                    }
                }
            } catch (ex: FileNotFoundException) {
                Log.e(
                    "BridatraMainActivity",
                    "Failed to open export log location: " + ex.message
                )
            } catch (ex: IOException) {
                Log.e(
                    "BridatraMainActivity",
                    "Failed to export log: " + ex.message
                )
            }
        }
    }

    /**
     * Menu options of the current menu screen, shared with choiceList's adapter.
     */
    private val items = ArrayList<String>()
    /**
     * Settings notch to TTS speech rate; notch 5 is normal speed, 1.0.
     */
    private val readingSpeedNotches = mapOf(1 to 0.10f,
        2 to 0.30f,
        3 to 0.60f,
        4 to 0.85f,
        5 to 1.00f,
        6 to 1.05f,
        7 to 1.10f,
        8 to 1.20f,
        9 to 1.30f,
        10 to 1.50f)
}
