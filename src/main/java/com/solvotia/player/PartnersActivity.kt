/*
 * Shows the partners from the loaded config in a two-column grid and opens a partner's URL when
 * its cell is tapped. The list is read from Utils.config, where any level may be null.
 */
package com.solvotia.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.PartnersAdapter

class PartnersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(this.window)
        setContentView(R.layout.activity_partners)
        // The slide-in pair is used on entry, and goBack applies the matching exit pair on
        // leaving.
        overridePendingTransition(
            R.anim.slide_in,
            R.anim.slide_out
        )

        (findViewById<View>(R.id.txtTitle) as TextView).text = getString(R.string.MORE_PARTNERS)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        val recyclerView = findViewById<View>(R.id.listItems) as RecyclerView
        recyclerView.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)

        // The list may be null here and is passed to the adapter as it is.
        val partners = Utils.config?.appSettings?.partners

        recyclerView.adapter = PartnersAdapter(this, partners) { position ->
            val partner = partners?.get(position)
            if (partner != null && partner.partnerURL.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(partner.partnerURL))
                startActivity(intent)
            }
        }
    }

    /**
     * Both hardware Back and the on-screen back button end in goBack, so the same exit animation
     * plays.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    fun goBack() {
        finish()
        overridePendingTransition(
            R.anim.exit_in,
            R.anim.exit_out)
    }
}
