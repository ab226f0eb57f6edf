/*
 * Each test first reaches MainActivity, then builds or starts a screen from a plain intent and
 * drives it through Device. The category filters test keeps the Robolectric controller so it can
 * pause and resume the screen, and it sets Device.current by hand. The partners test drains the
 * queue of started activities before tapping, so only its own intents are read.
 */
package com.solvotia.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Screens that the manifest declares but nothing in the app starts, started with their intents. */
@RunWith(RobolectricTestRunner::class)
class OrphanScreensTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun categoryFiltersPickALeaguesTeamsAndApplyThem() {
        val main = Device.toMain()
        val controller = Robolectric.buildActivity(CategoryFiltersActivity::class.java, Intent(main, CategoryFiltersActivity::class.java)).setup()
        val screen = controller.get()
        // The screen was built by Robolectric directly rather than through Device, so
        // Device.current is set here for the Device calls that follow.
        Device.current = screen
        Device.tapRow("Teams")
        val filters = Device.until(FiltersActivity::class.java)
        assertEquals("Teams", filters.findViewById<TextView>(R.id.txtFilterTitle).text.toString())
        Device.tapRow("Green Hawks")
        filters.findViewById<View>(R.id.btnBack).performClick()
        // Pausing and resuming brings the screen back after FiltersActivity closes, and the Teams
        // badge is awaited afterwards. Device.current is reset because the filters screen had
        // become current.
        controller.pause().resume()
        Device.current = screen
        Device.waitFor("a badge of 1 on Teams") { Device.find("1", screen.findViewById(R.id.listFilters)) != null }
        screen.findViewById<TextView>(R.id.btnApplyFilters).performClick()
        // Applying ends the screen with result code 5 and leaves only the chosen team in
        // Utils.listVideoFilters.
        assertEquals(5, shadowOf(screen).resultCode)
        assertEquals(listOf("Green Hawks"), Utils.listVideoFilters.map { it.name })
    }

    @Test
    fun partnersOpenTheirPagesInTheBrowser() {
        val main = Device.toMain()
        val partners = Device.start(Intent(main, PartnersActivity::class.java))
        assertEquals("Partners", partners.findViewById<TextView>(R.id.txtTitle).text.toString())
        val list = partners.findViewById<RecyclerView>(R.id.listItems)
        Device.waitFor("two partners") { list.getChildAt(1)?.isShown == true }
        // This empties the queue of intents left by earlier screens, so the next read belongs to
        // the first partner's tap.
        while (app.nextStartedActivity != null) continue
        list.getChildAt(0).performClick()
        // The first partner's page opens as an ACTION_VIEW intent that carries the page address as
        // its data.
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("http://localhost/pages/partner-1", it.dataString)
        }
        // The second partner has no page
        list.getChildAt(1).performClick()
        assertNull(app.nextStartedActivity)
    }
}
