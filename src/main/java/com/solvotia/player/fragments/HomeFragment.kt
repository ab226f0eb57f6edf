/*
 * Shows a home screen with a horizontal strip of championship tabs, taken from the first app
 * section in Utils.config, and a vertical feed of category rows for the chosen tab. Every tab load
 * goes through selectChampionship: it stores the index in Utils.selectedChampionship, clears the
 * last live and anywhere state, and builds a new feed adapter. Pull-to-refresh, scrollOnTop and
 * deeplinks mostly reuse this path by clicking the tab's view holder. State is shared through
 * Utils, and currentPosition blocks reloading the tab that is already shown.
 */
package com.solvotia.player.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvotia.player.ApiService
import com.solvotia.player.AuthHelpers
import com.solvotia.player.MainActivity
import com.solvotia.player.R
import com.solvotia.player.SubSection
import com.solvotia.player.Utils
import com.solvotia.player.adapters.ChampionshipTabAdapter
import com.solvotia.player.adapters.HomeCategoryAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.loadUrl

class HomeFragment : Fragment() {

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var topBackground: ImageView
    lateinit var championshipList: RecyclerView
    lateinit var categoryList: RecyclerView
    /**
     * -1 matches no adapter position, so the first click on any tab always loads its feed.
     */
    var currentPosition = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        context?.let { ctx ->
            if (Utils.config != null) {

                val imgLogo = view.findViewById<ImageView>(R.id.img_logo)
                imgLogo.loadUrl(
                    ctx.applicationContext,
                    Utils.config?.appSettings?.topBarLogoURL
                )

                topBackground = view.findViewById(R.id.topBackground)

                /** Setup Search Button */
                view.findViewById<ImageButton>(R.id.btnSearch).setOnClickListener {
                    (activity as MainActivity).changeTabMenu(R.id.action_item3)
                }



                /** Setup Championship Tab List */
                championshipList = view.findViewById(R.id.listChampionship)
                championshipList.layoutManager =
                    GridLayoutManager(ctx, 1, GridLayoutManager.HORIZONTAL, false)

                // Only tabs whose visible is explicitly false are removed; true and null both
                // stay. checkDeeplink and refreshLayout apply the same filter, so their indices
                // match this adapter's positions.
                val championships = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!
                    .filter { it.visible != false }

                val championshipAdapter = ChampionshipTabAdapter(
                    ctx,
                    championships
                ) { position, championship ->
                    if (position != currentPosition) {
                        // swipeRefreshLayout is only assigned further down in onCreateView, but
                        // this lambda runs on a click, after setup has finished.
                        swipeRefreshLayout.isRefreshing = true
                        selectChampionship(position, championship)
                        currentPosition = position
                    }
                }

                championshipList.setItemViewCacheSize(6)
                championshipList.adapter = championshipAdapter

                /** Setup Category Feed */
                categoryList = view.findViewById(R.id.listCategory)
                categoryList.layoutManager = GridLayoutManager(ctx, 1, GridLayoutManager.VERTICAL, false)
                categoryList.setItemViewCacheSize(4)

                // The selection lives in Utils, so it outlives this fragment; a negative value
                // falls back to the first tab.
                if (Utils.selectedChampionship < 0) Utils.selectedChampionship = 0


                // Posting waits for the first layout pass, so view holders can exist before the
                // tab is scrolled to and clicked.
                championshipList.post {
                    championshipList.layoutManager?.smoothScrollToPosition(
                        championshipList, RecyclerView.State(), Utils.selectedChampionship
                    )

                    // When a pending home deeplink exists, the default click is skipped and
                    // checkDeeplink in onResume chooses the tab.
                    if (Utils.openDeeplink && Utils.detailsDeeplink?.first() == "home") return@post



                    if (championshipList.findViewHolderForAdapterPosition(Utils.selectedChampionship) != null) {
                        championshipList.findViewHolderForAdapterPosition(Utils.selectedChampionship)?.itemView?.performClick()
                    } else {
                        // If the holder is not bound yet, for example while the smooth scroll is
                        // still running, there is one retry after 500 ms; if it is still missing,
                        // no feed loads.
                        Handler().postDelayed({
                            championshipList.findViewHolderForAdapterPosition(Utils.selectedChampionship)?.itemView?.performClick()
                        }, 500)
                    }
                }



                /** Setup Swipe Layout */
                swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
                swipeRefreshLayout.setOnRefreshListener {
                    refreshLayout()
                }
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        checkDeeplink()
    }


    private fun checkDeeplink() {

        if (!Utils.openDeeplink) return

        val detailsDeeplink = Utils.detailsDeeplink

        if (detailsDeeplink.isNullOrEmpty()) return

        // The first element picks the action. For "home", an optional second element is a slug:
        // ["home", "x"] selects the first visible tab whose slug is "x", and ["home"] alone
        // matches a tab with an empty slug.
        if (detailsDeeplink.first() == "home") {

            val visibleChampionships = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!
                .filter { it.visible != false }
            val linkedChampionship = visibleChampionships
                .firstOrNull { championship ->
                    if (detailsDeeplink.size > 1) {
                        championship.slug == detailsDeeplink[1]
                    } else {
                        championship.slug == ""
                    }
                }

            // When no tab matches, openDeeplink stays true.
            if (linkedChampionship != null) {
                Utils.openDeeplink = false
                // Resetting currentPosition lets the click load the feed even when the linked tab
                // is already active.
                currentPosition = -1
                Utils.selectedChampionship = visibleChampionships.indexOf(linkedChampionship)
                Handler().postDelayed({
                    championshipList
                        .findViewHolderForAdapterPosition(Utils.selectedChampionship)?.itemView?.performClick()
                }, 500)
            }

        } else if (detailsDeeplink.first() == "web") {
            // A web deeplink needs a second element holding the URL; the page opens with no
            // transition animation.
            Utils.openDeeplink = false
            Utils.openURL(context as Activity, "" + detailsDeeplink[1], getString(R.string.app_name), false)
            activity?.overridePendingTransition(0, 0)
        }
    }

    private fun refreshLayout() {

        Utils.lastCacheTime = System.currentTimeMillis()
        if (championshipList.findViewHolderForAdapterPosition(Utils.selectedChampionship) != null) {
            // Setting currentPosition to a value other than the selected index gets past the click
            // guard, so the current tab reloads.
            currentPosition = Utils.selectedChampionship + 1
            championshipList.findViewHolderForAdapterPosition(Utils.selectedChampionship)?.itemView?.performClick()
        } else {
            // The selected tab is scrolled off the tab list, so its feed reloads without a click
            selectChampionship(Utils.selectedChampionship, Utils.config?.appSettings?.appSections?.get(0)?.subSections!!
                .filter { it.visible != false }[Utils.selectedChampionship])
        }

    }

    fun scrollOnTop() {
        // The flag forces a single reload and is then cleared; otherwise the feed just scrolls
        // back to its first row.
        if (Utils.reloadFavTeamFeed) {
            Utils.reloadFavTeamFeed = false
            swipeRefreshLayout.isRefreshing = true
            refreshLayout()
        } else {
            categoryList.layoutManager?.smoothScrollToPosition(categoryList, RecyclerView.State(), 0)
        }
    }

    fun selectChampionship(position: Int, championship: SubSection) {
        // When refreshLayout calls this directly, currentPosition is not updated here.
        Utils.selectedChampionship = position

        /* Reset last live & anywhere feed */
        Utils.lastLive = null
        Utils.lastLiveFixture = null
        Utils.lastAnywhere = null
        Utils.lastAnywhereSection = null

        loadChampionshipFeed(championship)
    }

    private fun loadChampionshipFeed(championship: SubSection) {
        Analytics.logScreen(context, "homepage_${championship.shortname.toLowerCase()}")

        // Favourite teams are fetched only for the first tab and only when signed in. The feed is
        // built in the callback, after the fetch.
        if (AuthHelpers.userLoggedIn() && Utils.selectedChampionship == 0) {
            ApiService.getFavouriteTeams(Utils.FAV_TEAMS_FANCODE) { loadAdapter(championship) }
        } else {
            loadAdapter(championship)
        }
    }

    private fun loadAdapter(championship: SubSection) {
        // If the fragment is detached, nothing is built and the refresh spinner keeps showing.
        context?.let { ctx ->
            val categoryAdapter = HomeCategoryAdapter(
                ctx,
                ArrayList(championship.feeds),
                championship.shortname.toLowerCase(),
                null
            )
            // Each load replaces the previous adapter with a new one built from a copy of the
            // tab's feeds.
            categoryList.adapter = categoryAdapter

            // The spinner is hidden 500 ms after the new adapter is set.
            Handler().postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 500)
        }
    }

    companion object {
        /**
         * Takes no arguments; all selection state comes from Utils.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
