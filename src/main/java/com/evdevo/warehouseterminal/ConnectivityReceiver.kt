/*
 * Turns system connectivity-change broadcasts into a Boolean callback on one listener kept in the
 * companion object. Because that listener is static, shared state, whoever sets it last receives
 * events, and while it is null events are dropped. Status comes from the active network info, and
 * a missing context, service or network counts as disconnected.
 */
package com.evdevo.warehouseterminal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

// Notifies the registered listener whenever network connectivity changes.
class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other broadcast action is ignored.
        if (intent?.action == "android.net.conn.CONNECTIVITY_CHANGE") {
            connectivityReceiverListener?.onNetworkConnectionChanged(isNetworkConnected(context))
        }
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null

        fun isConnected(context: Context): Boolean {
            // Uses the application context, so the caller's context is not held.
            return isNetworkConnected(context.applicationContext)
        }

        private fun isNetworkConnected(context: Context?): Boolean {
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = cm?.activeNetworkInfo
            // Also true while a network is still connecting, not only once it is up.
            return activeNetwork?.isConnectedOrConnecting ?: false
        }
    }
}
