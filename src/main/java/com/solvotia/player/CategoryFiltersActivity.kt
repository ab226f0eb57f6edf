/*
 * Lets the user pick a league tab and edit its video filters on a working copy of the shared
 * selection held in Utils, and saves that copy only when Apply is pressed. onCreate copies the
 * saved tab index and filter list into the temp fields. Tab clicks rebuild the category list, and
 * each category opens FiltersActivity. onResume refreshes the list when the screen returns, and
 * going back throws away the working filters.
 */
package com.solvotia.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.adapters.ChampionshipFilterTabAdapter
import com.solvotia.player.adapters.FilterCategoryAdapter

class CategoryFiltersActivity : AppCompatActivity() {
    val TAG = javaClass.simpleName
    private lateinit var listLeagues:RecyclerView
    private var listVisibleLeagues : List<SubSection>? = null
    private lateinit var layoutLeagues: LinearLayout
    private var categoryFilterAdapter : FilterCategoryAdapter? = null
    private lateinit var listFilters: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_category_filters)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Edits go to the temp index and to a separate temp list, so leaving without Apply keeps
        // the saved selection unchanged.
        Utils.selectedFiltersChampionshipTemp = Utils.selectedFiltersChampionship
        Utils.listVideoFiltersTemp = ArrayList()
        Utils.listVideoFiltersTemp.addAll(Utils.listVideoFilters)
        val backButton : ImageButton = findViewById(R.id.backButton)

        backButton.setOnClickListener {
            goBack()
        }
        listLeagues = findViewById<RecyclerView>(R.id.listLeagues)
        layoutLeagues = findViewById<LinearLayout>(R.id.layoutLeagues)
        listFilters = findViewById<RecyclerView>(R.id.listFilters)

        listLeagues.layoutManager =  GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
        // Tabs are the subsections of the home section that are visible or have no visible flag,
        // have at least one filter, and are not named All; a tab's position indexes this list.
        listVisibleLeagues = (Utils.config?.appSettings?.appSections?.first { it.type == "home" }?.subSections)!!.filter { it.visible != false && !it.filters.isNullOrEmpty() && it.name != "All" }
        val adapter = listVisibleLeagues?.let { leagues ->
            ChampionshipFilterTabAdapter(this, leagues) { position,selectedLeague ->
                Utils.selectedFiltersChampionshipTemp = position
                changeLeagueFilters()

            }


        }
        listLeagues.setItemViewCacheSize(5)
        listLeagues.adapter = adapter
        // When there are tabs but no saved choice, shown by a negative index, the first tab is
        // selected by default.
        if (!listVisibleLeagues.isNullOrEmpty()){
            if (Utils.selectedFiltersChampionshipTemp < 0)
                Utils.selectedFiltersChampionshipTemp = 0
        }

        // A negative index here means there are no tabs, so setup stops.
        if (Utils.selectedFiltersChampionshipTemp < 0)
            return

        // Posted so it runs after the tab list is laid out; clicking the tab's view sends the
        // preselection through the same click handler a user tap would use.
        listLeagues.post{
            listLeagues.layoutManager?.smoothScrollToPosition(listLeagues, RecyclerView.State(), Utils.selectedFiltersChampionshipTemp)
            if (listLeagues.findViewHolderForAdapterPosition(Utils.selectedFiltersChampionshipTemp)!=null)
                listLeagues.findViewHolderForAdapterPosition(Utils.selectedFiltersChampionshipTemp)?.itemView?.performClick()
            else{
                // The tab may not be laid out yet, so try selecting it again a bit later
                Handler().postDelayed(
                    {
                        listLeagues.findViewHolderForAdapterPosition(Utils.selectedFiltersChampionshipTemp)?.itemView?.performClick()
                    }, 500)
            }

        }

        val btnResetFilters = findViewById<Button>(R.id.btnResetFilters)
        btnResetFilters.setOnClickListener{
            // Clears only the working copy; the saved filters change only in applyFilters.
            Utils.listVideoFiltersTemp.clear()
            categoryFilterAdapter?.refreshFilters()
        }
        val btnApplyFilters = findViewById<Button>(R.id.btnApplyFilters)
        btnApplyFilters.setOnClickListener{
            applyFilters()
        }
    }

    /**
     * Copies the working filters and tab index into the shared saved fields, returns result code 5
     * to the caller and closes the screen.
     */
    fun applyFilters() {
        Utils.listVideoFilters = ArrayList()
        Utils.listVideoFilters.addAll(Utils.listVideoFiltersTemp)
        Utils.selectedFiltersChampionship = Utils.selectedFiltersChampionshipTemp
        setResult(5)
        finish()
    }

    /**
     * Rebuilds the filter-category list for the tab at the temp index; if that tab's filters are
     * null, the adapter becomes null and the list is empty.
     */
    private fun changeLeagueFilters(){
        if (Utils.selectedFiltersChampionshipTemp < 0)
            return
        listFilters.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)

        categoryFilterAdapter = listVisibleLeagues?.get(Utils.selectedFiltersChampionshipTemp)?.filters?.let {

            FilterCategoryAdapter(this,
                it,
                { position, categoryFilter ->
                    val filtersIntent = Intent(this, FiltersActivity::class.java)
                    // FiltersActivity receives the chosen CategoryFilter, which is Serializable,
                    // under this key.
                    filtersIntent.putExtra("categoryFilter", categoryFilter);
                    this.startActivity(filtersIntent)
                }
            )}
        listFilters.adapter = categoryFilterAdapter
    }
    override fun onResume() {
        super.onResume()
        // Refreshes the category rows each time the screen comes back to the foreground, for
        // example after FiltersActivity closes.
        categoryFilterAdapter?.refreshFilters()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * Throws away the working filters without touching the saved ones, then sets the exit
     * animation after finish.
     */
    fun goBack() {
        Utils.listVideoFiltersTemp.clear()
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }


}
