/*
 * Rechecks the player's authorization after signup, whatever the result.
 */
package com.solvotia.player

class SignupResultCallback(private val activity: PlayerActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        activity.checkAuthorization()
    }

}
