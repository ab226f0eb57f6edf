/*
 * Holds a loading bar and a show-more button, both looked up once when the holder is created.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class AnywhereMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val barLoading: ProgressBar = view.findViewById(R.id.barLoading)
    val btnShowMore: Button = view.findViewById(R.id.btnShowMore)
}
