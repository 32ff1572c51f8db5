/*
 * Downloads the popup image from the display state's URL on the caller's dispatcher and decodes
 * it. It then switches to the main thread to show the image in a dialog that closes after a number
 * of seconds set in preferences. Exceptions from the download or decoding are logged and not
 * rethrown, so a bad URL just means no popup.
 */
package com.evdevo.warehouseterminal

import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.bridatra.networking.DisplayState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun loadPopupImage(displayState: DisplayState, activity: MainActivity) {
    try {
        val url = URL(displayState.popupImage.url)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        val input = connection.inputStream
        // Closing the stream gives the connection back.
        val bitmap = input.use { BitmapFactory.decodeStream(it) }
        withContext(Dispatchers.Main) {
            val view = LayoutInflater.from(activity).inflate(R.layout.image_popup, null)
            view.findViewById<ImageView>(R.id.imgPopup).setImageBitmap(bitmap)
            val dialog = AlertDialog.Builder(activity).setView(view).create()
            dialog.show()
            // Dismiss the popup after the configured number of seconds
            async {
                // Sleeping on IO keeps the main thread free. With the default of 2 seconds the
                // wait is 2000 ms, and a preference of 5 gives 5000 ms.
                withContext(Dispatchers.IO) {
                    Thread.sleep(
                        PreferenceManager.getDefaultSharedPreferences(activity)
                            .getInt("imagePopupSec", 2) * 1000L
                    )
                }
                // Runs back on the main dispatcher, as dismiss needs.
                dialog.dismiss()
            }
        }
    } catch (e: Exception) {
        Log.e("BridatraMainActivity", "Exception loading image from URL " +
                "${displayState.popupImage.url} : ${e.message}")
    }
}
