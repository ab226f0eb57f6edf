/*
 * Shows a full-screen message whose text comes from the "text" extra of the launching Intent.
 */
package com.solvotia.player

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InAppMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setUpSpace(window)
        Utils.setFullSpace(window)
        setContentView(R.layout.activity_in_app_message)
        val bundle = intent.extras
        // With no extras or no "text" string, the TextView keeps whatever text its layout defines.
        if (bundle != null) {
            val text = bundle.getString("text")
            text?.let {
                findViewById<TextView>(R.id.txtMessage).text = text
            }
        }
    }
}
