/*
 * A sealed set of sound jobs: a tone, a terminal input sound, spoken text, or nothing to play.
 */
package com.evdevo.warehouseterminal

import com.bridatra.networking.DisplayState

sealed class SoundRequest {
    data class ToneRequest (val tone: DisplayState.Sound) : SoundRequest()
    data class TermInputSoundRequest (val tone: DisplayState.TerminalInput.Sound) : SoundRequest()
    data class SpeechRequest (val speech: DisplayState.SpokenText) : SoundRequest()
    object None : SoundRequest()
}
