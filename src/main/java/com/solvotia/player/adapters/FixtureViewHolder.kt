/*
 * Holds the views of one fixture row, each looked up once in init so that binding code can set
 * them without repeated findViewById calls. It also carries per-row state that binding code can
 * read and replace: a cell height starting at zero, the bound FixtureElement starting as null, and
 * the Job of the row's polling loop.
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

class FixtureViewHolder(poster: View) : RecyclerView.ViewHolder(poster) {
    var cellHeight = 0
    var fixtureElement: FixtureElement? = null
    // The pending status check of this row's polling loop
    var polling: Job? = null
    /**
     * These view fields have no initializers; init assigns every one, so none is left unset after
     * construction.
     */
    var infoLayout: LinearLayout
    var imgFeaturedIcon: ImageView
    var txtLeague: TextView
    var txtLive: TextView
    var txtDetails: TextView
    var imgTeam1: ImageView
    var imgTeam2: ImageView
    var txtTeam1: TextView
    var txtTeam2: TextView
    var txtSubtitle: TextView
    var btnNext: ImageButton
    var layoutPostponed: LinearLayout

    init {
        infoLayout = poster.findViewById(R.id.infoLayout)
        imgFeaturedIcon = poster.findViewById(R.id.imgFeaturedIcon)
        // txtLeague is taken from the layout's txtName view.
        txtLeague = poster.findViewById(R.id.txtName)
        txtLive = poster.findViewById(R.id.txtLive)
        txtDetails = poster.findViewById(R.id.txtDetails)
        imgTeam1 = poster.findViewById(R.id.imgTeam1)
        imgTeam2 = poster.findViewById(R.id.imgTeam2)
        txtTeam1 = poster.findViewById(R.id.txtTeam1)
        txtTeam2 = poster.findViewById(R.id.txtTeam2)
        txtSubtitle = poster.findViewById(R.id.txtSubtitle)
        btnNext = poster.findViewById(R.id.btnNext)
        layoutPostponed = poster.findViewById(R.id.layoutPostponed)
    }
}
