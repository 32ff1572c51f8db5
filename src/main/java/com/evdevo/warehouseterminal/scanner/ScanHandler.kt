/*
 * Callback for each decoded scan; onQuickTrigger defaults to nothing.
 */
package com.evdevo.warehouseterminal.scanner

interface ScanHandler {
    fun onScan(scan: String, symbology: BarcodeSymbology)
    fun onQuickTrigger() {}
}
