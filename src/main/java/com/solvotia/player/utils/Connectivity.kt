/*
 * Reports, through ConnectivityManager, whether the active network is connected and whether that
 * network is mobile data.
 */
package com.solvotia.player.utils

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the chain gives null, which compares as false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun isConnectedMobile(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // Wi-Fi or any other network type gives false, even when connected.
        return info?.isConnected == true && info.type == ConnectivityManager.TYPE_MOBILE
    }
}
