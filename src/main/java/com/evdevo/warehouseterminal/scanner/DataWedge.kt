/*
 * Wraps the DataWedge intent API so the app can set up a scanner profile, control the scanner
 * plugin and receive barcodes as broadcasts. The class is itself a BroadcastReceiver: the host
 * registers it with intentFilter() and then calls onCreateActivity(), which starts a chain of
 * requests and replies handled in onReceive. Each reply decides the next request, going from
 * active profile to version to profile deletion or creation and, on older versions, to
 * plugin-by-plugin updates. Scan broadcasts are split into a code id and data and passed to the
 * ScanHandler, while scanner status notifications drive quick-trigger detection.
 */
package com.evdevo.warehouseterminal.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * context is used to send every broadcast and, when it is a CoroutineScope, to run the 300 ms
 * timer in the status branch; handler receives decoded scans and quick triggers.
 */
class DataWedge(private val context: Context, private val handler: ScanHandler) : BroadcastReceiver() {
    companion object {
        private const val AppName = "com.symbol.datawedge.api.APPLICATION_NAME"
        private const val GenericResult = "com.symbol.datawedge.api.RESULT_ACTION"
        private const val GetVersion = "com.symbol.datawedge.api.GET_VERSION_INFO"
        private const val GetVersionResult = "com.symbol.datawedge.api.RESULT_GET_VERSION_INFO"
        /**
         * The intent plugin is told to broadcast each scan with this action (see intentConfig),
         * and intentFilter listens for it, so both places must keep the same value.
         */
        private const val ScanResult = "com.bridatra.androidterminal.SCAN"
        private const val ScanResultData = "com.symbol.datawedge.data_string"
        private const val ResumeCmd = "ResumeCmd"
        private const val RegisterForNotification = "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION"
        private const val NotificationAction = "com.symbol.datawedge.api.NOTIFICATION_ACTION"
        private const val NotificationBundle = "com.symbol.datawedge.api.NOTIFICATION"
        private const val NotificationType = "NOTIFICATION_TYPE"
        private const val NotificationTypeExtra = "com.symbol.datawedge.api.NOTIFICATION_TYPE"
        private const val ScannerStatusNotification = "SCANNER_STATUS"
        private const val UnregisterForNotification = "com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION"

        private const val Action = "com.symbol.datawedge.api.ACTION"
        private const val SetConfig = "com.symbol.datawedge.api.SET_CONFIG"
        private const val GetActiveProfile = "com.symbol.datawedge.api.GET_ACTIVE_PROFILE"
        private const val ActiveProfile = "com.symbol.datawedge.api.RESULT_GET_ACTIVE_PROFILE"
        private const val DeleteProfiles = "com.symbol.datawedge.api.DELETE_PROFILE"
        private const val ScannerInput = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"
        /**
         * A profile reported as active under one of these names is deleted before the current
         * profile is created.
         */
        private val OutdatedProfiles = arrayOf("BCAndroidTerminal")
        private const val ProfileName = "BCAndroidTerminal-v2"

        /**
         * Every command sends resultExtra under SEND_RESULT and a COMMAND_IDENTIFIER, and
         * onReceive matches replies on that identifier to decide the next step.
         */
        private const val SendResult = "SEND_RESULT"
        private const val CommandId = "COMMAND_IDENTIFIER"
        private var resultExtra = "LAST_RESULT"
        private var allowMultiplePluginConfigs = true

        /**
         * KeystrokeConfigCmd has no branch in onReceive, so its reply ends the single-plugin setup
         * chain.
         */
        private const val FullSetConfigCmd = "FullSetConfigCmd"
        private const val DeleteProfilesCmd = "DeleteProfilesCmd"
        private const val BarcodeConfigCmd = "BarcodeConfigCmd"
        private const val IntentConfigCmd = "IntentConfigCmd"
        private const val KeystrokeConfigCmd = "KeystrokeConfigCmd"
        private const val SuspendCmd = "SuspendCmd"
        private const val EnableCmd = "EnableCmd"

        /**
         * Keyed by the first character of a scan, read as a code identifier; any character not
         * listed yields Unknown, and 'A' is only a family that onReceive narrows by length.
         */
        private val symbologyChar: Map<Char, BarcodeSymbology> = mapOf(
            'A' to BarcodeSymbology.UpcEan, 'B' to BarcodeSymbology.Code39,
            'C' to BarcodeSymbology.Codabar, 'D' to BarcodeSymbology.Code128,
            'E' to BarcodeSymbology.Code93, 'F' to BarcodeSymbology.CodeI25,
            'G' to BarcodeSymbology.CodeD25, 'H' to BarcodeSymbology.Code11,
            'X' to BarcodeSymbology.Pdf417, 'J' to BarcodeSymbology.MSI,
            'M' to BarcodeSymbology.Trioptic39, 'K' to BarcodeSymbology.GS1_128
        )
    }

    /**
     * Handles three kinds of broadcast: replies to API requests, scans and notifications; a null
     * intent or action is ignored.
     */
    override fun onReceive(c: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return

        when(action) {
            GenericResult -> {
                // Scanner profile
                intent.getStringExtra(ActiveProfile)?.let {
                    Log.i("DataWedgeReceiver", "Using profile $it")
                    if (it != ProfileName) {
                        if (OutdatedProfiles.contains(it)) clearOldProfiles = true
                        currentProfileAvailable = false
                    } else {
                        currentProfileAvailable = true
                    }
                    context.sendBroadcast(Intent().apply {
                        this.action = Action
                        this.putExtra(GetVersion, "")
                    })
                }
                // Profile / Plugin Config
                intent.getBundleExtra(GetVersionResult)?.let {
                    // Versions are compared by their numbers, so "6.8" takes the single-plugin
                    // path and "11.2" does not. These companion vars are shared by every instance
                    // and are never reset to their defaults.
                    val version = it.getString("DATAWEDGE").orEmpty().split(".").map { part -> part.toIntOrNull() ?: 0 }
                    // For example "7.0" becomes [7, 0] and takes the single-plugin path with
                    // "true" as the result extra, while "7.1" keeps the defaults.
                    if (version[0] < 7 || version[0] == 7 && version.getOrElse(1) { 0 } < 1) {
                        allowMultiplePluginConfigs = false
                        resultExtra = "true"
                    }
                    // Deletion comes first, and its DeleteProfilesCmd reply then creates the
                    // profile; otherwise a missing profile is created right away. Notification
                    // registration is sent in every case.
                    if (clearOldProfiles) {
                        clearOldProfiles = false
                        context.sendBroadcast(Intent().apply {
                            this.action = Action
                            putExtra(DeleteProfiles, OutdatedProfiles)
                            putExtra(SendResult, resultExtra)
                            putExtra(CommandId, DeleteProfilesCmd)
                        })
                    } else if (!currentProfileAvailable) {
                        createProfile()
                    }
                    registerStatusNotification()
                }
                // Command
                intent.getStringExtra(CommandId)?.let {
                    // On the single-plugin path, the BarcodeConfigCmd reply triggers an UPDATE
                    // adding the intent plugin, and the IntentConfigCmd reply triggers one adding
                    // the keystroke plugin, so each plugin is configured only after the previous
                    // reply arrives.
                    when (it) {
                        // When deletion ran, currentProfileAvailable is false here, because
                        // clearOldProfiles is only set when the active name differs from
                        // ProfileName.
                        DeleteProfilesCmd -> if (!currentProfileAvailable) createProfile()
                        FullSetConfigCmd -> {
                            Log.d("DataWedgeSetup", "Profile configured")
                        }
                        BarcodeConfigCmd -> context.sendBroadcast(Intent().apply {
                            this.action = Action
                            putExtra(SendResult, resultExtra)
                            putExtra(CommandId, IntentConfigCmd)
                            putExtra(SetConfig, profileConfigHeader().apply {
                                putString("CONFIG_MODE", "UPDATE")
                                putBundle("PLUGIN_CONFIG", intentConfig())
                            })
                        })
                        IntentConfigCmd -> context.sendBroadcast(Intent().apply {
                            this.action = Action
                            putExtra(SendResult, resultExtra)
                            putExtra(CommandId, KeystrokeConfigCmd)
                            putExtra(SetConfig, profileConfigHeader().apply {
                                putString("CONFIG_MODE", "UPDATE")
                                putBundle("PLUGIN_CONFIG", keystrokeConfig())
                            })
                        })
                        // Suspend, enable and resume replies are only logged; a FAILURE without
                        // RESULT_CODE logs "unspecified", and one without a RESULT_INFO bundle
                        // logs null.
                        SuspendCmd -> {
                            if (intent.getStringExtra("RESULT") == "FAILURE") {
                                Log.e("DataWedgeReceiver", "Error suspending scanner: ${
                                    intent.getBundleExtra("RESULT_INFO")?.let { info -> info.getString("RESULT_CODE") ?: "unspecified" }
                                }")
                            }
                        }
                        EnableCmd -> {
                            if (intent.getStringExtra("RESULT") == "FAILURE") {
                                Log.e("DataWedgeReceiver", "Error enabling scanner: ${
                                    intent.getBundleExtra("RESULT_INFO")?.let { info -> info.getString("RESULT_CODE") ?: "unspecified" }
                                }")
                            } else {
                                Log.i("DataWedgeReceiver", "Scanner enabled")
                            }
                        }
                        ResumeCmd -> {
                            if (intent.getStringExtra("RESULT") == "FAILURE") {
                                Log.e("DataWedgeReceiver", "Error resuming scanner: ${
                                    intent.getBundleExtra("RESULT_INFO")?.let { info -> info.getString("RESULT_CODE") ?: "unspecified" }
                                }")
                            }
                        }
                    }
                }
            }
            ScanResult -> {
                // The first character is the code id and the rest is the barcode data. Clearing
                // quickScanPending here keeps a trigger press that produced a barcode from also
                // counting as a quick trigger.
                intent.getStringExtra(ScanResultData)?.let { scanData ->
                    quickScanPending = false
                    var symbology = symbologyChar.getOrElse(scanData[0]){ BarcodeSymbology.Unknown }
                    if (symbology == BarcodeSymbology.UpcEan) {
                        // The UPC/EAN family is narrowed by data length: "A4006381333931" has 13
                        // data characters and becomes EAN13, "A1234567" has 7 starting with '1'
                        // and becomes UPCE1, and any unlisted length stays UpcEan.
                        symbology = when (scanData.substring(1).length) {
                            6 -> BarcodeSymbology.UPCE0
                            7 -> {
                                if (scanData[1] == '1') BarcodeSymbology.UPCE1
                                else BarcodeSymbology.UPCE0
                            }
                            8 -> BarcodeSymbology.EAN8
                            12 -> BarcodeSymbology.UPCA
                            13 -> BarcodeSymbology.EAN13
                            else -> BarcodeSymbology.UpcEan
                        }
                    }
                    // handler gets the data without the code id character.
                    handler.onScan(scanData.substring(1), symbology)
                }
            }
            NotificationAction -> {
                intent.getBundleExtra(NotificationBundle)?.let { notification ->
                    when (notification.getString(NotificationType)) {
                        ScannerStatusNotification -> {
                            // A SCANNING status marks a press as pending, and a WAITING status
                            // arriving while it is still pending counts as a quick trigger. Every
                            // status notification starts a 300 ms timer that clears the flag, so
                            // the press must end within that window. When context is not a
                            // CoroutineScope, no timer runs and only a scan clears the flag.
                            val status = notification.getString("STATUS", "MISSING")
                            Log.i("DataWedgeReceiver", "Scanner status $status")
                            (context as? CoroutineScope)?.launch {
                                delay(300)
                                quickScanPending = false
                            }
                            if (status == "SCANNING") quickScanPending = true
                            else if (status == "WAITING" && quickScanPending) handler.onQuickTrigger()
                        }
                    }
                }
            }
        }
    }

    /**
     * Register this receiver with this filter; it covers API replies, scans and notifications, and
     * the DEFAULT category is added alongside them.
     */
    fun intentFilter(): IntentFilter = IntentFilter().apply {
        addAction(GenericResult)
        addAction(ScanResult)
        addAction(NotificationAction)
        addCategory("android.intent.category.DEFAULT")
    }

    /**
     * Starts profile setup by asking for the active profile. Call it after registering the
     * receiver, since every later step runs from its reply.
     */
    fun onCreateActivity() {
        context.sendBroadcast(Intent().apply {
            this.action = Action
            putExtra(GetActiveProfile, "")
        })
    }

    /**
     * Sends SUSPEND_PLUGIN tagged SuspendCmd; onReceive only logs the outcome.
     */
    fun suspend() {
        context.sendBroadcast(Intent().apply {
            this.action = Action
            this.putExtra(ScannerInput, "SUSPEND_PLUGIN")
            this.putExtra(SendResult, resultExtra)
            this.putExtra(CommandId, SuspendCmd)
        })
    }

    /**
     * Sends ENABLE_PLUGIN tagged EnableCmd; onReceive logs success or failure.
     */
    fun enable() {
        context.sendBroadcast(Intent().apply {
            this.action = Action
            this.putExtra(ScannerInput, "ENABLE_PLUGIN")
            this.putExtra(SendResult, resultExtra)
            this.putExtra(CommandId, EnableCmd)
        })
    }

    /**
     * Sends RESUME_PLUGIN tagged ResumeCmd; onReceive only logs a failure.
     */
    fun resume() {
        context.sendBroadcast(Intent().apply {
            this.action = Action
            this.putExtra(ScannerInput, "RESUME_PLUGIN")
            this.putExtra(SendResult, resultExtra)
            this.putExtra(CommandId, ResumeCmd)
        })
    }

    /**
     * Per-instance state for the setup chain and quick-trigger detection; all three start false
     * and are written only in onReceive.
     */
    private var quickScanPending = false
    private var clearOldProfiles = false
    private var currentProfileAvailable = false

    /**
     * Creates the profile only if no profile of that name exists, bound to every activity of this
     * package. With multiple plugin configs allowed, one SET_CONFIG carries all three plugins
     * tagged FullSetConfigCmd. Otherwise only the barcode plugin is sent, tagged BarcodeConfigCmd,
     * and onReceive adds the rest one reply at a time. The intent@ label lets the nested Bundle
     * block set the command id on the outer Intent.
     */
    private fun createProfile() {
        context.sendBroadcast(Intent().apply intent@{
            this.action = Action
            putExtra(SendResult, resultExtra)
            putExtra(SetConfig, profileConfigHeader().apply {
                putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
                putParcelableArray("APP_LIST", arrayOf(Bundle().apply {
                    putString("PACKAGE_NAME", context.packageName)
                    putStringArray("ACTIVITY_LIST", arrayOf("*"))
                }))
                if (allowMultiplePluginConfigs) {
                    putParcelableArrayList(
                        "PLUGIN_CONFIG", arrayListOf(
                            barcodePluginConfig(),
                            intentConfig(),
                            keystrokeConfig()
                        )
                    )
                    this@intent.putExtra(CommandId, FullSetConfigCmd)
                } else {
                    putBundle("PLUGIN_CONFIG", barcodePluginConfig())
                    this@intent.putExtra(CommandId, BarcodeConfigCmd)
                }
            })
        })
    }

    /**
     * Asks for SCANNER_STATUS notifications for this package; they arrive as NotificationAction
     * and feed quick-trigger detection.
     */
    private fun registerStatusNotification() {
        context.sendBroadcast(Intent().apply {
            this.action = Action
            putExtra(RegisterForNotification, Bundle().apply {
                putString(AppName, context.packageName)
                putString(NotificationTypeExtra, ScannerStatusNotification)
            })
        })
    }

    /**
     * Every SET_CONFIG bundle starts here, naming and enabling the profile; callers add
     * CONFIG_MODE and the plugin config.
     */
    private fun profileConfigHeader() = Bundle().apply {
        putString("PROFILE_NAME", ProfileName)
        putString("PROFILE_ENABLED", "true")
    }
    /**
     * RESET_CONFIG is set on this plugin bundle and on the two below. The decoders enabled here
     * bound which symbologies can arrive in onReceive.
     */
    private fun barcodePluginConfig() = Bundle().apply {
        putString("PLUGIN_NAME", "BARCODE")
        putString("RESET_CONFIG", "true")
        putBundle("PARAM_LIST", Bundle().apply {
            putString("scanner_selection", "auto")
            putString("scanner_input_enabled", "true")
            putString("decoder_code128", "true")
            putString("decoder_code39", "true")
            putString("decoder_ean13", "true")
            putString("decoder_ean8", "true")
            putString("decoder_upca", "true")
            putString("decoder_upce0", "true")
            putString("decoder_upce1", "true")
            putString("decoder_upce1_preamble", "1")
            putString("decoder_d2of5", "true")
            putString("decoder_i2of5", "true")
            putString("decoder_codabar", "true")
            putString("decoder_code11", "true")
            putString("decoder_code93", "true")
            putString("code_id_type", "2")
        })
    }
    /**
     * Makes the profile send each scan as a broadcast with the ScanResult action, which onReceive
     * handles.
     */
    private fun intentConfig() = Bundle().apply {
        putString("PLUGIN_NAME", "INTENT")
        putString("RESET_CONFIG", "true")
        putBundle("PARAM_LIST", Bundle().apply {
            putString("intent_output_enabled", "true")
            putString("intent_action", ScanResult)
            putString("intent_delivery", "2")
        })
    }
    /**
     * Turns keystroke output off, so scans reach the app only through the intent plugin.
     */
    private fun keystrokeConfig() = Bundle().apply {
        putString("PLUGIN_NAME", "KEYSTROKE")
        putString("RESET_CONFIG", "true")
        putBundle("PARAM_LIST", Bundle().apply {
            putString("keystroke_output_enabled", "false")
        })
    }
}
