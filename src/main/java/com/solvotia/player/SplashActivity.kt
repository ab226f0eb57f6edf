/*
 * Splash screen that gates app start: it sets up Firebase, clears the image disk cache, records
 * notification and deep-link intent, and configures the rating prompt. On first window focus two
 * logos slide in, and the end of that animation starts the remote config load, tried up to three
 * times. A successful load leads to an update check, which shows an update dialog or moves on to
 * an in-app message or auth. Auth routes to the main screen, onboarding or the notification target
 * using flags set by the deep-link parsing, and each of these routes finishes the splash.
 */
package com.solvotia.player

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.solvotia.player.updatemanager.AppUpdateManager
import com.solvotia.player.updatemanager.AppUpdateStatus
import com.solvotia.player.utils.AnimationListener
import com.solvotia.player.utils.Connectivity
import com.vorlonsoft.android.rate.AppRate
import com.vorlonsoft.android.rate.Time
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Builder: configure a LambdaListener inside the lambda, then attach it to this animation.
 */
fun Animation.setAnimationListener(func: AnimationListener.LambdaListener.() -> Unit) {
    val listener = AnimationListener.LambdaListener()
    listener.func()
    // Inside this extension the call resolves to Animation's member
    // setAnimationListener(AnimationListener), not back to the extension, because a member with a
    // matching signature wins over an extension.
    setAnimationListener(listener)
}

class SplashActivity : BaseActivity() {

    val TAG = javaClass.simpleName

    lateinit var imgLogoSolvoTia: ImageView
    lateinit var imgLogoPlayer: ImageView
    /**
     * Set only together with notificationOpened, when the launch intent carries the notification
     * flag; gotoNotification relies on that to dereference it with !!.
     */
    var intentNotification: Intent? = null
    /**
     * openLogin and openSignup are set by checkDeepLink; gotoOnboarding forwards them as extras,
     * and openSignup also sends a logged-in user to onboarding instead of main.
     */
    var openLogin = false
    var openSignup = false
    /**
     * Makes onWindowFocusChanged start the intro animation, and with it the config load, only on
     * the first focus gain.
     */
    var animated = false
    /**
     * Number of failed config loads; checkRetry stops retrying once it reaches 3.
     */
    var nRetry = 0
    var notificationOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseApp.initializeApp(this)

        Utils.checkRotation(this)

        //Setup ui space
        Utils.setUpSpace(window)

        //Setup activity fullscreen
        Utils.setFullSpace(window)

        //Init analytics
        Utils.analytics = FirebaseAnalytics.getInstance(applicationContext)

        // Setting layout
        setContentView(R.layout.activity_splash)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Clear the image disk cache and record the first cache time
        GlobalScope.launch {
            Glide.get(applicationContext).clearDiskCache()
            if (Utils.lastCacheTime <= 0L) {
                Utils.lastCacheTime = System.currentTimeMillis()
            }
        }

        //Init ui elements
        imgLogoSolvoTia = findViewById(R.id.img_logo_solvotia)
        imgLogoPlayer = findViewById(R.id.img_logo_player)

        //Check if opened from a notification
        if (intent.getBooleanExtra("notification",false)){
            intentNotification = Intent(this,MainActivity::class.java)
            intentNotification?.putExtras(intent?.extras!!)
            notificationOpened = true
        }

        // Registered before the launch intent is checked. Links resolved by AppsFlyer, direct or
        // deferred, are fed to checkDeepLink with a fixed "VIEW" action so they pass the action
        // test there.
        AppsFlyerLib.getInstance().subscribeForDeepLink { deepLinkResult: DeepLinkResult ->
            val error: DeepLinkResult.Error?
            var deepLinkStr: String?
            if (deepLinkResult.status == DeepLinkResult.Status.FOUND) {
                Log.d(TAG, "Deep link found")
                val deepLinkObj = deepLinkResult.deepLink
                try {
                    Log.d(TAG, "The Deep link data is: $deepLinkObj")
                } catch (e: Exception) {
                    Log.d(TAG, "Deep link data came back null")
                    return@subscribeForDeepLink
                }

                if (deepLinkObj.isDeferred == true) {
                    Log.d(TAG, "This is a deferred Deep link")
                } else {
                    Log.d(TAG, "This is a direct Deep link")
                }

                // Any exception while reading the link value or routing it is logged and ends the
                // callback.
                try {
                    deepLinkStr = deepLinkObj.deepLinkValue
                    Log.d(TAG, "The Deep link will route to: $deepLinkStr")
                    checkDeepLink("VIEW",Uri.parse(deepLinkStr))
                } catch (e: Exception) {
                    Log.d(
                        TAG,
                        "Custom param was not found in Deep link data"
                    )
                    return@subscribeForDeepLink
                }
            } else if (deepLinkResult.status == DeepLinkResult.Status.NOT_FOUND) {
                Log.d(TAG, "Deep link not found")
            } else {
                error = deepLinkResult.error
                Log.d(TAG, "There was an error getting Deep link data: $error")
            }
        }

        //Check if app launched by deeplink
        checkDeepLink(intent.action,intent.data)

        // Offline state is only reported to analytics; start-up continues and a failed config load
        // goes through the retry path.
        if (!Connectivity.isConnected(this))
            sendAnalytics("no_internet_connection","Country", Locale.getDefault().country)

        // The rating prompt requires at least 5 days since install, 10 launches and 20
        // "significant_event" counts (SettingsActivity adds one each time notifications are
        // switched on), with a one-day wait before reminding again.
        AppRate.with(this)
            .setInstallDays(5.toByte())
            .setLaunchTimes(10.toByte())
            .setRemindTimeToWait(Time.DAY,1.toShort())
            .setMinimumEventCount("significant_event",20.toShort())
            .setThemeResId(R.style.RateDialogTheme)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setTextRateNow(R.string.rate_now)
            .setTextLater(R.string.rate_later)
            .setTextNever(R.string.rate_never)
            .setAgreeShowDialog(true)
            .setOnClickButtonListener {
                sendAnalytics("did_display_rate_us_alert", Bundle())
                // Rate and decline both reset the event count to 0, so the 20-event threshold must
                // be reached again; remind-later keeps the count.
                when (it.toInt()) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        sendAnalytics("did_opt_to_rate", Bundle())
                        AppRate.with(this).setEventCountValue("significant_event", 0.toShort())
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        sendAnalytics("did_decline_to_rate_us_alert", Bundle())
                        AppRate.with(this).setEventCountValue("significant_event", 0.toShort())
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        sendAnalytics("did_opt_to_remind_later", Bundle())
                    }
                }
            }
            .monitor()
    }

    /**
     * Routes on the URI authority, but only for actions containing VIEW with non-null data; a null
     * action skips everything. Nothing is opened here: results go into fields and Utils flags that
     * checkAuth and later screens read.
     */
    private fun checkDeepLink(deepLinkAction: String?, deepLinkData: Uri?){
        deepLinkAction?.let { deepLinkAction ->
            if(deepLinkAction.contains("VIEW") && deepLinkData!=null){
                if(deepLinkData.authority=="login"){
                    openLogin = true
                    sendAnalytics("deep_link_login", Bundle())
                }else if(deepLinkData.authority=="launch"){
                    Log.d(TAG,"App launched from deep link")
                    sendAnalytics("deep_link_lunch_app", Bundle())
                    sendAnalytics("deeplink_opened", Bundle())
                }else if(deepLinkData.authority=="web.example"){

                    // For the web host, the first path segment picks a section; home, live, videos
                    // and scores take an optional second segment that defaults to "all", so
                    // /live/abc gives ["live", "abc"] and /home gives ["home", "all"].
                    // team-highlights also sets autoTeamHighlightsOpen. Any other first segment
                    // becomes a "web" entry with the joined path appended to the web host, and an
                    // empty path sets nothing.
                    if(deepLinkData.pathSegments.size>0){
                        deepLinkData.pathSegments.let {
                            if(it.first()=="home"){
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf("home",if(it.size>1) it[1] else "all")
                            }else if(it.first()=="live"){
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf("live",if(it.size>1) it[1] else "all")
                            }else if(it.first()=="videos"){
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf("videos",if(it.size>1) it[1] else "all")
                            }else if(it.first()=="scores"){
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf("scores",if(it.size>1) it[1] else "all")
                            }else if(it.first()=="faqs"){
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf(it.first())
                            }else if(it.first()=="team-highlights"){
                                Utils.openDeeplink = true
                                Utils.autoTeamHighlightsOpen = true
                                Utils.detailsDeeplink = mutableListOf(it.first())
                            }else{
                                Utils.openDeeplink = true
                                Utils.detailsDeeplink = mutableListOf("web", "https://web.example/${deepLinkData.pathSegments?.joinToString("/")}")
                            }
                        }
                    }

                }else if(deepLinkData.authority=="auth.example"){
                    // For the auth host, only an accounts/signup path has an effect; any other
                    // path is ignored without analytics.
                    if(deepLinkData.pathSegments.size>0){
                        deepLinkData.pathSegments.let {
                            if(it.first()=="accounts" && it.size>1){
                                if(it[1] == "signup"){
                                    openSignup = true
                                    sendAnalytics("deep_link_signup", Bundle())
                                }

                            }
                        }
                    }
                }else{
                    // Sent only when the authority matches no branch; a matched host with an
                    // unrecognized path sends nothing.
                    sendAnalytics("deeplink_not_found", Bundle())
                }
            }
        }
    }


    /**
     * Runs once, on the first focus gain, when view widths are known (they are 0 before layout).
     * Each logo's horizontal start offset is half the screen width plus half its own width from
     * its laid-out position: with a 1080 px screen and a 200 px logo, the slide starts 640 px
     * away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus && !animated){
            animated = true
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            var animationSet: AnimationSet? = AnimationSet(true)
            val offset = (width / 2) + (imgLogoSolvoTia.width / 2)
            // First leg: a horizontal slide-in over 1000 ms at a fixed vertical offset of
            // -30.toPx(). Second leg: starting at 1000 ms, a vertical move from -30.toPx() to
            // 30.toPx() over 500 ms. fillAfter keeps the final transform after the set ends.
            var translateAnimation = TranslateAnimation(-offset.toFloat(),0f,-30.toPx().toFloat(),-30.toPx().toFloat())
            translateAnimation.duration = 1000
            animationSet?.addAnimation(translateAnimation)
            translateAnimation = TranslateAnimation(0f,0f,-30.toPx().toFloat(),30.toPx().toFloat())
            translateAnimation.duration = 500
            translateAnimation.startOffset = 1000
            animationSet?.addAnimation(translateAnimation)
            animationSet?.fillAfter = true
            imgLogoSolvoTia.startAnimation(animationSet)

            animationSet = AnimationSet(true)
            val offsetPlayer = (width / 2) + (imgLogoPlayer.width / 2)
            // The second logo mirrors the first: it enters from the right, and its vertical values
            // are negated.
            translateAnimation = TranslateAnimation(offsetPlayer.toFloat(),0f,30.toPx().toFloat(),30.toPx().toFloat())
            translateAnimation.duration = 1000
            animationSet?.addAnimation(translateAnimation)
            translateAnimation = TranslateAnimation(0f,0f,30.toPx().toFloat(),-30.toPx().toFloat())
            translateAnimation.duration = 500
            translateAnimation.startOffset = 1000
            animationSet?.addAnimation(translateAnimation)
            animationSet?.fillAfter = true
            // Only this set has a listener, so the config load starts when the second logo's
            // animation ends, about 1500 ms after focus.
            animationSet?.setAnimationListener(AnimationListener.LambdaListener().apply {
                onAnimationEnd { _ ->
                    loadConfig{
                        sendAnalytics(if (it) "download_app_settings_ok" else "download_app_settings_error","Country",Locale.getDefault().country)
                        checkRetry(it)
                    }
                }
            })
            imgLogoPlayer.startAnimation(animationSet)
        }
    }

    /**
     * Receives the result of each config load; success moves on to the update check. Failures one
     * and two each schedule another load after 5000 ms, and the third shows the error alert, so
     * there are three attempts in total.
     */
    fun checkRetry(completed: Boolean){
        if (completed){
            checkAppUpdate()
        }else{
            nRetry ++
            sendAnalytics("download_app_settings_error","Retry","${nRetry} retry")
            if(nRetry<3){
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one.
                Handler().postDelayed({
                    loadConfig{
                        sendAnalytics(if (it) "download_app_settings_ok" else "download_app_settings_error","Country",Locale.getDefault().country)
                        checkRetry(it)
                    }
                },5000)
            }else{
                sendAnalytics("download_app_settings_error","Country",Locale.getDefault().country)
                Utils.showAlert(
                    this,
                    resources.getString(R.string.error_config_title),
                    resources.getString(R.string.error_config)
                ){
                    // Finishes only when the callback value is true; no further load is scheduled
                    // either way.
                    if (it)
                        finish()
                }
            }
        }
    }

    /**
     * Wraps ApiService.loadConfig, logging the result before passing it to completion.
     */
    private fun loadConfig(completion: (Boolean)->Unit){
        ApiService.loadConfig{
            sendAnalytics(if (it) "download_app_settings_ok" else "download_app_settings_error","Country",Locale.getDefault().country)
            completion(it)
        }
    }

    /**
     * Reached only from checkRetry after a successful load, and reads Utils.config; a null config
     * skips the version event.
     */
    private fun checkAppUpdate() {

        if(Utils.config != null)
            sendAnalytics("config_version","Version",Utils.config?.version.toString())

        // The flow is collected on Dispatchers.Default. The None case calls gotoInAppMessage or
        // checkAuth from that background thread, while both update cases switch to the main thread
        // because they build dialogs.
        GlobalScope.launch {
            AppUpdateManager()
                .checkUpdate(applicationContext, Utils.config).collect {
                when (it) {
                    is AppUpdateStatus.None -> {
                        // A null config or null app settings counts as no in-app message.
                        if (Utils.config?.appSettings?.in_app_message == true)
                            gotoInAppMessage()
                        else
                            checkAuth()
                    }
                    is AppUpdateStatus.OptionalUpdate -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            showAlertUpdate(it.title, it.body, true)
                        }
                    }
                    is AppUpdateStatus.ForcedUpdate -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            showAlertUpdate(it.title, it.body,false)
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds a non-cancelable dialog, so back or outside taps can't dismiss it. An optional update
     * shows only an OK button that continues to checkAuth. A forced update shows Update, which
     * opens the store, and Cancel. After show(), Cancel's listener is replaced, so it also opens
     * the store and the dialog stays open.
     */
    fun showAlertUpdate(title: String, body: String, optionalUpdate: Boolean){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(body)
        builder.setCancelable(false)
        if (optionalUpdate){
            builder.setNegativeButton(R.string.ok) { dialog, _ -> checkAuth() }
        }else{
            builder.setPositiveButton(R.string.update_button) { dialog, _ -> goToGooglePlay() }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> finish() }
        }
        val alert = builder.create()
        // No dialog is shown on a finishing activity. Button colors are set only after show(),
        // because the dialog's buttons are not available before it is shown.
        if (!isFinishing) {
            alert.show()
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAlertButtons))
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAlertButtons))
            if (!optionalUpdate){
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                    goToGooglePlay()
                }
            }
        }
    }

    fun checkAuth() {
        // initAuth's success flag is ignored; routing runs either way. When opened from a
        // notification, login is skipped and the stored notification intent is started.
        AuthHelpers.initAuth(applicationContext, object : AuthHelpers.InitAuthCallback {
            override fun InitFinished(success: Boolean) {
                if(notificationOpened == false) {
                    // The first login callback clears the cached login on failure. In the second,
                    // a successful login or a pending deep link leads to main unless a signup link
                    // was seen, which forces onboarding; otherwise it goes to onboarding.
                    AuthHelpers.login(this@SplashActivity, true) {
                        if (!it)
                            AuthHelpers.clearLoginCache(this@SplashActivity)
                    }

                    AuthHelpers.login(this@SplashActivity, true) {
                        Utils.checkEmarsysToken(this@SplashActivity)
                        if (it || Utils.openDeeplink) {
                            if (!openSignup)
                                gotoMain()
                            else
                                gotoOnboarding()
                        } else
                            gotoOnboarding()
                    }
                }else{
                    gotoNotification()
                }
            }
        })
    }

    fun gotoInAppMessage() {
        val i = Intent(this, InAppMessageActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // The text extra is added only when the config provides one.
        Utils.config?.appSettings?.in_app_message_text.let {
            if (it!=null)
                i.putExtra("text", it)
        }
        startActivity(i)
        finish()
    }

    /**
     * Like the other goto methods, it starts the next screen without animation and excluded from
     * recents, then finishes the splash.
     */
    fun gotoMain() {
        val i = Intent(this, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(i)
        finish()
    }

    fun gotoOnboarding() {
        val i = Intent(this, OnboardingActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // Forwards the deep-link flags as boolean extras for OnboardingActivity.
        if (openLogin)
            i.putExtra("openLogin",true)
        if (openSignup)
            i.putExtra("openSignup",true)
        startActivity(i)
        finish()
    }

    /**
     * Reached only when notificationOpened is true, which guarantees that onCreate built
     * intentNotification with the notification's extras.
     */
    private fun gotoNotification() {
        intentNotification!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intentNotification!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intentNotification!!.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intentNotification!!.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intentNotification)
        finish()
    }

    /**
     * Opens this package's page in the store app, or falls back to the store's web page when no
     * activity handles that scheme; unlike the goto methods, it does not finish the activity.
     */
    private fun goToGooglePlay() {
        val appPackageName = packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

}
