/*
 * Stand-in for the phone and its user, hosts that can't be had here: runs MainActivity on
 * Robolectric (the Android host here) against the terminal server stand-in in the same process,
 * reads one command a line from standard input and prints what the phone shows after each: the
 * grid, the menu, a dialog, toasts, tones (SoundPool loads), speech and started activities.
 * It also plays the device's scanner services (DataWedgeService, HoneywellService below).
 * It is no part of the app. Start: bash stubs/console.sh [--zebra] [--datawedge VERSION]
 * [--password TEXT] (README.md).
 */
package com.evdevo.warehouseterminal.stubs

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import com.evdevo.warehouseterminal.MainActivity
import com.evdevo.warehouseterminal.R
import com.evdevo.warehouseterminal.SettingsActivity
import com.evdevo.warehouseterminal.TextGridView
import com.evdevo.warehouseterminal.scanner.HoneywellData
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceConsole {
    private val zebra = System.getProperty("console.zebra") == "true"
    private val app get() = RuntimeEnvironment.getApplication()
    private val dataWedge by lazy { DataWedgeService(app, System.getProperty("console.datawedge", "8.2")) }
    private val honeywell by lazy { HoneywellService(app) }
    private lateinit var activity: MainActivity
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val grid get() = activity.findViewById<TextGridView>(R.id.parent_tg)
    private val editText get() = activity.findViewById<EditText>(R.id.main_edittext)
    private val dialog get() = ShadowDialog.getLatestDialog() as? AlertDialog
    private var toastsSeen = 0
    private var ttsSeen: TextToSpeech? = null
    private var spokenSeen = 0
    private var poolSeen: SoundPool? = null
    private var loadsSeen = 0

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    @Test
    fun run() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("IP", "127.0.0.1").commit()
        if (zebra) {
            ShadowBuild.setManufacturer("Zebra Technologies")
            app.registerReceiver(dataWedge, IntentFilter(DataWedgeService.Action))
        } else {
            app.registerReceiver(honeywell, IntentFilter(HoneywellData.ActionClaimScanner)
                .apply { addAction(HoneywellData.ActionReleaseScanner) })
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            println("> $line")
            if (line == "quit" || activity.isFinishing) break
            try {
                command(line.substringBefore(' '), line.substringAfter(' ', ""))
            } catch (e: Exception) {
                println("! $e")
            }
            show()
        }
        controller.pause()
        looper.idle() // the scanner services hear of the pause
        controller.stop().destroy()
    }

    private fun command(word: String, rest: String) {
        when (word) {
            "type" -> rest.forEach {
                editText.onCreateInputConnection(EditorInfo())?.commitText(it.toString(), 1)
                    ?: println("(the input field is locked)")
            }
            "enter" -> editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            "key" -> KeyEvent.keyCodeFromString("KEYCODE_$rest").let {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            }
            "pick", "cancel" -> if (!activity.findViewById<View>(R.id.main_choicepopup).isShown) println("(no menu is showing)")
                else if (word == "cancel") activity.findViewById<Button>(R.id.choices_button).performClick()
                else activity.findViewById<ListView>(R.id.main_choices).let {
                    val n = rest.toInt()
                    it.performItemClick(it.adapter.getView(n, null, it), n, n.toLong())
                }
            "tap" -> grid.performClick()
            "hold" -> grid.performLongClick()
            "toolbar" -> activity.findViewById<Toolbar>(R.id.main_toolbar).performClick()
            "menu" -> menu(rest)
            "scan" -> if (zebra) dataWedge.scan(rest)
                else honeywell.scan(rest.substringBefore(' '), rest.substringAfter(' ', "]C0"))
            "trigger" -> dataWedge.trigger()
            "password" -> dialog!!.let {
                it.findViewById<EditText>(R.id.txtPasswordEntry)!!.setText(rest)
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            "dialog" -> dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            "offline", "online" -> {
                val cm = activity.getSystemService(ConnectivityManager::class.java)
                shadowOf(cm).setActiveNetworkInfo(if (word == "offline") null else ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            }
            "set" -> settings(Intent(activity, SettingsActivity::class.java)) { fragment ->
                val value = rest.substringAfter(' ', "")
                when (val p = fragment.findPreference<androidx.preference.Preference>(rest.substringBefore(' '))) {
                    is SeekBarPreference -> p.value = value.toInt()
                    is TwoStatePreference -> p.isChecked = value.toBoolean()
                    is EditTextPreference -> p.text = value
                    is ListPreference -> p.value = value
                    else -> println("(no such setting)")
                }
            }
            "wait" -> repeat(rest.toInt() / 50) {
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            else -> println("? type TEXT, enter, key NAME, pick N, cancel, tap, hold, toolbar, " +
                "menu keyboard|volume|settings|export, scan DATA [AIM], trigger, password TEXT, " +
                "dialog cancel, offline, online, set KEY VALUE, wait MS, quit")
        }
    }

    /** Picks an item of the options menu, as the action bar offers it. */
    private fun menu(name: String) {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }
            .firstOrNull { it.isVisible && it.title.toString().lowercase().startsWith(name) }
            ?: return println("(the menu has no $name)")
        activity.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.action_settings -> settings(shadowOf(activity).nextStartedActivity) { fragment ->
                val stored = fragment.preferenceManager.sharedPreferences!!.all
                for (i in 0 until fragment.preferenceScreen.preferenceCount) {
                    val p = fragment.preferenceScreen.getPreference(i)
                    println("  ${p.key} (${p.title}): ${stored[p.key]}")
                }
            }
            R.id.action_export_log -> {
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).nextStartedActivity
                println("document picker: ${request.intent.getStringExtra(Intent.EXTRA_TITLE)}")
                val file = File(System.getProperty("user.dir"), "target/exported-log.txt")
                file.delete()
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                println("written to ${file.path}:")
                print(if (file.exists()) file.readText() else "(nothing)\n")
            }
        }
    }

    private fun settings(intent: Intent, use: (PreferenceFragmentCompat) -> Unit) {
        println("activity: SettingsActivity")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        use(settings.get().supportFragmentManager.fragments.first() as PreferenceFragmentCompat)
        settings.pause().stop().destroy()
    }

    /** Lets the app settle: main looper idle, requests in flight answered. */
    private fun settle() {
        val pending = field<Set<*>>("pendingTasks")
        val end = System.currentTimeMillis() + 15000
        looper.idleFor(Duration.ofMillis(250))
        repeat(4) {
            do {
                Thread.sleep(50)
                looper.idle()
            } while (pending.isNotEmpty() && System.currentTimeMillis() < end)
        }
    }

    private fun show() {
        settle()
        val tts = field<TextToSpeech>("tts")
        if (tts !== ttsSeen) {
            // the speech engine reports ready
            ttsSeen = tts
            spokenSeen = 0
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            settle()
        }
        val rows = Array(grid.screenRows) { CharArray(grid.screenColumns) }
        for (t in listOfNotNull(grid.getInputText()) + grid.texts.reversed()) {
            t.text.forEachIndexed { i, c ->
                val row = rows.getOrNull(t.row)
                if (row != null && t.col + i in row.indices && row[t.col + i] == '\u0000') row[t.col + i] = c
            }
        }
        val lines = rows.map { String(it).replace('\u0000', ' ').trimEnd() }.dropLastWhile { it.isEmpty() }
        println("+" + "-".repeat(grid.screenColumns) + "+")
        lines.forEach { println("|" + it.padEnd(grid.screenColumns) + "|") }
        println("+" + "-".repeat(grid.screenColumns) + "+")
        if (activity.findViewById<View>(R.id.main_choicepopup).visibility == View.VISIBLE) {
            println("menu: " + activity.findViewById<TextView>(R.id.choices_title).text)
            val list = activity.findViewById<ListView>(R.id.main_choices)
            for (n in 0 until list.adapter.count) println("  $n ${list.adapter.getItem(n)}")
            println("  [${activity.findViewById<Button>(R.id.choices_button).text}]")
        }
        if (activity.supportActionBar?.isShowing == true) println("action bar: Keyboard, Volume, Settings")
        if (shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible) println("soft keyboard: shown")
        if (activity.isFinishing) println("(the app has quit)")
        dialog?.takeIf { it.isShowing }?.let {
            val title = it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: ""
            val image = it.findViewById<ImageView>(R.id.imgPopup)?.drawable
            val what = if (image != null) "image ${image.intrinsicWidth}x${image.intrinsicHeight}"
                else if (it.findViewById<EditText>(R.id.txtPasswordEntry) != null) "password field, OK, Cancel" else ""
            println("dialog: $title [$what]")
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            println("toast: " + ShadowToast.getTextOfLatestToast())
        }
        field<SoundPool?>("soundPool")?.let { pool ->
            if (pool !== poolSeen) { poolSeen = pool; loadsSeen = 0 }
            val loads = shadowOf(pool).javaClass.getDeclaredField("idToRes")
                .apply { isAccessible = true }.get(shadowOf(pool)) as SparseIntArray
            for (i in loadsSeen until loads.size()) println("tone: " + activity.resources.getResourceEntryName(loads.valueAt(i)))
            loadsSeen = loads.size()
        }
        val spoken = shadowOf(tts).spokenTextList
        spoken.drop(spokenSeen).forEach { println("spoken: $it") }
        spokenSeen = spoken.size
        while (true) {
            val started = shadowOf(activity).nextStartedActivity ?: break
            println("activity: " + (started.component?.shortClassName ?: started.action))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if ("--zebra" in args) System.setProperty("console.zebra", "true")
            args.indexOf("--datawedge").let { if (it >= 0) System.setProperty("console.datawedge", args[it + 1]) }
            val server = TerminalServerStandIn.start(args)
            val result = JUnitCore.runClasses(DeviceConsole::class.java)
            result.failures.forEach { println(it.trace) }
            server.shutdownNow()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * DataWedge's side of a Zebra device: its profiles (plugin name to parameters), the active one,
 * its version and the scanner plugin's state. It answers the commands the app sends, prints one
 * line a command, and delivers scans as the active profile's intent output.
 */
private class DataWedgeService(private val app: Context, private val version: String) : BroadcastReceiver() {
    companion object {
        const val Api = "com.symbol.datawedge.api."
        const val Action = Api + "ACTION"
        const val NoProfile = "Profile0 (default)"
    }

    private val profiles = mutableMapOf("BCAndroidTerminal" to mutableMapOf<String, Bundle>())
    private var active = "BCAndroidTerminal"
    private var enabled = true
    private var suspended = false
    private val notifications = mutableSetOf<String>()

    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.extras?.keySet()?.firstOrNull { it.startsWith(Api) } ?: return
        val reply = Intent(Api + "RESULT_ACTION")
        var failure: String? = null
        var said = ""
        // Only these six commands are handled here, and any other is answered as UNSUPPORTED,
        // whereas DataWedge itself also accepts further commands of its API, such as
        // SOFT_SCAN_TRIGGER.
        when (command.removePrefix(Api)) {
            "GET_ACTIVE_PROFILE" -> reply.putExtra(Api + "RESULT_GET_ACTIVE_PROFILE", active).also { said = active }
            "GET_VERSION_INFO" -> reply.putExtra(Api + "RESULT_GET_VERSION_INFO", Bundle().apply { putString("DATAWEDGE", version) })
                .also { said = version }
            "DELETE_PROFILE" -> intent.getStringArrayExtra(command)!!.forEach {
                said = "$said $it".trim()
                if (profiles.remove(it) == null) failure = "PROFILE_NOT_FOUND"
                else if (active == it) active = NoProfile
            }
            "SET_CONFIG" -> {
                val config = intent.getBundleExtra(command)!!
                val name = config.getString("PROFILE_NAME")!!
                val mode = config.getString("CONFIG_MODE")
                @Suppress("DEPRECATION")
                val plugins = when (val p = config.get("PLUGIN_CONFIG")) {
                    is Bundle -> listOf(p)
                    is List<*> -> p.filterIsInstance<Bundle>()
                    else -> emptyList()
                }
                said = "$name $mode " + plugins.joinToString(" ") { it.getString("PLUGIN_NAME")!! }
                val profile = profiles[name]
                if (profile == null && mode == "UPDATE") failure = "PROFILE_NOT_FOUND"
                // an existing profile is left as it is by CREATE_IF_NOT_EXIST
                else if (profile == null || mode != "CREATE_IF_NOT_EXIST") {
                    val plugged = profiles.getOrPut(name) { mutableMapOf() }
                    plugins.forEach { plugged[it.getString("PLUGIN_NAME")!!] = it.getBundle("PARAM_LIST")!! }
                    @Suppress("DEPRECATION")
                    if (config.getParcelableArray("APP_LIST").orEmpty()
                            .any { (it as Bundle).getString("PACKAGE_NAME") == app.packageName }) active = name
                }
            }
            "REGISTER_FOR_NOTIFICATION" -> intent.getBundleExtra(command)!!.let {
                said = it.getString(Api + "NOTIFICATION_TYPE")!!
                if (it.getString(Api + "APPLICATION_NAME") == app.packageName) notifications += said
            }
            "SCANNER_INPUT_PLUGIN" -> when (intent.getStringExtra(command).also { said = it!! }) {
                "ENABLE_PLUGIN" -> enabled = true
                "DISABLE_PLUGIN" -> enabled = false
                "SUSPEND_PLUGIN" -> suspended = true
                "RESUME_PLUGIN" -> suspended = false
            }
            else -> failure = "UNSUPPORTED"
        }
        println("datawedge: ${command.removePrefix(Api)} $said" + (failure?.let { " FAILURE $it" } ?: ""))
        if (command.startsWith(Api + "GET_") || intent.hasExtra("SEND_RESULT")) {
            intent.getStringExtra("COMMAND_IDENTIFIER")?.let { reply.putExtra("COMMAND_IDENTIFIER", it) }
            reply.putExtra("RESULT", if (failure == null) "SUCCESS" else "FAILURE")
            failure?.let { reply.putExtra("RESULT_INFO", Bundle().apply { putString("RESULT_CODE", it) }) }
            app.sendBroadcast(reply)
        }
    }

    /** A scan, its first character the code ID, goes out as the active profile's intent. */
    fun scan(data: String) {
        // The scan intent built below carries only the com.symbol.datawedge.data_string extra,
        // unlike DataWedge's intent output, which also sends com.symbol.datawedge.label_type and
        // com.symbol.datawedge.source with the data.
        val output = profiles[active]?.get("INTENT")?.takeIf { it.getString("intent_output_enabled") == "true" }
        when {
            output == null -> println("(the scan went nowhere: profile $active has no intent output)")
            !enabled || suspended -> println("(the scan went nowhere: the scanner plugin is " +
                (if (enabled) "suspended" else "disabled") + ")")
            else -> app.sendBroadcast(Intent(output.getString("intent_action"))
                .putExtra("com.symbol.datawedge.data_string", data))
        }
    }

    /** A quick trigger: the scanner reports scanning, then waiting, to those registered for it. */
    fun trigger() {
        if ("SCANNER_STATUS" !in notifications) return println("(no scanner status: the app has not registered for it)")
        listOf("SCANNING", "WAITING").forEach {
            app.sendBroadcast(Intent(Api + "NOTIFICATION_ACTION").putExtra(Api + "NOTIFICATION", Bundle().apply {
                putString("NOTIFICATION_TYPE", "SCANNER_STATUS")
                putString("STATUS", it)
            }))
        }
    }
}

/**
 * The data collection service of a Honeywell device: a claim names the intent action that scans
 * go out as, until the scanner is released.
 */
private class HoneywellService(private val app: Context) : BroadcastReceiver() {
    private var dataAction: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == HoneywellData.ActionClaimScanner) {
            dataAction = intent.getBundleExtra(HoneywellData.ExtraProperties)
                ?.takeIf { it.getBoolean("DPR_DATA_INTENT") }?.getString("DPR_DATA_INTENT_ACTION")
            println("honeywell: CLAIM ${intent.getStringExtra(HoneywellData.ExtraScanner)} " +
                "${intent.getStringExtra(HoneywellData.ExtraProfile)} data intent $dataAction")
        } else {
            dataAction = null
            println("honeywell: RELEASE")
        }
    }

    /**
     * The data intent carries only the data and aimId extras, unlike the Honeywell data intent,
     * which also sends codeId with them.
     */
    fun scan(data: String, aim: String) = dataAction?.let {
        app.sendBroadcast(Intent(it).putExtra("data", data).putExtra("aimId", aim))
    } ?: println("(the scan went nowhere: the scanner is not claimed with a data intent)")
}
