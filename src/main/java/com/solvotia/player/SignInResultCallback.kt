/*
 * Sends the sign-in event only on success, then rechecks the player's authorization in every case.
 */
package com.solvotia.player

import com.solvotia.player.analytics.Analytics

class SignInResultCallback(private val activity: PlayerActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            Analytics.sendLoginUpgradeEvents(activity, "user_signin")
        }

        activity.checkAuthorization()
    }

}
