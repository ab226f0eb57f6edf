/*
 * Robolectric tests of the More tab and the screens it leads to: profile, settings, legal pages,
 * mail and store links, and account deletion. Most tests begin with toMore, which enters as a
 * guest or signed in depending on the button passed, then opens the fifth tab. The tap helper
 * reads the intent each row click starts from the application's shadow. The deletion tests chain
 * toDeleteAccount and confirmDelete. serverDelete calls the local server directly, either to cause
 * the server-side state or to check it. One test boots with data in which no section has the type
 * more.
 */
package com.solvotia.player

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.MoreAdapter
import com.solvotia.player.adapters.MoreItemViewHolder
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /**
     * This is a getter over the running application's shadow. The tap helper and the tests drain
     * its queue of started activities.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * btnContinue enters as a guest and btnLogin enters signed in; the deletion and badge tests
     * pass btnLogin.
     */
    private fun toMore(button: Int = R.id.btnContinue): MainActivity = Device.toMain(button).apply {
        findViewById<View>(R.id.action_item5).performClick()
        Device.row(this, R.id.listMore, "Settings")
    }

    /** Taps [label] in the More list and returns the intent that the tap started. */
    private fun tap(main: MainActivity, label: String): Intent {
        Device.row(main, R.id.listMore, label).performClick()
        // nextStartedActivity removes the oldest intent that has not been read yet. Each tap must
        // therefore be read right after it, or later reads go out of step.
        return app.nextStartedActivity
    }

    @Test
    fun moreMenuOpensEachItem() {
        val main = toMore()
        // This user entered as a guest, so the header offers Sign in.
        assertTrue(Device.texts().containsAll(listOf("Sign in", "App version: 2.0.44 (2044)")))
        // The intent from My profile is started by hand with Device.start so the profile screen
        // itself can be checked. A guest's profile must not offer Delete account.
        val profile = Device.start(tap(main, "My profile")) as MyProfileActivity
        Device.row(profile, R.id.myRecyclerView, "Favourite videos")
        assertFalse("Delete account" in Device.texts())
        assertEquals(SettingsActivity::class.java.name, tap(main, "Settings").component!!.className)

        // Robolectric resolves no activity by default, so a mail app with an ACTION_SENDTO filter
        // for the mailto scheme is registered here. Without it, Contact us ends in the toast that
        // the next test checks.
        val mail = ComponentName("org.mail", "org.mail.Compose")
        shadowOf(main.packageManager).addActivityIfNotPresent(mail)
        shadowOf(main.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        // Contact us starts an intent that wraps the mail intent in EXTRA_INTENT, so the mail
        // intent is unwrapped before its data is checked.
        val email = tap(main, "Contact us").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@localhost", email.dataString)

        assertEquals("http://localhost/pages/faq", tap(main, "FAQ").getStringExtra("url"))
        // Rate us opens a market: URI that names the app's own package.
        assertEquals("market://details?id=com.solvotia.player", tap(main, "Rate us").dataString)

        val legal = Device.start(tap(main, "Legal"))
        // Each legal button starts a page, and the url extras are read in button order: terms,
        // privacy, cookies.
        val pages = listOf(R.id.btnTermsConditions, R.id.btnPrivacyPolicy, R.id.btnCookiePolicy).map {
            legal.findViewById<Button>(it).performClick()
            app.nextStartedActivity.getStringExtra("url")
        }
        assertEquals(listOf("terms", "privacy", "cookies").map { "http://localhost/pages/$it" }, pages)

        // For a guest, the sign-in header leads back to OnboardingActivity.
        main.findViewById<View>(R.id.more_signin_layout).performClick()
        assertEquals(OnboardingActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun contactAndRateShowToastsWithoutMailOrStoreApps() {
        val main = toMore()
        Device.row(main, R.id.listMore, "Contact us").performClick()
        assertEquals("No e-mail app installed", ShadowToast.getTextOfLatestToast())
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, which
        // drives Rate us into its failure toast. Contact us above shows its toast without this.
        app.checkActivities(true)
        Device.row(main, R.id.listMore, "Rate us").performClick()
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsSwitchesAreSavedAndNotificationsOffRemovesTheChannel() {
        val main = toMore()
        // The channel must exist before the change. That way, the null check after Back proves the
        // switch removed it, rather than the channel never having been created.
        val channels = main.getSystemService(NotificationManager::class.java)
        assertNotNull(channels.getNotificationChannel("default_channel"))
        Device.row(main, R.id.listMore, "Settings").performClick()
        Device.until(SettingsActivity::class.java).apply {
            // One click on each switch turns Wi-Fi-only streaming on and notifications off, as the
            // reopened screen confirms below.
            findViewById<Switch>(R.id.switchStreamingWifi).performClick()
            findViewById<Switch>(R.id.switchNotifications).performClick()
            findViewById<ImageButton>(R.id.btnBack).performClick()
        }
        assertNull(channels.getNotificationChannel("default_channel"))

        // A fresh SettingsActivity has to read the saved values back, so this checks storage and
        // not just the old screen's state.
        Device.row(main, R.id.listMore, "Settings").performClick()
        val settings = Device.until(SettingsActivity::class.java)
        assertTrue(settings.findViewById<Switch>(R.id.switchStreamingWifi).isChecked)
        assertFalse(settings.findViewById<Switch>(R.id.switchNotifications).isChecked)
    }

    /** Signed in: More -> My profile -> Delete account. */
    private fun toDeleteAccount(): DeleteAccountActivity {
        val main = toMore(R.id.btnLogin)
        Device.row(main, R.id.listMore, "My profile").performClick()
        val profile = Device.until(MyProfileActivity::class.java)
        Device.row(profile, R.id.myRecyclerView, "Delete account").performClick()
        return Device.until(DeleteAccountActivity::class.java)
    }

    @Test
    fun memberProfileListsTeamsAndDeleteAccount() {
        toDeleteAccount()
        // Device.reached keeps the activities seen so far. The last MyProfileActivity in it is the
        // one toDeleteAccount opened, and for a member it lists all three rows.
        val profile = Device.reached.last { it is MyProfileActivity }
        val rows = listOf("Favourite videos", "Favourite teams", "Delete account")
        assertTrue(Device.texts(profile.window.decorView).containsAll(rows))
    }

    /** The server's answer to deleting the account of [token]'s user. */
    private fun serverDelete(token: String): String {
        // This goes straight to the server with the user's token in a jwt header, without the app.
        // Tests use it both to cause a deletion and to see the server's answer afterwards.
        val http = URL("http://localhost/delete-account").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.setRequestProperty("jwt", token)
        return http.inputStream.reader().readText()
    }

    /**
     * This clicks Delete, confirms, and then waits until a newer dialog replaces the confirmation.
     * That newer dialog carries the server's answer and is returned. Comparing by identity is what
     * tells the two dialogs apart.
     */
    private fun confirmDelete(screen: DeleteAccountActivity): AlertDialog {
        screen.findViewById<Button>(R.id.btnDelete).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.waitFor("the server's answer") { ShadowAlertDialog.getLatestAlertDialog() != confirm }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun deleteAccountRemovesTheUserAndSignsOut() {
        val screen = toDeleteAccount()
        // The token is read before deletion, while the user is still signed in.
        val token = Utils.authResult!!.account!!.idToken!!
        val answer = confirmDelete(screen)
        assertEquals("Account Fan1 deleted", shadowOf(answer).message)
        // Dismissing the answer is what leads back to onboarding, signed out.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.until(OnboardingActivity::class.java)
        assertFalse(AuthHelpers.userLoggedIn())
        // The saved token is sent again after sign-out, so the server's own record is checked, not
        // only the app's state.
        assertTrue(serverDelete(token).contains("\"Status\":5"))
    }

    @Test
    fun deleteAccountShowsTheServersMessageWhenItFails() {
        val screen = toDeleteAccount()
        // Deleting on the server first makes the app's request fail. The app must then show the
        // server's message and keep the user signed in.
        serverDelete(Utils.authResult!!.account!!.idToken!!)
        assertEquals("Account not found", shadowOf(confirmDelete(screen)).message)
        assertTrue(AuthHelpers.userLoggedIn())
    }

    @Test
    fun withoutAMoreSectionTermsAndFaqOpenNothing() {
        // Every section of type more becomes extra, so the app finds no More section. The same
        // data is booted twice, once for each path under test.
        val data = Device.dataWith { it.replace("\"type\":\"more\"", "\"type\":\"extra\"") }
        Device.boot(data)
        Device.launch()
        Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnContinue).performClick()
        val notifications = Device.until(NotificationsActivity::class.java)
        notifications.findViewById<Button>(R.id.btnTermsConditions).performClick()
        // Without the section, the terms button starts nothing at all, hence null rather than a
        // WebActivity.
        assertNull(app.nextStartedActivity)

        // A FAQ link opens More, with nothing more
        Device.boot(data)
        Device.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/faqs")))
        val main = Device.until(MainActivity::class.java)
        Device.row(main, R.id.listMore, "FAQ").performClick()
        Device.idle()
        // generateSequence stops at the first null, so this drains every queued intent. Other
        // started screens are allowed; only a WebActivity fails the test.
        assertTrue(generateSequence { app.nextStartedActivity }.none { it.component?.className == WebActivity::class.java.name })
    }

    @Test
    fun moreRowsShowTheirBadgeAndAnItemAfterAHeaderLooksLikeAnItem() {
        val main = toMore(R.id.btnLogin)
        Device.row(main, R.id.listMore, "My profile").performClick()
        val profile = Device.until(MyProfileActivity::class.java)
        val list = profile.findViewById<RecyclerView>(R.id.myRecyclerView)
        val adapter = list.adapter as MoreAdapter
        // changeItems sets the count shown in the badge of the Favourite teams row, here 3.
        adapter.changeItems(3)
        Device.idle()
        val badge = Device.row(profile, R.id.myRecyclerView, "Favourite teams").findViewById<TextView>(R.id.badge)
        assertTrue(badge.isShown && badge.text.toString() == "3")

        // An icon-less Account row is loaded first. It is then replaced at the same position by an
        // item that has an icon. The holder at position 0 must show both the icon and the arrow,
        // so nothing from the first row may remain on the reused view.
        adapter.reloadItems(listOf(Triple("Account", null, -1)))
        Device.idle()
        adapter.reloadItems(listOf(Triple("Settings", R.drawable.icon_more_1, -1)))
        Device.idle()
        val row = list.findViewHolderForAdapterPosition(0) as MoreItemViewHolder
        assertTrue(row.imgIcon.isShown && row.imgNext.isShown)
    }
}
