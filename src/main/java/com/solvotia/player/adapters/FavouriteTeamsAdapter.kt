/*
 * Shows a list of teams with the favourites first, lets the user mark at most two of them, and
 * reports each change through clickListener. Every row position refers to the list from
 * getOrderedTeams, so binding, the limit check and changeTeam all work on that sorted view. The
 * flags themselves live on the SingleFilter objects held in teams. A change rebinds every row
 * because the order may shift.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R
import com.solvotia.player.SingleFilter
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl

/**
 * white selects the white row layout and the white card background; clickListener receives the
 * ordered position, the team and its new favourite state.
 */
class FavouriteTeamsAdapter(
        private val context: Context?,
        var teams: List<SingleFilter>?,
        val white: Boolean = false,
        val clickListener: (position: Int, item: SingleFilter, checked: Boolean) -> Unit) :
        RecyclerView.Adapter<FavouriteTeamsHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavouriteTeamsHolder {
    val view: View = LayoutInflater.from(parent.context).inflate(
        if (white) R.layout.list_item_favourite_team_white else R.layout.list_item_favourite_team,
        parent, false)
    return FavouriteTeamsHolder(view)
  }

  override fun onBindViewHolder(holder: FavouriteTeamsHolder, position: Int) {
    // The position indexes the favourites-first order, not teams, so the item must come from
    // getOrderedTeams.
    val item = getOrderedTeams()?.get(position)

    holder.divider.visibility = View.GONE

    if (item != null && item.favourite) {
      holder.checkSelected.isChecked = true
      holder.layoutItemsList.setCardBackgroundColor(
          ContextCompat.getColor(context?.applicationContext!!,
                                 R.color.colorFavouriteTeamBackground))

      // Show the divider after the last favourite team
      val itemNext = getOrderedTeams()?.getOrNull(position + 1)
      if (itemNext != null && !itemNext.favourite) {
        holder.divider.visibility = View.VISIBLE
      }
    } else {
      holder.checkSelected.isChecked = false
      holder.layoutItemsList.setCardBackgroundColor(
          ContextCompat.getColor(context?.applicationContext!!,
                                 if (white) R.color.colorWhite else R.color.colorAccent))
    }

    holder.txtTitle.text = item?.name

    holder.imgIcon.loadUrl(context?.applicationContext, item?.logo)

    if (item != null) {
      holder.itemView.setOnClickListener {
        // A row tap toggles the current state; when two favourites are already set, adding a third
        // is refused with an alert, while removing one still goes through.
        if (checkFavourites() >= 2 && !holder.checkSelected.isChecked) {
          showAlert()
        } else {
          changeTeam(position, !holder.checkSelected.isChecked)
          clickListener(position, item, !holder.checkSelected.isChecked)
        }
      }

      holder.checkSelected.setOnClickListener {
        // The checkbox has already flipped when this runs, so isChecked is the new state; with two
        // favourites, checking a third sets it back to false and shows the alert.
        if (checkFavourites() >= 2 && holder.checkSelected.isChecked) {
          holder.checkSelected.isChecked = false
          showAlert()
        } else {
          changeTeam(position, holder.checkSelected.isChecked)
          clickListener(position, item, holder.checkSelected.isChecked)
        }
      }
    }
  }

  private fun showAlert() {
    val message = context?.getString(R.string.alert_favourites) ?: ""
    Utils.showAlert(context, "", message)
  }

  override fun getItemCount(): Int {
    return teams?.size ?: 0
  }

  fun refreshFilters() {
    this.notifyDataSetChanged()
  }

  /***
   * Get the array ordered: the first are the favourites, in alphabetic order too.
   *
   * @return ordered list, or null if there are no teams
   */
  fun getOrderedTeams(): List<SingleFilter>? {
    // Both sorts are stable and true ranks above false, so names stay alphabetical inside each
    // group: B(fav), A, C(fav) ends up as B, C, A.
    return teams?.sortedBy { it.name }?.sortedByDescending { it.favourite }
  }

  /***
   * Returns the number of favourites selected.
   * @return int
   */
  private fun checkFavourites(): Int {
    if (teams == null) {
      return 0
    } else {
      return teams?.count { it.favourite} ?: 0
    }
  }

  /***
   * Change the value of team favourite selected.
   *
   * @param position
   * @param favourite bool to change team selected
   */
  private fun changeTeam(position: Int, favourite: Boolean) {
    // Sorting returns a new list that holds the same SingleFilter objects, so setting the flag
    // here also changes the entry in teams.
    val team = getOrderedTeams()?.get(position)
    team?.favourite = favourite

    refreshFilters()
  }

  fun reloadTeams(newTeams: List<SingleFilter>?) {
    // This only replaces the list; refreshFilters must follow for the rows to redraw.
    teams = newTeams
  }
}
