/*
 * Keeps one process-wide gRPC client for the terminal service and turns screen input into a
 * blocking request that returns the next display state. getInstance builds the repository, loads
 * or creates a persistent session ID, then opens a channel to the address stored under the "IP"
 * preference on a fixed port. A preference listener and the failure path in sendInputRequest both
 * replace the shared channel and stub, so later calls go over the new connection.
 */
package com.evdevo.warehouseterminal

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.bridatra.networking.TerminalGrpc

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder

import java.util.UUID
import java.util.concurrent.TimeUnit

class RemoteRepository(app: Application) {

    private val application: Application = app
    private lateinit var channel: ManagedChannel
    private lateinit var terminalBlockingStub: TerminalGrpc.TerminalBlockingStub

    /**
     * Runs on any preference change; for "IP" the old channel is shut down gracefully and a new
     * channel and stub are built, because a stub stays bound to the channel it was made from.
     */
    private val ipListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
            if (key == "IP") {
                channel.shutdown()
                channel =
                    ManagedChannelBuilder.forAddress(sp.getString("IP", "192.168.1.70"), PORT)
                        .usePlaintext()
                        .build()
                terminalBlockingStub = TerminalGrpc.newBlockingStub(channel)
            }
        }

    private val uuid: String

    init {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(app)
        sharedPref.registerOnSharedPreferenceChangeListener(ipListener)

        // The session ID is created once, saved asynchronously with apply, and reused on every
        // later start so the server sees the same session.
        val uuidTmp = sharedPref.getString("UUID", null)
        if (uuidTmp == null) {
            uuid = UUID.randomUUID().toString()
            sharedPref.edit().putString("UUID", uuid).apply()
        } else {
            uuid = uuidTmp
        }
    }

    companion object {
        private const val PORT: Int = 50061
        private var instance: RemoteRepository? = null

        /**
         * channel and stub are lateinit and first set here, so instances must come from
         * getInstance before any request or the first access throws.
         */
        private fun setInstance(instance: RemoteRepository): RemoteRepository {
            RemoteRepository.instance = instance

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(instance.application)

            instance.channel =
                ManagedChannelBuilder.forAddress(sharedPref.getString("IP", "192.168.1.70"), PORT)
                    .usePlaintext()
                    .build()
            instance.terminalBlockingStub = TerminalGrpc.newBlockingStub(instance.channel)
            return instance
        }

        fun getInstance(application: Application): RemoteRepository {
            return instance ?: setInstance(RemoteRepository(application))
        }
    }

    /**
     * Copies the request, stamps it with the session ID, screen size and counter, and makes a
     * blocking call with a deadline of respTimeoutMS, so 3000 allows three seconds; any exception
     * yields null.
     */
    fun sendInputRequest(
        inputRequest: SendInputRequest,
        screenHeight: Int,
        screenWidth: Int,
        respTimeoutMS: Int,
        inputCounter: Int
    ): DisplayState? {
        var displayState: DisplayState? = null

        val newReq: SendInputRequest = SendInputRequest.newBuilder(inputRequest)
            .setSessionID(uuid)
            .setScreenWidthChars(screenWidth)
            .setScreenHeightChars(screenHeight)
            .setInputCounter(inputCounter)
            .build()

        try {
            displayState = terminalBlockingStub
                .withDeadlineAfter(respTimeoutMS.toLong(), TimeUnit.MILLISECONDS)
                .sendInput(newReq)
        } catch (e: Exception) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(application)
            val ip = sharedPref.getString("IP", "192.168.1.70")
            Log.e("BCAndroidConnector", "Error sending input request to $ip: ${e.message}")
            // shutdownNow cancels calls still in flight, unlike the listener's shutdown; the next
            // request uses the freshly built channel.
            channel.shutdownNow()
            channel =
                ManagedChannelBuilder.forAddress(ip, PORT)
                    .usePlaintext()
                    .build()
            terminalBlockingStub = TerminalGrpc.newBlockingStub(channel)
        }

        return displayState
    }
}
