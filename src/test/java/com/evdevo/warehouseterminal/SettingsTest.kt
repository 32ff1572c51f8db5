/*
 * Checks the stored preferences and what changing them does. Covered are default values and their
 * types, reconnecting when the server address changes, and copying an address from an older
 * settings file. Also covered is the outbound request log, with its redaction, export and
 * four-hour restart. The log is read straight from the app's files directory under
 * MainActivity.requestLogFileName.
 */
package com.evdevo.warehouseterminal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.google.protobuf.ByteString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class SettingsTest : TestTerminal() {
    private val log get() = File(RuntimeEnvironment.getApplication().filesDir, MainActivity.requestLogFileName)

    @Test
    fun settingsStoreWhatTheAppReadsAndANewAddressReconnects() {
        start()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val fragment = settings.get().supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        assertTrue(fragment.findPreference<SeekBarPreference>("speechReadingSpeed") != null)
        // Defaults are stored with the types the app reads them as: integers 10, 2 and 5, and
        // every listed switch off.
        assertEquals(listOf(10, 2, 5), listOf("connectionTimeoutSec", "imagePopupSec", "speechReadingSpeed").map { prefs().getInt(it, 0) })
        assertEquals(listOf(false, false, false, false, false), listOf("enableImagePopups", "enableSpeech",
            "silencePickLocation", "pronounceLeadingZeroes", "enableOutboundLogging").map { prefs().getBoolean(it, true) })
        assertEquals("SystemDefault", prefs().getString("ttsEngine", null))
        // each change reaches the new address, never the old one (nothing listens on 127.0.0.2)
        val ip = fragment.findPreference<EditTextPreference>("IP")!!
        // Repeated three times so that each change, not only the first, is seen to reconnect to
        // the new address.
        repeat(3) {
            requests.clear()
            ip.text = "127.0.0.2"
            idle()
            // No request reaches the server while the address points where nothing listens, and
            // the grid shows the connection error.
            assertNull(requests.poll())
            assertTrue(shown().contains("Error connecting"))
            ip.text = "127.0.0.1"
            assertEquals(SendInputRequest.ReqCase.REQ_NOT_SET, nextRequest().reqCase)
            assertTrue(shown().startsWith("READY"))
        }
        settings.pause().stop().destroy()
    }

    @Test
    fun anAddressOnlyInTheOldSettingsFileIsCopiedWithoutASecondSession() {
        // The address exists only in the older settings file. After start, the default preferences
        // hold it, and noRequest shows that copying it opened no second session.
        prefs().edit().remove("IP").commit()
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("IP", "127.0.0.1").commit()
        start()
        assertEquals("127.0.0.1", prefs().getString("IP", null))
        noRequest()
    }

    @Test
    fun requestsAreLoggedWithPasswordAnswersRedactedAndExported() {
        prefs().edit().putBoolean("enableOutboundLogging", true).commit()
        start(DisplayState.newBuilder().setPasswordChallenge(DisplayState.PasswordChallenge.newBuilder()
            .setSalt(ByteString.copyFrom(ByteArray(16)))).build())
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val answer = nextRequest().keyboard.data
        press(KeyEvent.KEYCODE_F3)
        nextRequest()
        val logged = log.readText()
        // Three sends are logged: the opening request, the password answer and F3. The answer
        // appears only as the redacted marker.
        assertEquals(3, logged.split(" - SEND - ").size - 1)
        assertTrue(logged.contains("[password response redacted]") && logged.contains("F3") && !logged.contains(answer.trim()))

        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.action_export_log).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_export_log)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The document picker suggests the log's own file name.
        assertEquals(MainActivity.requestLogFileName, picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val exported = File.createTempFile("exported", ".txt")
        // Returning a file Uri makes the app copy the log into it, with the same contents.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        idle()
        assertEquals(logged, exported.readText())
    }

    @Test
    fun logOlderThanFourHoursIsStartedAfresh() {
        prefs().edit().putBoolean("enableOutboundLogging", true).commit()
        log.writeText("OLD\n")
        // Modified 5 hours (18,000,000 ms) ago, past the four-hour limit, so the app starts a new
        // log instead of appending.
        log.setLastModified(System.currentTimeMillis() - 5 * 60 * 60 * 1000)
        start()
        assertFalse(log.readText().contains("OLD"))
    }
}
