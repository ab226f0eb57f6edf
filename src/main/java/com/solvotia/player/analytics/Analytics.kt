/*
 * Builds event parameter Bundles and sends them to Firebase Analytics, plus one separate path that
 * sends events to AppsFlyer. Each Firebase helper fills a Bundle and funnels into one of the two
 * sendAnalytics overloads. Those overloads return early when the context is null, and set the
 * Firebase user ID to the text of Utils.FAV_TEAMS_FANCODE right before logging, so every Firebase
 * event carries that ID. The AppsFlyer path instead adds stored IDs to the parameter map and logs
 * through AppsFlyerLib.
 */
package com.solvotia.player.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.solvotia.player.AuthHelpers
import com.solvotia.player.Utils

object Analytics {
    fun sendLoginUpgradeEvents(context: Context, event: String) {
        val locale = context.resources.configuration.locale
        // displayCountry is the country's name in the device's display language, e.g. "United
        // Kingdom", not a country code.
        val userLocation = locale.displayCountry

        val fancodeId = "${Utils.FAV_TEAMS_FANCODE}"

        val bundle = Bundle().apply {
            putString(kUserLoginId, fancodeId)
            putString(kUserLocation, userLocation)
        }

        sendAnalytics(context, event, bundle)
    }

    fun sendAnalytics(context: Context?, event: String, key: String, value: String?) {
        val mContext = context ?: return
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)

        val bundle = Bundle().apply {
            // Only the key is lowercased, e.g. "Screen_Name" becomes "screen_name"; the value is
            // stored as given, null included.
            putString(key.toLowerCase(), value)
        }
        mFirebaseAnalytics.setUserId("${Utils.FAV_TEAMS_FANCODE}")
        mFirebaseAnalytics.logEvent(event, bundle)
    }

    fun sendAnalytics(context: Context?, event: String, bundle: Bundle?) {
        val mContext = context ?: return
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)
        mFirebaseAnalytics.setUserId("${Utils.FAV_TEAMS_FANCODE}")

        // A null bundle is passed straight to logEvent.
        mFirebaseAnalytics.logEvent(event, bundle)
    }

    fun logScreen(context: Context?, screenName: String?) {
        val bundle = Bundle().apply {
            putString("screen_name", screenName)
            putString("user_login_type", if (AuthHelpers.userLoggedIn()) "email" else "guest")
            putString(kUserLoginId, "${Utils.FAV_TEAMS_FANCODE}")
        }
        sendAnalytics(context, "screen_view", bundle)
    }

    fun logAccountDeletionSuccessEvent(context: Context?) {
        val bundle = Bundle().apply {
            putString(kUserLoginId, "${Utils.FAV_TEAMS_FANCODE}")
        }
        sendAnalytics(context, kUserAccountDeletion, bundle)
    }

    fun logAccountDeletionFailedEvent(context: Context?, error: String?, status: String?) {
        val bundle = Bundle().apply {
            putString(kUserLoginId, "${Utils.FAV_TEAMS_FANCODE}")
            // Missing values get fixed placeholder text, so both parameters are always present in
            // the event.
            putString("error", error?: "No error available")
            putString("status", status?: "NA")
        }
        sendAnalytics(context, kUserAccountDeletionFailed, bundle)
    }

    fun logButton(context: Context?, buttonName: String, internalNavigation: Boolean, screenName: String) {
        val bundle = Bundle().apply {
            putString("button_name", buttonName)
            putString("navigation_type", if (internalNavigation) "internal navigation" else "external navigation")
            putString("screen_name", screenName)
        }
        sendAnalytics(
            context,
            kButtonInteraction,
            bundle
        )
        Log.d(Utils.TAG, "LOG BUTTON: $buttonName - $screenName")
    }

    fun logAppsFlyerEvent(context: Context, event: String, eventValues: HashMap<String, Any>? = null) {
        // A null or empty map is replaced by a new one. A non-empty map is used as is, so af_id
        // and dev_key are written into the caller's own map.
        val parameters: HashMap<String, Any> = if (eventValues == null || eventValues.isEmpty()) HashMap() else eventValues
        Utils.appsFlyerID?.let {
            parameters["af_id"] = it
        }
        Utils.devKey?.let {
            parameters["dev_key"] = it
        }

        AppsFlyerLib.getInstance().logEvent(context, event, parameters)
    }
}
