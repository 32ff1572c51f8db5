/*
 * Waits the error display's timeout, given in seconds, then has the activity clear the error.
 */
package com.evdevo.warehouseterminal

import com.bridatra.networking.DisplayState
import kotlinx.coroutines.delay

internal suspend fun clearErrorAfterTimeout(displayState: DisplayState, activity: MainActivity) {
    delay(displayState.errorDisplay.timeoutSec * 1000L)
    activity.clearError()
}
