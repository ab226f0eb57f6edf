/*
 * Gives the Cast framework its options: a fixed receiver application ID, and no session providers
 * beyond the default one built from these options.
 */
package com.solvotia.player.utils

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    val CUSTOM_NAMESPACE = "urn:x-cast:com.kaltura.cast.player"

    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845").build()
    }

    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? {
        return null
    }
}
