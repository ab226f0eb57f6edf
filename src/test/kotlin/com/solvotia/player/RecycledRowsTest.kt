/*
 * Checks that an adapter's row keeps nothing from an earlier item when its holder is reused. Each
 * test builds an adapter over two items that differ in one respect. It binds one holder to the
 * first item and then to the second, and checks what the second item alone decides. Device is
 * booted and launched before every test and shut down after it. The RecyclerView made in boot is
 * only a parent for the holders.
 */
package com.solvotia.player

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.solvotia.player.adapters.AnywhereSectionAdapter
import com.solvotia.player.adapters.AnywhereSectionViewHolder
import com.solvotia.player.adapters.FavouritesAdapter
import com.solvotia.player.adapters.HomeCategoryAdapter
import com.solvotia.player.adapters.PartnersAdapter
import com.solvotia.player.adapters.TeamFilterAdapter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A list's row, bound to one item and then, scrolled out and back in, to another: it shows the second item as it is. */
@RunWith(RobolectricTestRunner::class)
class RecycledRowsTest {
    private lateinit var list: RecyclerView

    @Before fun boot() {
        Device.boot()
        Device.launch()
        // The list is never attached or scrolled here; it only gives the adapters a parent and an
        // activity context.
        list = RecyclerView(Device.until(OnboardingActivity::class.java)).apply { layoutManager = LinearLayoutManager(context) }
    }
    @After fun shutdown() = Device.shutdown()

    /** The catalogue's video [id], with its categories replaced by [categories] when given. */
    private fun video(id: String, categories: List<String>? = null): ItemData {
        // Reads the whole catalogue on every call and takes the first entry with the id; first
        // throws NoSuchElementException when none matches.
        val json = JsonParser.parseString(File(Device.data, "videos.json").readText()).asJsonArray.first { it.asJsonObject["id"].asString == id }.asJsonObject
        // Replacing metaData.corecategories in the JSON before conversion gives the ItemData
        // exactly the given list; emptyList makes a video with no categories.
        categories?.let { json.getAsJsonObject("metaData").add("corecategories", Utils.gson.toJsonTree(it)) }
        return Utils.gson.fromJson(json, ItemData::class.java)
    }

    /**
     * Makes one holder with the first position's view type and binds it twice, as RecyclerView
     * does when a scrolled-out row is reused. The second position's view type is never asked for,
     * so both positions must share a type.
     */
    private fun <H : RecyclerView.ViewHolder> rebind(adapter: RecyclerView.Adapter<H>, first: Int, then: Int): H =
        adapter.createViewHolder(list, adapter.getItemViewType(first)).also {
            adapter.bindViewHolder(it, first)
            adapter.bindViewHolder(it, then)
        }

    @Test
    fun aVideoRowShowsItsCategoriesAfterAVideoWithout() {
        val videos = arrayListOf(video("v01", emptyList()), video("v02"))
        // FavouritesAdapter gets no list in its constructor, so its rows are set here, before it
        // is made.
        Utils.listPreferites = videos
        // Row 0 has no categories and row 1 keeps its catalogue ones, so the section label hidden
        // by the first bind must be visible after the second.
        assertEquals(View.VISIBLE, rebind(FavouritesAdapter(list.context) {}, 0, 1).txtSection.visibility)
        val section = Section("s", "Latest", null, videos, null)
        // The same two videos again, through the section adapter with the favourites row layout;
        // the holder is cast to reach txtSection.
        val row = rebind(AnywhereSectionAdapter(list.context, section, R.layout.list_item_favourite, null) { _, _ -> }, 0, 1)
        assertEquals(View.VISIBLE, (row as AnywhereSectionViewHolder).txtSection.visibility)
    }

    @Test
    fun aTeamRowShowsItsLogoAfterATeamWithout() {
        // Team A has no logo URL and team B has one, so a logo hidden for A must show again for B.
        val teams = listOf(SingleFilter("A team", null, null, null, false, 1), SingleFilter("B team", "http://localhost/img/team-11.png", null, null, false, 2))
        assertEquals(View.VISIBLE, rebind(TeamFilterAdapter(list.context, teams, mutableListOf()) {}, 0, 1).imgIcon.visibility)
    }

    @Test
    fun aHomeRowShownAfterARowStillHiddenGetsItsHeight() {
        // The Northern League's rows for a guest: the top stories (hidden until they load), then sign-in
        val feeds = Utils.config!!.appSettings!!.appSections!![0].subSections!![0].feeds
        // Row 0 leaves the holder hidden; binding row 1 must give the category layout a height
        // other than 0 instead of keeping the first bind's.
        val row = rebind(HomeCategoryAdapter(list.context, ArrayList(feeds), "nl", null), 0, 1)
        assertNotEquals(0, row.layoutCategory!!.layoutParams.height)
    }

    @Test
    fun aPartnerRowWaitsForItsOwnTurnToShow() {
        val partners = List(30) { Partner("http://localhost/img/partner-$it.png", "") }
        // Bound first for the second partner (shown after 500 ms), then for the twenty-first (after 10 s)
        val row = rebind(PartnersAdapter(list.context, partners) {}, 1, 20)
        // One second is past the first bind's 500 ms but short of the second's 10 s, so a timer
        // left from the first bind must not show the row.
        Device.idle(1000)
        assertEquals(View.INVISIBLE, row.itemView.visibility)
    }
}
