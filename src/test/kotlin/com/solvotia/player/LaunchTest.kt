package com.solvotia.player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    @Test
    fun newUserLandsOnOnboardingWithConfigLoaded() {
        Device.launch()
        Device.until(OnboardingActivity::class.java)
        assertEquals("Northern League", Utils.config?.appSettings?.appSections?.first()?.subSections?.first()?.name)
    }

    @Test
    fun signedInUserReachesMain() {
        Device.toMain(R.id.btnLogin)
        assertTrue(AuthHelpers.userLoggedIn())
        assertTrue(Utils.FAV_TEAMS_FANCODE != 0L)
    }
}
