/*
 * Shows the profile menu as a one-column list: Favourite Videos always, and Favourite Teams and
 * Delete Account only for a logged-in user. Each row is a Triple of label, icon and an int passed
 * to MoreAdapter. A tap is routed by matching the row's label against the string resources to
 * start the matching screen, and analytics are logged for the two favourites screens. The header
 * back button and the system back both leave through goBack.
 */
package com.solvotia.player

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.MoreAdapter
import com.solvotia.player.analytics.Analytics

class MyProfileActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_myprofile)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = getString(R.string.MORE_MYPROFILE).uppercase()

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener {
            goBack()
        }

        // The third Triple value differs, -1 for favourite videos and 0 for the other rows, and
        // only MoreAdapter reads it.
        val options: MutableList<Triple<String, Int, Int>> = mutableListOf()
        options.add(Triple(getString(R.string.MORE_FAVOURITE_VIDEOS), R.drawable.ic_more_8,-1))

        // The login check runs once in onCreate, so the list does not change if the login state
        // changes while this screen stays open.
        if(AuthHelpers.userLoggedIn()) {
            options.add(Triple(getString(R.string.MORE_FAVOURITE_TEAMS), R.drawable.icon_more_7,0))
            options.add(Triple(getString(R.string.MORE_DELETE_ACCOUNT), R.drawable.icon_more_0, 0))
        }

        val myRecyclerView = findViewById<RecyclerView>(R.id.myRecyclerView)
        // One span, vertical, not reversed, so this behaves as a plain vertical list.
        myRecyclerView.layoutManager = GridLayoutManager(this, 1,GridLayoutManager.VERTICAL, false)
        // Routing compares labels rather than positions, so reordering the rows keeps each tap on
        // its own screen; a label with no branch does nothing when tapped.
        val moreAdapter = MoreAdapter(this, options) { position ->
            if(options[position].first == getString(R.string.MORE_FAVOURITE_TEAMS)) {
                val myIntent = Intent(this, FavouriteTeamsActivity::class.java)
                myIntent.putExtra("color", "white")
                this.startActivity(myIntent)

                Analytics.logScreen(this@MyProfileActivity, "my_teams_selector");
            }
            else if(options[position].first == getString(R.string.MORE_FAVOURITE_VIDEOS)) {
                val myIntent = Intent(this, FavouritesActivity::class.java)
                this.startActivity(myIntent)

                Analytics.logScreen(this@MyProfileActivity, "my_favourites");

            }
            else if(options[position].first == getString(R.string.MORE_DELETE_ACCOUNT)) {
                val myIntent = Intent(this, DeleteAccountActivity::class.java)
                this.startActivity(myIntent)
            }
        }
        myRecyclerView.adapter = moreAdapter
	}

    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * Finishes the activity and replaces the default closing transition with the exit animation
     * pair.
     */
    fun goBack() {
        this.finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
