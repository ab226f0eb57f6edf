package com.solvotia.player

import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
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

    @Test
    fun scoresShowTheLeaguesPageAndOpenTheAutomaticFeedOnce() {
        Device.toMain()
        val scores = Device.tab(R.id.action_item4).requireView()
        val web = shadowOf(scores.findViewById<WebView>(R.id.webView))
        Device.waitFor("Southern scores") { web.lastLoadedUrl == "http://localhost/pages/scores-southern" }
        scores.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(0).performClick()
        assertEquals("http://localhost/pages/scores-northern", web.lastLoadedUrl)
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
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
    }
}
