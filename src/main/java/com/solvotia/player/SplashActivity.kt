package com.solvotia.player

import android.view.animation.Animation

import com.solvotia.player.utils.AnimationListener

/**
 * Builder: configure an AnimationListener_2 inside the lambda, then attach it to this animation.
 */
fun Animation.setAnimationListener(func: AnimationListener.AnimationListener_2.() -> Unit) {
    val listener = AnimationListener.AnimationListener_2()
    listener.func()
    setAnimationListener(listener)
}
