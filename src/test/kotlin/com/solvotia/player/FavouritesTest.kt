/*
 * Robolectric tests of favourite videos and favourite teams. Favourite videos are checked through
 * the file that the app keeps under its files folder for this device's id. That file is read back
 * with Gson's JsonParser and can be seeded with entries copied from the catalogue's videos.json.
 * Favourite teams are read from the local server by fan code. Rows are swiped by calling the
 * list's ItemTouchHelper callback directly rather than by a touch gesture.
 */
package com.solvotia.player

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    // The favourites object as the storage stand-in keeps it
    private val stored get() = File(RuntimeEnvironment.getApplication().filesDir, "storage/media-bucket.example/preferites/${Utils.getUniquePsuedoID()}")

    /**
     * Gives the ids in stored order, since the file holds a JSON array of video objects that each
     * have an id.
     */
    private fun storedIds() = JsonParser.parseString(stored.readText()).asJsonArray.map { it.asJsonObject["id"].asString }

    /** Favourites kept on storage by an earlier session: the catalogue's videos [ids]. */
    private fun storedBefore(vararg ids: String) {
        val videos = JsonParser.parseString(File(Device.data, "videos.json").readText()).asJsonArray
        stored.parentFile!!.mkdirs()
        // Ids are written in the order given, so a test controls the list's order; an id not in
        // the catalogue makes first throw.
        stored.writeText(ids.map { id -> videos.first { it.asJsonObject["id"].asString == id } }.toString())
    }

    /** The guest's way back in after a restart: onboarding's "continue" (notifications were answered). */
    private fun restartToMain(): MainActivity {
        // boot resets only statics and the server, not the app's files, so favourites stored
        // earlier are still there.
        Device.boot()
        Device.launch()
        Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnContinue).performClick()
        return Device.until(MainActivity::class.java)
    }

    private fun openFavourites(main: MainActivity): FavouritesActivity {
        main.findViewById<View>(R.id.action_item5).performClick()
        // Goes to the More tab, then My profile, then Favourite videos, each found by its
        // localized label.
        Device.tapListed(main, main.getString(R.string.MORE_MYPROFILE))
        val profile = Device.until(MyProfileActivity::class.java)
        Device.tapListed(profile, profile.getString(R.string.MORE_FAVOURITE_VIDEOS))
        return Device.until(FavouritesActivity::class.java)
    }

    /** The fan's favourite teams as the server keeps them. */
    private fun savedTeams() =
        (URL("http://localhost/favteams/${Utils.FAV_TEAMS_FANCODE}").openConnection() as HttpURLConnection).run {
            setRequestProperty("Ocp-Apim-Subscription-Key", "test")
            inputStream.reader().readText()
        }

    /** What an ItemTouchHelper does when a row of [list] is swiped left past the threshold. */
    private fun swipeLeft(list: RecyclerView, position: Int) {
        // ItemTouchHelper adds itself to the list's item decorations when attached, so it is found
        // there, and single fails unless there is exactly one.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is private in ItemTouchHelper, so it is read by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // onSwiped is what the helper calls once a swipe passes the threshold, here with LEFT as
        // the direction.
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
    }

    @Test
    fun favouritesAddedInThePlayerAreListedAcrossARestart() {
        Device.tapListed(Device.toMain(), "Top five goals of March")
        Device.until(PlayerActivity::class.java).findViewById<View>(R.id.btnAddFavorites).performClick()
        // Adding from the player writes the file at once, so it holds just v02 after the first
        // session.
        assertEquals(listOf("v02"), storedIds())

        val main = restartToMain()
        Device.tapListed(main, "Blue Sharks coach on the title race")
        Device.until(PlayerActivity::class.java).findViewById<View>(R.id.btnAddFavorites).performClick()
        // v07 is appended after v02, so new favourites go to the end.
        assertEquals(listOf("v02", "v07"), storedIds())

        val favourites = openFavourites(main)
        Device.tapListed(favourites, "Top five goals of March")
        Device.next(PlayerActivity::class.java)
        // A checked toggle shows that the video played from the list is recognised as a favourite.
        assertTrue(Device.current!!.findViewById<CompoundButton>(R.id.btnAddFavorites).isChecked)
    }

    @Test
    fun swipeRemovesAFavouriteAndUndoPutsItBack() {
        storedBefore("v07", "v02", "v01")
        val favourites = openFavourites(Device.toMain())
        val list = favourites.findViewById<RecyclerView>(R.id.listFavourites)
        Device.waitFor("favourites listed") { list.childCount == 3 }

        // Swiping position 1 removes v02 from the middle, and the file is rewritten right away.
        swipeLeft(list, 1)
        assertEquals(listOf("v07", "v01"), storedIds())
        Device.tapListed(favourites, favourites.getString(R.string.favourites_undo))
        // Undo puts v02 back at its old place between v07 and v01, not at the end.
        assertEquals(listOf("v07", "v02", "v01"), storedIds())
        Device.waitFor("row back") { list.childCount == 3 }
    }

    @Test
    fun favouritesFragmentListsAndPlaysWhereMainHostsIt() {
        storedBefore("v02")
        val main = Device.toMain()
        // Hosts the favourites fragment in main's frame by hand, hiding home; commitNow makes its
        // view exist for the next line.
        main.supportFragmentManager.beginTransaction().hide(main.homeFragment).add(R.id.frame_layout, main.favouritesFragment).commitNow()
        val list = main.favouritesFragment.requireView().findViewById<RecyclerView>(R.id.listFavourites)
        Device.waitFor("favourite listed") { list.childCount == 1 }

        swipeLeft(list, 0)
        assertEquals(emptyList<String>(), storedIds())
        // With the last favourite gone, the empty-state text shows.
        assertTrue(main.favouritesFragment.requireView().findViewById<View>(R.id.txtNoFavourites).isShown)
        Device.tapListed(main, main.getString(R.string.favourites_undo))
        Device.tapListed(main, "Top five goals of March")
        Device.until(PlayerActivity::class.java)
        // A video opened from the hosted fragment must carry the favourites section title.
        assertEquals(main.getString(R.string.bn_favourites), (Device.current as PlayerActivity).sectionTitle)
    }

    @Test
    fun favouriteTeamsAreSavedForTheFanAndFillTheHomeRow() {
        val main = Device.toMain(R.id.btnLogin)
        // A fan with no favourite teams is asked for them
        val teams = Device.until(FavouriteTeamsActivity::class.java)
        for (team in listOf("Red Lions", "Blue Sharks", "Green Hawks")) {
            Device.tapListed(teams, team)
            Device.idle()
        }
        // The third pick brings up the alert_favourites message, and the assertions below show
        // that it is not kept.
        assertEquals(teams.getString(R.string.alert_favourites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        teams.findViewById<View>(R.id.btnDone).performClick()

        // The save reaches the server after Done, so the server is polled until it holds the
        // teams.
        Device.waitFor("teams saved") { "Blue Sharks" in savedTeams() }
        assertTrue("Red Lions" in savedTeams() && "Green Hawks" !in savedTeams())

        // Back on home, the "My team" row shows the two teams' videos
        Device.controllers[main]!!.pause().resume()
        // pick climbs to the view that sits directly in the home list, that is, the row whose own
        // listItems holds the team videos.
        val row = Device.listed(main, "My team") { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
        val videos = row.findViewById<RecyclerView>(R.id.listItems)
        // 7 items are expected in the row for the two saved teams together.
        Device.waitFor("team videos") { videos.adapter?.itemCount == 7 }
        assertTrue("Blue Sharks coach on the title race" in Device.texts(videos))
        assertFalse("Gold Stars 3-2 Black Bears: highlights" in Device.texts(videos))
    }

    @Test
    fun doneAfterTheTeamsFailedToLoadKeepsTheTeamsSaved() {
        // The config's team-fetch url is pointed at a path that the server does not have, so
        // loading the teams fails.
        Device.boot(Device.dataWith { it.replace("\"getUserFavTeamUrl\":\"http://localhost/favteams/\"", "\"getUserFavTeamUrl\":\"http://localhost/missing/\"") })
        Device.toMain(R.id.btnLogin)
        val teams = Device.until(FavouriteTeamsActivity::class.java)
        var saved = false
        // The teams are saved directly first, and Done after the failed load must not overwrite
        // them.
        ApiService.setFavouriteTeams(FavClubs(Utils.FAV_TEAMS_FANCODE, listOf(FavClub("13", "Green Hawks")))) { saved = it }
        Device.waitFor("teams saved") { saved }
        teams.findViewById<View>(R.id.btnDone).performClick()
        // Half a second of real time lets any save started by Done reach the server before it is
        // read.
        Thread.sleep(500)
        Device.idle()
        assertTrue("Green Hawks" in savedTeams())
    }
}
