package com.evdevo.warehouseterminal.scanner

/**
 * Barcode symbologies reported by the scanner.
 */
enum class BarcodeSymbology {
    Unknown,
    /**
     * UPCA, UPCE0, UPCE1, EAN8, EAN13, or ISBN.
     *
     * [disambiguateIfUpc] can then be used to figure out the actual one.
     */
    UpcEan,
    Code128,
    Code39,
    // Below are symbologies that can be disambiguated through `disambiguateIfUpc`.
    UPCA,
    UPCE0,
    UPCE1,
    EAN13,
    EAN8,
    Codabar,
    Code11,
    Code93,
    CodeD25,
    CodeI25,
    MSI,
    GS1_128,
    Trioptic39,
    Pdf417;

    /**
     * If this barcode is [UpcEan], then the barcode is passed in to return a more specific type.
     * The length is counted without the first character of the barcode.
     */
    fun disambiguateIfUpc(barcode: String): BarcodeSymbology =
        when (this) {
            UpcEan ->
                when (barcode.substring(1).length) {
                    6 -> UPCE0
                    // Only the 7-character case reads the character after the dropped first one;
                    // '1' selects UPCE1.
                    7 -> if (barcode[1] == '1') UPCE1 else UPCE0
                    8 -> EAN8
                    12 -> UPCA
                    13 -> EAN13
                    else -> UpcEan
                }

            else -> this
        }

    companion object {
        /**
         * Converts the AIM symbology prefix to a barcode symbology. Matching is exact and
         * case-sensitive; any other prefix gives Unknown.
         */
        @JvmStatic
        fun fromAim(aim: String): BarcodeSymbology =
            when (aim) {
                "]E3" -> EAN13
                "]E4" -> EAN8
                "]E0" -> UpcEan
                "]E1" -> UPCE1
                "]A0", "]A2" -> Code39
                "]A1" -> Code39
                "]A4" -> Code39
                "]A5" -> Code39
                "]A7" -> Code39
                "]C1" -> GS1_128
                "]C2" -> Code128
                "]C4" -> Code128
                "]C0" -> Code128
                else -> Unknown
            }
    }
}
