/*
 * Strips every leading '0', so "0042" becomes "42".
 */
package com.evdevo.warehouseterminal

internal object LeadingZeroTrimmer : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.trimStart('0')
}
