/*
 * Ties text-to-speech output to audio focus. Transient focus is requested when an utterance starts
 * and given up when it finishes or fails. The activity's warm-up utterance is skipped both times.
 * From Android O the shared SafeAudioFocusRequest.focusRequest is used, and on earlier versions
 * the passed listener with the notification stream.
 */
package com.evdevo.warehouseterminal

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

class TtsProgressListener(private val activity: MainActivity, private val focusListener: AudioManager.OnAudioFocusChangeListener) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        // No focus is taken for the warm-up utterance, which matches onDone releasing none for it.
        if (utteranceId == activity.WarmupUtteranceId) {
            return
        }

        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager?.requestAudioFocus(SafeAudioFocusRequest.focusRequest)
        } else {
            // MAY_DUCK lets other audio keep playing at lower volume instead of stopping.
            audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        }
    }

    override fun onDone(utteranceId: String?) {
        if (utteranceId == activity.WarmupUtteranceId) {
            return
        }

        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus has to be abandoned with the same request object that was used to request it.
            audioManager?.abandonAudioFocusRequest(SafeAudioFocusRequest.focusRequest)
        } else {
            audioManager?.abandonAudioFocus(focusListener)
        }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("onError(utteranceId, TextToSpeech.ERROR)", "android.speech.tts.TextToSpeech"))
    override fun onError(utteranceId: String?) {
        // This older callback has no error code, so it is forwarded with the generic
        // TextToSpeech.ERROR.
        onError(utteranceId, TextToSpeech.ERROR)
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        // Errors are logged, and focus is given back as in onDone. A null id is shown as
        // "unlabeled utterance".
        Log.e("BridatraMainActivity", "TTS error reading ${utteranceId ?: "unlabeled utterance"}: $errorCode")
        onDone(utteranceId)
    }
}
