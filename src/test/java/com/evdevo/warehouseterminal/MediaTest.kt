/*
 * Checks the image popups, sounds and speech a screen asks for, against the TestTerminal server.
 * speak enables speech and starts one input screen carrying the given spoken texts. It then
 * completes TextToSpeech initialization by hand and returns what the engine was asked to say, so
 * each speech test compares that list. Sounds are checked through the shadow of the activity's
 * private soundPool.
 */
package com.evdevo.warehouseterminal

import android.media.SoundPool
import android.speech.tts.TextToSpeech
import android.widget.ImageView
import com.bridatra.networking.DisplayState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MediaTest : TestTerminal() {
    private fun spoken(text: String, edit: DisplayState.SpokenText.Builder.() -> Unit = {}) =
        DisplayState.SpokenText.newBuilder().setText(text).apply(edit)

    private fun speak(vararg texts: DisplayState.SpokenText.Builder): List<String> {
        prefs().edit().putBoolean("enableSpeech", true).commit()
        start(input("SAY").toBuilder().addAllSpokenTexts(texts.map { it.build() }).build())
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertTrue(shadowOf(tts).utteranceProgressListener is TtsProgressListener)
        return shadowOf(tts).spokenTextList
    }

    @Test
    fun popupImageIsShownForImagePopupSecWhenEnabled() {
        // a 1x1 PNG
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")
        // Port 0 lets the system pick a free port; the URL is then built from the port actually
        // bound.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        http.start()
        try {
            prefs().edit().putBoolean("enableImagePopups", true).putInt("imagePopupSec", 1).commit()
            start(input("IMG").toBuilder().setPopupImage(DisplayState.ImageRef.newBuilder()
                .setUrl("http://127.0.0.1:${http.address.port}/p.png")).build())
            // The looper is idled until the dialog shows with the decoded image, then until it
            // closes after the 1 second set in imagePopupSec.
            until { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imgPopup).drawable)
            until { !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun screenSoundIsPlayedBeforeTheInputSound() {
        // The second screen has both a screen sound, Good2, and an input sound, Error.
        start(input("S") { setSound(DisplayState.TerminalInput.Sound.Error) },
            input("T") { setSound(DisplayState.TerminalInput.Sound.Error) }.toBuilder().setSound(DisplayState.Sound.Good2).build())
        val pool = shadowOf(field<SoundPool>("soundPool"))
        // Reporting the error resource as loaded lets the first screen's input sound play.
        pool.notifyResourceLoaded(R.raw.error, true)
        assertTrue(pool.wasResourcePlayed(R.raw.error))
        pool.clearPlayed()
        press(android.view.KeyEvent.KEYCODE_F1)
        nextRequest()
        idle(1500)
        // Once the screen sound Good2 has loaded and played, this screen's Error input sound has
        // still not been played.
        pool.notifyResourceLoaded(R.raw.good2, true)
        assertTrue(pool.wasResourcePlayed(R.raw.good2))
        assertFalse(pool.wasResourcePlayed(R.raw.error))
    }

    @Test
    fun spokenTextsAreSpelledPausedAndTrimmedOfLeadingZeros() {
        // AB-007 is spelled letter by letter with a comma between letters, the dash becomes a
        // full-stop pause, and the leading zeros of 007 are dropped. The suppressed text is
        // skipped, and 000 loses all its zeros, leaving an empty utterance.
        assertEquals(listOf("A, B. 7", ""), speak(spoken("AB-007"), spoken("hidden") { setSuppress(true) }, spoken("000")))
    }

    @Test
    fun speechKeepsZerosRepeatsAndSilencesPickLocationsAsSet() {
        prefs().edit().putBoolean("pronounceLeadingZeroes", true).putBoolean("silencePickLocation", true).commit()
        // Leading zeros are kept (X. 007), the text tagged pickLocation is silenced, and nRepeats
        // of 2 speaks Go twice.
        assertEquals(listOf("X. 007", "Go", "Go"), speak(spoken("01-002") { addTags("pickLocation") }, spoken("X-007"),
            spoken("Go") { setRepeatOptions(DisplayState.SpokenText.RepeatOptions.newBuilder().setNRepeats(2)) }))
    }
}
