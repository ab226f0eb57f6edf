/*
 * Builds the home screen's list of category rows, one per Feed in a shared list. Each row fetches
 * its own content through ApiService and shows it in a nested child adapter inside
 * holder.listItems. getItemCount decides whether favourite-team rows are counted, and
 * onBindViewHolder maps positions onto the list without them when they are not. Each bind stores
 * its feed on the holder, so async callbacks can drop results for a holder that has since been
 * rebound. Rows are revealed with holderVisibility and a fade once data arrives, and taps open
 * list, boxset, video or fixture screens with request codes returned to MainActivity.
 */
package com.solvotia.player.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.Anywhere
import com.solvotia.player.ApiService
import com.solvotia.player.AuthHelpers
import com.solvotia.player.BoxsetActivity
import com.solvotia.player.BoxsetFeed
import com.solvotia.player.Feed
import com.solvotia.player.FeedType
import com.solvotia.player.Fixture
import com.solvotia.player.ItemData
import com.solvotia.player.MainActivity
import com.solvotia.player.R
import com.solvotia.player.Section
import com.solvotia.player.Utils
import com.solvotia.player.ViewAllActivity
import com.solvotia.player.analytics.Analytics
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Several click and callback paths cast context to MainActivity or AppCompatActivity, so it has to
 * be one of those at runtime. The category list is shared with the caller and can shrink here when
 * an empty fixtures feed is dropped.
 */
class HomeCategoryAdapter(private val context: Context?, private val category: ArrayList<Feed>?, val champKey: String="", val clickListener: ((position: Int) -> Unit)? ): RecyclerView.Adapter<CategoryViewHolder>() {

    val TAG = javaClass.simpleName
    /**
     * These are the paging values for the anywhere and favourite-team searches. Nothing in this
     * class changes them, so those requests always ask for page 0 with 20 items.
     */
    private var pageIndex: Int = 0
    private var pageSize: Int = 20

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_category,
            parent,
            false
        )
        // Each new row starts with its category layout hidden. Binding reveals it through
        // holderVisibility when its feed has something to show.
        view.findViewById<RelativeLayout>(R.id.layoutCategory).visibility = View.GONE
        return CategoryViewHolder(view)
    }

    /**
     * Collapses or restores a row by toggling layoutCategory and its height. Hiding saves the
     * current height into holder.cellHeight before zeroing it, and showing puts that height back.
     * For example, a row laid out at 300 and then hidden saves 300 and gets height 0; a later
     * visible call sets it to 300 again.
     */
    internal fun holderVisibility(holder: CategoryViewHolder, visible: Boolean) {
        val params = holder.layoutCategory?.layoutParams
        if (visible) {
            holder.layoutCategory?.visibility = View.VISIBLE
            params?.height = holder.cellHeight
        } else {
            holder.layoutCategory?.visibility = View.GONE
            // A row already collapsed keeps the height saved when it was first hidden
            if (params?.height != 0) holder.cellHeight = params?.height ?: 0
            params?.height = 0
        }
        // Reassigning the params makes the view lay out again, so the changed height takes effect.
        holder.layoutCategory?.layoutParams = params
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // Positions beyond the shared list are ignored, since the list can shrink after a fixtures
        // feed is removed.
        if (category == null || position >= category.size)
            return
        try {
            // The fetch callbacks below fill these, and the view-all listener reads them when
            // tapped. Until a row's data has arrived, that listener does nothing for non-fixture
            // rows.
            var feedContent: Serializable? = null
            var feedTitle: String? = null
            var feed = category[position]

            val filteredList = category.filter { it.feedType != FeedType.fav_team }

            // When getItemCount leaves out fav_team rows, adapter positions index the filtered
            // list instead. For example, with feeds [highlight, fav_team, anywhere] and no saved
            // favourite team the count is 2, so position 1 binds the anywhere feed rather than
            // fav_team.
            if(itemCount==filteredList.size && position <filteredList.size){
                feed=filteredList[position]
            }
            holder.txtName?.text = feed?.feedName
            // Every fetch callback compares this with its own feed and returns early if
            // RecyclerView has rebound the holder to another row in the meantime.
            holder.feed = feed

            val viewAllListener = View.OnClickListener {
                // The fixtures row switches MainActivity to another tab instead of opening a list
                // screen, so it works before any data has loaded.
                when (feed!!.feedType) {
                    FeedType.fixtures -> {
                        (context as MainActivity).changeTabMenu(R.id.action_item2)
                    }
                    else -> {
                        if (feedContent != null) {
                            val intent = Intent(context, ViewAllActivity::class.java)

                            intent.putExtra("feedContent", feedContent)
                            intent.putExtra("feedType", feed?.feedType?.name)
                            intent.putExtra("feedTitle", feedTitle)
                            intent.putExtra("champKey", champKey)

                            // Boxset and team feeds use 4, matching the code of their direct
                            // starts further down. Highlight rows pick 2 while a
                            // live event is held, 1 when no Anywhere item is held, and 3
                            // otherwise.
                            val requestCode = when (feed?.feedType) {
                                FeedType.team_feed -> 4
                                FeedType.fixtures -> 1
                                FeedType.boxset_feed -> 4
                                FeedType.highlight -> {
                                    when {
                                        Utils.lastLive != null -> {
                                            2
                                        }
                                        Utils.lastAnywhere==null -> {
                                            1
                                        }
                                        else -> {
                                            3
                                        }
                                    }
                                }
                                FeedType.anywhere -> 3
                                else -> 1
                            }

                            (context as MainActivity).startActivityForResult(
                                intent,
                                requestCode
                            )
                        }
                    }
                }
            }

            // The show-all text and the plus icon share this listener; the fav_team branch later
            // replaces it on both.
            holder.btnShowAll?.setOnClickListener(viewAllListener)
            holder.btnPlus?.setOnClickListener(viewAllListener)

            when (feed!!.feedType) {
                FeedType.fixtures -> {
                    holder.btnShowAll?.setText(R.string.fixtures_view_all)
                    holder.listItems?.layoutManager =
                        GridLayoutManagerWrapper(context, 1, LinearLayoutManager.VERTICAL, false)

                    // The fixtures row stays collapsed until the fetch shows it has at least one
                    // fixture.
                    holderVisibility(holder, false)
                    ApiService.getFixtures(feed!!.feedURL, fun(fixture: Fixture?) {
                        if (holder.feed !== feed) return
                        // A fetch made with no championship selected is also kept in Utils as the
                        // unfiltered fixture set, which the click handler hands to openFixture.
                        if (Utils.selectedChampionship <= 0) Utils.fixturesNoFilters = fixture

                        feedContent = fixture
                        feedTitle = feed!!.feedName

                        val adapter =
                            FixtureListAdapter(context, fixture, if (category != null && category.size == 1) -1 else 3, false, fun(fixturePosition, isLive) {
                                // A tap outside the fetched fixtures yields null rather than an
                                // index error, and openFixture receives that null.
                                val fixtureSelected = if (fixture?.fixtures != null && fixturePosition < fixture.fixtures!!.size)
                                     fixture.fixtures!![fixturePosition]
                                else
                                    null
                                Utils.openFixture(context, fixtureSelected, Utils.fixturesNoFilters, false, isLive)
                            })
                        holder.listItems?.adapter = adapter

                        if ((fixture?.fixtures?.size ?: 0) > 0) {
                            holderVisibility(holder, true)
                            setFadeAnimation(holder.itemView, 1000, true)
                        } else {
                            // An empty or failed fixtures feed is removed from the shared category
                            // list 2 seconds later, after the hidden row has been laid out, together
                            // with the removal's notice.
                            Handler().postDelayed({
                                (context as AppCompatActivity).runOnUiThread {
                                    // removeAll reports true only when a fixtures feed was
                                    // actually taken out, so a second delayed callback finds
                                    // nothing and sends no second notice. The notice uses the
                                    // position captured at bind time.
                                    if (category?.removeAll { it.feedType == FeedType.fixtures } == true) this.notifyItemRemoved(position)
                                }
                            }, 2000)
                        }
                    })
                }
                FeedType.team_feed -> {
                    // Team and boxset rows show their header and lay their items out in a single
                    // horizontal row.
                    holder.headerLayout?.visibility = View.VISIBLE

                    holder.listItems?.layoutManager =
                        GridLayoutManagerWrapper(context, 1, GridLayoutManager.HORIZONTAL, false)

                    ApiService.getTeamHighlights(feed!!.feedURL, fun(boxsetFeed: BoxsetFeed?) {
                        if (holder.feed !== feed) return

                        feedContent = boxsetFeed
                        // Team highlights come back as a BoxsetFeed, whose name becomes the
                        // view-all title.
                        feedTitle = boxsetFeed?.name

                        val adapter =
                            BoxsetListAdapter(context, boxsetFeed, feed!!.feedType, false, fun(idx: Int, holder: BoxsetViewHolder) {
                                val boxsetSelected = if (boxsetFeed?.boxsetItems != null && idx < boxsetFeed.boxsetItems.size)
                                    boxsetFeed.boxsetItems[idx]
                                else
                                    null

                                // The analytics screen name is derived from the boxset name: " My
                                // Team Stories " is trimmed, each space becomes an underscore and
                                // the result is lowercased, giving team_boxsets_my_team_stories.
                                boxsetSelected?.let { boxsetSelectedNN ->
                                    boxsetSelectedNN.name.trim().replace(" ", "_").lowercase()
                                        .also {
                                            "team_boxsets_$it".also { name ->
                                                Analytics.logScreen(context, name)
                                            }
                                        }
                                }

                                val intent = Intent(context, BoxsetActivity::class.java)
                                if (boxsetSelected != null) {
                                    intent.putExtra("boxsetItem", boxsetSelected)
                                }

                                // The four holder views are paired with transition names, so the
                                // started screen can animate them as shared elements if it uses
                                // matching names.
                                val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    context as AppCompatActivity,
                                    Pair(holder.imgFeedBackground, "animBackground"),
                                    Pair(holder.imgFeedLogo, "animLogo"),
                                    Pair(holder.txtFeedName, "animTitle"),
                                    Pair(holder.txtBackground, "animTitleBackground")
                                )
                                (context as MainActivity).startActivityForResult(intent, 4, optionsCompat.toBundle())
                            }
                        )
                        holder.listItems?.adapter = adapter
                        setFadeAnimation(holder.itemView, 1000, true)
                        // This is a one-shot request to open the team list. The flag is cleared
                        // first so later binds of this row do not reopen it. A throwaway Button
                        // then runs viewAllListener, which by now sees feedContent set and starts
                        // ViewAllActivity with request code 4.
                        if (Utils.autoTeamHighlightsOpen) {
                            Utils.autoTeamHighlightsOpen = false
                            Button(context).apply {
                                setOnClickListener(viewAllListener)
                                (context as MainActivity).runOnUiThread {
                                    performClick()
                                }
                            }
                        }
                    })
                }
                // Follows the team row's flow with the same endpoint and analytics prefix, but
                // without the automatic open.
                FeedType.boxset_feed -> {
                    holder.headerLayout?.visibility = View.VISIBLE

                    holder.listItems?.layoutManager =
                        GridLayoutManagerWrapper(context, 1, GridLayoutManager.HORIZONTAL, false)

                    ApiService.getTeamHighlights(feed!!.feedURL, fun(boxsetFeed: BoxsetFeed?) {
                        if (holder.feed !== feed) return

                        feedContent = boxsetFeed
                        feedTitle = boxsetFeed?.name

                        val adapter = BoxsetListAdapter(context, boxsetFeed, feed!!.feedType, false,
                            fun(idx: Int, holder: BoxsetViewHolder) {

                                val boxsetSelected = if (boxsetFeed?.boxsetItems != null && idx < boxsetFeed.boxsetItems.size)
                                    boxsetFeed.boxsetItems[idx]
                                else
                                    null

                                boxsetSelected?.let { boxsetSelectedNN ->
                                    boxsetSelectedNN.name.trim().replace(" ", "_").lowercase()
                                        .also {
                                            "team_boxsets_$it".also { name ->
                                                Analytics.logScreen(context, name)
                                            }
                                        }
                                }

                                val intent = Intent(context, BoxsetActivity::class.java)
                                if (boxsetSelected != null) {
                                    intent.putExtra("boxsetItem", boxsetSelected)
                                }

                                val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    context as AppCompatActivity,
                                    Pair(holder.imgFeedBackground, "animBackground"),
                                    Pair(holder.imgFeedLogo, "animLogo"),
                                    Pair(holder.txtFeedName, "animTitle"),
                                    Pair(holder.txtBackground, "animTitleBackground")
                                )
                                (context as MainActivity).startActivityForResult(intent, 4, optionsCompat.toBundle())

                            })
                        holder.listItems?.adapter = adapter
                        setFadeAnimation(holder.itemView, 1000, true)
                    })

                }
                FeedType.anywhere -> {

                    // This branch never sets feedContent, so the shared view-all listener stays
                    // inert for anywhere rows.
                    holder.headerLayout?.visibility = View.GONE

                    holder.listItems?.layoutManager =
                        GridLayoutManagerWrapper(context, 1, GridLayoutManager.VERTICAL, false)

                    holder.listItems?.setPadding(0,0,0,0)

                    // search is appended to feedURL directly, with none of the slash check done in
                    // the highlight branch.
                    ApiService.getAnywhereFeed("${feed!!.feedURL}search?pageIndex=$pageIndex&pageSize=$pageSize") { anywhere: Anywhere? ->
                        if (holder.feed !== feed) return@getAnywhereFeed
                        val adapter =
                            AnywhereListAdapter(context, anywhere, feed!!.feedURL,champKey, fun(idx: Int, itemSelected: ItemData?, section : Section?) {
                                Utils.openVideo(context, itemSelected, section)
                            })
                        holder.listItems?.adapter = adapter
                        setFadeAnimation(holder.itemView, 1000, true)
                    }
                }

                FeedType.fav_team -> {

                    // Favourite-team rows are configured only for signed-in users, and
                    // getItemCount counts them only when a favourite team is saved.
                    if(AuthHelpers.userLoggedIn()) {
                        holder.btnShowAll?.setTextColor(Color.WHITE)
                        holder.btnPlus?.setColorFilter(Color.WHITE)
                        holder.txtName?.setTextColor(Color.WHITE)
                        holder.listItems?.layoutManager =
                            GridLayoutManagerWrapper(context, 1, GridLayoutManager.HORIZONTAL, false)

                        holder.backgroundCategory?.setBackgroundResource(R.drawable.my_team_background_blue)

                        var urlTeams = ""

                        // The query is built from at most the first two saved teams, with each
                        // club name encoded except for colons. Teams Team A and Team B give
                        // query=((metaData.teams:Team%20A)%20OR%20(metaData.teams:Team%20B)); a
                        // single team gives query=(metaData.teams:Team%20A).
                        if ((Utils.LAST_FAV_TEAM?.size ?: 0) > 0) {
                            if ((Utils.LAST_FAV_TEAM?.size ?: 0) > 1) {
                                urlTeams += "query=((metaData.teams:" + Uri.encode(Utils.LAST_FAV_TEAM?.get(0)?.club_name, ":") +
                                        ")%20OR%20(metaData.teams:" + Uri.encode(Utils.LAST_FAV_TEAM?.get(1)?.club_name, ":") +
                                        "))"
                            } else {
                                urlTeams += "query=(metaData.teams:" + Uri.encode(Utils.LAST_FAV_TEAM?.get(0)?.club_name, ":") +
                                        ")"
                            }
                        }

                        // Results are sorted newest first by release date, page 0 of 20. With no
                        // saved team the query part is empty and the URL carries ?&sortBy=
                        // straight after the feed URL.
                        urlTeams = "${feed!!.feedURL}?$urlTeams&sortBy=publicationData.releaseFrom&sortOrder=desc&pageIndex=$pageIndex&pageSize=$pageSize"

                        ApiService.getSearchingFeed(urlTeams) { section: Section? ->
                            if (holder.feed !== feed) return@getSearchingFeed

                            // The returned section takes the row's feed name before it goes to the
                            // child adapter and the view-all screen.
                            section?.name = feed!!.feedName

                            val adapter = AnywhereSectionAdapter(
                                context,
                                section,
                                R.layout.list_item_anywhere,
                                urlTeams,
                                true
                            ) { idx, itemSelected ->
                                Utils.openVideo(
                                    context,
                                    itemSelected,
                                    section,
                                )
                            }

                            holder.listItems?.adapter = adapter
                            setFadeAnimation(holder.itemView, 1000, true)

                            // A failed search leaves nothing to show
                            val listener = View.OnClickListener {
                                if (feed != null && section != null) {
                                    val intent = Intent(context, ViewAllActivity::class.java)

                                    intent.putExtra("feedContent", section)
                                    intent.putExtra("feedType", feed!!.feedType.name)
                                    intent.putExtra("feedTitle", feed!!.feedName)
                                    // Unlike the shared listener, this one passes the built search
                                    // URL on to the view-all screen and uses request code 3.
                                    intent.putExtra("feedUrl", urlTeams)
                                    intent.putExtra("champKey", champKey)

                                    (context as MainActivity).startActivityForResult(intent, 3)
                                }
                            }

                            // These replace the shared view-all listener set earlier on this
                            // holder.
                            holder.btnShowAll?.setOnClickListener(listener)
                            holder.btnPlus?.setOnClickListener(listener)
                        }
                    }
                }
                FeedType.highlight ->{
                    holder.headerLayout?.visibility = View.GONE
                    holder.itemView.setPadding(0,0,0,0)
                    holder.listItems?.layoutManager =
                        GridLayoutManagerWrapper(context, 1, GridLayoutManager.VERTICAL, false)

                    holder.listItems?.setPadding(0,0,0,0)
                    // The hero row starts collapsed. A live-events carousel and an Anywhere
                    // carousel then load side by side, and both set this same list's adapter, so
                    // whichever result lands later is the one left showing.
                    holderVisibility(holder, false)

                    // Live events are read on the IO dispatcher, and the views are touched only
                    // after switching back to Main.
                    CoroutineScope(Dispatchers.IO).async {
                        val fixture = Utils.getLeagueLiveEvents(Utils.selectedChampionship)
                        Log.d(TAG, "HomeCategoryAdapter - FixtureList: ${fixture.total}")

                        withContext(Dispatchers.Main) {
                            if (holder.feed !== feed) return@withContext
                            // With no live events this path leaves the row untouched, so the
                            // Anywhere carousel decides what is shown.
                            if(fixture.total > 0) {
                                val adapter = CarouselAdapter(context, fixture, null, fun(idx) {
                                logHeroBanner("Live Hero Play Button", fixture.fixtures!![idx].name, "Live")
                                Utils.openFixture(context, fixture.fixtures!![idx], fixture, true, true)
                                })
                                holder.listItems?.adapter = adapter
                                holderVisibility(holder, true)
                                setFadeAnimation(holder.itemView, 1000, true)
                            }
                        }

                    }

                    var feedUrl = feed!!.feedURL
                    // This local pageSize shadows the field. It holds the configured hero page
                    // size, 5 when unset, or 1 when the URL is borrowed below.
                    var pageSize = Utils.config?.appSettings?.heroPageSize ?: 5
                    //region Definir para qual feed Anywhere irá
                    if (feed!!.feedURL.isEmpty()) {
                        // A hero feed with no URL borrows the first anywhere feed's URL and shows
                        // one item. first throws when the list holds no anywhere feed, and the
                        // outer catch then logs it, so only the live-events path runs.
                        category?.first { it.feedType == FeedType.anywhere }?.feedURL?.let { feedUrl = it }
                        pageSize = 1
                    }
                    //endregion
                    if (feedUrl.last() != '/')
                        feedUrl += "/"

                    if (feedUrl.isNotEmpty())
                        ApiService.getAnywhereFeed("$feedUrl" + "search?pageIndex=$pageIndex&pageSize=$pageSize") { anywhere: Anywhere? ->
                            if (holder.feed !== feed) return@getAnywhereFeed
                            val adapter = CarouselAdapter(context, null, anywhere, fun(idx) {
                                // Logs the tapped item's title and its core categories joined with
                                // commas (Goals and Highlights become "Goals, Highlights"), then
                                // opens that item from the first section.
                                logHeroBanner("Hero Play Button",
                                    anywhere?.sections?.first()?.itemData?.get(idx)?.metaData?.title,
                                    anywhere?.sections?.first()?.itemData?.get(idx)?.metaData?.corecategories?.joinToString(separator = ", "))
                                Utils.openVideo(context, anywhere?.sections?.first()?.itemData?.get(idx), anywhere?.sections?.first()) })
                            holder.listItems?.adapter = adapter
                            holderVisibility(holder, true)
                            setFadeAnimation(holder.itemView, 1000, true)
                        }

                }
                FeedType.sign_module -> {
                    // The sign-up row appears only for signed-out users; signed-in users get a
                    // collapsed, zero-height row.
                    if(!AuthHelpers.userLoggedIn()) {
                        holder.headerLayout?.visibility = View.GONE
                        holder.itemView.setPadding(0, 0, 0, 0)
                        holder.listItems?.layoutManager =
                            GridLayoutManagerWrapper(context, 1, GridLayoutManager.VERTICAL, false)
                        holder.listItems?.setPadding(0, 0, 0, 0)
                        // Hiding and then showing straight away records the current height, or
                        // keeps the saved one if the row was already collapsed, and puts it back
                        // visible.
                        holderVisibility(holder, false)
                        val adapter = SignModuleAdapter(context) {
                            // The tap is logged as a home-screen button before MainActivity moves
                            // to onboarding.
                            Analytics.logButton(context, "Sign In/Sign Up", false,"home")
                            (context as MainActivity).gotoOnboarding()
                        }
                        holder.listItems?.adapter = adapter
                        holderVisibility(holder, true)
                        setFadeAnimation(holder.itemView, 1000, true)
                    }
                    else{
                        holderVisibility(holder, false)
                    }
                }
            }
        }catch ( ex: java.lang.Exception){
            // Any exception while binding is logged and the row keeps whatever state it had
            // reached. Fetches or coroutines already started still deliver their results.
            Log.d(TAG,"Error onBindViewHolder: ${ex.localizedMessage}")
        }
    }


    /**
     * Makes the view visible and fades its alpha from 0 to 1 when show is true, or from 1 to 0
     * otherwise, over duration milliseconds. Every call in this adapter fades in.
     */
    internal fun setFadeAnimation(view: View, duration: Long, show: Boolean) {
        view.visibility = View.VISIBLE

        val anim = AlphaAnimation(if (show) 0F else 1F, if (show) 1F else 0F)
        anim.duration = duration

        view.startAnimation(anim)
    }

    /**
     * Every feed is counted only for a signed-in user with at least one saved favourite team;
     * otherwise fav_team feeds are left out. For example, 5 feeds including one fav_team give 5 or
     * 4. onBindViewHolder relies on this count to decide whether positions index the filtered
     * list.
     */
    override fun getItemCount(): Int {
        var filteredList = category?.filter { it.feedType != FeedType.fav_team }
        if(AuthHelpers.userLoggedIn()) {
            if (Utils.LAST_FAV_TEAM?.size ?: 0 > 0) {
                return category?.size ?: 0
            }
            else{
                return filteredList?.size ?: 0
            }
        }
        else return filteredList?.size ?: 0

    }

    /**
     * Sends a hero_banner analytics event tagged with the home screen name. A null title or
     * category is sent as an empty string.
     */
    fun logHeroBanner(buttonName: String, title: String?, category: String?) {
        Utils.run { Log.d(Utils.TAG, "LOG Hero Banner: $buttonName") }
        val bundle = Bundle()
        bundle.putString("button_name", buttonName ?: "")
        bundle.putString("video_title", title ?: "")
        bundle.putString("video_category", category ?: "")
        bundle.putString("screen_name", "home")

        Analytics.sendAnalytics(context, "hero_banner", bundle)
    }

}
