package com.solvotia.player

import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout

/**
 * Shows the favourite teams layout when the animation starts and hides it at the end unless [show] is set.
 */
class FavLayoutAnimationListener(private val show: Boolean, private val activity: PlayerActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        // Shown at start even for a hide animation, so the layout is visible while it animates
        // out.
        val layoutFavouriteTeams = activity.findViewById<View>(R.id.layoutFavouriteTeams) as RelativeLayout

        layoutFavouriteTeams.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation?) {
        // With show set, the layout stays visible after the animation ends. The view is looked up
        // each time instead of held.
        if (!show) {
            val layoutFavouriteTeams = activity.findViewById<View>(R.id.layoutFavouriteTeams) as RelativeLayout

            layoutFavouriteTeams.visibility = View.GONE
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

}
