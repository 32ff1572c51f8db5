/*
 * Drives MainActivity against the local server from TestTerminal and checks, screen by screen,
 * what the user sees and which requests reach the server. Tests queue the screens the server will
 * answer with, then act through key presses, typing, taps or broadcasts. Each request is read with
 * nextRequest, which also waits until the app has drawn the answer. Setting hold keeps answers
 * back, so a test can look at the app while a request is in flight; noRequest checks that nothing
 * more was sent.
 */
package com.evdevo.warehouseterminal

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.bridatra.networking.SendInputRequest.KeyboardEvent.KeyCode
import com.google.protobuf.ByteString
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : TestTerminal() {
    @Test
    fun startConnectsAndDrawsTheFirstScreen() {
        // With answers held back, the first thing drawn is the app's own connecting screen.
        // shown() joins the screen's texts and the input echo with a bar character.
        hold = true
        queue(input("WELCOME").toBuilder().setInputCounter(7).build())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Connecting...|127.0.0.1|->", shown())
        hold = false
        // The opening request carries the session UUID stored in the preferences, has no event
        // set, and gives the grid's size in characters.
        val opening = nextRequest()
        assertEquals(prefs().getString("UUID", null), opening.sessionID)
        assertEquals(SendInputRequest.ReqCase.REQ_NOT_SET, opening.reqCase)
        assertEquals(grid.screenRows, opening.screenHeightChars)
        assertEquals(grid.screenColumns, opening.screenWidthChars)
        assertTrue(shown(), shown().contains("WELCOME"))
        // The screen's input counter of 7 comes back in the next request.
        press(KeyEvent.KEYCODE_F1)
        assertEquals(7, nextRequest().inputCounter)
    }

    @Test
    fun typedInputIsEchoedAndSentWithEnter() {
        // With caps forced on, lowercase typing is both echoed and sent in upper case.
        start(input("QTY") { setForceCapsLock(true) })
        type("ab")
        assertEquals("AB", grid.getInputText()!!.text)
        enter()
        assertEquals("AB", nextRequest().keyboard.data)
    }

    @Test
    fun inputIsMaskedTrimmedAndDefaulted() {
        start(input("PIN") { setMaskInput(true).setMaxInputLength(4) },
            input("QTY") { setDefaultInput("7").setOnlyAllowNumbers(true) })
        // Of the six digits typed only four are kept. The echo shows one asterisk per character,
        // while the request carries the digits themselves.
        type("123456")
        assertEquals("1234", editText.text.toString())
        assertEquals("****", grid.getInputText()!!.text)
        enter()
        assertEquals("1234", nextRequest().keyboard.data)
        assertEquals("7", grid.getInputText()!!.text)
        assertEquals(InputType.TYPE_CLASS_NUMBER, editText.inputType)
        // Enter on an untouched field sends the screen's default input.
        enter()
        assertEquals("7", nextRequest().keyboard.data)
    }

    @Test
    fun echoKeepsTheRightmostCharactersAndTheCursorInTheField() {
        // Both fields span columns 2 to 6 and are not sent when full; only the second caps its
        // input at 7 characters.
        start(input("A") { setCursorCol(2).setInputWidth(5).setDisableAutoReturnWhenFull(true) },
            input("B") { setCursorCol(2).setInputWidth(5).setMaxInputLength(7).setDisableAutoReturnWhenFull(true) })
        // With no cap, the four rightmost characters are echoed and the cursor sits after them at
        // 2 + 4 = 6.
        type("ABCDEFG")
        assertEquals("DEFG", grid.getInputText()!!.text)
        assertEquals(6, grid.getCursorCol())
        enter()
        nextRequest()
        // With all 7 allowed characters typed, five characters fill the field and the cursor is
        // held at the field's last column, 6, rather than 2 + 5 = 7.
        type("ABCDEFG")
        assertEquals("CDEFG", grid.getInputText()!!.text)
        assertEquals(6, grid.getCursorCol())
    }

    @Test
    fun inputIsSentWhenFullOnFirstCharOrTimeoutButNeverEmpty() {
        // Three screens: one sent as soon as its 3 columns are full, one sent on its first
        // character, and one that refuses an empty Enter but times out after 100 ms.
        start(input("W") { setInputWidth(3) }, input("F") { setImmediatelyTakeFirstChar(true) },
            input("E") { setDisallowEmptyInput(true).setInputTimeoutMS(100) })
        type("XYZ")
        assertEquals("XYZ", nextRequest().keyboard.data)
        type("q")
        assertEquals("q", nextRequest().keyboard.data)
        // This empty Enter sends nothing. The request that follows is the timeout, and noRequest
        // confirms no second request was made.
        enter()
        Thread.sleep(300)
        assertTrue(nextRequest().hasTimeout())
        noRequest()
    }

    @Test
    fun aRecreatedActivityLeavesNoTimerBehind() {
        // The first screen arms a 300 ms timer. Recreating the activity opens a new session,
        // answered with a screen that has no timeout, so any timeout request after 400 ms could
        // only come from the destroyed activity.
        start(input("T") { setInputTimeoutMS(300) }, input("NEW"))
        controller.recreate()
        assertEquals(SendInputRequest.ReqCase.REQ_NOT_SET, nextRequest().reqCase)
        Thread.sleep(400)
        noRequest()
    }

    @Test
    fun functionAndSpecialKeysAreSentAsKeyCodes() {
        start()
        // Hardware keys are sent as key codes: F1 as F1, the up arrow as UP, and Back as ESC on an
        // ordinary screen.
        for ((key, code) in listOf(KeyEvent.KEYCODE_F1 to KeyCode.F1, KeyEvent.KEYCODE_DPAD_UP to KeyCode.UP,
                KeyEvent.KEYCODE_BACK to KeyCode.ESC)) {
            press(key)
            assertEquals(code, nextRequest().keyboard.keyCode)
        }
        type("\u24BB12")
        enter()
        assertEquals(KeyCode.F12, nextRequest().keyboard.keyCode)
        type("\u24BB13")
        enter()
        assertEquals("Invalid function code", ShadowToast.getTextOfLatestToast())
        noRequest()
    }

    @Test
    fun disallowedFunctionKeysAreNotSent() {
        start(input("NOF") { setDisallowFunctionKeys(true) })
        press(KeyEvent.KEYCODE_F2)
        type("\u24BB")
        assertEquals("", editText.text.toString())
        noRequest()
    }

    @Test
    fun menuShowsOptionsAndSendsTheChoiceCancelOrTimeout() {
        start(menu("PICK", "One", "Two"), menu("AGAIN", "One"), menu("SLOW", "One") { setInputTimeoutMS(100) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_choicepopup).visibility)
        assertEquals("PICK", activity.findViewById<TextView>(R.id.choices_title).text.toString())
        val list = activity.findViewById<ListView>(R.id.main_choices)
        assertEquals(listOf("One", "Two"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Picking the second option sends its zero-based index, 1; the cancel button then sends
        // -1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(1, nextRequest().menu.selection)
        activity.findViewById<Button>(R.id.choices_button).performClick()
        assertEquals(-1, nextRequest().menu.selection)
        Thread.sleep(300)
        assertTrue(nextRequest().hasTimeout())
    }

    @Test
    fun passwordAnswerIsTheSaltFollowedByItsPbkdf2Key() {
        // A fixed 16-byte salt (0, 7, 14, ...) lets the expected key be computed here.
        val salt = ByteArray(16) { (it * 7).toByte() }
        val challenge = DisplayState.newBuilder().setPasswordChallenge(
            DisplayState.PasswordChallenge.newBuilder().setSalt(ByteString.copyFrom(salt))).build()
        // The challenge is queued twice: once to be answered with a password and once to be
        // cancelled.
        start(challenge, challenge)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Enter password", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.findViewById<EditText>(R.id.txtPasswordEntry)!!.setText("secret")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // PBKDF2 with HMAC-SHA1, 100000 iterations and a 160-bit length yields a 20-byte key. The
        // decoded answer must therefore be the 16 salt bytes followed by those 20, 36 bytes in
        // all. The MIME decoder tolerates line breaks in the Base64 text.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec("secret".toCharArray(), salt, 100000, 160)).encoded
        assertArrayEquals(salt + key, Base64.getMimeDecoder().decode(nextRequest().keyboard.data))
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the password dialog answers like a cancelled menu, with selection -1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(-1, nextRequest().menu.selection)
    }

    @Test
    fun pendingScreenIsPolledWithWaitEvents() {
        // A pending screen makes the app poll with a wait request; the server's next answer, DONE,
        // is then drawn.
        start(DisplayState.newBuilder().setPending(DisplayState.PendingRequest.getDefaultInstance()).build(), input("DONE"))
        assertTrue(nextRequest().hasWait())
        assertTrue(shown().contains("DONE"))
    }

    @Test
    fun errorIsDrawnOverTheScreenAndClearedOnceByTapKeyOrTimeout() {
        // Three error screens: the first two stay until dismissed (timeout 0), and the third
        // clears itself after 2 seconds.
        start(error("BASE", 0, "OOPS"), error("BASE", 0, "OOPS"), error("BASE", 2, "OOPS"))
        // The error texts are drawn after the base screen's texts, and no input echo is added.
        assertEquals("BASE|OOPS", shown())
        hold = true
        // Two taps while the answer is held back give only one timeout request, as the noRequest
        // check confirms.
        grid.performClick()
        grid.performClick()
        hold = false
        assertTrue(nextRequest().hasTimeout())
        noRequest()
        press(KeyEvent.KEYCODE_A)
        assertTrue(nextRequest().hasTimeout())
        // The third error's 2 s timeout runs on the looper clock, so idling the looper for 2000 ms
        // is enough to clear it.
        idle(2000)
        assertTrue(nextRequest().hasTimeout())
    }

    @Test
    fun unansweredRequestShowsErrorConnectingEnterRetriesBackQuits() {
        // A 1 s connection timeout, with answers held back, makes the opening request fail.
        prefs().edit().putInt("connectionTimeoutSec", 1).commit()
        hold = true
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The trailing bar of an empty input echo is dropped before comparing.
        assertEquals("Error connecting|Enter to retry|->", shown().removeSuffix("|"))
        // The failed request is cleared so that the retry is the next one read.
        requests.clear()
        enter()
        assertEquals(SendInputRequest.ReqCase.REQ_NOT_SET, nextRequest().reqCase)
        assertTrue(shown().startsWith("Error connecting"))
        // On the connection-error screen, Back finishes the activity instead of sending ESC.
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        hold = false
    }

    @Test
    fun backQuitsOnTheMainMenuClosedScreenOnly() {
        // On a screen whose text is Main menu closed, Back finishes the activity and sends
        // nothing.
        start(input("Main menu closed"))
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        noRequest()
    }

    @Test
    fun lostNetworkShowsNoInternetAndTheLastRequestIsReplayed() {
        start()
        press(KeyEvent.KEYCODE_F5)
        nextRequest()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // With no active network, a connectivity broadcast replaces the screen with the
        // no-connection message.
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals("No Internet connection.", shown().removeSuffix("|"))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Once a connected network is reported, the last request, F5, is sent again.
        assertEquals(KeyCode.F5, nextRequest().keyboard.keyCode)
    }

    @Test
    fun longPressShowsTheActionBarWithKeyboardVolumeAndVersion() {
        start()
        grid.performLongClick()
        assertTrue(activity.supportActionBar!!.isShowing)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        // Export log is hidden while outbound logging is off, which is its default.
        assertFalse(menu.findItem(R.id.action_export_log).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_volume)
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity).clickMenuItem(R.id.action_keyboard)
        // The soft keyboard only shows after a delay, hence idling 250 ms.
        idle(250)
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // Tapping the toolbar shows the version in a toast and hides the action bar again.
        activity.findViewById<Toolbar>(R.id.main_toolbar).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version 1.6.189"))
        assertFalse(activity.supportActionBar!!.isShowing)
    }
}
