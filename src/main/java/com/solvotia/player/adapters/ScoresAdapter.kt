/*
 * Shows the scores section's feed from Utils.config as a list, one row per entry with its name,
 * its logo and a fade-in. getItemCount and onBindViewHolder each look the section up again, so
 * rows follow the config as it stands at bind time. A row tap passes that row's position to
 * clickListener.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R
import com.solvotia.player.ScoresFeed
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl

class ScoresAdapter(private val context: Context?, val clickListener: (Int) -> (Unit)) :
    RecyclerView.Adapter<ScoresViewHolder>() {
    val TAG: String = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoresViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_scores, parent, false)
        return ScoresViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScoresViewHolder, position: Int) {
        if (context == null) return
        // If appSections is non-null it must hold a section of type "scores", because first throws
        // when none matches; a null anywhere else in the chain gives a null entry and a blank row.
        val scoresFeed: ScoresFeed? =
            Utils.config?.appSettings?.appSections?.first { it.type == "scores" }?.scoresFeed?.get(
                position
            )
        holder.txtTitle.text = scoresFeed?.name
        holder.imgBackground.loadUrl(context.applicationContext, scoresFeed?.logo)
        holder.itemView.setOnClickListener {
            clickListener.invoke(position)
        }
        setFadeAnimation(holder.itemView)
    }

    private fun setFadeAnimation(view: View) {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 1000
        view.startAnimation(animation)
    }

    override fun getItemCount(): Int {
        // Counts the same feed that onBindViewHolder indexes; any null along the chain gives 0
        // rows.
        return Utils.config?.appSettings?.appSections?.first { it.type == "scores" }?.scoresFeed?.size ?: 0
    }
}
