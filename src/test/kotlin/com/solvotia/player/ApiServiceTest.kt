/*
 * Robolectric tests of ApiService's callbacks. Each test first brings the app up to onboarding, so
 * the config is read and Firebase is initialised. The first test then stops the local server and
 * checks that every request still calls back. The second checks that the account calls call back
 * on the main thread.
 */
package com.solvotia.player

import android.os.Looper
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    // The app started as far as onboarding: config read, Firebase up
    @Before fun boot() {
        Device.boot()
        Device.launch()
        Device.until(OnboardingActivity::class.java)
    }
    @After fun shutdown() = Device.shutdown()

    @Test
    fun requestsThatCannotReachTheServerStillAnswer() {
        // The config read during launch stays in Utils, and only the server goes away, so every
        // call fails to connect.
        Device.shutdown()
        // Callbacks may run on other threads, hence the synchronized map and the polling wait
        // below.
        val answers = Collections.synchronizedMap(HashMap<String, Any?>())
        ApiService.getFixtures("http://localhost/fixtures") { answers["fixtures"] = it }
        ApiService.getTeamHighlights("http://localhost/boxsets/northern-teams") { answers["boxsets"] = it }
        ApiService.getSearchingFeed("http://localhost/search") { answers["search"] = it }
        ApiService.setFavouriteTeams(FavClubs(1, listOf(FavClub("13", "Green Hawks")))) { answers["saved"] = it }
        Device.waitFor("every answer") { answers.size == 4 }
        // The three feeds are expected to answer null and the save to answer false, so no callback
        // is skipped on failure.
        assertEquals(mapOf("fixtures" to null, "boxsets" to null, "search" to null, "saved" to false), answers)
    }

    @Test
    fun accountCallsAnswerOnTheMainThread() {
        val threads = Collections.synchronizedList(ArrayList<Thread>())
        val context = Device.current!!
        ApiService.upgradeMembership(context, "no-token") { _, _ -> threads.add(Thread.currentThread()) }
        ApiService.deleteAccount(context, "no-token") { _, _ -> threads.add(Thread.currentThread()) }
        Device.waitFor("both answers") { threads.size == 2 }
        // Both callbacks must run on the main looper's thread, whatever the server makes of the
        // token.
        assertEquals(List(2) { Looper.getMainLooper().thread }, threads)
    }
}
