/*
 * Hosts the app's bottom-navigation shell: it builds one instance of each tab fragment and
 * switches between them by hiding and showing, so each tab keeps its state while other tabs are
 * open. Notification intents, deeplink flags held in Utils, and results from child activities
 * either launch another activity or set the selected navigation item, which always runs through
 * the single item-selected listener set up in onCreate. A live-count badge on the second tab is
 * fed by a listener registered with Utils. A chain of one-time tooltips walks across the tab
 * items, showing each only after the previous one is hidden.
 */
package com.solvotia.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.github.florent37.viewtooltip.ViewTooltip
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.solvotia.player.fragments.FavouritesFragment
import com.solvotia.player.fragments.HomeFragment
import com.solvotia.player.fragments.LiveFragment
import com.solvotia.player.fragments.MoreFragment
import com.solvotia.player.fragments.ScoresFragment
import com.solvotia.player.fragments.VideosFragment
import com.solvotia.player.utils.Casting
import com.vorlonsoft.android.rate.AppRate

class MainActivity : AppCompatActivity() {

    val TAG = MainActivity::class.java.simpleName

    /**
     * Created once in onCreate and reused on every tab switch, so a fragment's views and scroll
     * state survive while another tab is shown.
     */
    lateinit var homeFragment:HomeFragment
    lateinit var liveFragment:LiveFragment
    lateinit var videosFragment:VideosFragment
    lateinit var favouritesFragment:FavouritesFragment
    lateinit var scoresFragment:ScoresFragment
    lateinit var moreFragment:MoreFragment

    /**
     * Set by the first back press and cleared again 2000 ms later; only a second press inside that
     * window exits.
     */
    private var doubleBackToExitPressedOnce = false

    private var bottomNavigationView: BottomNavigationView? = null

    /**
     * The badge view and its text are inflated in onCreate; both stay null if the navigation item
     * is not found, and the safe calls in changeLiveBadge then do nothing.
     */
    private var liveBadgeText:TextView? = null
    private var liveBadge:View? = null

    /**
     * Maps a zero-based app-section index to its tip text; only sections with non-empty text are
     * stored.
     */
    private val tooltips = HashMap<Int,String>()
    /**
     * Iteration position of the last tooltip the user dismissed; -1 means none has been dismissed
     * yet.
     */
    private var lastTooltipIndex = -1

    // Added in onCreate and removed in onDestroy, so a recreated activity leaves no listener behind
    private val liveBadgeListener = object: Utils.InterfaceRefreshLiveBadge {
        override fun refreshLiveBadge(numBadge: Int) {
            changeLiveBadge(numBadge)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_main)
        // With no loaded config, the splash activity is started and this one is finished; later
        // reads of Utils.config go through safe calls.
        if (Utils.config==null)gotoSplash()
        window.navigationBarColor = ContextCompat.getColor(this,R.color.colorBlack)

        bottomNavigationView = findViewById(R.id.navigation)

        val itemView = bottomNavigationView?.findViewById<BottomNavigationItemView>(R.id.action_item2)
        // The badge is inflated with attachToRoot false and then added to the second tab's item
        // view by hand, so it sits on top of that tab. It starts hidden until a positive count
        // arrives.
        liveBadge = LayoutInflater.from(this).inflate(R.layout.badge_tabbar, itemView, false)
        liveBadge?.visibility = View.GONE
        liveBadgeText = liveBadge?.findViewById<TextView>(R.id.notificationsBadgeTextView)
        itemView?.addView(liveBadge)

        homeFragment = HomeFragment.newInstance()
        liveFragment = LiveFragment.newInstance()
        videosFragment = VideosFragment.newInstance()
        favouritesFragment = FavouritesFragment.newInstance()
        scoresFragment =ScoresFragment.newInstance()
        moreFragment = MoreFragment.newInstance()

        // Every tab change, whether from a tap, a deeplink or changeTabMenu, passes through this
        // listener. Returning true lets the navigation view mark the item as selected.
        bottomNavigationView!!.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_item1 -> {
                    replaceFragment(homeFragment)
                    homeFragment.scrollOnTop()
                }
                R.id.action_item2 -> {
                    replaceFragment(liveFragment)
                    liveFragment.scrollOnTop()
                }
                R.id.action_item3 -> {
                    replaceFragment(videosFragment)
                }
                R.id.action_item4 -> {
                    // The flag is reset before the scores tab is shown, so checkAutoOpening sees a
                    // fresh state on each visit to the tab.
                    Utils.autoScoresOpened = false
                    replaceFragment(scoresFragment)
                    scoresFragment.checkAutoOpening()
                }
                R.id.action_item5 -> {
                    replaceFragment(moreFragment)
                }
            }
            true
        }

        // The first fragment is placed with replace, so it is in the fragment manager's list and
        // replaceFragment can hide it later.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_layout,homeFragment)
        transaction.commit()

        // Marks home as checked without going through the listener, because home is already shown
        // by the transaction above.
        bottomNavigationView!!.menu.getItem(0).isChecked = true

        AuthHelpers.updateTokenUI(this@MainActivity)

        checkIntentNotification(intent)

        // Favourite videos are read at start, so the player's favourite button shows and keeps them
        Utils.loadStorage { }

        // Casting is set up only when the config turns it on; a missing config or setting counts
        // as off.
        if (Utils.config?.appSettings?.enableCast==true){
            Casting.initCasting(applicationContext)
            Casting.initConnectCast(this)
        }

        Utils.refreshLiveBadgeListener.add(liveBadgeListener)
        Utils.manageFixturesPolling()
        loadTooltips()

        // Posted so the deeplink is handled after the navigation view has been laid out; setting
        // selectedItemId then fires the tab listener.
        bottomNavigationView?.post {
            checkDeeplink()
        }
    }


    /**
     * Reads the first element of Utils.detailsDeeplink and selects the matching tab. For example,
     * ["scores", …] selects the fourth item, which resets autoScoresOpened and opens the scores
     * fragment. "team-highlights" clears the flag.
     */
    private fun checkDeeplink(){
        if (Utils.openDeeplink) {
            val value = Utils.detailsDeeplink
            if (!value.isNullOrEmpty()){
                if (value.first() == "home") {

                } else if (value.first() == "live") {
                    Utils.openDeeplink = true
                    bottomNavigationView?.selectedItemId = R.id.action_item2
                } else if (value.first() == "videos") {
                    Utils.openDeeplink = true
                    bottomNavigationView?.selectedItemId = R.id.action_item3
                } else if (value.first() == "scores") {
                    Utils.openDeeplink = true
                    bottomNavigationView?.selectedItemId = R.id.action_item4
                } else if (value.first() == "faqs") {
                    bottomNavigationView?.selectedItemId = R.id.action_item5
                } else if (value.first() == "team-highlights") {
                    Utils.openDeeplink = false
                } else if (value.first() == "web") {

                }
            }
        }
    }

    /**
     * Runs on every return to the activity, so the rating check and the favourite-teams check
     * repeat each time the screen comes back.
     */
    override fun onResume() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isRateed = sharedPreferences.getBoolean("RATED",false)

        // The rating library is asked only while the "RATED" preference is false; the library
        // applies its own conditions.
        if (!isRateed)AppRate.showRateDialogIfMeetsConditions(this)
        checkFavouriteTeams()
        super.onResume()
    }

    private fun loadTooltips(){
        Utils.config?.appSettings?.appSections?.forEachIndexed { index, section ->
            if (section.tipsText.length>0) {
                tooltips[index] = section.tipsText
            }
        }
        // The first tooltip appears 2000 ms after onCreate; each later one is started from the
        // onHide callback in showTooltips.
        Handler().postDelayed({
            showNextTooltip()
        },2000)

    }

    /**
     * Runs only for logged-in users. If the saved "AskedFavTeams_" key for the current code is
     * false, the API is queried. Zero clubs, or a null response counted as zero, opens the
     * favourite-teams screen, but only when FAV_TEAMS_FANCODE is not 0.
     */
    private fun checkFavouriteTeams(){
        if(AuthHelpers.userLoggedIn()) {
            val askedFavTeam = Utils.loadKey(this,"AskedFavTeams_${ Utils.FAV_TEAMS_FANCODE }")
            if (!askedFavTeam) {
                ApiService.getFavouriteTeams( Utils.FAV_TEAMS_FANCODE){ clubs ->
                    val teams = clubs?.fav_clubs?.size ?: 0
                    if (teams <= 0 &&  Utils.FAV_TEAMS_FANCODE != 0L) {
                        val intent = Intent(this, FavouriteTeamsActivity::class.java)
                        startActivity(intent)
                    }
                }
            }else if (bottomNavigationView?.selectedItemId == R.id.action_item1){
                // Selecting home again sends it through the navigation listener, which runs
                // replaceFragment and scrollOnTop for home.
                changeTabMenu(R.id.action_item1)
            }
        }
    }

    /**
     * Walks the map entries by iteration position, skips any position at or below lastTooltipIndex
     * or already saved as shown, shows the first one left, and stops. For example, with entries
     * keyed 0 and 2 and lastTooltipIndex 0, position 1 (key 2) is shown next.
     */
    private fun showNextTooltip(){
        if (tooltips.isNotEmpty()){
            tooltips.entries.forEachIndexed { index, entry ->
                if (index>lastTooltipIndex) {
                    // The saved flag is keyed by iteration position, not by the section index held
                    // in the entry key.
                    val key = "tooltip_appeared_$index"
                    val appeared = Utils.loadKey(this,key)
                    if (!appeared){
                        showTooltips(index,entry.key,entry.value)
                        return
                    }
                }
            }
        }
    }

    /**
     * position is the zero-based section index; adding 1 turns it into the menu id name, so
     * section 2 targets action_item3. If no view or text is found, nothing is shown, and the chain
     * stops because it only moves on from onHide.
     */
    private fun showTooltips(index: Int,position:Int,text:String?){
        val id = resources.getIdentifier("action_item${position+1}", "id", packageName)
        val target = bottomNavigationView?.findViewById<BottomNavigationItemView>(id)
        if (target!=null && text!=null && text.isNotEmpty()) {
            ViewTooltip
                .on(this, target)
                .clickToHide(true)
                .autoHide(false, 10000)
                .corner(30)
                .position(ViewTooltip.Position.TOP)
                .text(text)
                .textColor(Color.WHITE)
                .color( ContextCompat.getColor(this,R.color.colorTooltipBackground))
                .onHide {
                    // The index is recorded and saved before the next call, so showNextTooltip
                    // skips this entry and it does not show again on later launches.
                    lastTooltipIndex = index
                    Utils.saveKey(this,"tooltip_appeared_${index}",true)
                    showNextTooltip()
                }
                .show()
        }
    }

    /**
     * Hides every other added fragment and then shows the target, or adds it the first time.
     * Fragments are never removed, so switching back keeps their state.
     */
    private fun replaceFragment(fragment : Fragment) {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach {
            if (it != fragment && it.isAdded){
                transaction.hide(it)
            }
        }

        if (fragment.isAdded){
            transaction.show(fragment)
        }else{
            transaction.add(R.id.frame_layout,fragment)
        }
        transaction.commit()
    }

    /**
     * Handles notifications tapped while this activity already exists, the same way onCreate
     * handles the starting intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkIntentNotification(intent)
    }

    /**
     * Only intents with the "notification" extra set to true are handled. The "fixture" JSON is
     * parsed, and a missing extra parses to null and is ignored.
     */
    fun checkIntentNotification(intent: Intent?){
        if (intent!=null) {
            val isNotification = intent.getBooleanExtra("notification", false)
            if (isNotification) {
                val jsonFixture = intent.getStringExtra("fixture")
                val dataFixture = Gson().fromJson(jsonFixture,FixtureElement::class.java)
                if (dataFixture!=null) {
                    // The type "fixture" opens UpcomingActivity; any other type opens
                    // UpcomingEventActivity. Both get a copy of every extra from the incoming
                    // intent.
                    val fixtureIntent = if (dataFixture.type=="fixture"){
                        val intentNotification = Intent(this,UpcomingActivity::class.java)
                        intentNotification.putExtras(intent.extras!!)
                        intentNotification
                    }else{
                        val intentNotification = Intent(this,UpcomingEventActivity::class.java)
                        intentNotification.putExtras(intent.extras!!)
                        intentNotification
                    }

                    if ((dataFixture.mediaData?.size?:0)>0) {
                        val link = dataFixture.mediaData!!.first().isLiveUrl ?: ""
                        if (link.length>0){
                            // The first media entry's live URL is checked remotely, and the result
                            // is passed as "isLive"; a null response counts as not live.
                            ApiService.checkIsLive(link){ polling ->
                                Handler().postDelayed({
                                    fixtureIntent.putExtra("isLive",polling?.isLive ?: false)
                                    startActivity(fixtureIntent)
                                },500)
                            }
                        }
                    }else{
                        Handler().postDelayed({
                            fixtureIntent.putExtra("isLive",false)
                            startActivity(fixtureIntent)
                        },500)
                    }
                }
            }
        }
    }

    /**
     * For request 1, result 1 stores the returned fixture and switches to the live tab. For
     * request 3, result 3 opens the returned video with its section. Result 7 in either request
     * starts login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode==1) {
            when (resultCode) {
                1 ->{
                    val fixture = data?.getSerializableExtra("fixtureList") as Fixture?
                    if (fixture!=null){
                        Utils.lastLiveFixture = fixture
                        changeTabMenu(R.id.action_item2)
                    }
                }
                7 -> {
                    login()
                }
            }
        }else if (requestCode==3){
            when (resultCode) {
                3 ->{
                    val item = data?.getSerializableExtra("itemData") as ItemData?
                    val section = data?.getSerializableExtra("section") as Section?
                    if (item!=null) Utils.openVideo(this, itemData = item,section)
                }
                7 -> {
                    login()
                }
            }
        }
    }

    /**
     * Goes through the navigation view rather than replacing the fragment directly, so the
     * listener's per-tab side effects still run.
     */
    fun changeTabMenu(itemId: Int){
        bottomNavigationView!!.selectedItemId = itemId
    }

    /**
     * Removing the listener here balances the add in onCreate.
     */
    override fun onDestroy() {
        Utils.refreshLiveBadgeListener.remove(liveBadgeListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.back_to_exit), Toast.LENGTH_SHORT).show()
        Handler().postDelayed( { doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Goes to onboarding only when logout succeeds; a failure leaves the user here and shows a
     * toast.
     */
    fun logout(){
        AuthHelpers.logout(object : AuthHelpers.LogoutCallback{
            override fun LogoutFinished(success: Boolean) {
                if (success)gotoOnboarding()
                else Toast.makeText(this@MainActivity,R.string.logout_failed, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * On success, MainActivity is started again with flags that clear the existing task, and this
     * instance finishes, so every tab is rebuilt for the logged-in user.
     */
    fun login(){
        AuthHelpers.login(this,false){ success ->
            if (success) {
                val intent = Intent(this,MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Switches to the UI thread, so the badge listener can be called from any thread. For example,
     * 3 shows "3" and makes the badge visible; 0 or less hides it.
     */
    fun changeLiveBadge(numLive:Int){
        runOnUiThread {
            liveBadgeText?.text = numLive.toString()
            if (numLive<=0)liveBadge?.visibility = View.GONE
            else{
                liveBadge?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts onboarding with task-clearing flags and finishes this activity.
     */
    fun gotoOnboarding(){
        val intent = Intent(this,OnboardingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    /**
     * Called from onCreate when Utils.config is null, so that the splash screen can load it again.
     */
    fun gotoSplash(){
        val intent = Intent(this,SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }
}
