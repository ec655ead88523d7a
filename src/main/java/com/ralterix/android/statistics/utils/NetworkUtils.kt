/*
 * Keeps a connectivity flag that init seeds from the active network and a default-network callback
 * then keeps current.
 */
package com.ralterix.android.statistics.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * 网络监听
 */
object NetworkUtils {
    /**
     * Written by the network callback and read by other threads; stays false until init runs.
     */
    @Volatile
    var isConnected = false
        private set

    fun init(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isConnected = manager.activeNetwork != null
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isConnected = true
            }

            override fun onLost(network: Network) {
                isConnected = false
            }
        })
    }
}
