/*
 * Shows a searchable, paged list of videos for one of several competition tabs built from the app
 * configuration. Tab clicks, team-filter results from TeamFilterActivity and search box events all
 * lead to performSearch or performSearchFilters. Each builds a query URL from the current tab's
 * league key, filters and text, fetches it through ApiService, and then either replaces the list
 * adapter (first page) or appends to it (later pages). lastSearch and lastObject record which
 * search ran last, so the scroll listener and the cleared search box can repeat it. pageIndex,
 * pageFinished and lastSearchUrl track paging and stale responses, and checkDeeplink in onResume
 * can choose the tab instead of the default click.
 */
package com.solvotia.player.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.ApiService
import com.solvotia.player.AuthHelpers
import com.solvotia.player.R
import com.solvotia.player.SingleFilter
import com.solvotia.player.TeamFilterActivity
import com.solvotia.player.Utils
import com.solvotia.player.adapters.AnywhereSectionAdapter
import com.solvotia.player.adapters.ChampionshipTabAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.loadUrl
import com.vorlonsoft.android.rate.AppRate
import java.io.Serializable

class VideosFragment : Fragment() {
    /**
     * Horizontal tab strip with one entry per visible sub-section of the first configured app
     * section.
     */
    lateinit var championshipList :  RecyclerView
    lateinit var loadingBar : ProgressBar
    lateinit var listItems : RecyclerView
    lateinit var txtNoVideo : TextView
    lateinit var  btnFilter : ImageButton
    lateinit var  searchView : SearchView
    lateinit var  filterBadge: View
    lateinit var  filterBadgeText: TextView
    /**
     * Holds the query String after a text search, or the filter list after a filter search; the
     * scroll listener and onQueryTextChange cast it back to the matching type.
     */
    var lastObject : Any? = null
    val TAG: String = javaClass.simpleName

    /**
     * Id of the selected championship, -1 until a tab is chosen; it is handed to
     * TeamFilterActivity.
     */
    private var currentCompetition = -1
    /**
     * Index into the visible sections. It selects the slot in currentFilters and is passed to
     * Utils.getSearchUrl and Utils.getSearchLeagueKey.
     */
    private var currentPosition = -1
    /**
     * One slot per visible tab, each null until team filters are chosen for that tab; it is sized
     * in onCreateView.
     */
    private var currentFilters : MutableList<List<SingleFilter>?>? = null

    private var currentVideoFilters = ArrayList<SingleFilter>()

    /**
     * Sent with every request. pageIndex counts from 0, is reset by each new search and goes up by
     * one for each further page.
     */
    private var pageSize = 20
    private var pageIndex = 0

    /**
     * Set once a response reports the last page; it stops the scroll listener until a new
     * first-page search clears it.
     */
    var pageFinished = false

    /**
     * Starts as CATEGORY, so scrolling requests nothing until one of the two searches has run.
     */
    private var lastSearch = FilterStates.CATEGORY

    // The URL of the latest first-page search; an older one's response is dropped when it comes later
    private var lastSearchUrl = ""

    companion object {
        fun newInstance(): VideosFragment {
            return VideosFragment()
        }
    }

    /**
     * Binds views and configures the search box, list, scroll paging, filter button, badge and
     * tabs. It then posts the default tab selection and starts a first-page search with no filters
     * for tab 0.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_videos, container, false)
        currentVideoFilters = ArrayList()

        val logo = v.findViewById<ImageView>(R.id.img_logo)
        logo.loadUrl(requireContext().applicationContext, Utils.config?.appSettings?.topBarLogoURL)

        txtNoVideo = v.findViewById(R.id.txtNoVideo)
        searchView = v.findViewById(R.id.searchView)
        setupSearchView(searchView)

        Utils.config?.appSettings?.appSections?.first { it.type == "videos" }?.categories

        loadingBar = v.findViewById(R.id.loadingBar)
        listItems = v.findViewById(R.id.listItems)
        listItems?.layoutManager = GridLayoutManager(requireContext(), 1, GridLayoutManager.VERTICAL, false)
        listItems?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page once the list cannot scroll further down and the last
                // response was not the final page. The loading bar shows while a page is on its
                // way, and further scroll states wait for it. Only text and filter searches are
                // repeated; the initial category state requests nothing.
                if (!recyclerView.canScrollVertically(1) && !pageFinished && loadingBar.visibility != View.VISIBLE) {
                    // Shown before the request and hidden in the later-page branch of the response
                    // callback, so a second page cannot be requested while one is pending.
                    loadingBar.visibility = View.VISIBLE
                    when(lastSearch){
                        FilterStates.TEXT -> performSearch(lastObject as String, true)
                        // An unchecked cast; lastObject holds the list passed to the last filter
                        // search, possibly null.
                        FilterStates.FILTERS -> performSearchFilters(lastObject as? List<SingleFilter>, true)
                        else -> {}
                    }
                }
            }
        })
        btnFilter = v.findViewById(R.id.btnFilter)
        btnFilter.setOnClickListener {
            Analytics.logButton(context, "Video Team Filter", true, "videos")
            val intent = Intent(context, TeamFilterActivity::class.java)
            intent.putExtra("competitionFilter", currentCompetition)
            // Passes the current tab's saved team filters, or null if none are chosen yet.
            intent.putExtra("teamFilter", currentFilters?.get(currentPosition) as? Serializable)
            // onActivityResult checks only the result code (5), not this request code.
            startActivityForResult(intent, 7)
        }
        // Inflated with the container's layout params, then added to the placeholder layout; it
        // stays hidden until changeFilterBadge gets a positive count.
        filterBadge = LayoutInflater.from(context).inflate(R.layout.badge_filters, container, false)
        filterBadge.visibility = View.GONE
        filterBadgeText = filterBadge.findViewById(R.id.notificationsBadgeTextView)
        val filterBadgeLocation = v.findViewById<RelativeLayout>(R.id.filterBadge)
        filterBadgeLocation.addView(filterBadge)

        // Show the team filter button if any home sub-section has filters
        var sectionsWithFilters = Utils.config?.appSettings?.appSections?.first { it.type== "home" }?.subSections?.filter { !it.filters.isNullOrEmpty() }
        // first throws if no section has type "home", so the configuration must contain one.
        if( !sectionsWithFilters.isNullOrEmpty() ) btnFilter.visibility = View.VISIBLE

        championshipList = v.findViewById(R.id.listChampionship)
        championshipList?.layoutManager = GridLayoutManager(requireContext(), 1, GridLayoutManager.HORIZONTAL, false)
        // Sections whose visible flag is null or true are kept; only an explicit false hides a
        // tab. The first app section must have non-null subSections.
        val sections = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!.filter { it.visible != false }
        // Indexes here line up with tab positions, which is why currentPosition can index
        // currentFilters directly.
        currentFilters = MutableList(sections.size){ _ -> null }
        championshipList.adapter =
                ChampionshipTabAdapter(requireContext(), sections) { pos, championship ->
                            if (pos != currentPosition) {
                                currentPosition = pos
                                currentCompetition = championship.id
                                refreshVideoList(currentCompetition, currentFilters?.get(currentPosition))
                                Analytics.logScreen(context, "videos_${championship.shortname.toLowerCase()}")

                                // Show the filter button only if the championship has a team filter
                                val filter = championship.filters?.firstOrNull { it.name == "Teams" }
                                // INVISIBLE keeps the button's space in the layout, so the header
                                // does not shift between tabs.
                                if(filter == null) btnFilter.visibility = View.INVISIBLE
                                else btnFilter.visibility = View.VISIBLE
                            }
                        }

        championshipList?.setItemViewCacheSize(6)

        // Ensures currentPosition is a valid index before the first search and before any
        // filter-button click.
        if( currentPosition < 0 ) currentPosition = 0
        // Captured when the view is created, so a deeplink that is pending then suppresses the
        // default tab click even after checkDeeplink consumes it.
        val deeplinkPending = Utils.openDeeplink
        championshipList.post {
            // Switch to tab 1
            championshipList.layoutManager?.smoothScrollToPosition(championshipList, RecyclerView.State(), 1)
            // When a deeplink was pending as the view was made, the default tab is not clicked,
            // so checkDeeplink decides which tab is shown.
            if (!deeplinkPending){
                // Clicks the tab at adapter position 1 if its view holder is already laid out;
                // otherwise it retries once after 500 ms. If it still is not laid out, nothing is
                // clicked.
                if (championshipList.findViewHolderForAdapterPosition(1) != null) championshipList.findViewHolderForAdapterPosition(1)?.itemView?.performClick()
                else Handler().postDelayed({ championshipList.findViewHolderForAdapterPosition(1)?.itemView?.performClick() }, 500)
                Analytics.logScreen(context, "videos_${sections.first().shortname.toLowerCase()}")
            }
        }
        // Now refresh the video list with the actual values
        refreshVideoList(1)
        return v
    }

    /**
     * Runs on every resume, so a deeplink set while the fragment was paused is still handled.
     */
    override fun onResume() {
        super.onResume()
        checkDeeplink()
    }

    /**
     * Acts only when a deeplink is pending and its first part is "videos". The second part is
     * matched against the visible sections' slugs; for example, ["videos", "x"] selects the
     * section whose slug is "x". If nothing matches, the deeplink stays pending.
     */
    private fun checkDeeplink() {
        if( Utils.openDeeplink && !Utils.detailsDeeplink.isNullOrEmpty()
                && Utils.detailsDeeplink.first() == "videos" ) {
            val sections = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!.filter { it.visible != false }
            val slug = if (Utils.detailsDeeplink.size > 1) Utils.detailsDeeplink[1] else ""
            val linkedSection = sections.firstOrNull { it.slug == slug }
            if (linkedSection != null) {
                Utils.openDeeplink = false
                currentPosition = sections.indexOf(linkedSection)
                currentCompetition = linkedSection.id
                refreshVideoList(currentCompetition, currentFilters?.get(currentPosition))
                // The delayed click reaches the tab callback with pos equal to currentPosition, so
                // that callback does not search a second time.
                Handler().postDelayed({ championshipList.findViewHolderForAdapterPosition(currentPosition)?.itemView?.performClick() }, 500)
            }
        }
    }


    /**
     * Starts a first-page filter search using the given team filters.
     */
    private fun refreshVideoList(competition: Int, teamFilters: List<SingleFilter>? = null){
        performSearchFilters(teamFilters)
    }

    private fun changeFilterBadge(numFilters: Int){
        if(numFilters > 0){
            filterBadgeText.text = numFilters.toString()
            filterBadge.visibility = View.VISIBLE
        } else filterBadge.visibility = View.GONE
    }

    /**
     * Only result code 5 is handled: the returned filters are stored for the current tab and the
     * list is reloaded. A missing or wrongly typed extra stores null, which clears that tab's
     * filters.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(resultCode){
            5 -> {
                val selectedFilters = data?.getSerializableExtra("filters") as? List<SingleFilter>
                currentFilters?.set(currentPosition, selectedFilters)
                refreshVideoList(currentCompetition, currentFilters?.get(currentPosition))
            }
        }
    }

    /**
     * Text search on video titles, combined with the current tab's league key and its saved team
     * filters (not lastObject). When more is true, it fetches and appends the next page of the
     * same query.
     */
    fun performSearch(query: String, more: Boolean = false) {
        AppRate.with(context).incrementEventCount("significant_event")
        Analytics.sendAnalytics(context, "text_search", "text", query)
        lastSearch = FilterStates.TEXT
        lastObject = query
        if( more ) pageIndex++
        else {
            pageIndex = 0
            pageFinished = false
        }
        var searchUrl = Utils.getSearchUrl(currentPosition)
        val leagueKey = Utils.getSearchLeagueKey(currentPosition)
        var fixedLeagueKey = ""
        if( !leagueKey.isNullOrEmpty() ) fixedLeagueKey = "(metaData.contenttags:($leagueKey))"
        var filterQuery = ""
        currentFilters?.get(currentPosition)?.forEach {
            if( filterQuery.isNotEmpty() ) filterQuery += " OR "
            filterQuery += "(${it.key_filter})"
        }
        // Spaces become %20, while colons and parentheses stay as they are.
        filterQuery = Uri.encode(filterQuery,":")
        var queryParam = ""
        if( query.isNotEmpty() ) queryParam += "metaData.title:(*" + Uri.encode(query, ":") + "*)"

        // Example: league key L, one filter key k, and query goal produce
        // ?query=((metaData.contenttags:(L))%20AND%20((k))%20AND%20(metaData.title:(*goal*)))
        // followed by the sort and paging parameters. When all three parts are empty, there is no
        // query parameter at all.
        if (fixedLeagueKey.isNotEmpty() || filterQuery.isNotEmpty() || queryParam.isNotEmpty() ) {
            searchUrl += "?query=("
            if( fixedLeagueKey.isNotEmpty() ) searchUrl += fixedLeagueKey
            if( filterQuery.isNotEmpty() ) {
                if( fixedLeagueKey.isNotEmpty() ) searchUrl += "%20AND%20"
                searchUrl += "($filterQuery)"
            }
            if( queryParam.isNotEmpty() ) {
                if( fixedLeagueKey.isNotEmpty() || filterQuery.isNotEmpty() ) searchUrl += "%20AND%20"
                searchUrl += "($queryParam)"
            }
            searchUrl += ")"
        }
        // Paging parameters follow with & after a query parameter, or start the query string with
        // ? when there is none.
        if( searchUrl.contains("?query=") ) searchUrl += "&"
        else searchUrl += "?"
        searchUrl += "sortBy=publicationData.releaseFrom&sortOrder=desc&pageIndex=$pageIndex&pageSize=" + pageSize

        Log.d(TAG, "URL Search:\n" + searchUrl)
        // Only first-page URLs are recorded, so later-page responses are never treated as stale.
        if( !more ) lastSearchUrl = searchUrl
        ApiService.getSearchingFeed(searchUrl){
            // Dropped when the fragment has left its activity, or a newer search has started
            if( context == null || !more && searchUrl != lastSearchUrl ) return@getSearchingFeed
            // A first page builds a new adapter, replacing whatever the list showed. Later pages
            // append through addItemData.
            if( !more ) {
                // Logs 0 results when the response or its paging data is missing.
                logVideoSearch(query, it?.pagingData?.totalCount?.toInt() ?: 0)
                val videoAdapter = AnywhereSectionAdapter(context!!, it, R.layout.list_item_anywhere_full, searchUrl) { _, item ->
                            Utils.openVideo(context, item, it, query) }
                listItems.adapter = videoAdapter
                if( it?.itemData.isNullOrEmpty() ) txtNoVideo.visibility = View.VISIBLE
                else txtNoVideo.visibility = View.GONE
            } else {
                // Items are appended only when both item data and paging data are present, but the
                // loading bar is hidden in every case so scrolling can try again.
                if( it?.itemData != null && it.pagingData != null ) {
                    (listItems?.adapter as AnywhereSectionAdapter).addItemData(it.itemData!!, it.pagingData!!)
                }
                loadingBar.visibility = View.GONE
            }
            // With pageIndex 2 and pageCount 3, 2 >= 2 marks paging finished. A response without
            // paging data gives 0 >= -1, which also stops further requests.
            val pageIndex = it?.pagingData?.pageIndex ?: 0L
            val totalPages = it?.pagingData?.pageCount ?: 0L
            if (pageIndex >= totalPages - 1) {
                pageFinished = true
            }
            listItems.invalidate()
            listItems.requestLayout()
        }
        // These clears run as soon as the request is sent, before its response arrives.
        currentVideoFilters.clear()
        Utils.listVideoFilters.clear()
    }

    /**
     * Filter-only search using the given filter list instead of the tab's saved filters, with no
     * title term; it otherwise builds the URL and pages exactly like performSearch.
     */
    fun performSearchFilters(filterList: List<SingleFilter>?, more: Boolean = false) {
        lastSearch = FilterStates.FILTERS
        lastObject = filterList
        // Like onCreateView, this requires a "home" section with non-null subSections; first and
        // !! throw otherwise.
        val home = Utils.config?.appSettings?.appSections?.first{ x -> x.type == "home" }
        var filters = home?.subSections!!.filter { (it.visible != false) && !it.filters.isNullOrEmpty() }
        if( more ) pageIndex++
        else {
            pageIndex = 0
            pageFinished = false
        }
        var searchUrl = Utils.getSearchUrl(currentPosition)
        val leagueKey = Utils.getSearchLeagueKey(currentPosition)
        var fixedLeagueKey = ""
        if( !leagueKey.isNullOrEmpty() ) fixedLeagueKey = "(metaData.contenttags:($leagueKey))"
        var filterQuery = ""
        filterList?.forEach {
            if( filterQuery.isNotEmpty() ) filterQuery += " OR "
            filterQuery += "(${it.key_filter})"
        }
        filterQuery = Uri.encode(filterQuery,":")
        if( fixedLeagueKey.isNotEmpty() || filterQuery.isNotEmpty() ) {
            searchUrl += "?query=("
            if( fixedLeagueKey.isNotEmpty() ) searchUrl += fixedLeagueKey
            if( filterQuery.isNotEmpty() ) {
                if( fixedLeagueKey.isNotEmpty() ) searchUrl += "%20AND%20"
                searchUrl += "($filterQuery)"
            }
            searchUrl += ")"
        }
        if( searchUrl.contains("?query=") ) searchUrl += "&"
        else searchUrl += "?"

        searchUrl += "sortBy=publicationData.releaseFrom&sortOrder=desc&pageIndex=$pageIndex&pageSize=" + pageSize
        // The badge shows the number of filters in the list and is hidden when the list is null or
        // empty.
        changeFilterBadge(filterList?.size ?: 0)

        Log.d(TAG, "URL Search:\n" + searchUrl)
        if( !more ) lastSearchUrl = searchUrl
        ApiService.getSearchingFeed(searchUrl){
            // Dropped when the fragment has left its activity, or a newer search has started
            if( context == null || !more && searchUrl != lastSearchUrl ) return@getSearchingFeed
            if( !more ) {
                // Videos opened from this list get the filtered-list title string instead of a
                // search query.
                val videoAdapter = AnywhereSectionAdapter(context!!, it, R.layout.list_item_anywhere_full, searchUrl) { _, item ->
                            Utils.openVideo(context, item, it, getString(R.string.filtered_list_title)) }
                // Collapses the search box, because the list now shows filter results rather than
                // a text search.
                searchView.isIconified = true
                searchView.clearFocus()
                listItems.adapter = videoAdapter
                searchView.isIconified = true
                searchView.clearFocus()
                if (it?.itemData.isNullOrEmpty()) txtNoVideo.visibility = View.VISIBLE
                else txtNoVideo.visibility = View.GONE
            } else {
                if( it?.itemData != null && it.pagingData != null ) {
                    (listItems?.adapter as AnywhereSectionAdapter).addItemData(it.itemData!!, it.pagingData!!)
                }
                loadingBar.visibility = View.GONE
            }
            val pageIndex = it?.pagingData?.pageIndex ?: 0L
            val totalPages = it?.pagingData?.pageCount ?: 0L
            if (pageIndex >= totalPages - 1) {
                pageFinished = true
            }
            listItems.invalidate()
            listItems.requestLayout()
        }
    }

    /**
     * A null view is left unconfigured. Submitting text runs a first-page text search, and
     * clearing the text reruns a filter search with lastObject. After a text search lastObject is
     * a String, so the safe cast yields null and the list reloads without filters.
     */
    private fun setupSearchView(searchView: SearchView?){
        if (searchView != null) {
            searchView.setOnSearchClickListener { }
            searchView.setOnClickListener { searchView.isIconified = false }
            // The same inner text view is looked up twice: as EditText for hint and font, and as
            // SearchAutoComplete for colors.
            val textSearch: EditText = searchView.findViewById<View>(R.id.search_src_text) as EditText
            textSearch.hint = context?.getString(R.string.search_hint)
            textSearch.apply {
                typeface = ResourcesCompat.getFont(this@VideosFragment.context!!, R.font.centrano2_medium)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
            }
            val searchAutoComplete = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)

            searchAutoComplete.apply {
                // The hint is black with alpha 90 out of 255, so it reads lighter than the typed
                // text.
                setHintTextColor(ColorUtils.setAlphaComponent(Color.BLACK, 90))
                setTextColor(Color.BLACK)
            }

            searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchView.clearFocus()
                    performSearch(query)
                    return true
                }

                override fun onQueryTextChange(changedText: String): Boolean {
                    if( changedText.isEmpty() ) performSearchFilters(lastObject as? List<SingleFilter>)
                    // Returning false leaves the SearchView's own handling of the change in place.
                    return false
                }
            })
        }
    }

    /**
     * Sends one analytics event with the keyword, result count, screen name, and "email" or
     * "guest" depending on whether a user is logged in.
     */
    fun logVideoSearch(keyword: String, results: Int) {
        Log.d(Utils.TAG, "LOG Video Search: $keyword = $results")
        val bundle = Bundle()
        bundle.putString("search_keyword", keyword)
        bundle.putInt("search_result_count", results)
        bundle.putString("screen_name", "videos")
        bundle.putString("user_login_type", if (AuthHelpers.userLoggedIn()) "email" else "guest")
        Analytics.sendAnalytics(context, "video_search_results", bundle)
    }
}
