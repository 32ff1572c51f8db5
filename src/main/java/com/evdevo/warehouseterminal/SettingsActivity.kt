/*
 * Hosts the app's preference screen. onCreate puts a SettingsFragment in place of the activity's
 * whole content, and the fragment inflates its preferences from XML. The fragment then fills the
 * ttsEngine list at runtime: a system-default choice first, then the package name of each service
 * that answers the TTS service intent.
 */
package com.evdevo.warehouseterminal

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * The preferences MainActivity and RemoteRepository read, stored with the types they read them as.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            // "SystemDefault" or the package name of an installed TTS engine
            val engines = requireContext().packageManager
                .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .map { it.serviceInfo.packageName }
            findPreference<ListPreference>("ttsEngine")?.apply {
                entries = arrayOf(getString(R.string.pref_tts_system_default)) + engines
                // Labels and values are built from the same engines list in the same order, so
                // label i always pairs with value i. When no engines are found, only the system
                // default remains.
                entryValues = arrayOf("SystemDefault") + engines
            }
        }
    }
}
