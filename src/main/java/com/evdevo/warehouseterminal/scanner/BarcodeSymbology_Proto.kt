/*
 * Maps each scanner symbology onto the matching barcode type of the networking protobuf scanner
 * event, one constant at a time, so a scan can be sent in an input request.
 */
package com.evdevo.warehouseterminal.scanner

import com.bridatra.networking.SendInputRequest

/**
 * Converts an internal symbology type to the protobuf symbology type.
 *
 * @return The protobuf symbology type that best represents this instance.
 */
fun BarcodeSymbology.toProtobufValue(): SendInputRequest.ScannerEvent.BarcodeType {
    // The `when` has no else branch, so adding a constant to BarcodeSymbology stops compilation
    // until it is mapped here.
    return when (this) {
        // UpcEan is the still-ambiguous group; calling disambiguateIfUpc first gives a specific
        // value, e.g. "0123456789012" has 12 characters after the first and becomes UPCA, then
        // UpcA.
        BarcodeSymbology.UpcEan -> SendInputRequest.ScannerEvent.BarcodeType.BUpc
        BarcodeSymbology.Code39 -> SendInputRequest.ScannerEvent.BarcodeType.Code39
        BarcodeSymbology.Code128 -> SendInputRequest.ScannerEvent.BarcodeType.Code128
        BarcodeSymbology.UPCA -> SendInputRequest.ScannerEvent.BarcodeType.UpcA
        BarcodeSymbology.UPCE0 -> SendInputRequest.ScannerEvent.BarcodeType.UpcE0
        BarcodeSymbology.UPCE1 -> SendInputRequest.ScannerEvent.BarcodeType.UpcE1
        BarcodeSymbology.EAN8 -> SendInputRequest.ScannerEvent.BarcodeType.EAN8
        BarcodeSymbology.EAN13 -> SendInputRequest.ScannerEvent.BarcodeType.EAN13
        BarcodeSymbology.Codabar -> SendInputRequest.ScannerEvent.BarcodeType.Codabar
        BarcodeSymbology.Code11 -> SendInputRequest.ScannerEvent.BarcodeType.Code11
        BarcodeSymbology.Code93 -> SendInputRequest.ScannerEvent.BarcodeType.Code93
        BarcodeSymbology.CodeD25 -> SendInputRequest.ScannerEvent.BarcodeType.CodeD25
        BarcodeSymbology.CodeI25 -> SendInputRequest.ScannerEvent.BarcodeType.CodeI25
        BarcodeSymbology.MSI -> SendInputRequest.ScannerEvent.BarcodeType.MSI
        BarcodeSymbology.GS1_128 -> SendInputRequest.ScannerEvent.BarcodeType.Gs1_128
        BarcodeSymbology.Trioptic39 -> SendInputRequest.ScannerEvent.BarcodeType.To39
        BarcodeSymbology.Pdf417 -> SendInputRequest.ScannerEvent.BarcodeType.Pdf417
        // Unknown, which fromAim returns for any unmatched prefix, is passed on as the protobuf
        // Unknown.
        BarcodeSymbology.Unknown -> SendInputRequest.ScannerEvent.BarcodeType.Unknown
    }
}
