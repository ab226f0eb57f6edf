/*
 * Shows one fixture's details and the actions tied to it. The fixture arrives as a Gson JSON
 * string when opened from a notification, or as serializable extras otherwise. onCreate fills the
 * team, season, date and stadium views from it. The isLive flag decides whether the kick-off
 * notification switch or the watch and listen buttons appear. After the first layout pass, the
 * teams header is set tall and then shrunk to reveal the match info card. Both the back button and
 * the system back press go through goBack.
 */
package com.solvotia.player

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import com.solvotia.player.analytics.Analytics
import com.vorlonsoft.android.rate.AppRate

class UpcomingActivity : AppCompatActivity() {
    /**
     * This is only a placeholder. The posted layout block replaces it with a value from the
     * measured container before the animation reads it.
     */
    private var startAnimationY: Int = 400.toPx()
    val TAG: String = this::class.java.simpleName
    lateinit var layoutUpcoming: RelativeLayout
    lateinit var layoutContent: RelativeLayout
    lateinit var layoutTeams: LinearLayout
    lateinit var layoutMatchInfo: CardView
    lateinit var layoutPostponed: LinearLayout
    lateinit var layoutDate: LinearLayout
    lateinit var layoutTime: LinearLayout
    /**
     * Nullable because the extra may be absent. Most bindings use safe calls, so a null fixture
     * leaves those views empty.
     */
    var fixture: FixtureElement? = null
    var fixtureList: Fixture? = null
    /**
     * When true, the live buttons are shown and the notification row is hidden. When false, the
     * reverse.
     */
    var isLive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_upcoming)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        // The notification path carries no fixtureList, so fixtureList stays null there and is
        // passed on as null to openFixture.
        if (intent.getBooleanExtra("notification", false)) {
            fixture = Gson().fromJson(intent.getStringExtra("fixture"), FixtureElement::class.java)
            isLive = intent.getBooleanExtra("isLive", false)
        } else {
            // The cast is to a nullable type, so a missing extra yields null rather than a failed
            // cast.
            fixture = intent.getSerializableExtra("fixture") as FixtureElement?
            fixtureList = intent.getSerializableExtra("fixtureList") as Fixture?
            isLive = intent.getBooleanExtra("isLive", false)
        }

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        layoutUpcoming = findViewById(R.id.layoutUpcoming)
        layoutContent = findViewById(R.id.layoutContent)
        layoutTeams = findViewById(R.id.layoutTeams)
        layoutMatchInfo = findViewById(R.id.layoutMatchInfo)
        layoutPostponed = findViewById(R.id.layoutPostponed)
        layoutDate = findViewById(R.id.layoutDate)
        layoutTime = findViewById(R.id.layoutTime)

        val txtHomeTeam = findViewById<TextView>(R.id.txtHomeTeam)
        val txtAwayTeam = findViewById<TextView>(R.id.txtAwayTeam)
        val imgTeam1 = findViewById<ImageView>(R.id.imgTeam1)
        val imgTeam2 = findViewById<ImageView>(R.id.imgTeam2)
        val txtSeason = findViewById<TextView>(R.id.txtSeason)
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtDate = findViewById<TextView>(R.id.txtDate)
        val txtTime = findViewById<TextView>(R.id.txtTime)
        val txtStadium = findViewById<TextView>(R.id.txtStadium)
        val btnWatchLive = findViewById<Button>(R.id.btnWatchLive)
        val btnLiveAudio = findViewById<Button>(R.id.btnLiveAudio)
        val switchNotification = findViewById<Switch>(R.id.switchNotification)
        val layoutFeatured = findViewById<LinearLayout>(R.id.layoutFeatured)

        val txtTBC = findViewById<TextView>(R.id.txtTBC)

        // The switch starts from the stored per-fixture notification state.
        switchNotification.isChecked = Utils.loadNotificationMatch(this, fixture)

        // isChecked already holds the new state when this runs. With global notifications on, that
        // state goes to scheduleNotification. With them off, switching on is reverted and an alert
        // is shown, while switching off needs no further step.
        switchNotification.setOnClickListener {
            Analytics.logButton(this, "Notify me on match kick-off", true, "upcoming")
            val checked = (it as Switch).isChecked
            if (Utils.loadNotifications(this)) {
                Utils.scheduleNotification(this, fixture, checked)
            } else {
                if (checked) {
                    val title = getString(R.string.match_notification_tilte)
                    val message = getString(R.string.match_notification_disabled)
                    Utils.showAlert(this, title, message)
                    it.isChecked = false
                }
            }
        }

        txtHomeTeam.text = fixture?.homeTeam?.name
        txtAwayTeam.text = fixture?.awayTeam?.name

        imgTeam1.loadUrl(applicationContext, fixture?.homeTeam?.logo)
        imgTeam2.loadUrl(applicationContext, fixture?.awayTeam?.logo)

        txtSeason.text = fixture?.description
        txtTitle.text = fixture?.name
        txtDate.text = Utils.convertDate(fixture?.startDate, "dd MMM yyyy")
        // The " - Local Time" label is appended after formatting with the "h.mma" pattern.
        txtTime.text = Utils.convertDate(fixture?.startDate, "h.mma") + " - Local Time"
        txtStadium.text = fixture?.stadium?.name

        // A postponed match hides the date and time rows and shows the postponed notice instead.
        if (fixture?.postponed == true) {
            layoutPostponed.visibility = View.VISIBLE
            layoutDate.visibility = View.GONE
            layoutTime.visibility = View.GONE
        } else {
            layoutPostponed.visibility = View.GONE
            layoutDate.visibility = View.VISIBLE
            layoutTime.visibility = View.VISIBLE
        }

        // The two buttons pass identical arguments to openFixture except the last flag: true for
        // watch, false for listen.
        btnWatchLive.setOnClickListener {
            logLiveSection("Watch Live")
            Utils.openFixture(this, fixture, fixtureList, true, isLive, true)
        }

        btnLiveAudio.setOnClickListener {
            logLiveSection("Listen Live")
            Utils.openFixture(this, fixture, fixtureList, true, isLive, false)
        }

        // In the live branch, each button shows only if mediaData has an entry of its type. For
        // example, a single "audio" entry shows Listen Live only. A null mediaData hides both.
        if (!isLive) {
            btnWatchLive.visibility = View.GONE
            btnLiveAudio.visibility = View.GONE
        } else {
            findViewById<View>(R.id.layoutNotification).visibility = View.GONE
            if (fixture?.postponed == true) {
                btnWatchLive.visibility = View.GONE
                btnLiveAudio.visibility = View.GONE
            } else if (fixture != null) {
                btnWatchLive.visibility = if (fixture!!.mediaData?.any { it.mediaType == "video" } == true) View.VISIBLE else View.GONE
                btnLiveAudio.visibility = if (fixture!!.mediaData?.any { it.mediaType == "audio" } == true) View.VISIBLE else View.GONE
            }

            // The featured row is set only for live fixtures. Otherwise it keeps the visibility
            // given in the layout file.
            layoutFeatured.visibility = if (fixture!!.featured) View.VISIBLE else View.GONE
        }

        // Posting defers this block until after layout, so the heights read below are measured
        // values rather than zero.
        layoutContent.post {
            // The teams header starts at the full container height minus 150.toPx(). If
            // layoutUpcoming is 2000 px and 150.toPx() is 450, the header starts at 1550.
            startAnimationY = layoutUpcoming.height - 150.toPx()
            // The header is set to the start height first, so the animation begins from the same
            // size the user already sees.
            layoutTeams.layoutParams.height = startAnimationY
            layoutTeams.requestLayout()

            // The target height leaves room for the match info card, minus a 10.toPx() overlap.
            // Content 1800, card 600 and 10.toPx() of 30 give 1800 - 570 = 1230.
            val transitionY = layoutContent.height - (layoutMatchInfo.height - 10.toPx())

            val anim = ValueAnimator.ofInt(startAnimationY, transitionY)
            // The header shrinks over 1000 ms.
            anim.duration = 1000
            // Shrinks the teams header to reveal the match info card
            anim.addUpdateListener {
                val value = it.animatedValue as Int
                layoutTeams.layoutParams.height = value
                layoutTeams.requestLayout()
            }

            // The start is delayed 1000 ms. The header therefore stays tall for one second, then
            // shrinks over the next.
            Handler().postDelayed(
                {
                    anim.start()
                }, 1000
            )
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * This logs and sends a "live_section" event. The fixture name is sent as "video_title", or an
     * empty string when no name is available.
     */
    fun logLiveSection(buttonName: String) {
        Log.d(Utils.TAG, "LOG Live Section: $buttonName")
        val bundle = Bundle()
        bundle.putString("button_name", buttonName)
        bundle.putString("video_title", fixture?.name?:"")
        bundle.putString("video_category", "Live")
        bundle.putString("screen_name", "upcoming")
        Analytics.sendAnalytics(this, "live_section", bundle)
    }

    /**
     * The default back handling runs first, then goBack applies the exit animation and the rating
     * event count.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * overridePendingTransition comes after finish so that the exit animations apply to this
     * closing screen. Every exit adds one "significant_event" to the AppRate count.
     */
    fun goBack() {
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
        AppRate.with(this).incrementEventCount("significant_event")
    }
}
