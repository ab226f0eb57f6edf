/*
 * Shows the legal menu and opens each policy page. onCreate looks up the config's app section of
 * type more once. Each button passes that section's url and a title to open, which hands them to
 * Utils.openURL and records the screen in Analytics. Both the back button and the system Back end
 * in goBack, so the exit animation runs.
 */
package com.solvotia.player

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.solvotia.player.analytics.Analytics
import com.solvotia.player.analytics.kLegalPrivacyANDPolicy
import com.solvotia.player.analytics.kLegalTCS
import com.solvotia.player.analytics.klegalCookiePolicy

/**
 * More -> Legal: the "more" section's terms, privacy and cookie pages, each opened in WebActivity.
 */
class LegalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_legal)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        findViewById<TextView>(R.id.txtTitle).text = getString(R.string.MORE_LEGAL)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        // Without a "more" section in the config the buttons do nothing.
        val section = Utils.config?.appSettings?.appSections?.firstOrNull { it.type == "more" }

        // The section is captured once in onCreate, so a config that is loaded later is not seen
        // by these buttons.
        findViewById<Button>(R.id.btnTermsConditions).setOnClickListener {
            section?.let { open(it.termsAndCondition, R.string.LEGAL_TERMSANDCOND, kLegalTCS) }
        }
        findViewById<Button>(R.id.btnPrivacyPolicy).setOnClickListener {
            section?.let { open(it.privacyPolicy, R.string.LEGAL_PRIVACYPOLICY, kLegalPrivacyANDPolicy) }
        }
        findViewById<Button>(R.id.btnCookiePolicy).setOnClickListener {
            section?.let { open(it.cookiePolicy, R.string.LEGAL_COOKIEPOLICY, klegalCookiePolicy) }
        }
    }

    /**
     * The page title comes from the string resource, not from the url, and the analytics screen is
     * logged after the page has been asked for.
     */
    private fun open(url: String, titleId: Int, screenName: String) {
        Utils.openURL(this, url, getString(titleId))
        Analytics.logScreen(this, screenName)
    }

    override fun onBackPressed() {
        // super already finishes the activity; goBack then sets the exit transition.
        super.onBackPressed()
        goBack()
    }

    fun goBack() {
        finish()
        // The exit animation is set right after finish so that it replaces the default transition.
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
