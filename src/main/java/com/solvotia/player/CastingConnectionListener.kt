/*
 * Passes each casting connection change, connected or not, on to the player activity's casting
 * status update.
 */
package com.solvotia.player

import com.solvotia.player.utils.Casting

class CastingConnectionListener (private val activity: PlayerActivity) : Casting.ConnectionListener {
    override fun connectionChanged(connected: Boolean) {
        activity.changeRokuStatus(connected)
    }

}
