/*
 * Stand-in for the phone and its user, hosts that can't be had here: runs MainActivity on
 * Robolectric (the Android host here) against the terminal server stand-in in the same process,
 * reads one command a line from standard input and prints what the phone shows after each: the
 * grid, the menu, a dialog, toasts, tones (SoundPool loads), speech and started activities.
 * It is no part of the app. Start: bash stubs/console.sh [--zebra] [--password TEXT] (README.md).
 */
package com.evdevo.warehouseterminal.stubs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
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
        if (zebra) ShadowBuild.setManufacturer("Zebra Technologies")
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
        controller.pause().stop().destroy()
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
            "scan" -> activity.sendBroadcast(
                if (zebra) Intent("com.bridatra.androidterminal.SCAN")
                    .putExtra("com.symbol.datawedge.data_string", rest)
                else Intent(HoneywellData.DataIntentAction).putExtra("data", rest.substringBefore(' '))
                    .putExtra("aimId", rest.substringAfter(' ', "]C0"))
            )
            "trigger" -> listOf("SCANNING", "WAITING").forEach {
                activity.sendBroadcast(Intent("com.symbol.datawedge.api.NOTIFICATION_ACTION")
                    .putExtra("com.symbol.datawedge.api.NOTIFICATION", Bundle().apply {
                        putString("NOTIFICATION_TYPE", "SCANNER_STATUS")
                        putString("STATUS", it)
                    }))
            }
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
            val server = TerminalServerStandIn.start(args)
            val result = JUnitCore.runClasses(DeviceConsole::class.java)
            result.failures.forEach { println(it.trace) }
            server.shutdownNow()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
