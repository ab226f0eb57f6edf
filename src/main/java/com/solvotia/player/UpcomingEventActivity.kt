/*
 * Shows the details screen for one fixture, which arrives either as a JSON string when launched
 * from a notification or as a serializable extra with its fixture list otherwise. onCreate fills
 * the text and image views from the fixture and swaps the postponed panel against the date and
 * time panels. The isLive extra chooses between the notification switch and the watch and listen
 * buttons. The live buttons log an analytics event and hand off to Utils.openFixture. Both the
 * back button and the system back key run goBack, which finishes with an exit animation and counts
 * a rating event.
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
import com.google.gson.Gson
import com.solvotia.player.analytics.Analytics
import com.vorlonsoft.android.rate.AppRate

class UpcomingEventActivity : AppCompatActivity() {

    val TAG = javaClass.simpleName
    var fixture : FixtureElement? = null
    var isLive : Boolean = false
    var fixtureList : Fixture? = null

    lateinit var layoutUpcoming : RelativeLayout
    lateinit var layoutContent : RelativeLayout
    lateinit var layoutMatchInfo : androidx.cardview.widget.CardView
    lateinit var layoutPostponed : LinearLayout
    lateinit var layoutDate : LinearLayout
    lateinit var layoutTime : LinearLayout

    /**
     * Starts as 400 converted to pixels and is replaced after layout, once layoutUpcoming's height
     * is known.
     */
    private var startAnimationY = 400.toPx()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(this.window)
        setContentView(R.layout.activity_upcoming_event)
        this.overridePendingTransition(R.anim.slide_in,  R.anim.slide_out)

        // The notification path carries the fixture as Gson JSON and no fixture list, so
        // fixtureList stays null on that path.
        if(intent.getBooleanExtra("notification", false)) {
            // When opening match from Notification
            val gson = Gson()
            fixture = gson.fromJson(intent.getStringExtra("fixture"), FixtureElement::class.java)
            isLive = intent.getBooleanExtra("isLive", false)
        } else {
            fixture = intent.getSerializableExtra("fixture") as FixtureElement?
            fixtureList = intent.getSerializableExtra("fixtureList") as Fixture?
            isLive = intent.getBooleanExtra("isLive", false)
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            this.goBack()
        }

        
        layoutUpcoming = findViewById<RelativeLayout>(R.id.layoutUpcoming)
        layoutContent = findViewById<RelativeLayout>(R.id.layoutContent)
        layoutMatchInfo = findViewById<androidx.cardview.widget.CardView>(R.id.layoutMatchInfo)
        layoutPostponed = findViewById<LinearLayout>(R.id.layoutPostponed)
        layoutDate = findViewById<LinearLayout>(R.id.layoutDate)
        layoutTime = findViewById<LinearLayout>(R.id.layoutTime)

        val imgThumb = findViewById<ImageView>(R.id.imgThumb)
        val txtName = findViewById<TextView>(R.id.txtName)
        val txtType = findViewById<TextView>(R.id.txtType)
        val txtDescription = findViewById<TextView>(R.id.txtDescription)
        val txtDate = findViewById<TextView>(R.id.txtDate)
        val txtTime = findViewById<TextView>(R.id.txtTime)
        val txtStadium = findViewById<TextView>(R.id.txtStadium)
        val btnWatchLive = findViewById<Button>(R.id.btnWatchLive)
        val btnLiveAudio = findViewById<Button>(R.id.btnLiveAudio)
        val switchNotification = findViewById<Switch>(R.id.switchNotification)
        val layoutFeatured = findViewById<LinearLayout>(R.id.layoutFeatured)
        val txtTBC = findViewById<TextView>(R.id.txtTBC)

        // The switch starts from the saved per-match state; fixture can be null here because
        // neither extra path checks for it.
        switchNotification.setChecked(Utils.loadNotificationMatch(this, fixture))
        switchNotification.setOnClickListener {
            val newState = switchNotification.isChecked
            val isEnabled = Utils.loadNotifications(this)
            // When app-wide notifications are on, the new switch state is passed through as is, so
            // scheduleNotification receives both on and off changes.
            if (isEnabled) {
                Utils.scheduleNotification(this, fixture, newState)
            } else {
                // Turning the switch off while notifications are disabled needs no action; only
                // turning it on shows the alert and resets it.
                if (newState) {
                    val title = getString(R.string.match_notification_tilte)
                    val msg = getString(R.string.match_notification_disabled)
                    Utils.showAlert(this, title, msg)
                    // Notifications are disabled, so turn the switch back off
                    switchNotification.setChecked(false)
                }
            }
        }


        imgThumb.loadUrl(this, fixture?.thumbnail)

        txtName.setText(fixture?.name)
        txtType.setText(fixture?.eventType)
        txtDescription.setText(fixture?.description)
        // The same startDate is formatted twice: "dd MMM yyyy" gives the day, short month and
        // year, and "h.mma" gives a 12-hour time with an am/pm marker, to which the label is
        // appended.
        txtDate.setText(Utils.convertDate(fixture?.startDate, "dd MMM yyyy"))
        txtTime.setText(Utils.convertDate(fixture?.startDate, "h.mma") + " - Local Time")
        txtStadium.setText(fixture?.stadium?.name)

        // Only an explicit true counts as postponed; a null fixture or a null flag shows the date
        // and time instead.
        if (fixture?.postponed == true) {
            layoutPostponed.visibility = View.VISIBLE
            layoutDate.visibility = View.GONE
            layoutTime.visibility = View.GONE
        } else {
            layoutPostponed.visibility = View.GONE
            layoutDate.visibility = View.VISIBLE
            layoutTime.visibility = View.VISIBLE
        }


        btnWatchLive.setOnClickListener {
            logLiveSection("Watch Live")
            // Both buttons pass the same arguments except the last boolean, which is true for
            // video and false for audio.
            Utils.openFixture(this, fixture, fixtureList, true, isLive, true)
        }
        btnLiveAudio.setOnClickListener {
            logLiveSection("Listen Live")
            Utils.openFixture(this, fixture, fixtureList, true, isLive, false)
        }
        // Non-live fixtures keep the notification switch and featured layout and hide both
        // buttons; live fixtures hide the switch and featured layout instead.
        if (!isLive) {
            btnWatchLive.visibility = View.GONE
            btnLiveAudio.visibility = View.GONE
        } else {
            val layoutNotification = findViewById<View>(R.id.layoutNotification)
            layoutNotification.visibility = View  .GONE
            if (fixture?.postponed == true) {
                btnWatchLive.visibility = View.GONE
                btnLiveAudio.visibility = View.GONE
            } else {
                fixture?.let {
                    // Each button is shown only if mediaData has at least one entry with the
                    // matching mediaType, so null mediaData hides both.
                    btnWatchLive.visibility = if(it.mediaData?.any { it.mediaType.equals("video")} == true) View.VISIBLE else View.GONE
                    btnLiveAudio.visibility = if(it.mediaData?.any { it.mediaType.equals("audio")} == true) View.VISIBLE else View.GONE
                }
            }
            layoutFeatured.visibility = View.GONE
        }


        // Posted so that it runs after layout, when the view heights are set. For example, with
        // layoutUpcoming 800px tall at density 2, the start is 800 - 300 = 500.
        layoutContent.post(Runnable {
            startAnimationY = layoutUpcoming.height -150.toPx()
            val endAnimation = layoutContent.getHeight() -  (layoutMatchInfo.height - 10.toPx())
            val animator = ValueAnimator.ofInt(startAnimationY, endAnimation)
            animator.duration = 1000
            animator.addUpdateListener { animation ->
                val pos = animation.animatedValue as Int
            }
            // The animation starts one second after this runnable runs and lasts one second.
            Handler().postDelayed({
                animator.start()
            }, 1000)
        })

    }

    /**
     * Sends a "live_section" event; a null fixture name is sent as an empty title.
     */
    fun logLiveSection(buttonName: String) {
        Log.d(Utils.TAG, "LOG Live Section: ${buttonName}")
        val bundle = Bundle()
        bundle.putString("button_name", buttonName)
        bundle.putString("video_title", fixture?.name?: "")
        bundle.putString("video_category", "Live")
        bundle.putString("screen_name", "upcoming")
        Analytics.sendAnalytics(this, "live_section", bundle)
    }


    /**
     * Runs goBack after the default back handling, so the system back key also gets the exit
     * transition and the rating count.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.goBack()
    }

    /**
     * overridePendingTransition is called right after finish so the exit animations replace the
     * default close transition; each call also adds one to the "significant_event" count.
     */
    fun goBack() {
        this.finish()
        this.overridePendingTransition(R.anim.exit_in,  R.anim.exit_out)
        AppRate.with(this).incrementEventCount("significant_event")
    }

}
