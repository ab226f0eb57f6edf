/*
 * Shows a list of fixtures and events filtered by a horizontal row of championship tabs, with
 * optional team filters for each tab. Tapping a tab stores its position and competition id in
 * fields, then refreshLiveList builds a search URL, fetches fixtures through ApiService and
 * installs a new FixtureListAdapter. currentFilters holds one team-filter list per visible tab,
 * indexed by the tab position, and TeamFilterActivity's result writes into it. After each load a
 * 500 ms delay stops the refresh spinner and then runs checkDeeplink, so a pending deep link is
 * retried on every load until it matches.
 */
package com.solvotia.player.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvotia.player.ApiService
import com.solvotia.player.Fixture
import com.solvotia.player.R
import com.solvotia.player.SingleFilter
import com.solvotia.player.SubSection
import com.solvotia.player.TeamFilterActivity
import com.solvotia.player.Utils
import com.solvotia.player.adapters.ChampionshipTabAdapter
import com.solvotia.player.adapters.FixtureListAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.loadUrl
import java.io.Serializable
import java.util.Locale

class LiveFragment : Fragment() {

    lateinit var txtFixturesChange: TextView
    private var listFixtures: RecyclerView? = null
    lateinit var championshipList: RecyclerView
    private var txtNoFixtures: TextView? = null
    lateinit var filterBadge: View
    lateinit var filterBadgeText: TextView
    /**
     * Tab position that indexes currentFilters; it starts at -1 and onCreateView sets it to 0
     * before any tab is tapped.
     */
    var currentPosition: Int = -1
    /**
     * Competition id of the selected tab; while it is -1, refreshLiveList adds no competition
     * clause.
     */
    var currentCompetition: Int = -1
    /**
     * Set only by a load with null filters and a negative competition, then passed to
     * Utils.openFixture for every tapped fixture.
     */
    var fixturesNoFilters: Fixture? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * One slot per visible sub-section; a null slot means no team filter for that tab.
     */
    var currentFilters: MutableList<List<SingleFilter>?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val mainView = inflater.inflate(R.layout.fragment_live, container, false)

        val img_logo = mainView.findViewById<ImageView>(R.id.img_logo)
        img_logo.loadUrl(requireContext().applicationContext, Utils.config?.appSettings?.topBarLogoURL)

        //badges
        filterBadge = LayoutInflater.from(context).inflate(R.layout.badge_filters, container, false)
        filterBadge.visibility = View.GONE
        filterBadgeText = filterBadge.findViewById(R.id.notificationsBadgeTextView)
        mainView.findViewById<RelativeLayout>(R.id.filterBadge).addView(filterBadge)

        txtFixturesChange = mainView.findViewById(R.id.txtFixturesChange)

        listFixtures = mainView.findViewById(R.id.listFixtures)
        listFixtures?.layoutManager = GridLayoutManager(requireContext(), 1, GridLayoutManager.VERTICAL, false)

        txtNoFixtures = mainView.findViewById<TextView>(R.id.txtNoFixtures)

        val btnFilter = mainView.findViewById<ImageButton>(R.id.btnFilter)
        btnFilter.setOnClickListener {

            Analytics.logButton(context, "Live Team Filter", true, "live")
            val i = Intent(context, TeamFilterActivity::class.java)
            i.putExtra("competitionFilter", currentCompetition)
            // Sends the current tab's saved team filters, or null when none were chosen.
            i.putExtra("teamFilter", currentFilters?.get(currentPosition) as? Serializable)
            // onActivityResult checks the result code for 5, not this request code.
            startActivityForResult(i, 5)

        }

        championshipList = mainView.findViewById(R.id.listChampionship)
        championshipList.layoutManager = GridLayoutManager(requireContext(), 1, GridLayoutManager.HORIZONTAL, false)

        val subSections = (Utils.config?.appSettings?.appSections?.get(0))?.subSections
        // A sub-section is hidden only when visible is exactly false; a null value counts as
        // visible.
        val visibleSections = subSections!!.filter { it.visible != false }
        // Sized to the visible tabs so a tab's adapter position can index it directly.
        currentFilters = MutableList<List<SingleFilter>?>(visibleSections.size, { null })


        val adapter = ChampionshipTabAdapter(requireContext(), visibleSections) { position, subSection ->

            if (position != currentPosition) {
                currentPosition = position
                currentCompetition = subSection.id
                swipeRefreshLayout.isRefreshing = true
                selectChampionship(position, subSection)

                // The filter button is visible only when the sub-section has a filter named
                // "Teams".
                val filters = subSection.filters
                val filter = filters?.firstOrNull { it.name == "Teams" }
                if (filter == null)
                    btnFilter.visibility = View.INVISIBLE
                else
                    btnFilter.visibility = View.VISIBLE

            }

        }

        championshipList.setItemViewCacheSize(6)
        championshipList.adapter = adapter

        // Starting at 0 makes the automatic click on position 1 below count as a change of tab.
        if(currentPosition < 0)
            currentPosition = 0

        // Runs after layout. It scrolls to tab 1 and clicks its holder; if that holder is not
        // bound yet, it tries once more after 500 ms.
        championshipList.post {
            championshipList.layoutManager?.smoothScrollToPosition(championshipList, RecyclerView.State(), 1)

            if(championshipList.findViewHolderForAdapterPosition(1) != null){
                val holder = championshipList.findViewHolderForAdapterPosition(1)
                holder?.itemView?.performClick()
            }
            else{
                Handler().postDelayed({
                    val holder = championshipList.findViewHolderForAdapterPosition(1)
                    holder?.itemView?.performClick()
                }, 500)
            }

            Analytics.logScreen(context, "live_" + visibleSections.first().shortname.lowercase(Locale.getDefault()))
        }

        // First load uses the literal competition id 1 with no filters, before any tab has been
        // tapped.
        refreshLiveList(1)

        //PULL TO REFRESH
        swipeRefreshLayout = mainView.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {

            Utils.lastCacheTime = System.currentTimeMillis()
            refreshLiveList(currentCompetition, currentFilters?.get(currentPosition))

            // The spinner is cleared after 500 ms whether or not the fetch has finished; the fetch
            // callback clears it again.
            Handler().postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 500)
        }

        return mainView
    }

    fun checkDeeplink(){

        if(Utils.openDeeplink){
            val ids = Utils.detailsDeeplink
            if(ids.isNullOrEmpty())
                return

            // A deep link is expected as ["live", code]; any other first element leaves the flag
            // untouched.
            if(ids.first() == "live" && !ids[1].isNullOrEmpty()){

                val fixtureCode = ids[1]
                // A digit followed by an underscore anywhere, as in "12_abc", marks a fixture
                // code; anything else is treated as a championship slug.
                if("""\d\_""".toRegex().containsMatchIn(fixtureCode)){
                    // Posted so it runs after the adapter set by the latest load is attached.
                    listFixtures?.post {

                        // The flag is cleared once the fixture is selected; on the championship
                        // path, once a tab matches the slug.
                        Utils.openDeeplink = false
                        val adapter = listFixtures?.adapter as? FixtureListAdapter
                        adapter?.selectFixture(fixtureCode)
                    }
                }
                else{
                    val index = (championshipList.adapter as? ChampionshipTabAdapter )?.selectChampionship(fixtureCode)
                    // When no tab matches, the flag stays set and the next load's callback
                    // retries.
                    if ((index ?: -1) >= 0) Utils.openDeeplink = false
                    // Scrolls one past the matched tab, so a match at 2 scrolls to 3; with no
                    // adapter it scrolls to 0.
                    championshipList.layoutManager?.smoothScrollToPosition(championshipList, RecyclerView.State(), index?.plus(1) ?: 0)
                }

            }

        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 5) {

            // A missing or non-list extra yields null, which clears the tab's filter on reload.
            val newFilters: List<SingleFilter>? =
                data?.getSerializableExtra("filters") as? List<SingleFilter>

            currentFilters?.set(currentPosition, newFilters)
            refreshLiveList(currentCompetition, currentFilters?.get(currentPosition))
        }
    }

    fun scrollOnTop(){
        listFixtures?.apply {
            layoutManager?.smoothScrollToPosition(this, RecyclerView.State(), 0)
        }
    }

    private fun refreshLiveList(competition: Int, newFilters: List<SingleFilter>? = null){

        // Uses the first app section whose type is "live"; a null or empty URL falls through to
        // the no-fixtures message.
        var url: String? = Utils.config?.appSettings?.appSections?.first { it.type == "live" }?.allFixturesURL
        txtNoFixtures?.visibility = View.GONE
        txtFixturesChange.visibility = View.VISIBLE

        if (!url.isNullOrEmpty()) {

            // Polling is set up with the same competition and filters; the adapter's
            // pollingListener calls it again.
            Utils.manageFixturesPolling(competition, newFilters)


            // Spaces are sent as %20. For competition 7 and filters a and b the query ends with
            // (type:fixture%20OR%20type:event)%20AND%20(competition.id:7)%20AND%20(a%20OR%20b).
            url = "$url?limit=100&q=(type:fixture%20OR%20type:event)"

            if (competition >= 0) {
                var competitionString: String = "%20AND%20(competition.id:$competition)"
                url += competitionString
            }

            if (!newFilters.isNullOrEmpty()) {
                var filterSearch: String = "%20AND%20("
                var firstFilter = true
                for (filter in newFilters) {
                    if (firstFilter)
                        filterSearch += filter.streamplay_filter
                    else
                        filterSearch += "%20OR%20${filter.streamplay_filter}"
                    firstFilter = false
                }
                filterSearch += ")"

                url += filterSearch

                // The badge shows how many filters were joined by OR.
                changeFilterBadge(newFilters.size)
            }
            else {
                changeFilterBadge(0)
            }

            Log.d("LiveFragment", "Search URL: $url")

            ApiService.getFixtures(url) { fixtures ->

                if (newFilters == null && competition < 0) {
                    fixturesNoFilters = fixtures
                }

                val adapter = FixtureListAdapter(context, fixtures, -1, false,
                    { position, isLive ->

                        Utils.openFixture(
                            context,
                            fixtures?.fixtures?.get(position),
                            fixturesNoFilters,
                            false,
                            isLive
                        )
                    },
                    pollingListener = {
                        Utils.manageFixturesPolling(competition, newFilters)
                    }
                )

                listFixtures?.adapter = adapter

                // The message appears only for a non-null empty list; a null result shows nothing.
                // Tab position 0 or less gets the events wording.
                if(fixtures?.fixtures?.isEmpty() == true){
                    txtNoFixtures?.text = getString(if(currentPosition <= 0) R.string.no_fixtures_events else R.string.no_fixtures)
                    txtNoFixtures?.visibility = View.VISIBLE
                    txtFixturesChange.visibility = View.GONE
                }

                // Deep links are handled only after a load completes, so the tab or fixture list
                // they target exists.
                Handler().postDelayed({
                    swipeRefreshLayout.isRefreshing = false
                    checkDeeplink()
                }, 500)


            }
        } else {
            // Without a configured URL no request is made, and the empty message is shown at once.
            txtNoFixtures?.text = getString(if(currentPosition <= 0) R.string.no_fixtures_events else R.string.no_fixtures)
            txtNoFixtures?.visibility = View.VISIBLE
            txtFixturesChange.visibility = View.GONE
        }
    }

    /**
     * The position parameter is not read; the reload uses currentCompetition and currentPosition,
     * so callers set those first, as the tab listener does.
     */
    fun selectChampionship(position: Int, championship: SubSection){
        Analytics.logScreen(context, "live_" + championship.shortname.lowercase(Locale.getDefault()))
        refreshLiveList(currentCompetition, currentFilters?.get(currentPosition))
    }

    /**
     * A count of zero or less hides the badge; any positive count is shown as its number.
     */
    private fun changeFilterBadge(numFilters: Int){
        if(numFilters > 0){
            filterBadgeText.text = numFilters.toString()
            filterBadge.visibility = View.VISIBLE
        }
        else
            filterBadge.visibility = View.GONE
    }

    companion object {
        fun newInstance() = LiveFragment()
    }
}
