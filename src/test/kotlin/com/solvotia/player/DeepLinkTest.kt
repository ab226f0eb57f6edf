package com.solvotia.player

import android.content.Context
import android.content.Intent
import android.net.Uri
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

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @After fun shutdown() = Device.shutdown()

    private fun open(link: String) {
        Device.boot()
        Device.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    // The championship tab selected on the shown tab of main
    private fun league(main: MainActivity): Int {
        val fragment = main.supportFragmentManager.fragments.firstOrNull { it.isVisible } ?: return -1
        val tabs = fragment.view?.findViewById<RecyclerView>(R.id.listChampionship)?.adapter as? ChampionshipTabAdapter
        return tabs?.selectedPosition ?: -1
    }

    @Test
    fun webLinksOpenTheirTabAndLeague() {
        mapOf("home" to R.id.action_item1, "live" to R.id.action_item2, "videos" to R.id.action_item3, "scores" to R.id.action_item4)
            .forEach { (tab, item) ->
                open("https://web.example/$tab/southern")
                val main = Device.until(MainActivity::class.java)
                Device.waitFor("$tab/southern") {
                    main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId == item && league(main) == 1
                }
            }
        open("https://web.example/faqs")
        val main = Device.until(MainActivity::class.java)
        assertEquals("http://localhost/pages/faq", Device.until(WebActivity::class.java).intent.getStringExtra("url"))
        assertEquals(R.id.action_item5, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun loginAndSignupLinksOpenSignInAndSignUp() {
        val msal = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE)
        open("solvotia://login")
        Device.until(NotificationsActivity::class.java)
        assertEquals(setOf("fan1-b2c_1a_signup_signinactdyn"), msal.all.keys)
        msal.edit().clear().commit()
        open("https://auth.example/accounts/signup")
        Device.until(NotificationsActivity::class.java)
        assertTrue("fan1-b2c_1a_fasignupcustomotppff_struiver" in msal.all.keys)
        assertTrue(AuthHelpers.userLoggedIn())
    }
}
