/*
 * Identifies the running device by exact, case-sensitive match on Build.MODEL and records whether
 * it has a built-in keyboard. Any model string not listed, including one differing only in case or
 * suffix, yields Unknown, which reports no keyboard.
 */
package com.evdevo.warehouseterminal.scanner

import android.os.Build

enum class ScannerProperties(val model: String, val hasBuiltinKeyboard: Boolean) {
    Unknown("Unknown", false),
    CipherLabRS30("CipherLab RS30", false),
    MC32N0("MC32N0", true),
    M7800("M7800", true),
    SkorpioX4("Skorpio-X4", true),
    MC33("MC33", true),
    SMJ337U("SM-J337U", false),
    RS50("RS50", false),
    TC75X("TC75x", false);

    companion object {
        fun thisDevice(): ScannerProperties {
            return when (Build.MODEL) {
                "MC32N0" -> MC32N0
                "Skorpio-X4" -> SkorpioX4
                "CipherLab RS30" -> CipherLabRS30
                "SM-J337U" -> SMJ337U
                "MC33" -> MC33
                "M7800" -> M7800
                "RS50" -> RS50
                "TC75x" -> TC75X
                else -> Unknown
            }
        }
    }
}
