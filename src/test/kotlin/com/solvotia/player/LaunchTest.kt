/*
 * Follows app start from the splash screen: its logos, the config load, onboarding or main
 * depending on a stored account, config retries with the error dialog, the in-app message screen
 * and the update check. Device.boot(null) starts with no content server, so config loads fail
 * until a ContentServer is started on Device.data. The tests count ApiService's "loadConfig Error"
 * log lines to learn how many attempts were made.
 */
package com.solvotia.player

import android.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    @Test
    fun splashShowsItsLogosThenANewUserGetsOnboardingAndAStoredAccountMainAfterARestart() {
        val splash = Device.launch()
        assertTrue(splash.imgLogoSolvoTia.isShown && splash.imgLogoSolvoTia.drawable != null)
        assertTrue(splash.imgLogoPlayer.isShown && splash.imgLogoPlayer.drawable != null)
        Device.until(OnboardingActivity::class.java)
        // The config loaded from the sample data is kept in Utils.config, with Northern League as
        // the first league.
        assertEquals("Northern League", Utils.config?.appSettings?.appSections?.first()?.subSections?.first()?.name)
        Device.toMain(R.id.btnLogin)
        Device.until(FavouriteTeamsActivity::class.java)
        // Booting again with the account kept acts as an app restart, and the stored sign-in leads
        // straight to main.
        Device.boot()
        Device.launch()
        Device.until(MainActivity::class.java)
        assertTrue(AuthHelpers.userLoggedIn())
    }

    @Test
    fun serverDownGivesThreeLoadsThenTheConfigError() {
        Device.boot(null)
        val splash = Device.launch()
        Device.waitFor("the config error") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(splash.getString(R.string.error_config), shadowOf(alert).message)
        // Exactly three failed loads are logged before the dialog appears.
        assertEquals(3, ShadowLog.getLogsForTag("ApiService").count { it.msg.startsWith("loadConfig Error") })
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        assertTrue(splash.isFinishing)
        // A server that answers again before the last try is used
        Device.boot(null)
        Device.launch()
        // The log still holds the three earlier failures, so 4 means the new launch has failed
        // once. A server started then lets a later retry succeed and reach onboarding.
        Device.waitFor("a failed load") { ShadowLog.getLogsForTag("ApiService").count { it.msg.startsWith("loadConfig Error") } == 4 }
        val server = ContentServer(Device.data).start()
        try {
            Device.until(OnboardingActivity::class.java)
        } finally {
            server.stop()
        }
    }

    @Test
    fun inAppMessageTakesOverFromTheSplash() {
        // With the in_app_message flag on in the config, the splash hands over to the in-app
        // message screen.
        Device.boot(Device.dataWith { it.replace("\"in_app_message\":false", "\"in_app_message\":true") })
        Device.launch()
        Device.until(InAppMessageActivity::class.java)
        assertTrue("Welcome to the new season!" in Device.texts())
    }

    @Test
    fun updateCheckAsksPlayOnlyFromTheAppsVersionAndGoesOnToSignIn() {
        // Of the two limits, only 2044 must lead to a Play Core query, seen through its log lines.
        // Either way onboarding follows.
        for (limit in listOf("2043", "2044")) {
            Device.boot(Device.dataWith { it.replace("\"update_version_limit_android\":\"0\"", "\"update_version_limit_android\":\"$limit\"") })
            // Cleared for each launch, so the PlayCore check sees only this launch's lines.
            ShadowLog.clear()
            Device.launch()
            Device.until(OnboardingActivity::class.java)
            // Play Core answers "API not available" (no Play Store), which the check takes as no update
            assertEquals(limit == "2044", ShadowLog.getLogsForTag("PlayCore").isNotEmpty())
        }
    }
}
