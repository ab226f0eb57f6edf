/*
 * Shows the complete list for one feed, with everything it needs passed in the launching Intent.
 * onCreate reads the extras, keeps the type, title, championship key and (for anywhere) the
 * section name in fields, and picks a layout and adapter for the type. Fixtures use a one-column
 * list and section feeds open videos. Boxset and team feeds use a two-column grid that opens
 * BoxsetActivity. onResume relies on those fields to log a screen name, so it depends on onCreate
 * having run. A missing or unmatched type closes the screen.
 */
package com.solvotia.player

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.AnywhereSectionAdapter
import com.solvotia.player.adapters.BoxsetListAdapter
import com.solvotia.player.adapters.FixtureListAdapter
import com.solvotia.player.analytics.Analytics
import java.io.Serializable
import java.util.Locale

class ViewAllActivity : AppCompatActivity() {

    /**
     * Kept after onCreate so onResume can choose which analytics screen name to log.
     */
    var viewAllType: FeedType? = null
    /**
     * When present, appended as "_<key>" to the fav_team and anywhere screen names.
     */
    var champKey:String? = null
    val TAG = this.javaClass.simpleName
    var feedTitle:String? = null
    /**
     * Set only in the anywhere branch, from the section's name.
     */
    var feedName:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_view_all)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        val txtTitle: TextView = this.findViewById(R.id.txtTitle)
        val btnBack: ImageButton = this.findViewById(R.id.btnBack)
        btnBack.setOnClickListener{
            goBack()
        }

        val feedContent: Serializable? = intent?.extras?.getSerializable("feedContent")
        // valueOf throws if the string names no FeedType constant. A missing extra gives null,
        // which falls to the else branch and finishes.
        val type:FeedType? = intent?.extras?.getString("feedType")?.let { FeedType.valueOf(it) }
        val feedUrl: String? = intent?.extras?.getString("feedUrl")
        feedTitle = intent?.extras?.getString("feedTitle")
        champKey = intent?.extras?.getString("champKey")

        this.viewAllType = type

        val recyclerView: RecyclerView = this.findViewById(R.id.listItems)
        // Every type starts with one column; the boxset and team branch swaps in a two-column
        // grid.
        recyclerView.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)

        var progressBar: ProgressBar = this.findViewById(R.id.pb)

        Log.d(TAG, type.toString() + " = Fixture")

        when (type) {
            FeedType.fixtures -> {
                // The cast throws if the extra is not a Fixture.
                val fixture: Fixture = feedContent as Fixture
                txtTitle.text = feedTitle

                // A click opens the entry at that index of fixture.fixtures and also passes the
                // whole Fixture and the live flag from the adapter.
                recyclerView.adapter = FixtureListAdapter(
                    this, fixture, -1,
                    clickListener = { index, isLive ->
                        Utils.openFixture(
                            this, fixture.fixtures.get(index), fixture,
                            true, isLive
                        )
                    },
                )

            }
            FeedType.anywhere -> {
                val section: Section = feedContent as Section
                txtTitle.text = section.name
                feedName = section.name.toString()

                // A missing feedUrl is passed as an empty string.
                val sectionAdapter = AnywhereSectionAdapter(
                    this, section, R.layout.list_item_favourite, feedUrl ?: ""
                ) { index, item ->
                    Utils.openVideo(this, item, section)
                }

                recyclerView.adapter = sectionAdapter
            }
            FeedType.fav_team -> {
                val section: Section = feedContent as Section
                txtTitle.text = feedTitle

                val sectionAdapter = AnywhereSectionAdapter(
                    this, section, R.layout.list_item_favourite, feedUrl ?: ""
                ) { index, item ->
                    Utils.openVideo(this, item, section)
                }

                recyclerView.adapter = sectionAdapter
            }
            FeedType.boxset_feed,FeedType.team_feed -> {
                // Prefix for the analytics name logged when a boxset is tapped.
                val screenSection = when (type) {
                    FeedType.boxset_feed -> {
                        "boxsets_"
                    }
                    FeedType.team_feed -> {
                        "team_boxsets_"
                    }
                    else -> {""}
                }

                // The nullable cast lets missing content through. The title is then null, and
                // clicks do nothing because of the let below.
                val boxsetFeed: BoxsetFeed? = feedContent as BoxsetFeed?
                txtTitle.text = boxsetFeed?.name
                recyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
                recyclerView.adapter =
                    BoxsetListAdapter(this, boxsetFeed, type, true,
                        clickListener = { index, holder ->
                            boxsetFeed?.let {
                                val i = Intent(this, BoxsetActivity::class.java)
                                i.putExtra("boxsetItem", it.boxsetItems[index])
                                // Logs the prefix plus the item name trimmed, with spaces turned
                                // to underscores and lowercased. For example, " Cup Final " in a
                                // boxset feed gives "boxsets_cup_final".
                                Analytics.logScreen(this, screenSection + it.boxsetItems[index].name.trim().replace(" ","_").lowercase(Locale.getDefault()))

                                // Shared-element transitions need Lollipop or later. They link the
                                // tapped holder's background, logo, name and title background to
                                // the named transitions.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                        Pair(holder.imgFeedBackground, "animBackground"),
                                        Pair(holder.imgFeedLogo, "animLogo"),
                                        Pair(holder.txtFeedName, "animTitle"),
                                        Pair(holder.txtBackground, "animTitleBackground")
                                    )
                                    // Started with request code 4 so that a result can come back
                                    // to this activity.
                                    startActivityForResult(i, 4, options.toBundle())
                                } else {
                                    startActivityForResult(i, 4)
                                }
                            }
                        }
                )}

            else -> {
                Log.d(TAG, "No class recognized!")
                this.finish()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        when(this.viewAllType) {
            FeedType.boxset_feed -> {
                Analytics.logScreen(this, "boxsets_all")
            }
            FeedType.team_feed -> {
                Analytics.logScreen(this, "team_boxsets_all")

            }
            FeedType.fav_team -> {
                // Lowercases the title and turns its spaces into underscores, then adds the key.
                // "My Team" with key "ab" gives "my_team_ab", and with no key "my_team". A null
                // title with a key gives "null_ab".
                Analytics.logScreen(this, champKey?.let { feedTitle?.replace(" ","_")?.lowercase(Locale.getDefault())+"_$it" } ?: feedTitle?.replace(" ","_")?.lowercase(Locale.getDefault()))
            }
            FeedType.anywhere -> {
                // Same naming as fav_team, but built from the section name and with apostrophes
                // removed as well.
                Analytics.logScreen(this, champKey?.let { feedName?.replace(" ","_")?.replace("\'","")?.lowercase(Locale.getDefault())+"_$it" } ?: feedName?.replace(" ","_")?.replace("\'","")?.lowercase(Locale.getDefault()))
            }
            else -> {
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.goBack()
    }

    /**
     * The exit animation is set right after finish so it replaces the default close transition.
     */
    fun goBack() {
        this.finish()
        this.overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
