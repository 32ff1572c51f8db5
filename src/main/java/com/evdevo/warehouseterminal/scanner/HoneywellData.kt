/*
 * Receives decoded barcodes from the device's scanner service as broadcasts and hands each one to
 * a ScanHandler. enable() registers this receiver for DataIntentAction, then broadcasts a claim
 * request whose properties ask the service to send each scan as an intent with that same action.
 * suspend() unregisters the receiver and releases the scanner. Calls must alternate, enable then
 * suspend, because unregistering a receiver that is not registered throws
 * IllegalArgumentException.
 */
package com.evdevo.warehouseterminal.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class HoneywellData(private val context: Context, private val scanHandler: ScanHandler) :
    BroadcastReceiver() {
    companion object {
        const val DataIntentAction = "com.bridatra.honeywell.BarcodeRead"

        const val ActionClaimScanner = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"
        const val ActionReleaseScanner = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"

        const val ExtraScanner = "com.honeywell.aidc.extra.EXTRA_SCANNER"
        const val ExtraProfile = "com.honeywell.aidc.extra.EXTRA_PROFILE"
        const val ExtraProperties = "com.honeywell.aidc.extra.EXTRA_PROPERTIES"

        val broadcastFilter = IntentFilter(DataIntentAction)
    }

    override fun onReceive(context: Context?, maybeIntent: Intent?) {
        // A null intent or one with any other action is ignored.
        if (maybeIntent == null || maybeIntent.action != DataIntentAction) {
            return
        }

        val barcode = maybeIntent.getStringExtra("data")
        val barcodeType = maybeIntent.getStringExtra("aimId")
        // A scan that lacks either its text or its AIM identifier is dropped silently.
        if (barcode == null || barcodeType == null) {
            return
        }
        // The symbology comes from the AIM identifier and is then given the barcode text, so the
        // final type can depend on the data itself.
        val symbology = BarcodeSymbology.fromAim(barcodeType).disambiguateIfUpc(barcode)

        scanHandler.onScan(barcode, symbology)
    }

    fun enable() {
        // Registering before the claim is sent lets the receiver catch scans that arrive right
        // after the claim.
        context.registerReceiver(this, broadcastFilter)

        val profile = Bundle()
        profile.putBoolean("DPR_DATA_INTENT", true)
        profile.putString("DPR_DATA_INTENT_ACTION", DataIntentAction)

        // Built-in scanner, Default profile
        val intent = Intent(ActionClaimScanner)
        // Naming the package makes this an explicit broadcast, delivered only to that service.
        intent.setPackage("com.intermec.datacollectionservice")
        intent.putExtra(ExtraScanner, "dcs.scanner.imager")
        intent.putExtra(ExtraProfile, "DEFAULT")
        intent.putExtra(ExtraProperties, profile)
        context.sendBroadcast(intent)
    }

    fun suspend() {
        context.unregisterReceiver(this)

        context.sendBroadcast(Intent(ActionReleaseScanner).setPackage("com.intermec.datacollectionservice"))
    }
}
