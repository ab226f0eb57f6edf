/*
 * Lets callers react to an animation's end with a lambda. LambdaListener stores the function given
 * to onAnimationEnd and calls it when the animation ends, while start and repeat are ignored.
 */
package com.solvotia.player.utils

import android.view.animation.Animation

object AnimationListener {

    /**
     * An Animation.AnimationListener whose callbacks are set with lambdas, e.g.
     * onAnimationEnd { ... }. Callbacks left unset do nothing.
     */
    class LambdaListener : Animation.AnimationListener {
        private var end: ((Animation?) -> Unit)? = null

        /**
         * A later call replaces the earlier function, since only one is kept.
         */
        fun onAnimationEnd(func: (Animation?) -> Unit) {
            end = func
        }

        override fun onAnimationEnd(animation: Animation?) {
            end?.invoke(animation)
        }

        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationRepeat(animation: Animation?) {}
    }
}
