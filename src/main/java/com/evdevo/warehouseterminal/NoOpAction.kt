/*
 * An action that does nothing, for callers that need a callback.
 */
package com.evdevo.warehouseterminal

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
