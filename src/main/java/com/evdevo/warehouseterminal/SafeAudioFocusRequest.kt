/*
 * Holds one shared request for transient audio focus that lets other audio duck.
 */
package com.evdevo.warehouseterminal

import android.media.AudioFocusRequest
import android.media.AudioManager

object SafeAudioFocusRequest {
    val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build()
}
