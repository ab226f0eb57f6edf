/*
 * Robolectric tests of PlayerActivity and its Kaltura player view. They check the entry, partner,
 * uiConf and ks the view is configured with, the sign-in and upgrade offers before playback, the
 * failing calls, the side and live lists, autoplay, rotation, the Wi-Fi-only setting and casting.
 * The kaltura, text and shown helpers read Device.current on every call, so after Device.next
 * reaches a new player they refer to it. Tests that need other data edit files in a copy from
 * Device.dataWith and boot with that copy before reaching MainActivity. play and watchLive bring a
 * test from the main lists to a player.
 */
package com.solvotia.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connectsdk.discovery.DiscoveryManager
import com.google.gson.JsonParser
import com.kaltura.playersdk.PlayerViewController
import com.solvotia.player.utils.Casting
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /**
     * Some waits call this with safe calls, because the current screen may not hold the player
     * view yet.
     */
    private val kaltura get() = Device.current!!.findViewById<PlayerViewController>(R.id.player)
    private fun text(id: Int) = Device.current!!.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = Device.current!!.findViewById<View>(id).isShown

    /** From the main screen's list (Home rows, Live) to the player playing [title]; gives the player. */
    private fun play(main: MainActivity, title: String): PlayerActivity {
        // The helper returns only once mediaControl reports playing, so callers can read the
        // config and lists straight away.
        Device.tapListed(main, title)
        val player = Device.until(PlayerActivity::class.java)
        Device.waitFor("playback") { kaltura?.mediaControl?.isPlaying == true }
        return player
    }

    /** Taps the listed fixture showing [text] once its live check has marked it live, then its Watch live. */
    private fun watchLive(main: MainActivity, text: String) {
        // This starts at the listed view that shows the text and climbs parents to the view whose
        // parent is the RecyclerView, which is the whole fixture row.
        val row = Device.listed(main, text) { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
        Device.waitFor("$text live") {
            // Either sign counts as live: the featured icon showing, or the live-now text in the
            // row's live label.
            row.findViewById<View>(R.id.imgFeaturedIcon).isShown || row.findViewById<TextView>(R.id.txtLive).text.toString() == main.getString(R.string.live_now)
        }
        row.performClick()
        Device.until(UpcomingActivity::class.java).findViewById<View>(R.id.btnWatchLive).performClick()
    }

    @Test
    fun memberUpgradesToWatchMembersOnlyVideo() {
        val main = Device.toMain(R.id.btnLogin)
        Device.tapListed(main, "Full match: Blue Sharks v Green Hawks")
        val player = Device.until(PlayerActivity::class.java)
        Device.waitFor("upgrade offer") { shown(R.id.btnUpgrade) }
        assertEquals(player.getString(R.string.msg_ks_1), text(R.id.txtMessage))
        // A member is already signed in, so only the upgrade offer appears, not the sign-in
        // layout.
        assertFalse(shown(R.id.signLayout))

        player.findViewById<View>(R.id.btnUpgrade).performClick()
        Device.waitFor("playback") { kaltura.mediaControl.isPlaying }
        // Videos use uiConf 1001 here, while the live fixtures below use 1002.
        with(kaltura.config) {
            assertEquals("0_v05", entryId)
            assertEquals("100", partnerId)
            assertEquals("1001", uiConfId)
            // The decoded ks must begin with the signed-in user and the entry id; what follows is
            // not checked.
            assertTrue(String(Base64.getDecoder().decode(ks)).startsWith("fan1:0_v05:"))
        }
        assertFalse(shown(R.id.btnUpgrade))
    }

    @Test
    fun guestSignsInFromThePlayerToWatch() {
        val main = Device.toMain()
        Device.tapListed(main, "Blue Sharks coach on the title race")
        val player = Device.until(PlayerActivity::class.java)
        Device.waitFor("sign-in offer") { shown(R.id.signLayout) }
        assertEquals(player.getString(R.string.msg_ks_0), text(R.id.txtMessage))
        assertTrue(shown(R.id.btnSignin) && shown(R.id.btnSignup))
        // A guest gets the sign-in offer instead, and nothing plays until they sign in.
        assertFalse(kaltura.mediaControl.isPlaying)

        // Signing in from the player plays the same video on the same screen, so Device.next is
        // not needed.
        player.findViewById<View>(R.id.btnSignin).performClick()
        Device.waitFor("playback") { kaltura.mediaControl.isPlaying }
        assertEquals("0_v07", kaltura.config.entryId)
        assertFalse(shown(R.id.signLayout))
    }

    @Test
    fun failingKsCallShowsTheErrorAndPlaysNothing() {
        // The ks address is moved to another path, which makes the ks request fail.
        Device.boot(Device.dataWith { it.replace("http://localhost/ks", "http://localhost/ks-gone") })
        Device.tapListed(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        val player = Device.until(PlayerActivity::class.java)
        Device.waitFor("error message") { shown(R.id.txtMessage) }
        assertEquals(player.getString(R.string.msg_ks_error), text(R.id.txtMessage))
        // After that failure no offer shows and the player stays idle.
        assertFalse(shown(R.id.signLayout) || shown(R.id.btnUpgrade) || kaltura.mediaControl.isPlaying)
    }

    @Test
    fun failingUpgradeSaysSoAndKeepsTheOffer() {
        // The upgrade address is moved the same way. The offer must survive the failure alert
        // below.
        Device.boot(Device.dataWith { it.replace("http://localhost/upgrade", "http://localhost/upgrade-gone") })
        Device.tapListed(Device.toMain(R.id.btnLogin), "Full match: Blue Sharks v Green Hawks")
        val player = Device.until(PlayerActivity::class.java)
        Device.waitFor("upgrade offer") { shown(R.id.btnUpgrade) }
        player.findViewById<View>(R.id.btnUpgrade).performClick()
        Device.waitFor("upgrade alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(player.getString(R.string.upgrade_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(shown(R.id.btnUpgrade))
        assertFalse(kaltura.mediaControl.isPlaying)
    }

    @Test
    fun liveFixtureFromLiveTabPlaysWithTheFixturesPlayer() {
        // The property chooses the signed-in user, as the ks prefix checked below shows. The
        // finally block clears it so that later tests sign in as before.
        System.setProperty("msal.user", "user-ann")
        try {
            val main = Device.toMain(R.id.btnLogin)
            main.findViewById<View>(R.id.action_item2).performClick()
            watchLive(main, "Semi-final")
            Device.until(PlayerActivity::class.java)
            Device.waitFor("playback") { kaltura.mediaControl.isPlaying }
        } finally {
            System.clearProperty("msal.user")
        }
        // These checks run after the property is cleared; the config was set while it still held.
        assertEquals("0_f105", kaltura.config.entryId)
        assertEquals("1002", kaltura.config.uiConfId)
        assertTrue(String(Base64.getDecoder().decode(kaltura.config.ks)).startsWith("user-ann:0_f105:"))
        assertEquals("Black Bears v Gold Stars", text(R.id.txtTitle))
    }

    @Test
    fun anAudioOnlyFixturePickedFromTheDrawerOpensAndEachScreenTakesItsBadgeListenerAlong() {
        // Matchday 27 is live too, with only an audio stream
        val data = Device.dataWith { it }
        // In the copy's fixtures file, the fixture starting 2880 minutes before is moved to 10
        // minutes before, and the video stream of entry 0_f103 becomes an audio stream.
        File(data, "fixtures.json").apply {
            writeText(readText().replace("\"startOffsetMinutes\":-2880", "\"startOffsetMinutes\":-10")
                .replace("{\"mediaType\":\"video\",\"entryId\":\"0_f103\"", "{\"mediaType\":\"audio\",\"entryId\":\"0_f103\""))
        }
        Device.boot(data)
        val main = Device.toMain(R.id.btnLogin)
        watchLive(main, "Matchday 28")
        val first = Device.until(PlayerActivity::class.java)
        Device.waitFor("live tray") { shown(R.id.layoutItemsList) }
        // The live panel has its own button. The other live fixture is picked from its list.
        first.findViewById<View>(R.id.btnOpenPanelLive).performClick()
        Device.tapListed(first, "Matchday 27")
        // Device.next waits for a second PlayerActivity. The first one stays alive until it is
        // destroyed below.
        val second = Device.next(PlayerActivity::class.java)
        assertEquals("Blue Sharks v Green Hawks", text(R.id.txtTitle))

        // The system destroys the finished player, later the second one too, and main is made again (a rotation)
        Device.controllers[first]!!.pause().stop().destroy()
        // Once the first player is destroyed, main and the second player remain, which gives two
        // listeners. After the second player is destroyed and main is recreated, one listener is
        // left. This only holds if a destroyed screen removes its own listener.
        assertEquals(2, Utils.refreshLiveBadgeListener.size)
        Device.controllers[second]!!.pause().stop().destroy()
        Device.controllers[main]!!.recreate()
        assertEquals(1, Utils.refreshLiveBadgeListener.size)
    }

    @Test
    fun aVideoOpenedWithoutItsSectionPlays() {
        val main = Device.toMain(R.id.btnLogin)
        // The video is read straight from videos.json and opened with a null section, which is the
        // case the test name covers.
        val video = JsonParser.parseString(File(Device.data, "videos.json").readText()).asJsonArray.first { it.asJsonObject["id"].asString == "v02" }
        Utils.openVideo(main, Utils.gson.fromJson(video, ItemData::class.java), null)
        Device.until(PlayerActivity::class.java)
        Device.waitFor("playback") { kaltura.mediaControl.isPlaying }
        assertEquals("0_v02", kaltura.config.entryId)
    }

    @Test
    fun sideListAndAutoplayOpenTheSectionsVideos() {
        val player = play(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        assertEquals("Latest", text(R.id.txtPanelTitle))
        // The side list holds the whole Latest section, eight rows in the default data.
        assertEquals(8, player.findViewById<RecyclerView>(R.id.listItems).adapter!!.itemCount)

        // Autoplay on, then the stand-in reports the media ended: the section's next video plays
        player.findViewById<View>(R.id.switchAutoplay).performClick()
        kaltura.sendNotification("playerPlayEnd", null)
        // The next video opens as a new PlayerActivity, so the test waits with Device.next rather
        // than on the same screen.
        Device.next(PlayerActivity::class.java)
        Device.waitFor("next video") { kaltura?.mediaControl?.isPlaying == true }
        assertEquals("Top five goals of March", text(R.id.txtTitle))
        assertEquals("0_v02", kaltura.config.entryId)

        // A tap in the side list plays that video
        Device.current!!.findViewById<View>(R.id.btnOpenPanel).performClick()
        // Picking from the side list also starts a new PlayerActivity, which the helpers then read
        // through Device.current.
        Device.tapListed(Device.current!!, "Red Lions 2-1 Blue Sharks: highlights")
        Device.next(PlayerActivity::class.java)
        Device.waitFor("picked video") { kaltura?.mediaControl?.isPlaying == true }
        assertEquals("0_v01", kaltura.config.entryId)
    }

    @Test
    fun liveDrawerListsTheLeaguesLiveFixtures() {
        val main = Device.toMain(R.id.btnLogin)
        watchLive(main, "Matchday 28")
        Device.until(PlayerActivity::class.java)
        Device.waitFor("playback") { kaltura.mediaControl.isPlaying }
        // Matchday 28 plays entry 0_f101 with the live uiConf 1002.
        assertEquals("0_f101", kaltura.config.entryId)
        assertEquals("1002", kaltura.config.uiConfId)
        // Two fixtures are live now, so the live tray shows this league's live fixtures
        Device.waitFor("live tray") { shown(R.id.layoutItemsList) }
        assertEquals(Device.current!!.getString(R.string.upcoming_fixtures), text(R.id.txtPanelTitle))
        // It lists the live ones (an upcoming one stays hidden); the one playing is only acknowledged
        Device.current!!.findViewById<View>(R.id.btnOpenPanelLive).performClick()
        val tray = Device.current!!.findViewById<View>(R.id.listItems)
        Device.waitFor("live fixture in the tray") { "Matchday 28" in Device.texts(tray) }
        assertFalse("Matchday 29" in Device.texts(tray))
        // Tapping the fixture that is already playing starts nothing. After a short idle, only the
        // toast is left to check.
        Device.tapListed(Device.current!!, "Matchday 28")
        Device.idle(300)
        assertEquals("Fixture already selected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotatingToLandscapeGoesFullScreenAndBack() {
        val player = play(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        val controller = Device.controllers[player]!!

        // setQualifiers changes the configuration and configurationChange delivers it to the
        // activity. In landscape the player must go full screen and hide its details and top bar.
        // The same pair with +port brings them back.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        Device.waitFor("full screen") { kaltura.isFullScreen && !shown(R.id.layoutDetailsContent) }
        assertFalse(shown(R.id.topLayout))

        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        Device.waitFor("portrait layout") { !kaltura.isFullScreen && shown(R.id.layoutDetailsContent) }
        assertTrue(shown(R.id.topLayout) && shown(R.id.layoutItemsList))
    }

    @Test
    fun wifiOnlyStreamingPausesOnMobileData() {
        val app = RuntimeEnvironment.getApplication()
        // Wi-Fi-only is saved and a mobile network is made active before any playback, so the
        // check applies to the very first play.
        Utils.saveStreamingWifi(app, true)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))

        val player = play(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        // Playback starts first, then the Wi-Fi check pauses it and shows the alert that is read
        // below.
        Device.waitFor("Wi-Fi alert") { !kaltura.mediaControl.isPlaying }
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(player.getString(R.string.streamingwifi_title), alert.title.toString())
        assertEquals(player.getString(R.string.streamingwifi_message), alert.message.toString())
    }

    @Test
    fun viewAllFromThePlayerShowsMoreOfTheSection() {
        // A catalogue with 48 videos in the Northern League, so its sections have three pages
        val data = Device.dataWith { it }
        val videos = JsonParser.parseString(File(data, "videos.json").readText()).asJsonArray
        // The copies keep every field of the first video except id and title, so they land in the
        // same sections.
        repeat(40) { i ->
            videos.add(videos[0].deepCopy().asJsonObject.apply {
                addProperty("id", "x$i")
                getAsJsonObject("metaData").addProperty("title", "Archive clip $i")
            })
        }
        File(data, "videos.json").writeText(videos.toString())
        Device.boot(data)

        val player = play(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        player.findViewById<View>(R.id.btnShowAll).performClick()
        val viewAll = Device.until(ViewAllActivity::class.java)
        val list = viewAll.findViewById<RecyclerView>(R.id.listItems)
        // The first page shows 21 rows. Show more must bring the count to 41, twenty more.
        assertEquals(21, list.adapter!!.itemCount)

        Device.tapListed(viewAll, "Show more")
        Device.waitFor("second page") { list.adapter!!.itemCount == 41 }
    }

    @Test
    fun castingSendsThePlayingVideoToTheTv() {
        val player = play(Device.toMain(R.id.btnLogin), "Blue Sharks coach on the title race")
        // MainActivity started discovery (enableCast), which found the stand-in TV
        val tv = DiscoveryManager.getInstance().compatibleDevices.values.single()

        // What initCasting sets up behind the Play services check, which Robolectric answers as missing
        Casting.addConnectionListener(object : Casting.ConnectionListener {
            override fun connectionChanged(connected: Boolean) = player.changeRokuStatus(connected)
        })
        // initConnectPicker binds the picker to this player, and the discovered TV must already
        // appear in its list.
        Casting.initConnectPicker(player)
        assertTrue(Casting.getCastDevices().isNotEmpty())

        player.findViewById<View>(R.id.btnCastConnect).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        Device.idle()
        val devices = shadowOf(picker).view as ListView
        // Row 0 is the only device. Picking it connects the TV, which must then play the local
        // player's URL and title while the message names it.
        devices.performItemClick(null, 0, 0)
        Device.waitFor("TV playing") { tv.isPlaying }
        assertEquals(kaltura.videoUrl, tv.media!!.url)
        assertEquals("Blue Sharks coach on the title race", tv.media!!.title)
        assertEquals("${player.getString(R.string.casting_to)} ${tv.friendlyName}", text(R.id.txtMessage))
        Device.waitFor("local player paused") { !kaltura.mediaControl.isPlaying }

        // The same button disconnects
        player.findViewById<View>(R.id.btnCastConnect).performClick()
        // After the second click, both the TV and Casting must report no connection.
        assertFalse(tv.isConnected || Casting.isCastConnected())
    }

    @Test
    fun aTvPickedWhileNoMediaIsSetAndThenDisconnectedIsToldNothingLater() {
        val main = Device.toMain(R.id.btnLogin)
        // A player that is left clears what casting would play
        val first = play(main, "Blue Sharks coach on the title race")
        Device.controllers[first]!!.pause().stop().destroy()
        // No PlayerActivity is alive now, so the TV picked next from main has no media to receive.
        val tv = DiscoveryManager.getInstance().compatibleDevices.values.single()
        Casting.initConnectPicker(main)
        Casting.showCastDevices()
        Device.idle()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ListView).performItemClick(null, 0, 0)
        Device.idle()
        Casting.disconnectCastDevice()
        // told keeps whatever the TV last received, so a later send shows up as a different
        // object.
        val told = tv.media

        Device.tapListed(main, "Top five goals of March")
        Device.next(PlayerActivity::class.java)
        Device.waitFor("playback") { kaltura?.mediaControl?.isPlaying == true }
        Device.idle(1000)
        // The object must be the same one, not just an equal one. The new player must send nothing
        // to the disconnected TV, and the TV stays stopped.
        assertSame(told, tv.media)
        assertFalse(tv.isPlaying)
    }
}
