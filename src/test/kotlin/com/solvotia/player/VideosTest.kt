/*
 * Robolectric tests of text search on the videos tab, run on a screen of 411 by 1600 dp. Every
 * test boots with moreVideos data. northernVideos switches the tab from the southern league to the
 * northern one, waiting for a known title each time. The tests then search, scroll to load later
 * pages and check the adapter's item count.
 */
package com.solvotia.player

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class VideosTest {
    @Before fun boot() = Device.boot(moreVideos())
    @After fun shutdown() = Device.shutdown()

    /** The Videos tab moved to the Northern League (it opens on the second league); gives the tab's view. */
    private fun northernVideos(): View {
        val videos = Device.tab(R.id.action_item3).requireView()
        val items = videos.findViewById<RecyclerView>(R.id.listItems)
        // The league is switched only after the southern list is in, and the northern wait then
        // looks for a title of its own.
        Device.waitFor("Southern videos") { Device.find("Best saves of the cup", items) != null }
        videos.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(0).performClick()
        Device.waitFor("Northern videos") { Device.find("Top five goals of March", items) != null }
        return videos
    }

    @Test
    fun searchByTextPagesOnScrollingAndSaysWhenNothingIsFound() {
        Device.toMain()
        val videos = northernVideos()
        val items = videos.findViewById<RecyclerView>(R.id.listItems)
        val search = videos.findViewById<SearchView>(R.id.searchView)
        search.setQuery("CLIP", true)
        // 25 clips: a page of 20 and the "show more" footer
        Device.waitFor("first page") { items.adapter!!.itemCount == 21 && Device.find("Red Lions clip 25", items) != null }
        // Scrolling to the footer at position 20 asks for the next page; the 5 remaining clips
        // replace the footer, so 20 + 5 = 25.
        items.smoothScrollToPosition(20)
        Device.waitFor("second page") { items.adapter!!.itemCount == 25 }
        search.setQuery("no such video", true)
        Device.waitFor("No videos") { Device.find("No videos", videos) != null }
        // The empty result leaves no rows at all, not even the footer.
        assertEquals(0, items.adapter!!.itemCount)
    }

    @Test
    fun scrollStatesWhileAPageLoadsAskForItOnceAndAnAnswerAfterMainHasGoneIsDropped() {
        // Boots again with 60 clips, so each page of 20 still leaves more: 20 rows + footer = 21,
        // then 40 + footer = 41.
        Device.boot(moreVideos(60))
        val main = Device.toMain()
        val videos = northernVideos()
        val items = videos.findViewById<RecyclerView>(R.id.listItems)
        val search = videos.findViewById<SearchView>(R.id.searchView)
        search.setQuery("CLIP", true)
        Device.waitFor("first page") { items.adapter!!.itemCount == 21 && Device.find("Red Lions clip 60", items) != null }
        items.scrollToPosition(20)
        Device.idle()
        // At the bottom, the list settles and stops before the next page is in
        items.smoothScrollBy(0, 50)
        items.stopScroll()
        // Settling and stopping while the page is loading both ask for more; the count must reach
        // 41 and not go past it.
        Device.waitFor("second page") { items.adapter!!.itemCount == 41 }
        Thread.sleep(1000)
        Device.idle()
        // Still 41 after another second, so the second page was fetched only once.
        assertEquals(41, items.adapter!!.itemCount)

        search.setQuery("goal", true)
        // A search is left running while the activity is destroyed; the test passes if its late
        // answer throws nothing.
        Device.controllers[main]!!.pause().stop().destroy()
        Thread.sleep(1000)
        Device.idle()
    }
}
