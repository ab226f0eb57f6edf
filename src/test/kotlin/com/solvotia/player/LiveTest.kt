/*
 * Exercises the Live tab: its fixture list with a live state per row, polling that follows the
 * server, the team filter on Live and Videos, failing live checks, an event without a description,
 * and an empty league. A row's live state is read from the FixtureListAdapter's isLive list at the
 * holder's adapter position. Each holder is either a FixtureViewHolder or an EventViewHolder. A
 * test that restarts the content server keeps it in server, so shutdown stops it even after a
 * failed assertion.
 */
package com.solvotia.player

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.EventViewHolder
import com.solvotia.player.adapters.FixtureListAdapter
import com.solvotia.player.adapters.FixtureViewHolder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LiveTest {
    private var server: ContentServer? = null
    @Before fun boot() = Device.boot()
    @After fun shutdown() {
        server?.stop()
        Device.shutdown()
    }

    /**
     * The last MainActivity reached. It stays available while another screen is current.
     */
    private val main get() = Device.reached.last { it is MainActivity } as MainActivity
    private fun fixtures(live: View) = live.findViewById<RecyclerView>(R.id.listFixtures)
    private fun holders(list: RecyclerView) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    /**
     * Any holder that is not a FixtureViewHolder is cast to EventViewHolder, so a third holder
     * type makes this throw.
     */
    private fun fixtureOf(holder: RecyclerView.ViewHolder) = (holder as? FixtureViewHolder)?.fixtureElement ?: (holder as EventViewHolder).fixtureElement!!

    /** The listed fixtures by name, each with the live state that the list holds for it. */
    private fun states(list: RecyclerView): Map<String, Boolean> {
        // With no adapter yet, or one of another type, the result is an empty map, and polls
        // simply keep waiting.
        val adapter = list.adapter as? FixtureListAdapter ?: return emptyMap()
        // Keyed by name, so if two rows share a name only the last state is kept.
        return holders(list).associate { fixtureOf(it).name to adapter.isLive[it.adapterPosition] }
    }

    private fun row(list: RecyclerView, name: String) = holders(list).first { fixtureOf(it).name == name }

    /** The Live tab on the Northern League (it opens on the second league). */
    private fun northernLive(): View {
        Device.toMain()
        val live = Device.tab(R.id.action_item2).requireView()
        // The tab opens on Southern Cup. Its list is confirmed before the first league tab is
        // tapped.
        Device.waitFor("Southern fixtures") { "Cup final draw" in states(fixtures(live)) }
        live.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(0).performClick()
        Device.waitFor("Northern fixtures") { "Season launch" in states(fixtures(live)) }
        return live
    }

    /** Opens the team filter from [screen], lets [pick] choose, applies and hands the result back. */
    private fun filterTeams(screen: View, pick: TeamFilterActivity.() -> Unit) {
        // Captured before the filter screen becomes current, while main still resolves to the
        // activity that will get the result.
        val main = main
        screen.findViewById<View>(R.id.btnFilter).performClick()
        val filter = Device.until(TeamFilterActivity::class.java)
        filter.pick()
        filter.findViewById<View>(R.id.btnApplyFilters).performClick()
        // Robolectric does not deliver an activity result by itself, so the filter's result is
        // handed to main by hand and main is made current again.
        shadowOf(main).receiveResult(filter.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        Device.current = main
    }

    /**
     * Copies the sample data and rewrites its fixtures file with change.
     */
    private fun dataWithFixtures(change: (String) -> String) =
        Device.dataWith { it }.also { File(it, "fixtures.json").apply { writeText(change(readText())) } }

    @Test
    fun liveListsTheLeaguesFixturesWithTheirLiveStateAndOpensOne() {
        val list = fixtures(northernLive())
        Device.waitFor("live states") {
            // Of the four Northern fixtures, only Red Lions v Blue Sharks reports live.
            states(list) == mapOf("Season launch" to false, "Blue Sharks v Green Hawks" to false, "Red Lions v Blue Sharks" to true, "Green Hawks v Red Lions" to false)
        }
        assertTrue((row(list, "Red Lions v Blue Sharks") as FixtureViewHolder).imgFeaturedIcon.isShown)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities started earlier, so the next read returns the one this tap starts.
        while (app.nextStartedActivity != null) continue
        row(list, "Red Lions v Blue Sharks").itemView.performClick()
        app.nextStartedActivity.let {
            assertEquals(UpcomingActivity::class.java.name, it.component!!.className)
            // The tapped fixture travels as a serialized FixtureElement: 101 is the live match,
            // and 107 is the event that opens the event screen.
            assertEquals(101L, (it.getSerializableExtra("fixture") as FixtureElement).id)
            assertTrue(it.getBooleanExtra("isLive", false))
        }
        row(list, "Season launch").itemView.performClick()
        app.nextStartedActivity.let {
            assertEquals(UpcomingEventActivity::class.java.name, it.component!!.className)
            assertEquals(107L, (it.getSerializableExtra("fixture") as FixtureElement).id)
        }
    }

    @Test
    fun liveStateAndBadgeFollowTheServerAtItsPollingFrequency() {
        // Lowers the polling frequency from 30 to 1, so the checks repeat within the waits.
        val everySecond = { s: String -> s.replace("\"pollingFrequency\":30", "\"pollingFrequency\":1") }
        Device.boot(dataWithFixtures(everySecond))
        val list = fixtures(northernLive())
        val badge = main.findViewById<View>(R.id.navigation).findViewById<TextView>(R.id.notificationsBadgeTextView)
        Device.waitFor("101 live, badge shown") { states(list)["Red Lions v Blue Sharks"] == true && badge.isShown }
        // Right after a check of 101 has answered (it redraws the date), the server puts the match back an hour
        val date = (row(list, "Red Lions v Blue Sharks") as FixtureViewHolder).txtLive
        val drawn = date.text
        // Compares by identity, so a redraw with the same words still counts as a check that has
        // answered.
        Device.waitFor("a check of 101") { date.text !== drawn }
        Device.shutdown()
        // The booted server is stopped, and a new one serves 101 starting 60 minutes ahead instead
        // of 30 minutes behind, so the next poll reports it as not live.
        server = ContentServer(dataWithFixtures { everySecond(it).replaceFirst("\"startOffsetMinutes\":-30", "\"startOffsetMinutes\":60") }).start()
        Device.waitFor("101 not live") { states(list)["Red Lions v Blue Sharks"] == false }
        Device.waitFor("badge hidden") { !badge.isShown }
    }

    @Test
    fun teamFilterNarrowsLiveAndVideosAndResetClearsIt() {
        val live = northernLive()
        val list = fixtures(live)
        filterTeams(live) { Device.tapRow("Blue Sharks") }
        Device.waitFor("Blue Sharks fixtures") { states(list).keys == setOf("Blue Sharks v Green Hawks", "Red Lions v Blue Sharks") }
        // The badge shows how many teams are chosen.
        assertEquals(listOf("1"), Device.texts(live.findViewById(R.id.filterBadge)))
        filterTeams(live) { findViewById<View>(R.id.btnResetFilters).performClick() }
        Device.waitFor("all fixtures") { states(list).size == 4 }
        assertFalse(Device.texts(live.findViewById(R.id.filterBadge)).isNotEmpty())

        val videos = Device.tab(R.id.action_item3).requireView()
        val items = videos.findViewById<RecyclerView>(R.id.listItems)
        Device.waitFor("Southern videos") { Device.find("Best saves of the cup", items) != null }
        // The first tab switches Videos from Southern Cup to the Northern League before the filter
        // is applied.
        videos.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(0).performClick()
        Device.waitFor("Northern videos") { Device.find("Top five goals of March", items) != null }
        filterTeams(videos) { Device.tapRow("Green Hawks") }
        // Filtering on Green Hawks narrows Videos to four items, its goal of the season among
        // them.
        Device.waitFor("Green Hawks videos") { items.adapter!!.itemCount == 4 && Device.find("Green Hawks goal of the season", items) != null }
    }

    @Test
    fun rowsShowWhenTheirLiveCheckFailsOrAnEventHasNoDescription() {
        Device.boot(dataWithFixtures {
            // Both live checks point at a missing path, and the event's description is removed.
            it.replace("islive/101", "islive/missing").replace("islive/107", "islive/missing")
                .replace("\"description\":\"The Northern League season launch show.\",", "")
        })
        val list = fixtures(northernLive())
        // A fixed idle is used, because every row must stay not live and there is no change to
        // wait for.
        Device.idle(2000)
        assertEquals(mapOf("Season launch" to false, "Blue Sharks v Green Hawks" to false, "Red Lions v Blue Sharks" to false, "Green Hawks v Red Lions" to false), states(list))
        // Without a description, the event row still shows its title.
        assertEquals("Season launch", (row(list, "Season launch") as EventViewHolder).txtEventTitle.text.toString())
    }

    @Test
    fun aLeagueWithoutFixturesSaysSo() {
        // Makes the Archive league visible. It is then reached as the tab at index 2.
        Device.boot(Device.dataWith { it.replace("{\"visible\":false,\"name\":\"Archive\"", "{\"visible\":true,\"name\":\"Archive\"") })
        Device.toMain()
        val live = Device.tab(R.id.action_item2).requireView()
        Device.waitFor("Southern fixtures") { "Cup final draw" in states(fixtures(live)) }
        live.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(2).performClick()
        Device.waitFor("no fixtures") { Device.find(live.context.getString(R.string.no_fixtures), live) != null }
        assertEquals(0, fixtures(live).adapter!!.itemCount)
    }
}
