/*
 * Robolectric tests of the scores tab and the in-app web page. They check which league page the
 * WebView loads, what tapping a league starts, and that a followed page survives a pause and
 * resume. They also check which tapped links the WebViewClient keeps from loading. Each test boots
 * Device before and shuts it down after; some boot again with changed data.
 */
package com.solvotia.player

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.fragments.ScoresFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScoresTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /** What a WebView asks its client about a link tapped in the page. */
    private fun tapped(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun scoresShowTheLeaguesPageAndOpenTheAutomaticFeedOnce() {
        Device.toMain()
        // requireView throws IllegalStateException if the tab's fragment has no view yet.
        val scores = Device.tab(R.id.action_item4).requireView()
        val web = shadowOf(scores.findViewById<WebView>(R.id.webView))
        Device.waitFor("Southern scores") { web.lastLoadedUrl == "http://localhost/pages/scores-southern" }
        // The check right after the click has no wait, so the northern page must be loaded while
        // the click is handled.
        scores.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(0).performClick()
        assertEquals("http://localhost/pages/scores-northern", web.lastLoadedUrl)
        // Drains every activity started so far; nextStartedActivity gives null once the queue is
        // empty, which ends the sequence.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        // Exactly one WebActivity, for the southern page: the automatic feed opened once, and the
        // tap on the northern league started none.
        assertEquals(listOf("http://localhost/pages/scores-southern"), started.filter { it.component?.className == WebActivity::class.java.name }.map { it.getStringExtra("url") })
    }

    @Test
    fun webPageShowsTheGivenUrlAndTitle() {
        Device.toMain()
        Device.tab(R.id.action_item5)
        Device.tapRow("FAQ")
        val page = Device.until(WebActivity::class.java)
        assertEquals("FAQ", page.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("http://localhost/pages/faq", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A page followed from it stays when the user comes back; a mail link with no mail app opens nothing
        val view = page.findViewById<WebView>(R.id.webView)
        view.loadUrl("http://localhost/pages/contact")
        // Pausing and resuming through the controller must not reload the FAQ page over the page
        // that was followed.
        Device.controllers[page]!!.pause().resume()
        assertEquals("http://localhost/pages/contact", shadowOf(view).lastLoadedUrl)
        // With checkActivities(true), starting an intent that no activity resolves throws, as on a
        // device without a mail app. A true return means the client took the link and the WebView
        // did not load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, tapped("mailto:help@localhost")))
    }

    @Test
    fun aHiddenLeagueLeavesTheOthersTheirOwnScores() {
        // The flag is changed by plain text replacement; if the text is not in the data, nothing
        // changes and the test runs on the data as it was.
        Device.boot(Device.dataWith { it.replace("{\"visible\":true,\"name\":\"Northern League\"", "{\"visible\":false,\"name\":\"Northern League\"") })
        Device.toMain()
        val web = shadowOf(Device.tab(R.id.action_item4).requireView().findViewById<WebView>(R.id.webView))
        Device.idle(1000)
        // After a second the southern page must be showing, so the hidden Northern League's page
        // never took its place.
        assertEquals("http://localhost/pages/scores-southern", web.lastLoadedUrl)
    }

    @Test
    fun aLinkToNoLeagueShowsTheFirstLeaguesScoresWhichStayAsLeftAndAppLinksWithoutAnAppOpenNothing() {
        Device.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/scores/nosuch")))
        val main = Device.until(MainActivity::class.java)
        var scores: WebView? = null
        // Polls until a visible ScoresFragment has a view; the WebView found is kept in scores for
        // use after the wait.
        Device.waitFor("Scores") {
            scores = main.supportFragmentManager.fragments.firstOrNull { it is ScoresFragment && it.isVisible }?.view?.findViewById(R.id.webView)
            scores != null
        }
        val view = scores!!
        // No league matches nosuch, so the page loaded is the northern one.
        Device.waitFor("Northern scores") { shadowOf(view).lastLoadedUrl == "http://localhost/pages/scores-northern" }
        view.loadUrl("http://localhost/pages/scores-match")
        // After the pause and resume, the page followed inside the WebView must still be there.
        Device.controllers[main]!!.pause().resume()
        assertEquals("http://localhost/pages/scores-match", shadowOf(view).lastLoadedUrl)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // A mail link, a calendar button and the app's own scheme must each be taken by the client
        // although no activity handles them; the link is the assertion message.
        for (link in listOf("mailto:scores@localhost", "https://button.ecal.com/cal", "media.club.example://fixture/101"))
            assertTrue(link, shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, tapped(link)))
    }
}
