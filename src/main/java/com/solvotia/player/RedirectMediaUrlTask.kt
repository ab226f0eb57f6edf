/*
 * Makes a blocking call for the media request and stores the URL of the final request as the
 * player's media URL. It then hands that URL to casting together with the fixture, or itemData
 * when there is no fixture. Because execute blocks, invoke has to run off the main thread.
 */
package com.solvotia.player

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.solvotia.player.utils.Casting
import java.io.Serializable
import okhttp3.OkHttpClient
import okhttp3.Request

class RedirectMediaUrlTask (private val client: OkHttpClient, private val request: Request, private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            // After any redirects the client follows, this is the URL of the last request made,
            // not the one passed in.
            val finalUrl = response.request.url
            // Only the URL is read: closing the response hands its connection back to the pool
            response.close()
            activity.mediaURL = finalUrl.toString()

            Casting.setMedia((if (activity.fixture != null) activity.fixture else activity.itemData) as Serializable, activity.mediaURL)

            Log.d(activity.TAG, "New REDIRECT Media URL: " + activity.mediaURL)
        } catch (e: Exception) {
            // On failure mediaURL and the casting media keep their earlier values, and the log
            // shows the old URL.
            Log.e(activity.TAG, "Error getting REDIRECT Media URL: " + activity.mediaURL)
        }
    }
}
