/*
 * Robolectric tests that deep links land on the right screen. open boots a fresh process and
 * launches the splash screen with a VIEW intent for the link. openTab then follows the app to main
 * and waits until the bottom bar and the shown fragment's championship tabs match the expected tab
 * and league. It checks that the league still holds after a further second of idling. The tests
 * cover web links for each tab, the FAQ link, the league kept after a hand choice, and the login
 * and sign-up links.
 */
package com.solvotia.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvotia.player.adapters.ChampionshipTabAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @After fun shutdown() = Device.shutdown()

    private fun open(link: String) {
        Device.boot()
        Device.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    // The championship tab selected on the shown tab of main
    private fun league(main: MainActivity): Int {
        // Only the visible fragment counts as the shown tab; with none, or with no championship
        // list, the result is -1, which never matches a real position.
        val fragment = main.supportFragmentManager.fragments.firstOrNull { it.isVisible } ?: return -1
        val tabs = fragment.view?.findViewById<RecyclerView>(R.id.listChampionship)?.adapter as? ChampionshipTabAdapter
        return tabs?.selectedPosition ?: -1
    }

    /**
     * Opens [path] and waits until main shows tab [item] on championship [league], which must still
     * hold once the tab's own start-up is over.
     */
    private fun openTab(path: String, item: Int, league: Int): View {
        open("https://web.example/$path")
        val main = Device.until(MainActivity::class.java)
        Device.waitFor(path) {
            main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId == item && league(main) == league
        }
        // The extra second lets the tab finish starting up, so a later reset of its league would
        // fail the assertion below.
        Device.idle(1000)
        assertEquals(path, league, league(main))
        return main.supportFragmentManager.fragments.first { it.isVisible }.requireView()
    }

    @Test
    fun webLinksOpenTheirTabAndLeague() {
        // Each link names a league that its tab doesn't select by default (Home's is the first, the
        // others' the second)
        openTab("home/southern", R.id.action_item1, 1)
        openTab("live/northern", R.id.action_item2, 0)
        val videos = openTab("videos/northern", R.id.action_item3, 0).findViewById<RecyclerView>(R.id.listItems)
        // The newest of the Northern League's videos heads the list
        Device.waitFor("Northern videos") { Device.texts(videos).contains("Blue Sharks coach on the title race") }
        val scores = openTab("scores/northern", R.id.action_item4, 0).findViewById<WebView>(R.id.webView)
        // Scores shows the league's page in a WebView, and lastLoadedUrl is the url it was last
        // told to load.
        assertEquals("http://localhost/pages/scores-northern", shadowOf(scores).lastLoadedUrl)
        // The FAQ link names no league: main ends on the More tab and starts WebActivity with the
        // FAQ page as its url extra.
        open("https://web.example/faqs")
        val main = Device.until(MainActivity::class.java)
        assertEquals("http://localhost/pages/faq", Device.until(WebActivity::class.java).intent.getStringExtra("url"))
        assertEquals(R.id.action_item5, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun afterALeagueLinkOnLiveTheTabsChooseTheirLeaguesAgain() {
        val live = openTab("live/northern", R.id.action_item2, 0)
        val main = Device.current as MainActivity
        // Child 1 is the second league tab, chosen by hand after the link had picked position 0.
        live.findViewById<RecyclerView>(R.id.listChampionship).getChildAt(1).performClick()
        // Past the next list loads, Live stays on the Southern Cup
        Device.waitFor("Southern fixtures") { "Cup final draw" in Device.texts(live.findViewById(R.id.listFixtures)) }
        // Three seconds covers later list reloads, and the league must stay at 1 through them.
        Device.idle(3000)
        assertEquals(1, league(main))
        // Switching to Scores must keep the league chosen by hand and load that league's page.
        val scores = Device.tab(R.id.action_item4).requireView().findViewById<WebView>(R.id.webView)
        Device.idle(1000)
        assertEquals(1, league(main))
        assertEquals("http://localhost/pages/scores-southern", shadowOf(scores).lastLoadedUrl)
    }

    @Test
    fun loginAndSignupLinksOpenSignInAndSignUp() {
        val msal = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE)
        // The custom-scheme login link goes through sign-in and on to notifications, caching the
        // account under the policy named in the key below.
        open("solvotia://login")
        Device.until(NotificationsActivity::class.java)
        assertEquals(setOf("fan1-b2c_1a_signup_signinactdyn"), msal.all.keys)
        // Clearing the cache lets the next assertion see only what the sign-up link cached.
        msal.edit().clear().commit()
        open("https://auth.example/accounts/signup")
        Device.until(NotificationsActivity::class.java)
        assertTrue("fan1-b2c_1a_fasignupcustomotppff_struiver" in msal.all.keys)
        assertTrue(AuthHelpers.userLoggedIn())
    }
}
