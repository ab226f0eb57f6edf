/*
 * Hosts the onboarding pager and routes the user on into the app after signing in, signing up or
 * skipping. onCreate reads the openLogin and openSignup intent extras, and onResume then starts
 * the matching auth flow once. A successful signup triggers a silent login marked as after-signup.
 * A successful login calls startAuthenticated, which goes through skip. skip opens MainActivity if
 * notifications were already asked about, otherwise NotificationsActivity, and closes onboarding
 * in both cases.
 */
package com.solvotia.player

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solvotia.player.adapters.OnboardingPagerAdapter
import com.solvotia.player.analytics.Analytics

class OnboardingActivity : BaseActivity() {

    val TAG = OnboardingActivity::class.java.simpleName

    lateinit var mPagerAdapter: PagerAdapter
    lateinit var mPager: ViewPager
    lateinit var layoutSkip: LinearLayout

    /**
     * openLogin and openSignup come from the launching intent, and loginOpened makes sure the auth
     * flow is started at most once, even though onResume runs again whenever the activity comes
     * back to the front.
     */
    private var openLogin = false
    private var openSignup = false
    private var loginOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Web content can be inspected over a debugging connection only in a debuggable build
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        Utils.setFullSpace(window)

        setContentView(R.layout.activity_onboarding)

        mPager = findViewById(R.id.onboarding_pager)
        mPagerAdapter = OnboardingPagerAdapter(supportFragmentManager)
        mPager.adapter = mPagerAdapter

        openLogin = intent.getBooleanExtra("openLogin", false)
        openSignup = intent.getBooleanExtra("openSignup", false)

        // Only a login deep link clears the login cache; a signup deep link leaves it as is.
        if (openLogin)
            AuthHelpers.clearLoginCache(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        // Login wins when both extras are set, and setting loginOpened right after starting the
        // flow stops a later onResume, such as on return from the auth screen, from launching it
        // again.
        if (openLogin && !loginOpened) {
            login(false)
            loginOpened = true
            sendAnalytics("deeplink_opened", Bundle())
        } else if (openSignup && !loginOpened) {
            signup()
            loginOpened = true
            sendAnalytics("deeplink_opened", Bundle())
        }
    }

    internal fun startAuthenticated() {
        skip()
    }

    /**
     * The callback's true means success; on false nothing happens and the user stays on
     * onboarding. The sign-in event is skipped when afterSignup is set, because signup already
     * sent its own events, and also when AuthHelpers.signupFromSignin is set.
     */
    fun login(silent : Boolean, afterSignup : Boolean = false) {
        AuthHelpers.login(this, silent) {
            if (it) {
                if (!afterSignup && !AuthHelpers.signupFromSignin)
                    Analytics.sendLoginUpgradeEvents(this, "user_signin")

                startAuthenticated()
            }
        }
    }

    fun signup() {
        AuthHelpers.signup(this) {
            if (it) {
                Analytics.logAppsFlyerEvent(this, "af_user_signup")
                Analytics.sendLoginUpgradeEvents(this, "user_signup")
                // Follows a successful signup with a silent login flagged afterSignup, so no extra
                // sign-in event is sent before moving on.
                login(true, true)
            }
        }
    }

    fun skip() {
        Analytics.logScreen(this, "onboarding_continue")

        // Both branches clear the task and exclude the new screen from recents, so Back cannot
        // return to onboarding; only the destination differs.
        if (Utils.alreadyAskNotifications(this)) {
            Utils.checkEmarsysToken(this)
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, NotificationsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivity(intent)
            finish()
        }
    }

}
