/*
 * Callback that takes a Boolean result and ignores it entirely.
 */
package com.solvotia.player

object KeySessionCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {

    }

}
