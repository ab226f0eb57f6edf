/*
 * Robolectric tests of the first-run flow through OnboardingActivity and NotificationsActivity.
 * The first test checks that, once a guest has entered, booting again skips the notifications
 * question. The second walks the notifications screen, where yes and no stay disabled until the
 * terms box is ticked, and checks that a No answer is saved.
 */
package com.solvotia.player

import android.widget.Button
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    @Test
    fun continueWithoutLoginAsksForNotificationsOnlyTheFirstTime() {
        // toMain completes one first run. After the second boot, Continue must go straight to
        // MainActivity.
        Device.toMain()
        Device.boot()
        Device.launch()
        Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnContinue).performClick()
        Device.until(MainActivity::class.java)
        assertFalse(Device.reached.any { it is NotificationsActivity })
    }

    @Test
    fun notificationAnswerNeedsTheTermsTickedAndIsSaved() {
        Device.launch()
        Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnContinue).performClick()
        val screen = Device.until(NotificationsActivity::class.java)
        val yes = screen.findViewById<Button>(R.id.btnYes)
        val no = screen.findViewById<Button>(R.id.btnNo)
        val terms = screen.findViewById<CheckBox>(R.id.checkAccept)
        assertFalse(yes.isEnabled || no.isEnabled)
        terms.performClick()
        assertTrue(yes.isEnabled && no.isEnabled)
        terms.performClick()
        assertFalse(yes.isEnabled || no.isEnabled)
        // The terms link opens WebActivity while the box is unticked. Back on the screen, one more
        // click ticks the box so that No can be pressed.
        screen.findViewById<Button>(R.id.btnTermsConditions).performClick()
        assertEquals("http://localhost/pages/terms", Device.until(WebActivity::class.java).intent.getStringExtra("url"))
        terms.performClick()
        no.performClick()
        Device.until(MainActivity::class.java)
        // Two flags are saved: that the question was asked, and the answer false.
        assertTrue(Utils.alreadyAskNotifications(screen))
        assertFalse(Utils.loadNotifications(screen))
    }
}
