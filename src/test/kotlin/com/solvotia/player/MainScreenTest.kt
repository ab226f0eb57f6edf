/*
 * Robolectric tests of the main screen. Each test boots Device fresh, shuts it down afterwards,
 * and reaches MainActivity through Device.toMain. One test waits for the live badge count, then
 * walks the bottom tabs and checks that each tap leaves exactly one fragment of the expected class
 * visible. The other collects the tooltips as they appear, checks that their flags are saved, and
 * checks that a new start shows none of them again.
 */
package com.solvotia.player

import android.content.Intent
import android.widget.TextView
import com.solvotia.player.fragments.HomeFragment
import com.solvotia.player.fragments.LiveFragment
import com.solvotia.player.fragments.MoreFragment
import com.solvotia.player.fragments.ScoresFragment
import com.solvotia.player.fragments.VideosFragment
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

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /**
     * This is a getter, so each use takes the shadow of the application that belongs to the
     * running test. That shadow records its popups.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun tabsShowTheirFragmentsAndTheLiveBadgeCountsLiveFixtures() {
        val main = Device.toMain()
        val badge = main.findViewById<TextView>(R.id.notificationsBadgeTextView)
        // 101 and 105 are under way; 102 and 106 are to come, 103 and 107 over, 104 postponed
        Device.waitFor("badge 2") { badge.isShown && badge.text.toString() == "2" }
        // Each pair maps a tab item id to the one fragment class that must be visible after the
        // tap. Home comes last, so the loop also checks that returning to the first tab brings its
        // fragment back.
        val tabs = listOf(R.id.action_item2 to LiveFragment::class.java, R.id.action_item3 to VideosFragment::class.java,
            R.id.action_item4 to ScoresFragment::class.java, R.id.action_item5 to MoreFragment::class.java, R.id.action_item1 to HomeFragment::class.java)
        for ((item, type) in tabs) {
            Device.tab(item)
            // Filtering on isVisible ignores hidden fragments that the manager keeps. Comparing
            // against a one-element list also fails if two fragments are visible at once.
            assertEquals(listOf(type), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass })
        }
    }

    @Test
    fun eachTooltipShowsOnce() {
        val main = Device.toMain()
        val seen = mutableListOf<String>()
        Device.waitFor("two tooltips") {
            // Only a popup that is still showing counts. Clicking its content dismisses it so the
            // next tooltip can appear. The texts must arrive in the order asserted below.
            app.latestPopupWindow?.takeIf { it.isShowing }?.contentView?.let {
                seen += (it as TextView).text.toString()
                it.performClick()
            }
            seen.size == 2
        }
        assertEquals(listOf("Pick a league to see its videos and fixtures", "Live and upcoming matches"), seen)
        assertTrue(Utils.loadKey(main, "tooltip_appeared_0") && Utils.loadKey(main, "tooltip_appeared_1"))
        // A second start of MainActivity, after both flags are saved, must leave the latest popup
        // closed.
        Device.start(Intent(main, MainActivity::class.java))
        Device.idle(5000)
        assertFalse(app.latestPopupWindow!!.isShowing)
    }
}
