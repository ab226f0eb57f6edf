/*
 * Shows the "Teams" filter list from the app config's home section so the user can mark favourite
 * teams, and saves the choices to the server on leaving. On create it picks a layout from the
 * "color" extra, reads the teams and asks ApiService for the stored favourites. The callback flags
 * the matching teams and builds the adapter. Each tap in the adapter updates a team's flag. Done,
 * back and the back button all go through goBack, while Skip finishes without saving.
 */
package com.solvotia.player

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.FavouriteTeamsAdapter

class FavouriteTeamsActivity : AppCompatActivity() {
    val TAG: String = this.javaClass.simpleName
    private lateinit var listTeams: RecyclerView
    private var teams: MutableList<SingleFilter>? = null
    private var color = ""
    private lateinit var teamsAdapter : FavouriteTeamsAdapter
    // Done and back save the flags only once they hold the stored favourites or the user's own
    // picks, so a failed load doesn't erase the stored ones
    private var saveOnExit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        if (intent.extras != null) {
            color = intent.extras!!.getString("color", "")
        }

        if (color == "white")
            setContentView(R.layout.activity_favourite_teams_white)
        else
            setContentView(R.layout.activity_favourite_teams)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        Utils.selectedFiltersChampionshipTemp = Utils.selectedFiltersChampionship
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        val config = Utils.config
        // Throws if there is no "home" section, and the !! below throws if the config or its
        // sections are null.
        val homeSubSections = config?.appSettings?.appSections?.let { appSections ->
            appSections.first { it.type == "home" }.subSections
        }
        val subSections = homeSubSections!!.filter { it.visible == null || it.visible == true }
            .filter { !it.filters.isNullOrEmpty() }
        // Uses the first visible subsection that has filters and throws if there is none. The
        // "Teams" lookup below also throws if that filter is missing.
        val subSection = subSections.first()
        teams = subSection.filters?.let {filters ->
            filters.first { it.name == "Teams" }.filter_list
        }?.toMutableList()

        listTeams = findViewById(R.id.listTeams)
        listTeams.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)

        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnDone).setOnClickListener {
            goBack()
        }

        loadFavouriteTeams()
        // Marks the prompt as asked as soon as the screen opens, so it is recorded even when the
        // user skips.
        Utils.saveKey(this, "AskedFavTeams_" + Utils.FAV_TEAMS_FANCODE, true)
    }

    private fun setTeamsToList() {
        // The second sort is stable, so favourites come first and each group stays alphabetical,
        // e.g. [C fav, A, B fav] becomes [B, C, A].
        teams = teams?.sortedBy { it.name }?.sortedByDescending { it.favourite }?.toMutableList()

        teamsAdapter = FavouriteTeamsAdapter(this, teams, color == "white") { _: Int,
                                                                              clickedTeam: SingleFilter,
                                                                              isFavourite: Boolean ->
            listTeams.smoothScrollToPosition(0)

            // Finds the team by id in this activity's list, so the flag is set on the entry that
            // setFavouriteTeams later reads.
            val team = teams?.firstOrNull { it.id == clickedTeam.id }
            team?.let {
                it.favourite = isFavourite
            }
            saveOnExit = true
        }

        listTeams.adapter = teamsAdapter
    }

    private fun loadFavouriteTeams() {
        ApiService.getFavouriteTeams(Utils.FAV_TEAMS_FANCODE) { favClubs: FavClubs? ->
            saveOnExit = favClubs != null
            // Clears every flag first so only the server's clubs end up marked.
            teams?.forEach{
                it.favourite = false
            }
            favClubs?.fav_clubs?.forEach {
                // club_id is compared with the team id converted to a string.
                val team = teams?.firstOrNull { team2 -> team2.id.toString() == it.club_id }
                team?.let { teamSingleFilter ->
                    teamSingleFilter.favourite = true
                }
            }

            setTeamsToList()
        }
    }

    private fun setFavouriteTeams() {
        val favouriteClubs = ArrayList<FavClub>()
        teams?.forEach {
            if (it.favourite) {
                favouriteClubs.add(FavClub(it.id.toString(), it.name))
            }
        }

        val favteams = FavClubs(Utils.FAV_TEAMS_FANCODE, favouriteClubs)

        // The feed is only flagged for reload when the list differs from the last one saved.
        if (favouriteClubs != Utils.LAST_FAV_TEAM) {
            Utils.LAST_FAV_TEAM = favouriteClubs
            Utils.reloadFavTeamFeed = true
        }

        ApiService.setFavouriteTeams(favteams) { success ->
            if (!success)
                Toast.makeText(this, "Error setting favourite teams, please retry later", Toast.LENGTH_LONG).show();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Also runs goBack, so leaving with the system back button saves the picks too.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    public fun goBack() {
        if (saveOnExit) setFavouriteTeams()
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
