/*
 * Holds the views of one event row, plus per-row state: the bound FixtureElement, the polling Job
 * and a cell height. Keeping the Job on the holder lets the code that binds the row reach its
 * running check to cancel or replace it.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.FixtureElement
import com.solvotia.player.R
import kotlinx.coroutines.Job

class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var infoLayout: LinearLayout = view.findViewById(R.id.infoLayout)
        var txtLive: TextView = view.findViewById(R.id.txtLive)
        var imgEvent: ImageView = view.findViewById(R.id.imgEvent)
        var txtEventTitle: TextView = view.findViewById(R.id.txtEventTitle)
        var btnNext: ImageButton = view.findViewById(R.id.btnNext)
        var layoutPostponed: LinearLayout = view.findViewById(R.id.layoutPostponed)
        /**
         * Null until a fixture is bound to this row.
         */
        var fixtureElement: FixtureElement? = null
        // The pending status check of this row's polling loop
        var polling: Job? = null
        /**
         * Height for this row's cell, 0 until it is assigned.
         */
        var cellHeight : Int = 0
    }
