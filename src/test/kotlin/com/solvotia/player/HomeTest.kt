/*
 * Checks the home screen's rows for each league, the live hero carousel, the signed-in and
 * favourite-team rows, and paging on the view-all and boxset screens, all against the local
 * content server that Device boots with sample data. Data variants are made by copying the sample
 * folder through Device.dataWith, editing its JSON text and booting with the copy. Some tests stop
 * the server partway through and start ContentServer on edited data, to change what the app sees
 * next. Rows are found by their visible text, and waits poll until the asynchronous loads land.
 * The tall screen qualifier keeps more rows attached, and only attached children can be found.
 */
package com.solvotia.player

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvotia.player.adapters.AnywhereSectionAdapter
import com.solvotia.player.adapters.CarouselAdapter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ContentServer

/** The sample data plus [count] (25) Red Lions clips in the Northern League, for lists longer than a page (20). */
internal fun moreVideos(count: Int = 25): File = Device.dataWith { it }.also { dir ->
    val clips = (1..count).joinToString(",") { n ->
        """{"id":"c$n","mediaData":{"mediaType":"video","entryId":"0_c$n","entryStatus":"READY","thumbnailUrl":"http://localhost/img/c$n/"},""" +
            """"metaData":{"title":"Red Lions clip $n","body":"","contenttags":["northern"],"teams":["Red Lions"],"tags":["clip"],"VideoDuration":60,"corecategories":["Clips"],"people":[],"tvshowcategories":[]},""" +
            """"publicationData":{"createdAt":"2025-02-01T10:00:00","updatedAt":"2025-02-01T10:00:00","released":true,"releaseFrom":"2025-02-${"%02d".format(n)}T10:00:00","releaseTo":"2030-01-01T00:00:00"}}"""
    }
    // Removes the closing bracket of the videos array, appends the clips and closes the array
    // again. Clip n is released on day n, zero-padded to two digits, so 25 clips fill more than
    // one page of the Northern League.
    File(dir, "videos.json").apply { writeText(readText().trimEnd().removeSuffix("]") + ",$clips]") }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HomeTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /**
     * Read on every access, because the current activity and its views change from step to step.
     */
    private val home get() = Device.current!!.findViewById<View>(R.id.listCategory)
    private fun tabs() = Device.current!!.findViewById<RecyclerView>(R.id.listChampionship)

    /** The home row headed [name]. */
    private fun row(name: String): View? = (home as RecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.txtName)?.text?.toString() == name }
    }

    /** The title of the live fixture that the hero carousel shows, once it shows one. */
    private fun liveHero(): String {
        var title: String? = null
        Device.waitFor("live hero") {
            val list = home as RecyclerView
            // Takes the first row whose nested list uses a CarouselAdapter with live events, and
            // reads the title of that list's first child. The wait repeats until such a row exists
            // and has laid out a child.
            title = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<RecyclerView>(R.id.listItems) }
                .firstOrNull { (it.adapter as? CarouselAdapter)?.liveEvents != null }
                ?.let { it.getChildAt(0)?.findViewById<TextView>(R.id.txtTitle)?.text?.toString() }
            title != null
        }
        return title!!
    }

    @Test
    fun homeShowsTheVisibleLeaguesAndTheChosenLeaguesRows() {
        Device.toMain()
        // Only visible leagues become tabs, in config order.
        assertEquals(listOf("NORTHERN LEAGUE", "SOUTHERN CUP"), Device.texts(tabs()))
        for (text in listOf("Sign in / Sign up", "Fixtures", "Red Lions", "Blue Sharks", "Latest", "Goals", "Interviews", "Teams", "Green Hawks"))
            Device.waitFor(text) { Device.find(text, home) != null }
        assertEquals("Red Lions v Blue Sharks", liveHero())
        // The second tab switches home to the Southern Cup rows. Northern-only rows such as Goals
        // and Teams must then be gone.
        tabs().getChildAt(1).performClick()
        for (text in listOf("Gold Stars", "Cup Classics", "Road to the Final", "Highlights", "Best saves of the cup"))
            Device.waitFor(text) { Device.find(text, home) != null }
        assertEquals("Black Bears v Gold Stars", liveHero())
        assertNull(Device.find("Goals", home))
        assertNull(Device.find("Teams", home))
    }

    @Test
    fun signedInHomeHasNoSignInModuleAndPullToRefreshBringsTheFavouriteTeamRow() {
        Device.toMain(R.id.btnLogin)
        Device.waitFor("rows") { Device.find("Latest", home) != null }
        assertNull(Device.find("Sign in / Sign up", home))
        assertNull(Device.find("My team", home))
        var saved = false
        // The save runs asynchronously, and its callback flag is polled before the pull, so the
        // refresh reads the saved team.
        ApiService.setFavouriteTeams(FavClubs(Utils.FAV_TEAMS_FANCODE, listOf(FavClub("13", "Green Hawks")))) { saved = it }
        Device.waitFor("teams saved") { saved }
        // A refresh builds a new adapter rather than updating the old one. The assertNotSame at
        // the end checks this against the reference kept here.
        val before = (home as RecyclerView).adapter
        pullDown(Device.current!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        Device.waitFor("favourite team row") { Device.find("My team", home) != null }
        Device.waitFor("its videos") { Device.find("Green Hawks goal of the season", home) != null }
        assertNotSame(before, (home as RecyclerView).adapter)
    }

    @Test
    fun viewAllListsTheWholeSectionAndShowMoreLoadsTheNextPage() {
        Device.boot(moreVideos())
        Device.toMain()
        Device.waitFor("Latest row") { Device.find("Latest", home) != null }
        var row = Device.find("Latest", home)!!
        // Climbs from the title view through its parents until reaching the row view that holds
        // the Show all button.
        while (row.findViewById<View>(R.id.btnShowAll) == null) row = row.parent as View
        row.findViewById<View>(R.id.btnShowAll).performClick()
        val all = Device.until(ViewAllActivity::class.java)
        assertEquals("Latest", all.findViewById<TextView>(R.id.txtTitle).text.toString())
        val list = all.findViewById<RecyclerView>(R.id.listItems)
        // At first the adapter holds a single page. The count after Show more shows that a second
        // page was appended.
        assertEquals(21, list.adapter!!.itemCount)
        showMore(list)
        Device.waitFor("33 videos") { list.adapter!!.itemCount == 33 }
        assertEquals(33, (list.adapter as AnywhereSectionAdapter).itemCount)
    }

    @Test
    fun boxsetListsItsFeedAndShowMoreLoadsTheNextPage() {
        Device.boot(moreVideos())
        Device.toMain()
        Device.tapRow("Red Lions") { row("Teams") }
        val boxset = Device.until(BoxsetActivity::class.java)
        assertEquals("Red Lions", boxset.findViewById<TextView>(R.id.txtTitle).text.toString())
        val list = boxset.findViewById<RecyclerView>(R.id.listItems)
        Device.waitFor("first page") { list.adapter?.itemCount == 21 }
        showMore(list)
        Device.waitFor("29 videos") { list.adapter!!.itemCount == 29 }
    }

    @Test
    fun liveHeroFollowsTheVisibleLeagueWhenAHiddenOneComesFirst() {
        Device.boot(Device.dataWith {
            // Inserts a hidden league ahead of the first section's other leagues. The hero must
            // follow the first visible league, not the first one in the list.
            it.replaceFirst("\"subSections\":[", "\"subSections\":[{\"visible\":false,\"name\":\"Hidden\",\"id\":9,\"slug\":\"hidden\"," +
                "\"shortname\":\"HD\",\"search_competition_key\":\"hidden\",\"logo\":\"\",\"searchURL\":\"http://localhost/search\"," +
                "\"feeds\":[{\"feedName\":\"Fixtures\",\"feedURL\":\"http://localhost/fixtures?q=competition.id:9\",\"feedType\":\"fixtures\"}]},")
        })
        Device.toMain()
        assertEquals("Red Lions v Blue Sharks", liveHero())
        tabs().getChildAt(1).performClick()
        Device.waitFor("Southern rows") { Device.find("Cup Classics", home) != null }
        assertEquals("Black Bears v Gold Stars", liveHero())
    }

    @Test
    fun showMoreForASectionThatTheFeedNoLongerHasAddsNothing() {
        val data = moreVideos()
        Device.boot(data)
        Device.toMain()
        Device.waitFor("Latest row") { Device.find("Latest", home) != null }
        var row = Device.find("Latest", home)!!
        while (row.findViewById<View>(R.id.btnShowAll) == null) row = row.parent as View
        row.findViewById<View>(R.id.btnShowAll).performClick()
        val list = Device.until(ViewAllActivity::class.java).findViewById<RecyclerView>(R.id.listItems)
        // The feed is edited on the server: its Latest section goes
        Device.shutdown()
        File(data, "feeds.json").apply { writeText(readText().replace("\"northern-latest\"", "\"northern-newest\"")) }
        // The new server serves the edited copy, while the view-all screen that is still open asks
        // for the section by its old name.
        val server = ContentServer(data).start()
        try {
            showMore(list)
            // A fixed sleep lets the page request come back. The count must stay at 21, so there
            // is no change to wait for.
            Thread.sleep(1000)
            Device.idle()
            assertEquals(21, list.adapter!!.itemCount)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aBoxsetWhoseFeedFailsSaysItHasNoVideos() {
        val data = Device.dataWith { it }
        // Points the Red Lions boxset at a feed path the server does not have, so its load fails.
        File(data, "boxsets.json").apply { writeText(readText().replace("feeds/team-11/", "feeds/no-such-team/")) }
        Device.boot(data)
        Device.toMain()
        Device.tapRow("Red Lions") { row("Teams") }
        val boxset = Device.until(BoxsetActivity::class.java)
        Device.waitFor("No videos") { boxset.findViewById<TextView>(R.id.txtName).text.toString() == "No videos" }
    }

    @Test
    fun aFailingFixturesFeedLeavesItsRowOutAndPullToRefreshReloadsALeagueScrolledOutOfTheTabs() {
        // Twelve extra visible leagues, numbered 4 to 15, go before Southern Cup, so the tab strip
        // is long enough to scroll its first tab out of view.
        val leagues = (4..15).joinToString("") { n ->
            "{\"visible\":true,\"name\":\"League $n\",\"id\":$n,\"slug\":\"l$n\",\"shortname\":\"L$n\",\"search_competition_key\":\"l$n\"," +
                "\"logo\":\"\",\"searchURL\":\"http://localhost/search\",\"feeds\":[]},"
        }
        Device.boot(Device.dataWith {
            // Sends the Northern fixtures feed to a missing path, so that load fails.
            it.replace("http://localhost/fixtures?limit=20&q=competition.id:1", "http://localhost/missing")
                .replace("{\"visible\":true,\"name\":\"Southern Cup\"", leagues + "{\"visible\":true,\"name\":\"Southern Cup\"")
        })
        Device.toMain()
        Device.waitFor("rows") { Device.find("Latest", home) != null }
        // Idles long enough for the failed fixtures load to finish before checking that its row is
        // absent.
        Device.idle(2500)
        assertNull(Device.find("Fixtures", home))

        // Once scrolled, the Northern League tab has no view holder. The refresh must still reload
        // that selected league without its tab view.
        tabs().scrollToPosition(13)
        Device.idle()
        assertNull(tabs().findViewHolderForAdapterPosition(0))
        val before = (home as RecyclerView).adapter
        pullDown(Device.current!!.findViewById(R.id.swipeRefreshLayout))
        Device.waitFor("Northern League reloaded") { (home as RecyclerView).adapter !== before }
    }

    /** A pull on the list: its spinner's end (an animation that never ends here, as nothing draws) calls the listener. */
    private fun pullDown(view: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(view) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun showMore(list: RecyclerView) {
        // Scrolling to the last item binds the Show more entry, which is then awaited and tapped.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Device.waitFor("Show more") { Device.find("Show more", list) != null }
        Device.find("Show more", list)!!.performClick()
    }
}
