/*
 * Shows a one-column list of teams gathered from the home section's subsections and returns the
 * user's chosen teams to the caller. onCreate reads the current selection and an optional
 * competition id from the intent. It then merges each subsection's "Teams" filters, marks those
 * already selected and hands them to the adapter along with the shared selectedFilter list. Apply
 * returns that list with result code 5, while back and reset leave the screen or clear the list.
 */
package com.solvotia.player

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.adapters.TeamFilterAdapter

import java.io.Serializable

class TeamFilterActivity : AppCompatActivity() {
    /**
     * Selection shared with the adapter; onCreate replaces it with the list from the intent before
     * the adapter receives it.
     */
    var selectedFilter: MutableList<SingleFilter> = mutableListOf()
    private lateinit var listFilters: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_team_filter)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        findViewById<Button>(R.id.btnApplyFilters).setOnClickListener {
            val resultIntent = Intent()
            // The cast is needed because putExtra takes a Serializable; the list goes under the
            // key "filters".
            resultIntent.putExtra("filters", selectedFilter as Serializable)
            setResult(5, resultIntent)
            finish()
        }

        // Defaults to -1, which means no competition restriction in the loop below.
        val comp = intent?.getIntExtra("competitionFilter", -1)

        val passedFilter: MutableList<SingleFilter>? = intent?.getSerializableExtra("teamFilter") as? MutableList<SingleFilter>
        selectedFilter = passedFilter ?: mutableListOf()

        listFilters = findViewById(R.id.listFilters)
        var listSubs: List<SubSection>? = Utils.config?.appSettings?.appSections
            ?.first { it.type == "home" }?.subSections
        // Keeps subsections whose visible is null or true, that have filters, and that are not
        // named All.
        listSubs = listSubs!!.filter {
            (it.visible == null || it.visible) && !it.filters.isNullOrEmpty() && it.name != "All"
        }

        listFilters.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)

        val allFiltersCategory = CategoryFilter("Teams", "ic_teams", mutableListOf())

        listSubs.forEach { sub ->
            if (comp != null && comp >= 0 && sub.id != comp) {
                return@forEach
            }
            val filters = sub.filters!!.firstOrNull { it.name == "Teams" }?.filter_list
            // Marks a team as favourite when its name matches any selected filter, so earlier
            // picks are flagged.
            filters?.forEach { fil ->
                fil.favourite = false
                selectedFilter.forEach { f ->
                    if (f.name == fil.name) {
                        fil.favourite = true
                    }
                }
            }
            allFiltersCategory.filter_list = allFiltersCategory.filter_list?.plus(filters ?: emptyList())
        }
        // Teams listed under several competitions appear once; distinctBy keeps the first object
        // seen for each id.
        allFiltersCategory.filter_list = allFiltersCategory.filter_list?.distinctBy { it.id }?.toMutableList()

        val adapter =
            TeamFilterAdapter(this, allFiltersCategory.filter_list, selectedFilter) {
                listFilters.smoothScrollToPosition(0)
            }
        listFilters.adapter = adapter

        findViewById<Button>(R.id.btnResetFilters).setOnClickListener {
            // Clears the same list object that was given to the adapter, then asks the adapter to
            // reset.
            selectedFilter.clear()
            adapter.resetFilters()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * Clears the temporary video filter list in Utils before closing with the exit animation.
     */
    fun goBack() {
        Utils.listVideoFiltersTemp.clear()
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }


}
