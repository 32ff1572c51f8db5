/*
 * Checks how barcode scans reach the server: broadcasts in the shape HoneywellData expects,
 * DataWedge intents and their profile setup, server-address barcodes, and the mapping of symbology
 * identifiers to protocol barcode types. Scans are either broadcast to the running MainActivity or
 * fed straight to a DataWedge instance with a recording ScanHandler. serverCode builds address
 * barcodes by searching for the checksum byte that makes isBSDChecksumValid pass.
 */
package com.evdevo.warehouseterminal

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Base64
import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.bridatra.networking.SendInputRequest.ScannerEvent.BarcodeType
import com.evdevo.warehouseterminal.scanner.BarcodeSymbology
import com.evdevo.warehouseterminal.scanner.DataWedge
import com.evdevo.warehouseterminal.scanner.HoneywellData
import com.evdevo.warehouseterminal.scanner.ScanHandler
import com.evdevo.warehouseterminal.scanner.toProtobufValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ScannerTest : TestTerminal() {
    /**
     * The default AIM identifier ]C0 is read as Code 128.
     */
    private fun scan(data: String, aim: String = "]C0") = activity.sendBroadcast(
        Intent(HoneywellData.DataIntentAction).putExtra("data", data).putExtra("aimId", aim))

    /**
     * DataWedge data carries a one-character code-id prefix in front of the barcode.
     */
    private fun wedgeScan(data: String) =
        Intent("com.bridatra.androidterminal.SCAN").putExtra("com.symbol.datawedge.data_string", data)

    /** A server configuration barcode for the address, closed by the checksum the app accepts. */
    private fun serverCode(address: String, end: Byte = 0, checksumError: Int = 0): String {
        // The fixed leading bytes, then the address, then an end byte that must be 0 for the code
        // to count as an address.
        val body = byteArrayOf(0x3A, 0x21, 0x3A, 0x23, 0xFB.toByte()) + address.toByteArray() + end
        // Tries each byte value from 0 to 255 and keeps the first that passes the checksum;
        // checksumError then shifts it so a test can make the check fail.
        val checksum = (0..255).first { MainActivity.isBSDChecksumValid(body + it.toByte()) } + checksumError
        return Base64.encodeToString(body + checksum.toByte(), Base64.NO_WRAP)
    }

    @Test
    fun honeywellScanIsSentWithItsTypeAndEchoed() {
        start()
        // Answers are held back so the scan's echo can be seen before the answer replaces the
        // screen.
        hold = true
        scan("12345")
        shadowOf(activity.mainLooper).idle()
        assertEquals("12345", grid.getInputText()!!.text)
        hold = false
        val request = nextRequest()
        assertEquals("12345", request.scanner.data)
        assertEquals(BarcodeType.Code128, request.scanner.barcodeType)
        // the release on pause goes to the service that was claimed
        controller.pause().resume()
        val sent = shadowOf(activity.application).broadcastIntents
        assertEquals(sent.first { it.action == HoneywellData.ActionClaimScanner }.`package`,
            sent.last { it.action == HoneywellData.ActionReleaseScanner }.`package`)
    }

    @Test
    fun scanDuringARequestIsSentAfterItOrDroppedWithClearScanBuffer() {
        start(input("A"), input("B"), input("C"), input("D") { setClearScanBuffer(true) })
        hold = true
        // Both scans arrive while the F1 request is in flight. Once that request is answered, only
        // the later scan, SECOND, is sent.
        press(android.view.KeyEvent.KEYCODE_F1)
        scan("FIRST")
        scan("SECOND")
        shadowOf(activity.mainLooper).idle()
        hold = false
        assertTrue(nextRequest().hasKeyboard())
        assertEquals("SECOND", nextRequest().scanner.data)
        hold = true
        // This F1 is answered with screen D, which clears the scan buffer, so the scan made
        // meanwhile is never sent.
        press(android.view.KeyEvent.KEYCODE_F1)
        scan("LOST")
        shadowOf(activity.mainLooper).idle()
        hold = false
        assertTrue(nextRequest().hasKeyboard())
        noRequest()
    }

    @Test
    fun serverBarcodeWithAValidChecksumBecomesTheServerAddress() {
        start()
        // nothing listens on 127.0.0.2: only the scanned address reaches the server
        prefs().edit().putString("IP", "127.0.0.2").commit()
        idle()
        // A valid address code starts a new session on the scanned address and stores that address
        // as IP.
        scan(serverCode("127.0.0.1"))
        assertEquals(SendInputRequest.ReqCase.REQ_NOT_SET, nextRequest().reqCase)
        assertEquals("127.0.0.1", prefs().getString("IP", null))
    }

    @Test
    fun malformedServerBarcodesAreOrdinaryScans() {
        start()
        // One code per failure: a checksum off by one, text that is not Base64, and a nonzero end
        // byte.
        for (code in listOf(serverCode("10.0.0.1", checksumError = 1), "OiE6I/s*notbase64*", serverCode("10.0.0.1", end = 1))) {
            scan(code)
            assertEquals(code, nextRequest().scanner.data)
        }
        assertEquals("127.0.0.1", prefs().getString("IP", null))
    }

    @Test
    fun bsdChecksumRotatesAndAddsEveryByteButTheLast() {
        // Worked example: starting from 0, byte 1 gives 1. Rotating 1 right gives 128, and adding
        // 2 gives 130 = 0x82, which the last byte must equal.
        assertTrue(MainActivity.isBSDChecksumValid(byteArrayOf(1, 2, 0x82.toByte())))
        assertFalse(MainActivity.isBSDChecksumValid(byteArrayOf(1, 2, 0x83.toByte())))
        // The single byte 0xFF sums to 255, matching the last byte. A lone 0 byte is compared with
        // the empty sum of 0, and an empty array is invalid.
        assertTrue(MainActivity.isBSDChecksumValid(byteArrayOf(-1, -1)))
        assertTrue(MainActivity.isBSDChecksumValid(byteArrayOf(0)))
        assertFalse(MainActivity.isBSDChecksumValid(byteArrayOf()))
    }

    @Test
    fun dataWedgeScanAndQuickTriggerOnAZebraDevice() {
        // This manufacturer makes the app use DataWedge, so the wedge intent reaches it.
        ShadowBuild.setManufacturer("Zebra Technologies")
        prefs().edit().putBoolean("enableSpeech", true).commit()
        val speaking = input("X").toBuilder().addSpokenTexts(DisplayState.SpokenText.newBuilder().setText("Next")).build()
        start(speaking, speaking)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        activity.sendBroadcast(wedgeScan("A0123456789012"))
        val request = nextRequest()
        // The A prefix is stripped, and the 13 digits behind it map to EAN13.
        assertEquals("0123456789012", request.scanner.data)
        assertEquals(BarcodeType.EAN13, request.scanner.barcodeType)
        shadowOf(tts).clearLastSpokenText()
        // A SCANNING status followed by WAITING, with no scan between them, makes the app say the
        // current screen's text again.
        for (status in listOf("SCANNING", "WAITING")) {
            activity.sendBroadcast(Intent("com.symbol.datawedge.api.NOTIFICATION_ACTION").putExtra(
                "com.symbol.datawedge.api.NOTIFICATION",
                Bundle().apply { putString("NOTIFICATION_TYPE", "SCANNER_STATUS"); putString("STATUS", status) }))
        }
        idle()
        assertEquals("Next", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun dataWedgeCodeIdPrefixAndUpcEanLengthRules() {
        val scans = mutableListOf<Pair<String, BarcodeSymbology>>()
        val app = RuntimeEnvironment.getApplication()
        val wedge = DataWedge(app, object : ScanHandler {
            override fun onScan(scan: String, symbology: BarcodeSymbology) { scans += scan to symbology }
        })
        // Prefix D gives Code 128. Prefix A is sorted by length: 6 gives UPCE0, 7 gives UPCE1 or
        // UPCE0 by leading digit, 8 gives EAN8, 12 gives UPCA, 13 gives EAN13, and other lengths
        // give UpcEan. An unknown prefix gives Unknown and is still stripped.
        for (data in listOf("D12345", "A123456", "A1234567", "A0234567", "A12345678", "A123456789012",
                "A1234567890123", "A12345", "Z99")) wedge.onReceive(app, wedgeScan(data))
        assertEquals(listOf("12345" to BarcodeSymbology.Code128, "123456" to BarcodeSymbology.UPCE0,
            "1234567" to BarcodeSymbology.UPCE1, "0234567" to BarcodeSymbology.UPCE0,
            "12345678" to BarcodeSymbology.EAN8, "123456789012" to BarcodeSymbology.UPCA,
            "1234567890123" to BarcodeSymbology.EAN13, "12345" to BarcodeSymbology.UpcEan,
            "99" to BarcodeSymbology.Unknown), scans)
    }

    @Test
    fun dataWedgeSetupReplacesAnOutdatedProfileOneConfigAtATime() {
        val app = RuntimeEnvironment.getApplication()
        val wedge = DataWedge(app, object : ScanHandler {
            override fun onScan(scan: String, symbology: BarcodeSymbology) {}
        })
        fun sent() = shadowOf(app).broadcastIntents
        fun result(extras: Intent.() -> Unit) = wedge.onReceive(app, Intent("com.symbol.datawedge.api.RESULT_ACTION").apply(extras))
        // Setup is a chain in which each result received triggers the next command.
        wedge.onCreateActivity()
        assertTrue(sent().last().hasExtra("com.symbol.datawedge.api.GET_ACTIVE_PROFILE"))
        // An active profile named BCAndroidTerminal leads to a version query.
        result { putExtra("com.symbol.datawedge.api.RESULT_GET_ACTIVE_PROFILE", "BCAndroidTerminal") }
        assertTrue(sent().last().hasExtra("com.symbol.datawedge.api.GET_VERSION_INFO"))
        // With version 6.8 reported, the app deletes that profile and registers for notifications.
        result { putExtra("com.symbol.datawedge.api.RESULT_GET_VERSION_INFO", Bundle().apply { putString("DATAWEDGE", "6.8") }) }
        assertTrue(sent().let { it[it.size - 2] }.hasExtra("com.symbol.datawedge.api.DELETE_PROFILE"))
        assertTrue(sent().last().hasExtra("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION"))
        // Each config command is sent only after the previous one's result names it, and each
        // targets the BCAndroidTerminal-v2 profile.
        for ((done, next) in listOf("DeleteProfilesCmd" to "BarcodeConfigCmd", "BarcodeConfigCmd" to "IntentConfigCmd",
                "IntentConfigCmd" to "KeystrokeConfigCmd")) {
            result { putExtra("COMMAND_IDENTIFIER", done) }
            assertEquals(next, sent().last().getStringExtra("COMMAND_IDENTIFIER"))
            assertEquals("BCAndroidTerminal-v2", sent().last().getBundleExtra("com.symbol.datawedge.api.SET_CONFIG")!!.getString("PROFILE_NAME"))
        }
    }

    @Test
    fun aimIdsAndUpcEanDisambiguationMapToProtocolTypes() {
        assertEquals(BarcodeSymbology.EAN13, BarcodeSymbology.fromAim("]E3"))
        assertEquals(BarcodeSymbology.Code39, BarcodeSymbology.fromAim("]A4"))
        // AIM identifiers are matched case-sensitively: ]c0 is Unknown while ]C0 is Code 128.
        assertEquals(BarcodeSymbology.Unknown, BarcodeSymbology.fromAim("]c0"))
        assertEquals(BarcodeSymbology.GS1_128, BarcodeSymbology.fromAim("]C1"))
        // disambiguateIfUpc only refines UpcEan: 13 digits with a leading 0 give UPCA, and 8 with
        // a leading 0 give UPCE1. Code128 stays as it is.
        assertEquals(BarcodeSymbology.UPCA, BarcodeSymbology.UpcEan.disambiguateIfUpc("0123456789012"))
        assertEquals(BarcodeSymbology.UPCE1, BarcodeSymbology.UpcEan.disambiguateIfUpc("01234567"))
        assertEquals(BarcodeSymbology.Code128, BarcodeSymbology.Code128.disambiguateIfUpc("0123456789012"))
        assertEquals(BarcodeType.BUpc, BarcodeSymbology.UpcEan.toProtobufValue())
        assertEquals(BarcodeType.To39, BarcodeSymbology.Trioptic39.toProtobufValue())
        assertEquals(BarcodeType.Gs1_128, BarcodeSymbology.GS1_128.toProtobufValue())
    }
}
