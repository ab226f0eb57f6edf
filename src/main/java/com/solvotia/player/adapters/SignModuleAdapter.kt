/*
 * Shows exactly one row holding a sign button, which fades in on every bind. A tap on the button
 * calls clickListener, which receives no row data. Nothing is bound while context is null.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class SignModuleAdapter(private val context: Context?, val clickListener: () -> (Unit)) :
    RecyclerView.Adapter<SignModuleViewHolder>() {
    val TAG: String = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignModuleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_sign_module, parent, false)
        return SignModuleViewHolder(view)
    }

    override fun onBindViewHolder(holder: SignModuleViewHolder, position: Int) {
        if (context == null) return
        // Only the button is wired up; txtMessage keeps whatever text the layout gives it.
        holder.btnSign.setOnClickListener { clickListener.invoke() }
        setFadeAnimation(holder.itemView)
    }

    /**
     * Fades from alpha 0 to 1 over 1000 ms, and starts again whenever the row is rebound.
     */
    private fun setFadeAnimation(view: View) {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 1000
        view.startAnimation(animation)
    }

    override fun getItemCount(): Int {
        return 1
    }
}
