/*
 * Finds the message text and sign button of the single sign row once, so binding can reach them
 * directly.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class SignModuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var txtMessage: TextView = view.findViewById(R.id.txtMessage)
    var btnSign: Button = view.findViewById(R.id.btnSign)
}
