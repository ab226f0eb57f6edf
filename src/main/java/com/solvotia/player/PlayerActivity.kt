/*
 * Runs one playback screen for either an on-demand item or a live fixture, chosen in onCreate from
 * the intent extras. onCreate fills the matching header and the pull-up tray of related items,
 * then checkAuthorization requests a key session for ENTRY_ID; only a successful response starts
 * the embedded Kaltura player through startPlayer. The player's state callbacks store the media
 * URL for casting, start autoplay, open the next section item at the end and send tracking events,
 * while the playhead listener keeps videoPercentage for the completion event sent on leaving.
 * Google Cast session listeners are added in onResume and removed in onPause, and orientation
 * changes resize the player and switch an immersive fullscreen layout.
 */
package com.solvotia.player

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import com.kaltura.playersdk.KPPlayerConfig
import com.kaltura.playersdk.PlayerViewController
import com.kaltura.playersdk.events.KPlayerState
import com.solvotia.player.adapters.AnywhereSectionAdapter
import com.solvotia.player.adapters.FixtureListAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.utils.Casting
import com.solvotia.player.utils.Connectivity
import com.vorlonsoft.android.rate.AppRate

import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import java.util.HashMap

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implements View.OnTouchListener only for dragging layoutItemsList; onTouch returns false for any
 * other view.
 */
class PlayerActivity : BaseActivity(), View.OnTouchListener {

    val TAG = javaClass.simpleName

    /**
     * Filled from the "itemData" extra; when non-null the screen runs in on-demand mode even if a
     * fixture also arrived, and its id is what the favourites list, the tray and playNextVideo
     * compare against.
     */
    var itemData: ItemData? = null
    /**
     * Source of the on-demand tray, of the autoplay-next order and of the feed sent to
     * ViewAllActivity; null hides the tray.
     */
    var section: Section? = null
    var sectionTitle: String? = null
    /**
     * Filled from the "fixture" extra; it makes the screen live only when itemData is null.
     */
    var fixture: FixtureElement? = null
    /**
     * Source of the live tray; null hides the tray in setupLiveVideo.
     */
    var fixtureList: Fixture? = null
    /**
     * Stays false when neither itemData nor fixture arrives, and deepLinkOrRelunch then replaces
     * this screen with the splash screen.
     */
    var isLive = false
    /**
     * Written by liveBadgeListener and read by toggleFullscreen(false), which uses it to decide
     * whether the live tray comes back after fullscreen.
     */
    var showLiveTray = false
    // A live player's listener: added in onCreate and removed in onDestroy, however the player is left
    private val liveBadgeListener = object : Utils.InterfaceRefreshLiveBadge {
        // A count of 2 gives true and shows the tray; a count of 0 or 1 gives false but keeps the
        // current visibility, so the false value only takes effect the next time
        // toggleFullscreen(false) reads the flag.
        override fun refreshLiveBadge(numBadge: Int) {
            showLiveTray = numBadge > 1
            layoutItemsList.visibility = if (showLiveTray) View.VISIBLE else layoutItemsList.visibility
        }
    }
    /**
     * Login state captured in onCreate; checkFavTeamsBox shows the favourite teams prompt only
     * when the user has logged in since then.
     */
    var startedLoggedIn = false
    /**
     * Picks which media type setupLiveVideo takes from a fixture's mediaData: "video" when true,
     * "audio" when false.
     */
    var isVideo = true
    /**
     * From the "autoPlay" extra; when true the READY state starts playback even if the player
     * config has autoplay off.
     */
    var autoPlay = false

    /**
     * Milliseconds shared by the tray height animation, the arrow rotation and the delay before
     * another item opens, so the tray finishes closing before this activity is replaced.
     */
    private val MENU_ANIM_DURATION = 250L

    /**
     * Overwritten in onCreate by mpEndPoint when the config has one; startPlayer reads it when it
     * builds the player config.
     */
    private var SERVICE_URL = "http://staging-k9.media.example"
    /**
     * Overwritten in onCreate by partnerID when the config has one, before the player is built.
     */
    private var PARTNER_ID = "YOUR_PARTNER_ID"
    /**
     * Replaced by uiConfigID_fixtures in live mode or uiConfigID in on-demand mode, when the
     * config provides it.
     */
    private var UI_CONF_ID = "YOUR_UI_CONF_ID"
    /**
     * One entry id serves both the key session request and the player config, so the setup methods
     * must set it before checkAuthorization runs.
     */
    private var ENTRY_ID = "0_m8uxve62"
    /**
     * Filled from a successful key session response; an empty value means the player config gets
     * no KS at all.
     */
    private var KS = ""
    /**
     * Passed to the player as the "izsession" config entry only when non-empty.
     */
    private var IZsession = ""
    /**
     * Set when the player reports LOADED; playCast refuses to cast while it is empty, and
     * buildMediaInfo uses it as the cast content id.
     */
    var mediaURL = ""
    /**
     * Taken from the key session response and sent to the player as "spvStatsFA.uid".
     */
    private var fanCode = ""

    /**
     * Set true at the end of onCreate and reset to false by onResume.
     */
    var onCreate = false

    // Menu
    var panelOpened = false
    /**
     * Height of the open tray in pixels, two thirds of the screen height, measured after the first
     * layout pass.
     */
    var maxHeight = 0
    /**
     * Height of the closed tray, read from the tray's layout params after the first layout pass;
     * drags and toggleMenu never go below it.
     */
    var minHeight = 0
    /**
     * Raw screen Y of the finger at ACTION_DOWN, the reference point for drag distance.
     */
    var yStart = 0f
    /**
     * Tray height at ACTION_DOWN; each move adds the drag distance to this value.
     */
    var heightStart = 0

    // Tracking
    var videoPercentage = 0
    /**
     * Title sent with every tracking event; taken from txtTitle after the setup method has filled
     * it.
     */
    private var logVideoTitle = ""
    /**
     * Duration in seconds, set only in on-demand mode; in live mode it stays 0, so the playhead
     * listener never updates videoPercentage.
     */
    private var logVideoDuration: Long? = 0
    /**
     * Category sent with tracking: "live" for fixtures, the joined core categories for on-demand
     * items.
     */
    private var logVideoCategory = ""

    // Player
    private var mPlayer: PlayerViewController? = null

    // ChromeCast
    private var castSessionManagerListener: SessionManagerListener<CastSession>? = null
    /**
     * Current Cast session, set on session start or resume and refreshed in onResume; playCast
     * needs it to be non-null.
     */
    private var castSession: CastSession? = null
    /**
     * Cast session manager from the shared CastContext; onResume and onPause add and remove the
     * session listener through it.
     */
    private var sessionManager: SessionManager? = null

    // Views of activity_player, looked up by id
    private val layoutPlayer get() = findViewById<View>(R.id.layoutPlayer)
    /**
     * These getters call findViewById on every access instead of holding a reference, so each use
     * looks the view up again in the current content view.
     */
    private val topLayout get() = findViewById<View>(R.id.topLayout)
    private val layoutContent get() = findViewById<View>(R.id.layoutContent)
    private val layoutDetailsContent get() = findViewById<View>(R.id.layoutDetailsContent)
    private val headerLive get() = findViewById<View>(R.id.headerLive)
    private val headerVod get() = findViewById<View>(R.id.headerVod)
    private val headerLayout get() = findViewById<View>(R.id.headerLayout)
    private val liveHeader get() = findViewById<View>(R.id.liveHeader)
    private val layoutTeamsLogo get() = findViewById<View>(R.id.layoutTeamsLogo)
    private val layoutLiveDetails get() = findViewById<View>(R.id.layoutLiveDetails)
    private val layoutItemsList get() = findViewById<View>(R.id.layoutItemsList)
    private val layoutFavouriteTeams get() = findViewById<RelativeLayout>(R.id.layoutFavouriteTeams)
    private val signLayout get() = findViewById<View>(R.id.signLayout)
    private val txtTitle get() = findViewById<TextView>(R.id.txtTitle)
    private val txtDescription get() = findViewById<TextView>(R.id.txtDescription)
    private val txtCompetition get() = findViewById<TextView>(R.id.txtCompetition)
    private val txtSubtitle get() = findViewById<TextView>(R.id.txtSubtitle)
    private val txtDate get() = findViewById<TextView>(R.id.txtDate)
    private val txtTime get() = findViewById<TextView>(R.id.txtTime)
    private val txtLocation get() = findViewById<TextView>(R.id.txtLocation)
    private val txtPanelTitle get() = findViewById<TextView>(R.id.txtPanelTitle)
    private val txtMessage get() = findViewById<TextView>(R.id.txtMessage)
    private val txtLive get() = findViewById<View>(R.id.txtLive)
    private val txtAutoplay get() = findViewById<View>(R.id.txtAutoplay)
    private val imgThumb get() = findViewById<ImageView>(R.id.imgThumb)
    private val imgTeam1 get() = findViewById<ImageView>(R.id.imgTeam1)
    private val imgTeam2 get() = findViewById<ImageView>(R.id.imgTeam2)
    private val listItems get() = findViewById<RecyclerView>(R.id.listItems)
    private val switchAutoplay get() = findViewById<CompoundButton>(R.id.switchAutoplay)
    private val btnAddFavorites get() = findViewById<CompoundButton>(R.id.btnAddFavorites)
    private val barLoading get() = findViewById<View>(R.id.barLoading)
    private val btnSignin get() = findViewById<View>(R.id.btnSignin)
    private val btnSignup get() = findViewById<View>(R.id.btnSignup)
    private val btnRetry get() = findViewById<View>(R.id.btnRetry)
    private val btnUpgrade get() = findViewById<View>(R.id.btnUpgrade)
    private val btnCastConnect get() = findViewById<View>(R.id.btnCastConnect)
    private val btnFullscreen get() = findViewById<View>(R.id.btnFullscreen)
    private val btnOpenPanel get() = findViewById<View>(R.id.btnOpenPanel)
    private val btnOpenPanelLive get() = findViewById<View>(R.id.btnOpenPanelLive)
    private val btnViewAll get() = findViewById<View>(R.id.btnViewAll)
    private val btnBack get() = findViewById<View>(R.id.btnBack)
    private val btnShowAll get() = findViewById<View>(R.id.btnShowAll)
    private val btnPlus get() = findViewById<View>(R.id.btnPlus)

    /**
     * Order matters: the content view is set before any view getter is used, the endpoint and
     * partner overrides and the setup method (which sets ENTRY_ID and UI_CONF_ID) run before
     * checkAuthorization, and that request only later starts the player.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestFeature has to run before setContentView, which is why it comes first.
        window.requestFeature(Window.FEATURE_ACTION_BAR)

        Utils.checkRotation(this)

        // Only non-tablets are switched to full-sensor rotation here.
        if (!Utils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        // The same call toggleFullscreen(false) makes, so the window starts in the non-fullscreen
        // setup.
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_player)

        //region setupToolbar
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER

        // Hides the title, home and up parts of the action bar so only the custom view inflated
        // below is shown.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.actionbar_player, null)

        supportActionBar?.setCustomView(view, params)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setBackgroundDrawable(null)

        // Zero padding and zero content insets on the Toolbar hosting the custom view let the
        // custom bar use the Toolbar's full width.
        val parent = supportActionBar?.customView?.parent as Toolbar
        parent.setPadding(0, 0, 0, 0)
        parent.setContentInsetsAbsolute(0, 0)

        val imgTop = view.findViewById<ImageView>(R.id.imgTop)
        imgTop.loadUrl(applicationContext, Utils.config?.appSettings?.topBarLogoURL)
        //endregion

        val animation = intent.getBooleanExtra("animation", false)
        // Slide transitions are used only when the caller set the "animation" extra to true;
        // otherwise the enter transition uses the "nothing" animations.
        if (!animation) {
            overridePendingTransition(R.anim.nothing, R.anim.nothing)
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }

        // Get Intent: Items List
        if (intent != null && intent.extras != null) {
            // Missing extras give null or the defaults shown here: isVideo true, autoPlay false.
            itemData = intent.extras!!.getSerializable("itemData") as ItemData?
            section = intent.extras!!.getSerializable("section") as Section?
            sectionTitle = intent.extras!!.getString("title")

            fixture = intent.extras!!.getSerializable("fixture") as FixtureElement?
            fixtureList = intent.extras!!.getSerializable("fixtureList") as Fixture?

            isVideo = intent.extras!!.getBoolean("isVideo", true)
            autoPlay = intent.extras!!.getBoolean("autoPlay", false)
        }

        // itemData takes precedence; with neither value isLive stays false and the screen later
        // hands over to the splash screen.
        if (itemData != null) {
            isLive = false
        } else if (fixture != null) {
            isLive = true
        }

        // Live mode starts with the tray hidden; the badge listener added below may reveal it
        // later.
        if (isLive) {
            headerLive.visibility = View.VISIBLE
            headerVod.visibility = View.GONE

            headerLayout.visibility = View.GONE
            layoutItemsList.visibility = View.GONE

            // Adds to a shared list. The tray is shown only for more than one badge and is never
            // hidden from here.
            Utils.refreshLiveBadgeListener.add(liveBadgeListener)

            // Called only in live mode.
            Utils.manageFixturesPolling()
        } else {
            headerLive.visibility = View.GONE
            headerVod.visibility = View.VISIBLE

            headerLayout.visibility = View.VISIBLE
        }

        // The prompt stays hidden until checkFavTeamsBox decides to fade it in.
        layoutFavouriteTeams.visibility = View.GONE
        layoutFavouriteTeams.setOnClickListener {
            val intent = Intent(this, FavouriteTeamsActivity::class.java)
            intent.putExtra("color", "white")
            startActivity(intent)

            // Marks the prompt as handled, so checkFavTeamsBox hides it when this screen resumes
            // after FavouriteTeamsActivity.
            startedLoggedIn = true
        }

        setupClickListeners()

        // A missing setting keeps the default field value instead of writing null.
        val endPoint = Utils.config?.appSettings?.mpEndPoint
        SERVICE_URL = endPoint ?: SERVICE_URL

        val partnerID = Utils.config?.appSettings?.partnerID
        PARTNER_ID = partnerID ?: PARTNER_ID

        // Exactly one setup path runs; each sets UI_CONF_ID, may set ENTRY_ID, and fills the
        // header and tray.
        if (isLive) {
            setupLiveVideo()
        } else {
            setupAnyWhereVideo()
        }

        // Field with initial title (tracking)
        logVideoTitle = txtTitle.text.toString()

        // Posted so it runs after layout, when the tray's layout params hold its collapsed height.
        // A 1920 px tall screen gives maxHeight 1920 * 0.666 = 1278.72, truncated to 1278.
        layoutItemsList.post {
            minHeight = (layoutItemsList.layoutParams as RelativeLayout.LayoutParams).height
            val display = windowManager.defaultDisplay
            val screenSize = Point()
            display.getSize(screenSize)
            maxHeight = (screenSize.y * 0.666).toInt()
        }

        // Compared later with the live login state so the favourite teams prompt appears only
        // after a login that happened on this screen.
        startedLoggedIn = AuthHelpers.userLoggedIn()

        // Check Authorization & KS
        checkAuthorization()

        // Set last, after the first authorization request has been issued.
        onCreate = true

        // Also sends the user to the splash screen when neither an item nor a fixture was
        // received.
        deepLinkOrRelunch(intent)
    }

    private fun setupClickListeners() {
        switchAutoplay.setOnClickListener { Analytics.logButton(this, "Autoplay", true, "player") }
        // After a login, checkAuthorization requests a fresh key session with the new token.
        btnSignin.setOnClickListener { AuthHelpers.login(this, false) { checkAuthorization() } }
        btnSignup.setOnClickListener { signup() }
        btnRetry.setOnClickListener { checkAuthorization() }
        btnUpgrade.setOnClickListener { upgrade() }
        // The same button disconnects when a device is connected and otherwise opens the device
        // list.
        btnCastConnect.setOnClickListener { if (Casting.isCastConnected()) { Casting.disconnectCastDevice() } else { Casting.showCastDevices() } }
        // Only changes the requested orientation; the layout change itself happens in
        // onConfigurationChanged through changePlayerLayout.
        btnFullscreen.setOnClickListener { requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }
        // All three buttons flip the tray using panelOpened, so they stay in step with drags that
        // open or close it.
        btnOpenPanel.setOnClickListener { toggleMenu(layoutItemsList, !panelOpened) }
        btnOpenPanelLive.setOnClickListener { toggleMenu(layoutItemsList, !panelOpened) }
        btnViewAll.setOnClickListener { toggleMenu(layoutItemsList, !panelOpened) }
        btnBack.setOnClickListener { goBack() }
        // viewAllListener is a property initialised when the activity object is built, so it is
        // already set when this runs.
        btnShowAll?.setOnClickListener(viewAllListener)
        btnPlus?.setOnClickListener(viewAllListener)
    }

    /**
     * Fills the live header from fixture, picks ENTRY_ID from the fixture's media, and, when
     * fixtureList is present, builds the tray of fixtures with a drag handler and a click handler.
     */
    private fun setupLiveVideo() {

        logVideoCategory = "live"

        // Live playback uses its own player UI configuration id when the config has one.
        UI_CONF_ID = Utils.config?.appSettings?.uiConfigID_fixtures ?: UI_CONF_ID

        layoutTeamsLogo.visibility = View.GONE
        layoutLiveDetails.visibility = View.VISIBLE

        btnAddFavorites.visibility = View.GONE

        liveHeader.visibility = View.VISIBLE

        fixture?.let { fixture ->
            txtTitle.text = fixture.name
            txtDescription.visibility = View.GONE

            txtCompetition.text = fixture.competition?.name
            txtSubtitle.text = fixture.description
            if (fixture.description.isEmpty()) {
                txtDescription.visibility = View.GONE
            }
            // Two formats of the same start date: day, short month and year, and 12-hour time with
            // a dot separator.
            txtDate.text = Utils.convertDate(fixture.startDate, "dd MMM yyyy")
            txtTime.text = Utils.convertDate(fixture.startDate, "h.mm a")

            val location = fixture.stadium?.name
            // Only an empty, non-null stadium name hides the location; a null name leaves the view
            // visible with its text set to null.
            if (location != null && location.isEmpty()) {
                txtLocation.visibility = View.GONE
            }
            txtLocation.text = fixture.stadium?.name

            imgTeam1.loadUrl(applicationContext, fixture.homeTeam?.logo)
            imgTeam2.loadUrl(applicationContext, fixture.awayTeam?.logo)

            // Blurs the thumbnail with radius 50; the ObjectKey signature puts Utils.lastCacheTime
            // into Glide's cache key, so a new value forces a fresh load instead of a cached
            // image.
            val reqOptions = RequestOptions.bitmapTransform(MultiTransformation(BlurTransformation(50))).signature(ObjectKey(Utils.lastCacheTime))
            // With null or empty mediaData, neither the thumbnail nor ENTRY_ID is touched.
            if (!fixture.mediaData.isNullOrEmpty()) {
                // Each visited item's thumbnail is loaded until one of the wanted media type is found
                // With none of that type, ENTRY_ID stays as it was
                val mediaData = fixture.mediaData!!.firstOrNull {
                    imgThumb.loadUrl(applicationContext, it.thumbnailUrl, reqOptions)
                    if (isVideo) it.mediaType == "video" else it.mediaType == "audio"
                }
                // A matching item without an entryId also leaves ENTRY_ID unchanged.
                mediaData?.entryId?.let {
                    ENTRY_ID = it
                }
            }

            // Event fixtures replace the team and venue block with the event type and description,
            // and show a fixed competition label.
            if (fixture.type == "event") {
                layoutLiveDetails.visibility = View.GONE

                txtSubtitle.text = fixture.eventType
                txtDescription.text = fixture.description
                txtDescription.visibility = View.VISIBLE

                txtCompetition.text = "Live Event"
            }
        }

        if (fixtureList == null) {
            layoutItemsList.visibility = View.GONE
        } else {
            txtPanelTitle.text = getString(R.string.upcoming_fixtures)
            // The tray handles its own drag through onTouch.
            layoutItemsList.setOnTouchListener(this)

            // next true closes the tray, waits for the close animation, logs the tap and opens the
            // fixture while this activity finishes; next false opens the fixture and keeps this
            // screen running.
            val clickListener: (Int, Boolean) -> Unit = { itemPosition, next ->
                fixtureList?.let { fixture ->
                    if (next) {
                        toggleMenu(layoutItemsList, false)

                        // Comparing by id stops the same fixture from reopening on top of itself.
                        if (this.fixture != null && this.fixture?.id == fixture.fixtures[itemPosition].id) {
                            Toast.makeText(this, "Fixture already selected", Toast.LENGTH_SHORT).show()
                        } else {
                            // The delay equals the tray animation time, so the tray is closed
                            // before the activity is replaced.
                            Handler(Looper.getMainLooper()).postDelayed({
                                logLiveDrawerPlayback(fixture.fixtures[itemPosition].name)
                                Utils.openFixture(this, fixture.fixtures[itemPosition], fixture, true, next, true)
                                checkVideoCompletion()
                                finish()
                            }, MENU_ANIM_DURATION)
                        }
                    } else {
                        Utils.openFixture(this, fixture.fixtures[itemPosition], fixture, false, next, true)
                    }
                }
            }
            val adapter = FixtureListAdapter(this, fixtureList, -1, true, clickListener)

            listItems?.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
            // RecyclerView keeps up to 24 off-screen item views ready without rebinding them.
            listItems.setItemViewCacheSize(24)
            listItems.adapter = adapter
        }
    }

    /**
     * Fills the on-demand header from itemData, sets ENTRY_ID and the tracking duration, wires the
     * favourites toggle, and, when section is present, builds the section tray with the autoplay
     * switch.
     */
    private fun setupAnyWhereVideo() {

        // Categories are joined with ", "; for example ["News", "Sport"] gives "News, Sport", and
        // a null list gives an empty string.
        logVideoCategory = itemData?.metaData?.corecategories?.joinToString() ?: ""

        UI_CONF_ID = Utils.config?.appSettings?.uiConfigID ?: UI_CONF_ID

        itemData?.mediaData?.entryId?.let {
            ENTRY_ID = it
        }
        // Null or 0 here stops the playhead listener from computing videoPercentage.
        logVideoDuration = itemData?.metaData?.videoDuration

        layoutTeamsLogo.visibility = View.GONE
        layoutLiveDetails.visibility = View.GONE

        btnAddFavorites.visibility = View.VISIBLE

        liveHeader.visibility = View.GONE

        // Fav
        btnAddFavorites.isActivated = false
        // The checked-change listener is attached only after this call, so setting the initial
        // state does not add or remove a favourite.
        setToggleFavourite(Utils.listPreferites?.contains(itemData) ?: false)
        btnAddFavorites.isActivated = true

        // Each toggle updates the button look, changes the shared favourites list and persists it;
        // without itemData the switch changes nothing.
        btnAddFavorites.setOnCheckedChangeListener { _, isChecked ->

            if (itemData != null) {
                setToggleFavourite(isChecked)

                // Add/Remove favourite
                if (isChecked) {
                    Analytics.logButton(this, "Add to Favourites", true, "player")
                    Utils.listPreferites?.add(itemData!!)
                } else {
                    Utils.listPreferites?.remove(itemData!!)
                }

                Utils.saveStorage()
            }
        }

        if (itemData != null) {

            txtTitle.text = itemData?.metaData?.title
            // A null or empty body hides the description view.
            if (itemData?.metaData?.body.isNullOrEmpty()) {
                txtDescription.visibility = View.GONE
            }
            txtDescription.text = itemData?.metaData?.body

            val reqOptions = RequestOptions.bitmapTransform(MultiTransformation(BlurTransformation(50))).signature(ObjectKey(Utils.lastCacheTime))
            // The same blur and cache signature as the live thumbnail.
            imgThumb.loadUrl(applicationContext, itemData!!.mediaData.thumbnailUrl, reqOptions)
        }

        if (section == null) {
            layoutItemsList.visibility = View.GONE
        } else {
            // The autoplay switch is shown only with a section, because ENDED reads it only when
            // section is non-null.
            txtAutoplay.visibility = View.VISIBLE
            switchAutoplay.visibility = View.VISIBLE

            txtPanelTitle.text = sectionTitle
            layoutItemsList.setOnTouchListener(this)

            txtLive.visibility = View.GONE
            txtSubtitle.visibility = View.GONE

            // Closes the tray, then either replaces this screen with the tapped item after the
            // animation delay or, for the item already playing, only shows a toast.
            val clickListener: (Int, ItemData) -> Unit = { _, item ->
                toggleMenu(layoutItemsList, false)

                if (item.id != itemData?.id) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        // Opens the tapped item within the same section and title, so the new
                        // screen gets the same tray.
                        Utils.openVideo(this@PlayerActivity, item, section, sectionTitle, false)
                        checkVideoCompletion()
                        finish()

                        // The "nothing" animations replace any transition for this exit.
                        overridePendingTransition(R.anim.nothing, R.anim.nothing)
                    }, MENU_ANIM_DURATION)
                } else {
                    Toast.makeText(this, "Item already selected", Toast.LENGTH_SHORT).show()
                }
            }
            // The adapter gets the section, a row layout and the section URL; its click callback
            // forwards to clickListener.
            val adapter = AnywhereSectionAdapter(this, section, R.layout.list_item_favourite, section?.url) { position, item ->
                clickListener(position, item)
            }

            listItems?.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
            listItems.adapter = adapter
        }
    }

    /**
     * Opens ViewAllActivity with either the fixture list or the section, a feed type name and a
     * title; the request codes 1 and 3 come back to onActivityResult.
     */
    var viewAllListener: View.OnClickListener = View.OnClickListener {
        val intent = Intent(this, ViewAllActivity::class.java)

        // In live mode the feed is fixtureList, possibly null; otherwise the section is cast to
        // Serializable.
        val feed: Serializable? = if (isLive) fixtureList else section as Serializable
        val feedType = if (isLive) FeedType.fixtures else FeedType.anywhere
        intent.putExtra("feedContent", feed)
        intent.putExtra("feedType", feedType.name)
        // section is null in live mode, so feedUrl is null there.
        intent.putExtra("feedUrl", section?.url)

        val title = if (isLive) getString(R.string.upcoming_fixtures) else section!!.name
        intent.putExtra("feedTitle", title)

        startActivityForResult(intent, if (isLive) 1 else 3)
    }

    /**
     * The new intent is passed straight through for deep-link handling; getIntent() still returns
     * the intent from onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        deepLinkOrRelunch(intent)
    }

    /**
     * Only forwards to super; results from ViewAllActivity are not read here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both valid modes run the same two steps; a screen with neither its item nor its fixture is
     * replaced by the splash screen, which receives this intent's action and data.
     */
    private fun deepLinkOrRelunch(intent: Intent?) {
        if (isLive && fixture != null) {
            initCastingCheck()
            checkDeepLink(intent)
        } else if (!isLive && itemData != null) {
            initCastingCheck()
            checkDeepLink(intent)
        } else {
            gotoSplash(intent)
        }
    }

    /**
     * Reacts only to an action containing "VIEW" together with a data URI: an authority of "login"
     * starts a login whose callback rechecks authorization, and any other authority only sends
     * deeplink_not_found.
     */
    private fun checkDeepLink(intent: Intent?) {
        val intentAction = intent?.action
        val intentData = intent?.data

        if (intentAction != null && intentAction.contains("VIEW") && intentData != null) {
            if (intentData.authority == "login") {

                val bundle = Bundle()
                // deep_link_login is sent before the login call and deeplink_opened right after
                // the call returns.
                sendAnalytics("deep_link_login", bundle)

                AuthHelpers.login(this@PlayerActivity, false) {
                    checkAuthorization()
                }

                sendAnalytics("deeplink_opened", Bundle())
            } else {
                sendAnalytics("deeplink_not_found", Bundle())
            }
        }
    }

    /**
     * Casting is set up only when the config enables it and Google Play services report SUCCESS.
     */
    private fun initCastingCheck() {
        if (Utils.config?.appSettings?.enableCast == true && checkPlayServices()) {
            initCasting()
        }
    }

    /**
     * Clears the task so the splash screen starts fresh, copying action and data so a deep link
     * can be routed again.
     */
    fun gotoSplash(oldIntent: Intent?) {

        val intent = Intent(this, SplashActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        if (oldIntent != null) {
            intent.action = oldIntent.action
            intent.data = oldIntent.data
        }

        startActivity(intent)

        // Completion tracking runs before finish, as on every other exit.
        checkVideoCompletion()

        finish()
    }

    /**
     * Picks the token for the key session request: an empty string when no auth result exists, a
     * silent re-login when the stored token expires within one minute, otherwise the stored id
     * token.
     */
    internal fun checkAuthorization() {

        // Every branch ends in showLoading(false), either directly or inside getKeySession.
        showLoading(true)

        if (Utils.authResult != null) {

            val now = Calendar.getInstance()
            // With one minute added, a token expiring in 30 seconds compares as already expired,
            // so it is renewed before it can lapse during the request.
            now.add(Calendar.MINUTE, 1)

            Log.d(TAG, "Checking Token... ${Utils.authResult!!.expiresOn} - ${now.time}")

            if (Utils.authResult!!.expiresOn <= now.time) {

                Log.d(TAG, "Token EXPIRED!")
                AuthHelpers.login(this, true) { success: Boolean ->
                    if (success) {
                        getKeySession(Utils.authResult!!.account!!.idToken!!)
                    } else {
                        showLoading(false)
                    }
                }
            } else {
                getKeySession(Utils.authResult!!.account!!.idToken!!)
            }
        } else {
            // An empty token requests the key session as a guest.
            getKeySession("")
        }
    }

    /**
     * Showing is immediate; hiding is delayed by one second.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            barLoading.visibility = View.VISIBLE
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                barLoading.visibility = View.GONE
            }, 1000)
        }
    }

    /**
     * Requests a key session for ENTRY_ID. A status of -1 is the success path: it stores KS and
     * fanCode and starts the player. Any other status shows a message and the buttons for that
     * status; a null response or a missing URL shows the default message.
     */
    private fun getKeySession(token: String) {

        // Default message
        var message = getString(R.string.msg_ks_error)

        val getKSUrl = Utils.config?.appSettings?.getKsUrl
        if (getKSUrl != null) {
            ApiService.getKS(getKSUrl, ENTRY_ID, token) { ksRequest ->

                txtMessage.visibility = View.GONE
                signLayout.visibility = View.GONE
                btnRetry.visibility = View.GONE
                btnUpgrade.visibility = View.GONE

                if (ksRequest != null) {
                    val status = ksRequest.status
                    val msg = ksRequest.message

                    if (status != -1) {

                        val bundle = Bundle()
                        bundle.putString("entryID", ENTRY_ID)
                        // A null status fails the -1 test, is reported here as -2, and looks up
                        // "msg_ks_null", which falls back to the default message when no such
                        // string exists.
                        bundle.putInt("status_code", status ?: -2)
                        bundle.putString("message", msg ?: "NA")

                        // Get error message
                        val id = resources.getIdentifier("msg_ks_$status", "string", packageName)
                        if (id != 0) {
                            message = getString(id)
                        }

                        sendAnalytics("get_ks_error", bundle)

                        txtMessage.text = message
                        txtMessage.visibility = View.VISIBLE

                        // 0 shows sign in and sign up, 1 shows upgrade, 5 shows retry and starts a
                        // login; any other status shows only the message.
                        if (status == 0) {
                            signLayout.visibility = View.VISIBLE
                        } else if (status == 1) {
                            btnUpgrade.visibility = View.VISIBLE
                        } else if (status == 5) {
                            btnRetry.visibility = View.VISIBLE

                            AuthHelpers.login(this, true) { }
                        }
                    } else {

                        // Success is also when the favourite teams prompt is re-evaluated, because
                        // the user may have just logged in.
                        checkFavTeamsBox()

                        imgThumb.visibility = View.GONE

                        fanCode = ksRequest.fanCode.toString()
                        KS = ksRequest.kSession ?: ""

                        // KS and fanCode must be set before this call, because startPlayer writes
                        // both into the player config.
                        startPlayer()

                        sendAnalytics("get_ks_ok", "entryID", ENTRY_ID)
                    }
                } else {
                    // A null response shows the default message and is reported without a status
                    // code.
                    txtMessage.text = message
                    txtMessage.visibility = View.VISIBLE

                    val bundle = Bundle()
                    bundle.putString("entryID", ENTRY_ID)
                    bundle.putString("message", message)

                    sendAnalytics("get_ks_error", bundle)
                }

                showLoading(false)
            }
        } else {
            // Without a key session URL the player never starts; only the default message is
            // shown.
            val bundle = Bundle()
            bundle.putString("entryID", ENTRY_ID)
            bundle.putString("message", "Missing KS url on config")

            sendAnalytics("get_ks_error", bundle)

            txtMessage.text = message
            txtMessage.visibility = View.VISIBLE

            showLoading(false)
        }
    }

    /**
     * After a successful signup, logs the signup events and then starts a login whose callback
     * rechecks authorization.
     */
    private fun signup() {
        // Signup
        AuthHelpers.signup(this) { success: Boolean ->
            if (success) {

                // af signup
                Analytics.logAppsFlyerEvent(this, "af_user_signup")
                Analytics.sendLoginUpgradeEvents(this, "user_signup")

                // Login
                AuthHelpers.login(this, false) { checkAuthorization() }
            }
        }
    }

    /**
     * Returns without doing anything when no id token is stored. On success it hides the upgrade
     * button and requests a new key session with the same token; on failure it shows the error or
     * a default message.
     */
    private fun upgrade() {
        val idToken = Utils.authResult?.account?.idToken ?: return
        ApiService.upgradeMembership(this, idToken) { success: Boolean, error: String? ->
            if (success) {
                runOnUiThread { btnUpgrade.visibility = View.GONE }
                getKeySession(idToken)
            } else {
                runOnUiThread {
                    btnUpgrade.visibility = View.VISIBLE
                    val msg = error ?: getString(R.string.default_error)
                    Utils.showAlert(this, getString(R.string.upgrade_account), msg)
                }
            }
        }
    }

    /**
     * Binds the layout's media route button to the Cast framework and stores the shared session
     * manager.
     */
    private fun setUpCastIcon() {
        val mediaRouteButton = findViewById<View>(R.id.media_route_button) as MediaRouteButton
        CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaRouteButton)
        sessionManager = CastContext.getSharedInstance(this).sessionManager
    }

    // region ChromeCast
    private fun generateSessionManagerListener(): SessionManagerListener<CastSession> {
        // Started sessions load the current media and show the casting screen; resumed sessions
        // only show the screen; ended or failed resumes hide it; failed starts are only reported.
        return object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(session: CastSession?, sessionId: String?) {
                castSession = session
                // castSession is set just above, so playCast's first check passes here.
                playCast()
                showCastingScreen(true, session?.castDevice?.friendlyName)

                // Analytics
                val bundle = Bundle()
                bundle.putString("device_name", session?.castDevice?.friendlyName ?: "NA")
                bundle.putString("device_type", session?.castDevice?.modelName ?: "NA")
                sendAnalytics("cast_success", bundle)
            }

            override fun onSessionResumeFailed(session: CastSession?, error: Int) {
                showCastingScreen(false, session?.castDevice?.friendlyName)

                // Analytics
                val bundle = Bundle()
                bundle.putString("device_name", session?.castDevice?.friendlyName ?: "NA")
                bundle.putString("device_type", session?.castDevice?.modelName ?: "NA")
                sendAnalytics("cast_disconnect_failed", bundle)
            }

            override fun onSessionEnded(session: CastSession?, error: Int) {
                showCastingScreen(false, session?.castDevice?.friendlyName)

                // Analytics
                val bundle = Bundle()
                bundle.putString("device_name", session?.castDevice?.friendlyName ?: "NA")
                bundle.putString("device_type", session?.castDevice?.modelName ?: "NA")
                sendAnalytics("cast_disconnect_success", bundle)
            }

            override fun onSessionResumed(session: CastSession?, wasSuspended: Boolean) {
                castSession = session
                showCastingScreen(true, session?.castDevice?.friendlyName)
            }

            override fun onSessionStartFailed(session: CastSession?, error: Int) {
                // Analytics
                val bundle = Bundle()
                bundle.putString("device_name", session?.castDevice?.friendlyName ?: "NA")
                bundle.putString("device_type", session?.castDevice?.modelName ?: "NA")
                sendAnalytics("cast_error", bundle)
            }

            override fun onSessionStarting(session: CastSession?) {
            }

            override fun onSessionEnding(session: CastSession?) {
            }

            override fun onSessionResuming(session: CastSession?, sessionId: String?) {
            }

            override fun onSessionSuspended(session: CastSession?, reason: Int) {
            }
        }
    }

    /**
     * Needs a Cast session and a loaded media URL; otherwise it shows a toast and returns. Live
     * streams are loaded with Long.MAX_VALUE as the start position instead of the local player's
     * position.
     */
    private fun playCast() {

        if (castSession == null) {
            Toast.makeText(this, "Connect to Chromecast first", Toast.LENGTH_SHORT).show()
            return
        }

        if (mediaURL.isEmpty()) {
            Toast.makeText(this, "Content not loaded", Toast.LENGTH_SHORT).show()
            return
        }

        // For on-demand items the cast starts at the local player's current position, or 0 before
        // the player exists.
        var playPos: Long = mPlayer?.mediaControl?.currentPosition?.toLong() ?: 0
        if (isLive) {
            playPos = Long.MAX_VALUE
        }

        // The second argument asks the receiver to start playing at once; the result callback is
        // empty.
        castSession!!.remoteMediaClient?.load(buildMediaInfo(), true, playPos)?.setResultCallback {}
        Log.d(TAG, "Chromecast Media URL: $mediaURL")
    }

    /**
     * Metadata comes from itemData first, then from fixture, otherwise blanks; only on-demand
     * items carry a duration, and an image is added only for a non-empty URL.
     */
    private fun buildMediaInfo(): MediaInfo {

        var title: String?
        var subtitle = ""
        var duration: Long = 0
        var imageUrl: String?

        if (itemData != null) {
            title = itemData!!.metaData.title ?: ""
            subtitle = itemData!!.metaData.body ?: ""
            duration = itemData!!.metaData.videoDuration
            imageUrl = itemData!!.mediaData.thumbnailUrl
        } else if (fixture != null) {
            title = fixture!!.name
            subtitle = fixture!!.competition?.name ?: ""
            imageUrl = fixture!!.mediaData?.firstOrNull()?.thumbnailUrl ?: ""
        } else {
            title = ""
            imageUrl = ""
        }

        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        metadata.putString(MediaMetadata.KEY_TITLE, title)
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle)
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            metadata.addImage(WebImage(Uri.parse(imageUrl)))
        }
        // The entry id travels to the receiver as the custom metadata key "entryid".
        metadata.putString("entryid", ENTRY_ID)

        // The content type is the HLS playlist MIME type; the stream type is live or buffered
        // according to the mode.
        return MediaInfo.Builder(mediaURL)
                .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setMetadata(metadata)
                .setStreamDuration(duration)
                .build()
    }

    /**
     * While casting, shows the thumbnail and a "casting to" message, then pauses the local player
     * one second later.
     */
    private fun showCastingScreen(casting: Boolean, friendlyName: String?) {
        if (casting) {
            imgThumb.visibility = View.VISIBLE
            txtMessage.text = "${getString(R.string.casting_to)} ${friendlyName ?: ""}"
            txtMessage.visibility = View.VISIBLE

            Handler(Looper.getMainLooper()).postDelayed({
                mPlayer?.mediaControl?.pause()
            }, 1000)
        } else {
            imgThumb.visibility = View.GONE
            txtMessage.visibility = View.GONE
        }
    }

    /**
     * Creates the session listener before onResume registers it and sets up the cast icon; the
     * Casting connection listener and picker are set up one second later.
     */
    private fun initCasting() {
        castSessionManagerListener = generateSessionManagerListener()
        sessionManager = CastContext.getSharedInstance(this).sessionManager

        setUpCastIcon()

        // Defer
        Handler(Looper.getMainLooper()).postDelayed({
            Casting.addConnectionListener(object : Casting.ConnectionListener {
                override fun connectionChanged(connected: Boolean) {
                    changeRokuStatus(connected)
                }
            })
            Casting.initConnectPicker(this)
        }, 1000)

        // Visibility is decided once, from the devices Casting knows at this moment.
        if (Casting.getCastDevices().isNotEmpty()) {
            btnCastConnect.visibility = View.VISIBLE
        } else {
            btnCastConnect.visibility = View.GONE
        }
    }

    /**
     * Tints the connect button's icon by connection state and shows or hides the casting screen
     * with the connected device's name.
     */
    internal fun changeRokuStatus(connected: Boolean) {
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_cast_fire)
        icon!!.setColorFilter(ContextCompat.getColor(this,
                if (connected) R.color.colorCastConnected else R.color.colorCastDisconnected),
                PorterDuff.Mode.SRC_ATOP)
        btnCastConnect.background = icon

        val castName = Casting.getConnectedDevice()?.friendlyName
        showCastingScreen(connected, castName)
    }

    /**
     * Writes "controlBarContainer.hover" into the player config and reapplies it; does nothing
     * before startPlayer has set mPlayer.
     */
    private fun hideControlsOnPlay(hide: Boolean) {
        if (mPlayer == null) {
            return
        }

        val config = mPlayer!!.config
        config.addConfig("controlBarContainer.hover", if (hide) "true" else "false")

        mPlayer!!.changeConfiguration(config)
    }
    // endregion

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflates the menu holding the cast item and binds that item as a media route button.
        menuInflater.inflate(R.menu.chromecast_menu, menu)

        // Chromecast
        CastButtonFactory.setUpMediaRouteButton(
                applicationContext, menu, R.id.cast_menu_item
        )

        return true
    }

    /**
     * Runs once: returns if a player already exists or the layout has no player view, then builds
     * the config from the fields set earlier, attaches the listeners and applies landscape layout
     * if needed.
     */
    private fun startPlayer() {
        if (mPlayer != null) {
            return
        }

        mPlayer = findViewById<PlayerViewController>(R.id.player)
        if (mPlayer == null) {
            return
        }
        mPlayer?.loadPlayerIntoActivity(this)

        val config = KPPlayerConfig(SERVICE_URL, UI_CONF_ID, PARTNER_ID)
        config.setEntryId(ENTRY_ID)

        // An empty KS is left out of the config rather than sent empty.
        if (KS.isNotEmpty()) {
            config.setKS(KS)
        }

        if (IZsession.isNotEmpty()) {
            config.addConfig("izsession", IZsession)
        }

        // Turns off the player's own fullscreen button, since the activity's button and
        // orientation handle fullscreen.
        config.addConfig("fullScreenBtn.plugin", "false")
        config.addConfig("chromecast.receiverLogo", "true")

        // Disable the unmute overlay button
        config.addConfig("unMuteOverlayButton.plugin", "false")

        config.addConfig("spvStatsFA.uid", fanCode)

        // region KitePlayerSettings
        if (Utils.config?.playerSettings?.flashvars != null) {
            for (flashvar in Utils.config?.playerSettings?.flashvars!!) {
                config.addConfig(flashvar.key, flashvar.value)
                if (flashvar.key == "autoPlay") {
                    config.isAutoPlay = flashvar.value == "true"
                }
            }
        }
        // endregion

        mPlayer?.initWithConfiguration(config)

        mPlayer?.setOnKPErrorEventListener { _, error ->
            Log.d(TAG, "Error Player: " + error.errorMsg)
        }

        // On each playhead update, with the streaming-over-Wi-Fi setting on and a mobile
        // connection, playback pauses and an alert appears, so resuming on mobile data brings the
        // alert back.
        mPlayer?.setOnKPPlayheadUpdateEventListener { _, position ->

            if (Utils.loadStreamingWifi(this) && Connectivity.isConnectedMobile(this)) {
                mPlayer!!.mediaControl.pause()
                mPlayer!!.invalidate()

                val title = getString(R.string.streamingwifi_title)
                val msg = getString(R.string.streamingwifi_message)
                Utils.showAlert(this, title, msg)
            }

            // A position of 90500 gives 90 seconds; with logVideoDuration 120 the percentage is 90
            // / 120 * 100 = 75.
            val positionInSeconds = (position / 1000).toInt().toDouble()
            val duration = logVideoDuration
            if (duration != null && duration > 0) {
                videoPercentage = (positionInSeconds / duration * 100).toInt()
            }
        }

        mPlayer?.setOnKPFullScreenToggledEventListener { _, _ ->
            requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // One listener handles every state: LOADED stores the media URL for casting, READY syncs
        // cast status and starts autoplay, ENDED may play the next item, and each tracked state
        // sends an event.
        mPlayer?.setOnKPStateChangedEventListener { _, state ->

            if (state == KPlayerState.LOADED) {
                if (mPlayer != null) {
                    mediaURL = mPlayer!!.videoUrl
                    Log.d(TAG, "Media URL: $mediaURL")

                    // For live streams the URL is requested on a background thread, and Casting
                    // receives the media only if that request succeeds; an IOException is only
                    // logged.
                    if (isLive) {
                        val client = OkHttpClient()
                        val request = Request.Builder()
                                .url(mediaURL)
                                .get()
                                .build()
                        thread {
                            // Hand the live stream to casting once it answers
                            try {
                                // use closes the response whatever happens inside the block.
                                client.newCall(request).execute().use { response ->
                                    if (response.isSuccessful) {
                                        Casting.setMedia(fixture ?: itemData, mediaURL)
                                    }
                                }
                            } catch (e: IOException) {
                                Log.d(TAG, "Live stream check failed: " + e.message)
                            }
                        }
                    } else {
                        // On-demand media is handed to Casting straight away.
                        Casting.setMedia(fixture ?: itemData, mediaURL)
                    }
                }
            }

            if (state == KPlayerState.READY) {
                if (Casting.isCastConnected()) {
                    changeRokuStatus(true)
                }

                // Auto Play Video
                if (mPlayer!!.config.isAutoPlay || autoPlay) {
                    // Playback starts two seconds after READY when either the config or the
                    // "autoPlay" extra asks for it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mPlayer!!.mediaControl.start()
                    }, 2000)
                }

                // Open on FullScreen
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // A player that becomes ready in landscape is told to enter fullscreen.
                    mPlayer?.sendNotification("onOpenFullScreen", null)
                }

                // Tracking
                logVideoInteraction("start")
            }

            // Play Next Video
            if (state == KPlayerState.ENDED) {
                // Moves on only for section playback with the autoplay switch on; "completed" is
                // tracked either way.
                if (section != null && switchAutoplay.isChecked) {
                    playNextVideo()
                }

                // Tracking
                logVideoInteraction("completed")
            }

            // PLAYING and PAUSED each send one tracking event per state change.
            if (state == KPlayerState.PLAYING) {
                // Tracking
                logVideoInteraction("play")
            }

            if (state == KPlayerState.PAUSED) {
                // Tracking
                logVideoInteraction("pause")
            }
        }

        // A player started in landscape is switched to fullscreen straight away.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen(true)
            changePlayerLayout(Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * Finds the current item in the section and opens the one after it. For ids [a, b, c] with b
     * playing, c opens; with c playing or the current item missing, the loop ends without opening
     * anything.
     */
    private fun playNextVideo() {
        val items = section?.itemData ?: return

        var setNext = false
        for (itemData in items) {
            if (setNext) {
                Utils.openVideo(this, itemData, section, sectionTitle, false, true)
                checkVideoCompletion()
                finish()

                overridePendingTransition(R.anim.nothing, R.anim.nothing)
                break
            }

            if (itemData.id == this.itemData?.id) {
                setNext = true
            }
        }
    }

    /**
     * Fullscreen hides system bars with sticky immersive mode, the details, the tray, the top
     * layout and the action bar; leaving restores them and tells the player which state it is in.
     */
    private fun toggleFullscreen(isFullscreen: Boolean) {
        if (isFullscreen) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            layoutDetailsContent.visibility = View.GONE
            layoutItemsList.visibility = View.GONE

            topLayout.visibility = View.GONE

            mPlayer?.sendNotification("onOpenFullScreen", null)

            Utils.setUpFullscreen(window)

            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
        } else {
            // The tray returns only when it has a source; in live mode it also needs showLiveTray.
            if (section != null || fixtureList != null) {
                if (!isLive) {
                    layoutItemsList.visibility = View.VISIBLE
                } else {
                    layoutItemsList.visibility = if (showLiveTray) View.VISIBLE else View.GONE
                }
            }

            layoutDetailsContent.visibility = View.VISIBLE

            topLayout.visibility = View.VISIBLE

            mPlayer?.sendNotification("onCloseFullScreen", null)

            Utils.setUpSpace(window)

            if (supportActionBar != null) {
                supportActionBar!!.show()
            }
        }
    }

    /**
     * Sets the checked state, background, text colour and first compound drawable tint together,
     * so the button's look always matches its state.
     */
    private fun setToggleFavourite(checked: Boolean) {
        if (checked) {
            btnAddFavorites.isChecked = true

            // Background states
            btnAddFavorites.setBackgroundResource(R.drawable.rounded_button_addfavourites_on)
            btnAddFavorites.setTextColor(ContextCompat.getColor(this, R.color.colorAddFavourite))
        } else {
            btnAddFavorites.isChecked = false

            // Background states
            btnAddFavorites.setBackgroundResource(R.drawable.rounded_button_addfavourites_off)
            btnAddFavorites.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        }

        // Set drawable tint
        val drawables = btnAddFavorites.compoundDrawables
        // compoundDrawables is ordered left, top, right, bottom, so index 0 is the left drawable.
        DrawableCompat.setTint(drawables[0], ContextCompat.getColor(this, if (checked) R.color.colorAddFavourite else R.color.colorWhite))
    }

    /**
     * Resizes the tray with the finger between minHeight and maxHeight and, on release, opens it
     * when dragged up by more than a third of maxHeight. For example minHeight 200, maxHeight
     * 1278, down at y 1500: moving to y 1100 gives height 600; releasing at y 1000 is a 500 px
     * rise, above 1278 / 3 = 426, so the tray opens.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v != layoutItemsList) {
            return false
        }

        val currentY = event?.rawY?.toInt()
        // ACTION_MASK strips the pointer index, so multi-touch events still match the cases.
        when (event?.action?.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                heightStart = (layoutItemsList.layoutParams as RelativeLayout.LayoutParams).height
                yStart = currentY!!.toFloat()
            }
            // Extra fingers are ignored; only the first finger's raw Y drives the drag.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
            }
            MotionEvent.ACTION_UP -> {
                toggleMenu(layoutItemsList, yStart - currentY!! > maxHeight / 3)
            }
            MotionEvent.ACTION_MOVE -> {
                val params = layoutItemsList.layoutParams as RelativeLayout.LayoutParams
                val yDiff = yStart - currentY!!
                // The height is clamped, so dragging past either end stops at minHeight or
                // maxHeight.
                params.height = Math.min(maxHeight, Math.max(minHeight, (heightStart + yDiff).toInt()))
                layoutItemsList.layoutParams = params
                layoutItemsList.invalidate()
            }
        }
        // Returning true claims the gesture, so later MOVE and UP events keep arriving here.
        layoutContent.invalidate()
        return true
    }

    /**
     * Animates the tray from its current height to maxHeight or minHeight, recolours the live
     * header and, only on a real change of state, rotates both arrow buttons by 180 degrees.
     */
    private fun toggleMenu(view: View, open: Boolean) {

        val newHeight = if (open) maxHeight else minHeight
        val heightStart = (view.layoutParams as RelativeLayout.LayoutParams).height

        if (isLive) {
            if (open) {
                headerLive.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
                btnViewAll.visibility = View.INVISIBLE
            } else {
                headerLive.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLiveHeader))
                btnViewAll.visibility = View.VISIBLE
            }
        }

        // Starting from the current height lets a half-dragged tray finish smoothly from where the
        // finger left it.
        val anim = ValueAnimator.ofInt(heightStart, newHeight)
        anim.setDuration(MENU_ANIM_DURATION)
        anim.addUpdateListener { valueAnimator ->
            val heightValue = valueAnimator.animatedValue as Int
            view.layoutParams?.height = heightValue
            view.requestLayout()
        }
        anim.start()

        // Comparing with the old panelOpened stops a repeated close from spinning the arrows
        // again.
        if (panelOpened != open) {
            val from = if (open) 0f else 180f
            val to = if (open) 180f else 0f

            val rotate = RotateAnimation(from, to,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = MENU_ANIM_DURATION
            // fillAfter keeps the arrows in their rotated position once the animation ends.
            rotate.fillAfter = true
            rotate.interpolator = LinearInterpolator()

            btnOpenPanel.startAnimation(rotate)
            btnOpenPanelLive.startAnimation(rotate)
        }

        panelOpened = open
    }

    /**
     * Passes the new orientation on so the player layout and fullscreen state follow the rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        changePlayerLayout(newConfig.orientation)
    }

    /**
     * After 100 ms, landscape makes the player fill its parent and enters fullscreen; portrait
     * sets the player's width and height to 0, wraps its container and leaves fullscreen. Does
     * nothing before the player exists.
     */
    private fun changePlayerLayout(orientation: Int) {

        if (mPlayer == null) {
            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            runOnUiThread {
                val lp = mPlayer!!.layoutParams
                val lpRel = layoutPlayer.layoutParams

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    btnFullscreen.setBackgroundResource(R.drawable.ic_fullscreen_exit)

                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT

                    lpRel.height = ViewGroup.LayoutParams.MATCH_PARENT

                    toggleFullscreen(true)
                } else {
                    btnFullscreen.setBackgroundResource(R.drawable.ic_fullscreen)

                    lp.width = 0
                    lp.height = 0

                    lpRel.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    toggleFullscreen(false)
                }

                mPlayer!!.layoutParams = lp

                mPlayer!!.invalidate()
            }
        }, 100)
    }

    /**
     * Removes the badge listener, the Casting listener and the Casting media, pausing and removing
     * the player when it exists, before the activity is torn down.
     */
    override fun onDestroy() {
        Utils.refreshLiveBadgeListener.remove(liveBadgeListener)
        Casting.removeConnectionListener()
        Casting.setMedia(null, "")

        if (mPlayer != null) {
            if (mPlayer?.mediaControl != null && mPlayer?.mediaControl!!.isPlaying) {
                mPlayer?.mediaControl!!.pause()
            }
            mPlayer?.removePlayer()
        }

        super.onDestroy()
    }

    /**
     * Saves the player position and detaches the Cast session listener; onResume resumes the
     * player and attaches the listener again.
     */
    override fun onPause() {
        if (mPlayer != null) {
            mPlayer?.releaseAndSavePosition(false)
        }

        sessionManager?.removeSessionManagerListener(castSessionManagerListener, CastSession::class.java)

        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Resumes the player, reapplies landscape fullscreen, refreshes the current Cast session and
     * listener, and re-evaluates the favourite teams prompt, all before super.onResume.
     */
    override fun onResume() {
        if (onCreate) {
            onCreate = false
        }

        if (mPlayer != null) {
            mPlayer?.resumePlayer()
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen(true)
            changePlayerLayout(Configuration.ORIENTATION_LANDSCAPE)
        }

        // Picks up a session started while this screen was paused.
        castSession = sessionManager?.currentCastSession
        sessionManager?.addSessionManagerListener(castSessionManagerListener, CastSession::class.java)

        checkFavTeamsBox()

        super.onResume()
    }

    /**
     * Shows the prompt only when the user was logged out when the screen opened, or had not yet
     * tapped it, and is logged in now.
     */
    private fun checkFavTeamsBox() {

        if (!startedLoggedIn && AuthHelpers.userLoggedIn()) {
            animateFavLayout(true)
        } else {
            animateFavLayout(false)
        }
    }

    /**
     * Showing fades the prompt in over one second after a one-second delay; hiding sets it GONE at
     * once without animating.
     */
    private fun animateFavLayout(show: Boolean) {
        if (show) {
            val anim = AlphaAnimation(if (show) 0.0f else 1.0f, if (show) 1.0f else 0.0f)
            anim.duration = 1000
            anim.startOffset = 1000
            anim.fillAfter = true
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    if (show) {
                        layoutFavouriteTeams.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animation?) {
                    if (!show) {
                        layoutFavouriteTeams.visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            layoutFavouriteTeams.startAnimation(anim)
        } else {
            layoutFavouriteTeams.visibility = View.GONE
        }
    }

    // region Tracking
    // Video Interaction: start, play, pause, completed
    private fun logVideoInteraction(video_status: String) {
        // Each event carries the title, status, formatted duration, category, screen name and
        // whether the user is logged in ("email") or a guest.
        Log.d(Utils.TAG, "LOG Video Interaction: $video_status")

        val bundle = Bundle()
        bundle.putString("video_title", logVideoTitle)
        bundle.putString("video_status", video_status)
        bundle.putString("video_duration", Utils.convertSecondsToHMmSsPoint(logVideoDuration ?: 0L))
        bundle.putString("video_category", logVideoCategory)
        bundle.putString("screen_name", "player")
        bundle.putString("user_login_type", if (AuthHelpers.userLoggedIn()) "email" else "guest")

        Analytics.sendAnalytics(this, "video_interaction", bundle)

        // AF Video Start
        if (video_status == "start") {
            // A "start" also sends af_video_start, once as an analytics bundle and once as a map
            // through logAppsFlyerEvent.
            val afBundle = Bundle()
            afBundle.putString("af_id", Utils.appsFlyerID)
            afBundle.putString("dev_key", Utils.devKey)
            afBundle.putString("af_video_title", logVideoTitle)
            afBundle.putString("af_video_status", video_status)
            afBundle.putString("af_video_duration", Utils.convertSecondsToHMmSsPoint(logVideoDuration ?: 0L))
            Analytics.sendAnalytics(this, "af_video_start", afBundle)

            val afValues = HashMap<String, Any>()
            afValues["af_video_title"] = logVideoTitle
            afValues["af_video_status"] = video_status
            afValues["af_video_duration"] = Utils.convertSecondsToHMmSsPoint(logVideoDuration ?: 0L)
            Analytics.logAppsFlyerEvent(this, "af_video_start", afValues)
        }
    }

    /**
     * Sends the reached progress band with the same title, duration, category and login fields as
     * the interaction events.
     */
    private fun logVideoCompletion(progress: String) {
        Log.d(Utils.TAG, "LOG Video Completion: $progress")

        val bundle = Bundle()
        bundle.putString("video_title", logVideoTitle)
        bundle.putString("video_progress", progress)
        bundle.putString("video_duration", Utils.convertSecondsToHMmSsPoint(logVideoDuration ?: 0L))
        bundle.putString("video_category", logVideoCategory)

        bundle.putString("screen_name", "player")
        bundle.putString("user_login_type", if (AuthHelpers.userLoggedIn()) "email" else "guest")

        Analytics.sendAnalytics(this, "video_completion", bundle)
    }

    /**
     * super.onBackPressed finishes the activity, and goBack then runs completion tracking, the
     * exit transition and the rating counter.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * Sends only the highest band reached: 80 sends "75%", 60 sends "50%", and below 25 nothing is
     * sent.
     */
    private fun checkVideoCompletion() {
        if (videoPercentage >= 75) {
            logVideoCompletion("75%")
        } else if (videoPercentage >= 50) {
            logVideoCompletion("50%")
        } else if (videoPercentage >= 25) {
            logVideoCompletion("25%")
        }
    }

    /**
     * Sent when a fixture is opened from the live tray, with the tapped fixture's name as the
     * title.
     */
    private fun logLiveDrawerPlayback(title: String?) {
        Log.d(Utils.TAG, "LOG Live Drawer Playback: $title")

        val bundle = Bundle()
        bundle.putString("button_name", "Live Drawer Play Button")
        bundle.putString("video_title", title ?: "")
        bundle.putString("video_category", "Live")
        bundle.putString("screen_name", "player")

        Analytics.sendAnalytics(this, "live_drawer_playback", bundle)
    }
    // endregion

    private fun goBack() {
        // Tracks completion, finishes with the exit transitions and counts a significant event for
        // AppRate's rating prompt.
        checkVideoCompletion()
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)

        AppRate.with(this)
                .incrementEventCount("significant_event")
    }

    /**
     * True only when Google Play services report SUCCESS; any other status turns casting off for
     * this screen.
     */
    private fun checkPlayServices(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val code = api.isGooglePlayServicesAvailable(this)
        return code == ConnectionResult.SUCCESS
    }
}
