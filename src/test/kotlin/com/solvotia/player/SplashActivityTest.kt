package com.solvotia.player

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun startsAndShowsItsTwoLogos() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.imgLogoSolvoTia.visibility)
        assertEquals(View.VISIBLE, splash.imgLogoPlayer.visibility)
    }
}
