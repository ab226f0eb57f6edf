/*
 * Asks the user to accept notifications. The Yes and No buttons are enabled and coloured white
 * only while the terms checkbox is ticked, and they are updated each time it is clicked. Either
 * button stores the choice through Utils.saveNotifications and opens MainActivity. Back is
 * ignored, so leaving requires a choice.
 */
package com.solvotia.player

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class NotificationsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setFullSpace(window)

        setContentView(R.layout.activity_notifications)

        val btnYes = findViewById<Button>(R.id.btnYes)
        val btnNo = findViewById<Button>(R.id.btnNo)
        val chkAccept = findViewById<CheckBox>(R.id.checkAccept)

        val btnTC = findViewById<Button>(R.id.btnTermsConditions)
        btnTC.setOnClickListener {

            // If config, settings, the "more" section or the link is missing, the button does nothing.
            val url = Utils.config?.appSettings?.appSections?.firstOrNull{ it.type == "more"}?.termsAndCondition
            if(url != null)
                Utils.openURL(this, url, getString(R.string.LEGAL_TERMSANDCOND))
        }


        // Enabled state and text colour follow the checkbox only on click, so the layout decides
        // how the buttons look when the screen first appears.
        chkAccept.setOnClickListener {  view ->

            val enabledColor = ContextCompat.getColor(this, if((view as CheckBox).isChecked) R.color.colorWhite else R.color.colorGray)
            btnYes.isEnabled = view.isChecked
            btnNo.isEnabled = view.isChecked

            btnYes.setTextColor(enabledColor)
            btnNo.setTextColor(enabledColor)
        }

        btnYes.setOnClickListener {
            Utils.saveNotifications(this, true)
            gotoMain()
        }

        btnNo.setOnClickListener {
            Utils.saveNotifications(this, false)
            gotoMain()
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * CLEAR_TOP closes any activities above an existing MainActivity, and finish removes this
     * screen so the user does not come back to it.
     */
    fun gotoMain() {
        val myIntent = Intent(this, MainActivity::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(myIntent)

        finish()
    }
}
