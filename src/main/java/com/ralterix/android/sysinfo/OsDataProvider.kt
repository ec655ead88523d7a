/*
 * Answers environment checks afresh on each call, from system properties, global settings, files
 * and system services.
 */
package com.ralterix.android.sysinfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.File

/// 系统信息
object OsDataProvider {

    fun getVmVersion(): String = System.getProperty("java.vm.version") ?: ""

    fun getKernel(): String = System.getProperty("os.version") ?: ""

    /**
     * A missing setting reads as 0, meaning disabled.
     */
    fun isAdbEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    /**
     * Reports root when any of four fixed su or Superuser paths exists.
     */
    fun isDeviceRooted(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk").any { File(it).exists() }

    fun hasProxy(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Either a system default proxy or a non-empty http.proxyHost property counts.
        return manager.defaultProxy != null || !System.getProperty("http.proxyHost").isNullOrEmpty()
    }

    fun hasVpn(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives false.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Only SIM_STATE_READY counts; absent, locked or unknown SIMs give false.
     */
    fun hasSimCard(context: Context): Boolean = getSimState(context) == TelephonyManager.SIM_STATE_READY

    /// TelephonyManager.SIM_STATE_*
    fun getSimState(context: Context): Int =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState
}
