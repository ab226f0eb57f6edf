/*
 * Settings screen whose two switches load their saved states from Utils and save each new state
 * back on every tap, logging each tap to Analytics. Turning notifications on adds one
 * "significant_event" to the AppRate counter that SplashActivity's rating rules need 20 of. Both
 * the layout's back button and system back go through goBack for the exit transition.
 */
package com.solvotia.player

import android.os.Bundle
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solvotia.player.analytics.Analytics
import com.vorlonsoft.android.rate.AppRate

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_settings)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        // Title
        val textView = findViewById<TextView>(R.id.txtTitle)
        textView.text = getString(R.string.MORE_SETTINGS)

        // Back
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        // Switch
        val switchStreamingWifi = findViewById<Switch>(R.id.switchStreamingWifi)
        val switchNotifications = findViewById<Switch>(R.id.switchNotifications)

        // Initial states come from saved values, so the screen shows earlier choices before any
        // tap.
        switchStreamingWifi.isChecked = Utils.loadStreamingWifi(this)
        switchNotifications.isChecked = Utils.loadNotifications(this)

        // A click listener, not a checked-change listener: the switch has already toggled when it
        // runs, so isChecked is the new state, and setting isChecked above triggers no save.
        switchStreamingWifi.setOnClickListener { v ->
            Analytics.logButton(this, "Video Streaming", true, "settings")
            val isChecked = (v as Switch).isChecked
            Utils.saveStreamingWifi(this, isChecked)
        }
        switchNotifications.setOnClickListener { v ->
            Analytics.logButton(this, "Notifications", true, "settings")
            val isChecked = (v as Switch).isChecked
            Utils.saveNotifications(this, isChecked)
            // Only enabling counts; switching notifications off leaves the rating counter
            // unchanged.
            if (isChecked) {
                AppRate.with(this)
                        .incrementEventCount("significant_event")
            }
        }
    }

    /**
     * super.onBackPressed() already finishes the activity; goBack then applies the exit
     * transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    fun goBack() {
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
