/*
 * Holds app-wide state and helpers for a sports-video player, in a singleton object. It keeps the
 * loaded config, filter selections and live counters, and offers window, navigation, date,
 * preference, alarm and cloud-storage helpers. manageFixturesPolling reads the config's "live"
 * section URL and asks ApiService which fixtures are live. It pushes the count through the
 * observable currentLive to every InterfaceRefreshLiveBadge listener, and setting lastLive or
 * lastAnywhere notifies InterfaceRefreshFirst listeners the same way. Every preference helper
 * reads or writes the one SharedPreferences file "shared_prefs". The favourites list round-trips
 * as JSON to a Firebase Storage path keyed by a device-derived ID, and loadStorage and saveStorage
 * call initStorage first when it hasn't run.
 */
package com.solvotia.player

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.emarsys.Emarsys
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.utils.AlarmReceiver
import com.solvotia.player.utils.Connectivity
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.properties.Delegates
import kotlin.text.Charsets

object Utils{

    /**
     * Log tag for every Log call in this object.
     */
    val TAG = Utils::class.java.simpleName

    var clientApp: IMultipleAccountPublicClientApplication? = null
    var authResult: IAuthenticationResult? = null
    var FAV_TEAMS_FANCODE:Long = 0
    var LAST_FAV_TEAM:List<FavClub>? = null
    var reloadFavTeamFeed:Boolean = false
    var autoScoresOpened:Boolean = false
    var autoTeamHighlightsOpen:Boolean = false
    var appsFlyerID:String? = null
    var devKey:String? = null

    /**
     * Maps camelCase Kotlin fields to lower_case_with_underscores JSON names;
     * scheduleNotification, loadStorage and saveStorage build a plain Gson() instead, so their
     * JSON keeps field names as declared.
     */
    val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    /**
     * -1 means no championship chosen; getSearchUrl and getSearchLeagueKey fall back to this index
     * into the visible home subsections when passed a negative one.
     */
    var selectedChampionship = -1
    var selectedChampionshipFilter = 0
    var selectedFiltersChampionship = 0
    var selectedFiltersChampionshipTemp = 0
    var fixturesNoFilters:Fixture? = null
    var listVideoFiltersTemp: ArrayList<SingleFilter> = ArrayList()
    var listVideoFilters: ArrayList<SingleFilter> = ArrayList()
    /**
     * Each listener stays in this list, held by the singleton, until it is removed, and is called
     * on every assignment to currentLive.
     */
    var refreshLiveBadgeListener: ArrayList<InterfaceRefreshLiveBadge> = ArrayList()
    /**
     * Guard for manageFixturesPolling: while true, a new call returns at once. It is cleared when
     * every isLive check of a round has answered, on an empty or missing URL, on an exception, or
     * by the 20 s timer.
     */
    var checkingLive = false
    // The running round's 20 s timer: a new round cancels the one before, so it can't clear the new round's flag
    private var pollingTimer: Timer? = null

    /**
     * Delegates.observable fires after every assignment, even one that keeps the same value. So
     * the reset to 0 and each currentLive++ in manageFixturesPolling reach the listeners as
     * separate updates: 0, then 1, 2 and so on.
     */
    var currentLive: Int by Delegates.observable(0) { _, _, _ ->
        for (listener in refreshLiveBadgeListener) {
            listener.refreshLiveBadge(currentLive)
        }
    }
    var config: Config? = null
    var update:Int = 0
    var lastCacheTime:Long = 0
    var analytics:FirebaseAnalytics? = null
    /**
     * Favourites list, filled by loadStorage from Firebase Storage and uploaded whole by
     * saveStorage; loadStorage replaces a null list with an empty one before loading.
     */
    var listPreferites:ArrayList<ItemData>? = ArrayList()

    var openDeeplink = false
    var detailsDeeplink:MutableList<String> = mutableListOf("")

    var refreshFirstListener: ArrayList<InterfaceRefreshFirst> = ArrayList()

    /**
     * Each assignment to lastLive, like each one to lastAnywhere below, calls refreshFirst on
     * every listener in refreshFirstListener, whatever the new value.
     */
    var lastLive: FixtureElement? by Delegates.observable(null) { _, _, _ ->
        for (listener in refreshFirstListener) {
            listener.refreshFirst()
        }
    }

    var lastAnywhere: ItemData? by Delegates.observable(null) { _, _, _ ->
        for (listener in refreshFirstListener) {
            listener.refreshFirst()
        }
    }
    var lastAnywhereSection:Section? = null
    var lastLiveFixture: Fixture? = null

    /**
     * Both are filled lazily by initStorage and checked before each load or save.
     */
    private var storage: FirebaseStorage? = null
    private var storageRef: StorageReference? = null

    fun isTablet(context: Context?) : Boolean{
        // Reads the isTablet boolean resource, which can differ by device configuration; a null
        // context counts as a phone.
        return context?.resources?.getBoolean(R.bool.isTablet)?:false
    }

    fun checkRotation(activity: Activity?) {
        // Tablets follow the sensor, phones are locked to portrait; a null activity is left alone.
        activity?.requestedOrientation = if(isTablet(activity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun setFullSpace(window: Window) {
        // Passing the flag as its own mask changes only FLAG_LAYOUT_NO_LIMITS and leaves other
        // window flags untouched.
        val flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        window.setFlags(flags, flags)
    }

    fun setUpSpace(window: Window) {
        // Content is laid out behind the status bar with stable insets. FLAG_TRANSLUCENT_STATUS
        // must be cleared for the transparent statusBarColor to take effect.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun setUpFullscreen(window: Window) {
        // Assigning the whole value replaces earlier visibility flags, such as those from
        // setUpSpace. Sticky immersive mode lets the hidden bars reappear briefly on a swipe and
        // hide again.
        val flags = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Counts how many fixtures of the config's "live" section are live now. Precondition: if
     * appSections exists but has no entry of type "live", first throws.
     */
    fun manageFixturesPolling(competition: Int = -1, teamFilters: List<SingleFilter>? = null) {
        if(checkingLive) return
        checkingLive = true
        // The non-daemon timer clears checkingLive after 20 s, so a round whose isLive callbacks
        // never all return can't block polling for good.
        val timerLive = Timer("ResetPolling", false)
        pollingTimer?.cancel()
        pollingTimer = timerLive
        timerLive.schedule(object : TimerTask() {
            override fun run() {
                checkingLive = false
                // Its one task done, the timer's thread ends
                timerLive.cancel()
            }
        }, 20000)


        // A null or empty URL clears checkingLive straight away, so the next call can poll again.
        val fixtureURL = config?.appSettings?.appSections?.first { it.type == "live" }?.allFixturesURL


        // total is the number of isLive checks still due. Fixtures that won't be checked are
        // subtracted at once, and each isLive answer subtracts one. checkingLive stays true while
        // total is above 0.
        var total = 0
        currentLive = 0

        if(fixtureURL != null) {
            if (fixtureURL.isNotEmpty()) {
                // %20 is an encoded space. Example: competition 5 with filters a and b gives
                // "...?limit=100&q=(type:fixture%20OR%20type:event)%20AND%20(competition.id:5)%20AND%20(a%20OR%20b)".
                var apiURL = "$fixtureURL?limit=100&q=(type:fixture%20OR%20type:event)"
                if (competition >= 0)
                    apiURL += "%20AND%20(competition.id:$competition)"
                if (teamFilters !=null && teamFilters.isNotEmpty()){
                    var filtersURL = "%20AND%20("
                    var isFirst = true
                    // Joins the filters with OR, with no separator before the first, so one filter
                    // gives just "(a)".
                    teamFilters.forEach { t ->
                        if (isFirst){
                            filtersURL += t.streamplay_filter
                            isFirst = false
                        } else{
                            filtersURL += "%20OR%20${t.streamplay_filter}"
                        }
                    }
                    filtersURL += ")"

                    apiURL += filtersURL
                }

                ApiService.getFixtures(apiURL){ response ->
                    try{
                    // Example: 3 fixtures, one postponed, one with no isLiveUrl and one checkable.
                    // The loop takes total from 3 to 1, so checkingLive stays true until that one
                    // isLive answer brings total to 0.
                    total = response?.fixtures?.size?:0

                    response?.fixtures?.forEach{
                        val mediaData = it.mediaData
                        if(mediaData != null && mediaData.isNotEmpty()){
                            // Only the first media entry's isLiveUrl is consulted. Postponed
                            // fixtures and fixtures without that URL are never counted as live.
                            if(!it.postponed)
                                if(mediaData.first().isLiveUrl != null) {
                                    ApiService.checkIsLive(mediaData.first().isLiveUrl) { response ->
                                        if (response?.isLive == true)
                                            currentLive++
                                        total--
                                        checkingLive = total>0
                                    }
                                } else total--
                            else total--
                        } else total--
                    }
                    checkingLive = total>0
                    } catch(e: Exception) {
                        // Any failure while handling the response clears the guard, so a later
                        // call can start a fresh round.
                        checkingLive = false
                    }
                }
            } else
                checkingLive = false
        } else
            checkingLive = false
    }

    /**
     * Implemented by screens that show the live badge; add the implementation to
     * refreshLiveBadgeListener to receive each currentLive value.
     */
    interface InterfaceRefreshLiveBadge{
        fun refreshLiveBadge(numBadge: Int)
    }

    /**
     * Takes the nLeague-th visible home subsection and the URL of its first fixtures feed, then
     * fetches the list and checks each fixture's isLive one by one, suspending at each call. Live
     * ones are added to a fresh Fixture whose total counts them. With no URL, the empty fresh
     * Fixture is returned. An out-of-range nLeague, or no matching section or feed, throws.
     */
    suspend fun getLeagueLiveEvents(nLeague: Int):Fixture{
        var fixtureLeague: Fixture? = null

        val fixtureURL = config?.appSettings?.appSections?.first { it.type == "home" }?.subSections?.filter { it.visible != false }?.get(nLeague)?.feeds?.first { it.feedType == FeedType.fixtures }?.feedURL
        val activeFixture = Fixture(0,20,0, ArrayList())

        // True only when the URL is non-null and non-empty; a null URL makes the comparison null,
        // not false.
        if(fixtureURL?.isEmpty() == false) {
            fixtureLeague = ApiService.getFixtures(fixtureURL)
            Log.d(TAG, "FixtureList: ${fixtureLeague?.fixtures?.size}")
        }
        else
            return activeFixture

        fixtureLeague?.fixtures?.forEach {
            val mediaData = it.mediaData
            if(mediaData != null && mediaData.isNotEmpty()){
                if(!it.postponed)
                    if(mediaData.first().isLiveUrl != null) {
                        val response = ApiService.checkIsLive(mediaData.first().isLiveUrl)
                        if (response?.isLive == true) {
                            activeFixture.total++
                            activeFixture.fixtures.add(it)
                        }
                    }
            }
        }



        return activeFixture
    }

    fun getSearchUrl(): String{
        val champ = selectedChampionship
        return getSearchUrl(if (listVideoFiltersTemp != null) selectedChampionshipFilter else champ)
    }

    /**
     * Indexes the visible home subsections; a negative argument falls back to
     * selectedChampionship. The !! throws when the config or its home section is absent, and an
     * out-of-range index throws too.
     */
    fun getSearchUrl(championship: Int): String{
        val sections = config?.appSettings?.appSections?.first { it.type == "home" }?.subSections?.filter { it.visible != false}!!
        return if(championship<0)
            sections[selectedChampionship].searchURL
        else
            sections[championship].searchURL
    }

    /**
     * Same lookup as getSearchUrl(Int), but returns the section's competition search key.
     */
    fun getSearchLeagueKey(championship: Int): String{
        val sections = config?.appSettings?.appSections?.first { it.type == "home" }?.subSections?.filter { it.visible != false}!!
        return if(championship<0)
            sections[selectedChampionship].search_competition_key
        else
            sections[championship].search_competition_key
    }

    /**
     * Example: 3725 s gives s=5, m=62%60=2, h=1, so "1:02:05". Hours wrap at 24, so 90000 s (25 h)
     * gives "1:00:00".
     */
    fun convertSecondsToHMmSs(seconds: Long): String {
        val s: Long = seconds % 60
        val m: Long = seconds / 60 % 60
        val h: Long = seconds / (60 * 60) % 24
        return String.format("%d:%02d:%02d", h,m,s)
    }

    /**
     * Same arithmetic as convertSecondsToHMmSs with dots as separators: 3725 s gives "1.02.05".
     */
    fun convertSecondsToHMmSsPoint(seconds: Long): String {
        val s: Long = seconds % 60
        val m: Long = seconds / 60 % 60
        val h: Long = seconds / (60 * 60) % 24
        return String.format("%d.%02d.%02d", h,m,s)
    }

    /**
     * The dialog is shown only for a non-null, non-finishing context; otherwise nothing appears.
     * The button colour is set after show(), since the dialog's buttons exist only once it is
     * shown.
     */
    fun showAlert(context: Context?, title: String, message: String) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.ok) { dialog, _ ->
        }
        val alertButton = alertDialog.create()
        if (context != null && !(context as Activity).isFinishing) {
            alertButton.show()
            alertButton.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertButtons))
        }
    }

    /**
     * completion(true) runs only when OK is tapped; dismissing the dialog any other way, such as
     * with Back, never calls it.
     */
    fun showAlert(context: Context?, title: String, message: String, completion: (Boolean) -> (Unit)) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(android.R.string.ok) { _, _ ->
            completion(true)
        }
        val alertButton = alertDialog.create()
        if (context != null && !(context as Activity).isFinishing) {
            alertButton.show()
            alertButton.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertButtons))
        }
    }

    /**
     * Example: media of [audio] gives isVideo false, [audio, video] gives true, and null or empty
     * mediaData also gives true.
     */
    fun openFixture(context: Context?, fixture: FixtureElement?, fixturelist:Fixture?, playerScreen: Boolean, isLive: Boolean){
        // Fixtures that only carry audio media open in audio mode
        val isVideo = (fixture?.mediaData?.any { it.mediaType == "video" } == true) || (fixture?.mediaData?.any { it.mediaType == "audio" } != true)
        openFixture(context, fixture, fixturelist, playerScreen, isLive, isVideo, true)
    }

    fun openFixture(context: Context?, fixture: FixtureElement?, fixturelist:Fixture?, playerScreen: Boolean, isLive: Boolean, isVideo: Boolean){
        openFixture(context, fixture, fixturelist, playerScreen, isLive, isVideo, true)
    }

    /**
     * A live, non-postponed fixture opened from a player screen goes to PlayerActivity with
     * isVideo. Otherwise type "fixture" opens UpcomingActivity and any other type
     * UpcomingEventActivity, without isVideo. Fixture screens use request code 1 and openVideo
     * uses 3, so results can be told apart. SINGLE_TOP reuses an instance already on top instead
     * of stacking another.
     */
    private fun openFixture(context: Context?, fixture: FixtureElement?, fixturelist:Fixture?, playerScreen: Boolean, isLive: Boolean, isVideo: Boolean, animation:Boolean){
        if(fixture != null && context != null){
            if(playerScreen && isLive && !fixture.postponed){
                (context as AppCompatActivity).startActivityForResult(Intent(context, PlayerActivity::class.java).apply {
                    putExtra("fixture", fixture)
                    putExtra("fixtureList", fixturelist)
                    putExtra("isLive", isLive)
                    putExtra("isVideo", isVideo)
                    putExtra("animation",animation)
                    setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                },1)
            }
            else{

                (context as AppCompatActivity).startActivityForResult(Intent(context, if(fixture.type == "fixture") UpcomingActivity::class.java else UpcomingEventActivity::class.java).apply {
                    putExtra("fixture", fixture)
                    putExtra("fixtureList", fixturelist)
                    putExtra("isLive", isLive)
                    putExtra("animation",animation)
                    setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }, 1)
            }
        }
    }

    fun openVideo(context: Context?, itemData: ItemData?, section: Section?, sectionTitle: String){
        openVideo(context, itemData, section, sectionTitle, true)
    }

    fun openVideo(context: Context?, itemData: ItemData?, section: Section?){
        openVideo(context, itemData, section, null, true)
    }

    /**
     * The title comes from sectionTitle, else the section's name, else an empty title. The two
     * shorter overloads always pass animation true and leave autoPlay false.
     */
    fun openVideo(context: Context?, itemData: ItemData?,section: Section?, sectionTitle:String?,  animation:Boolean, autoPlay:Boolean = false){
        if(itemData != null && context != null){

            val title = sectionTitle?:section?.name?:""
            (context as AppCompatActivity).startActivityForResult(Intent(context, PlayerActivity::class.java).apply {
                putExtra("itemData", itemData)
                putExtra("section", section)
                putExtra("title", title)
                putExtra("animation",animation)
                putExtra("autoPlay",autoPlay)
                setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },3)
        }
    }

    fun getDateFromString(strDate:String?): Date? {
        // Default input pattern carries no zone, so the text is read as GMT.
        return getDateFromString(strDate, "yyyy-MM-dd'T'HH:mm:ss")
    }

    fun getDateFromString(strDate:String?, inputFormat: String): Date? {
        // A new SimpleDateFormat per call, since instances of that class must not be shared across
        // threads.
        val input = SimpleDateFormat(inputFormat)
        input.timeZone = TimeZone.getTimeZone("GMT")
        var date:Date?
        try {
            // A missing date gives null, as an unparseable one does
            date = strDate?.let { input.parse(it) }
        } catch (e: ParseException) {
            date = null
        }
        return date
    }

    fun convertDate(inputData: String?, outputFormat: String): String{
        return convertDate(inputData, "yyyy-MM-dd'T'HH:mm:ss", outputFormat)
    }

    /**
     * Parses inputData as GMT and formats it in the device's default time zone. A null or
     * unparseable input yields an empty string rather than an exception.
     */
    fun convertDate(inputData: String?, inputFormat: String, outputFormat: String): String{
        val input = SimpleDateFormat(inputFormat)
        input.timeZone = TimeZone.getTimeZone("GMT")
        val output = SimpleDateFormat(outputFormat)
        output.timeZone = TimeZone.getDefault()
        var date = ""
        if (inputData != null) {
            try {
                date = output.format(input.parse(inputData))
            } catch (e: ParseException) {
            }
        }
        return date
    }

    fun convertDateToMillis(inputData: String?): Long{
        // A missing or unparseable date gives 0, which scheduleNotification treats as no start
        // date.
        return getDateFromString(inputData)?.time?:0
    }

    fun openScores(context: Context?, url:String, title:String){
        // Logs a "scores_open" analytics event with the title as score_type, then opens the URL in
        // WebActivity marked as scores. The context must be a MainActivity, or the cast throws.
        Analytics.sendAnalytics(context, "scores_open","score_type", title)

        openURL(context as MainActivity, url, title, true)
    }

    fun openURL(activity: Activity, url:String, title:String, score:Boolean = false){
        val intent = Intent(activity, WebActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
            // The "score" extra is added only when true; otherwise the key is absent from the
            // intent.
            if (score)
                putExtra("score", true)
        }

        activity.startActivity(intent)
    }

    fun sendEmail(context:Context, email:String, subject: String, body: String, title: String){
        // ACTION_SENDTO with a mailto: URI limits the handlers to email apps. The chooser shows
        // the given title, and a toast appears when no app resolves.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:"+email)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(intent, title))
        }
        else{
            Toast.makeText(context, context.getString(R.string.email_noapp), Toast.LENGTH_LONG).show()
        }
    }

    private fun isGooglePlayServicesAvailable(context: Context?): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        // -1 stays for a null context and never equals ConnectionResult.SUCCESS, so the result is
        // false.
        var result = -1
        context?.let{
            result = googleAPI.isGooglePlayServicesAvailable(context)
        }
        return result == ConnectionResult.SUCCESS
    }

    fun checkEmarsysToken(context: Context?){
        // Asks FirebaseMessaging for a token only when Emarsys has none yet, the device is online
        // and Play services are available. The token is passed to Emarsys asynchronously, and only
        // on a successful task.
        if(context != null && Emarsys.push.pushToken == null && Connectivity.isConnected(context) && isGooglePlayServicesAvailable(context)){
            try{
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    if (it.isSuccessful) {
                        Emarsys.push.setPushToken(it.result.toString())
                    }
                }
            }catch (e: IOException) { }
        }

        // Re-saving the stored choice brings the notification channel back in line with the
        // preference on each call. Before the user has answered there is no choice to re-save:
        // saving then would record an answer and skip the opt-in screen.
        if (alreadyAskNotifications(context)) saveNotifications(context, loadNotifications(context))
    }

    /**
     * commit() writes synchronously, unlike the apply() used by the other setters. On Android O
     * and later, true creates the default channel at low importance and false deletes it; both
     * calls need a non-null context.
     */
    fun saveNotifications(context: Context?, active: Boolean) {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        prefs?.edit()?.putBoolean("notifications", active)?.commit()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context?.getString(R.string.default_notification_channel_id)
            val channelName = context?.getString(R.string.default_notification_channel_name)
            val notificationManager = context?.getSystemService(NotificationManager::class.java)

            if (active){
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                notificationManager?.createNotificationChannel(channel)
            } else{
                notificationManager?.deleteNotificationChannel(channelId)
            }
        }
    }

    fun loadNotifications(context: Context?): Boolean {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        // Defaults to true when nothing has been saved or the context is null.
        return prefs?.getBoolean("notifications", true)?:true
    }

    fun alreadyAskNotifications(context: Context?): Boolean{
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        // True once any value, true or false, has been saved under "notifications";
        // checkEmarsysToken uses it as its gate.
        return prefs?.contains("notifications")?: false
    }

    fun saveStreamingWifi(context: Context?, active: Boolean) {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        prefs?.edit()?.putBoolean("streamingwifi", active)?.apply()
    }

    fun loadStreamingWifi(context: Context?): Boolean {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        // Defaults to false when unset or when the context is null.
        return prefs?.getBoolean("streamingwifi", false)?:false
    }


    fun saveNotificationMatch(context: Context?, active: Boolean, fixture: FixtureElement?) {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        // One key per fixture: id 42 gives "matchnotification_42". The id is truncated by toInt,
        // and a null fixture or id shares the key "matchnotification_0".
        prefs?.edit()?.putBoolean("matchnotification_${fixture?.id?.toInt()?:0}", active)?.apply()
    }

    fun loadNotificationMatch(context: Context?, fixture: FixtureElement?): Boolean {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        return prefs?.getBoolean("matchnotification_${fixture?.id?.toInt()?:0}", false)?:false
    }

    fun loadKey(context: Context?, strKey: String): Boolean {
        // Generic boolean getter on the shared file; false when unset or when the context is null.
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        return prefs?.getBoolean(strKey, false)?:false
    }

    fun saveKey(context: Context?, strKey: String, value: Boolean) {
        val prefs = context?.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        prefs?.edit()?.putBoolean(strKey, value)?.apply()
    }

    /**
     * Sets or cancels a wake-up alarm at the fixture's start time, then saves the choice. The
     * alarm step is skipped when the start date is missing or unparseable (value 0), but the
     * preference is still saved either way.
     */
    fun scheduleNotification(context: Context?, fixture: FixtureElement?, enable: Boolean){
        val fixtureDate = fixture?.startDate
        var value = convertDateToMillis(fixtureDate)
        Log.d(TAG, "Fixture date: ${convertDateToMillis(fixture?.startDate)} - Test date: $value")

        //Check Start date
        if(value>0L){
            val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
            intent.putExtra("notification", true)
            intent.putExtra("title", context.getString(R.string.match_notification_tilte))
            intent.putExtra("message", "${fixture?.name} ${context.getString(R.string.match_notification_msg_sufix)}")
            intent.putExtra("timestamp", value)
            // The receiver gets the fixture as JSON from a plain Gson, with field names as
            // declared.
            intent.putExtra("fixture", Gson().toJson(fixture))
            intent.putExtra("id", fixture?.id)

            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = value
            // Fallback request code: seconds since the epoch modulo Int.MAX_VALUE, so it fits in
            // an Int.
            val requestId = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
            // Using the fixture id as request code lets a later disable build a matching
            // PendingIntent, since extras are not compared, so cancel finds the alarm.
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the fresh extras.
            val pendingIntent = PendingIntent.getBroadcast(context, fixture?.id?.toInt() ?: requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            if (enable)
                // RTC_WAKEUP uses wall-clock time and wakes the device; set() may be delivered
                // inexactly on newer Android versions.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            else
                alarmManager.cancel(pendingIntent)
        }
        saveNotificationMatch(context, enable, fixture)
    }

    fun getUniquePsuedoID(): String {
        // After the fixed prefix, appends one digit per Build field: its length modulo 10.
        val m_szDevIDShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10

        var serial: String? = null
        try {
            serial = Build::class.java.getField("SERIAL").get(null).toString()

            // The two hash codes become the UUID's high and low halves. The same Build values and
            // serial therefore give the same upper-case ID on every run.
            return UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong()).toString().toUpperCase()
        } catch (e: Exception) {
            // If reading SERIAL by reflection throws, the literal text "serial" is hashed instead.
            serial = "serial"
        }
        return UUID(m_szDevIDShort.hashCode().toLong(), serial!!.hashCode().toLong()).toString().toUpperCase()
    }

    fun initStorage(){
        storage = FirebaseStorage.getInstance("gs://media-bucket.example")
        // Each device gets its own file under "preferites/", named by getUniquePsuedoID.
        storageRef = storage!!.reference.child("preferites/${getUniquePsuedoID()}")
    }

    fun loadStorage(completion: (Boolean)->(Unit)) {
        if(listPreferites == null) listPreferites = ArrayList()

        if(storage == null || storageRef == null) initStorage()

        val reference = storageRef?:return

        // Downloads at most 1 MiB (1024 × 1024 bytes); a larger file makes the task fail.
        // Non-empty bytes are parsed as UTF-8 JSON into listPreferites, then completion(true)
        // runs. Empty bytes leave the list as it is and call no completion. A failed download also
        // calls completion(true).
        reference.getBytes(1024 * 1024)
                .addOnSuccessListener {
                    try{
                        if(it.isNotEmpty()) {
                            val jsonString = it.toString(Charsets.UTF_8)
                            val typeListItemData = object : TypeToken<ArrayList<ItemData>>() {}.type

                            listPreferites = Gson().fromJson(jsonString, typeListItemData)

                            completion(true)
                        }
                    } catch(e:UnsupportedEncodingException){
                        completion(true)
                    }



                }
                .addOnFailureListener {
                    completion(true)
                }
    }

    fun saveStorage(){
        // Serializes the whole list, and the upload overwrites the device's file; the upload is
        // asynchronous and a failure is only logged.
        var arrayJSON = Gson().toJson(listPreferites)

        if(storage == null || storageRef == null) initStorage()

        val reference = storageRef?:return

        val tarea = reference.putBytes(arrayJSON.toByteArray())

        tarea
                .addOnFailureListener {
                    Log.d(TAG, "onFailure: ${it.localizedMessage}")
                }
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        val taskSnapshot = it.result
                        Log.d(TAG, "OnComplete: STORED: $taskSnapshot")
                    }
                }
    }

    /**
     * Implemented by screens that show the first item; add the implementation to
     * refreshFirstListener to be told whenever lastLive or lastAnywhere is assigned.
     */
    interface InterfaceRefreshFirst{
        fun refreshFirst()
    }
}
