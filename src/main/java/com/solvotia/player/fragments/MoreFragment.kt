/*
 * Builds the More tab: a logo, a one-column menu list, a sign-in or sign-out row and the app
 * version line. onCreateView inflates the layout, fills moreItems through getMenu and gives
 * MoreAdapter a tap callback that picks an action by the tapped label: opening another activity,
 * sending an email, opening a URL or opening the store listing. onResume rebuilds moreItems,
 * reloads it into the adapter, and then consumes a pending deeplink held in Utils, opening the FAQ
 * page when its type is "faqs". onResume depends on onCreateView having already set listMore with
 * a MoreAdapter.
 */
package com.solvotia.player.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.AuthHelpers
import com.solvotia.player.LegalActivity
import com.solvotia.player.MainActivity
import com.solvotia.player.MyProfileActivity
import com.solvotia.player.PartnersActivity
import com.solvotia.player.R
import com.solvotia.player.SettingsActivity
import com.solvotia.player.Utils
import com.solvotia.player.adapters.MoreAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.loadUrl

class MoreFragment : Fragment() {

    /**
     * Assigned in onCreateView; onResume casts its adapter to MoreAdapter, so it relies on the
     * view already existing.
     */
    lateinit var listMore: RecyclerView
    /**
     * Each entry holds a label, a drawable icon and an Int that getMenu always sets to -1. The tap
     * callback reads this property on every tap, so after onResume swaps in a new list, positions
     * index into the new list.
     */
    lateinit var moreItems: ArrayList<Triple<String, Int, Int>>

    companion object {
        // Takes no arguments and puts nothing in the fragment's arguments bundle.
        fun newInstance(): MoreFragment {
            return MoreFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Replaces moreItems with a fresh list and then hands that same list to the adapter, so
        // the adapter's rows and the callback's lookups stay aligned.
        getMenu()
        val adapter = listMore.adapter as MoreAdapter
        adapter.reloadItems(moreItems)

        // Runs after the list reload, on every resume, but it acts only while Utils.openDeeplink
        // is set.
        this.checkDeeplink()
    }

    private fun checkDeeplink() {
        if (Utils.openDeeplink) {
            // The flag is cleared before the details are read, so a deeplink is consumed once even
            // when detailsDeeplink is null or empty.
            Utils.openDeeplink = false
            Utils.detailsDeeplink?.let {
                if (it.isNotEmpty()) {
                    // Only the first element selects the deeplink type; any further elements are
                    // ignored here.
                    val deeplinkType = it.first()
                    if (deeplinkType == "faqs") {
                        // The same lookup as in onCreateView, repeated here, so it uses whatever
                        // config is loaded at resume time. With no "more" section, nothing opens.
                        val section =
                            Utils.config?.appSettings?.appSections?.filter { i -> i.type == "more" }?.firstOrNull()
                        section?.let {
                            Utils.openURL(
                                activity as MainActivity,
                                it.faq,
                                getString(R.string.MORE_FAQ)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun getMenu() {
        moreItems = ArrayList()
        // Insertion order is both the display order and the position numbering the tap callback
        // receives.
        moreItems.add(Triple(getString(R.string.MORE_MYPROFILE), R.drawable.icon_more_0, -1))
        moreItems.add(Triple(getString(R.string.MORE_SETTINGS), R.drawable.icon_more_1, -1))
        moreItems.add(Triple(getString(R.string.MORE_CONTACTUS), R.drawable.icon_more_3, -1))
        moreItems.add(Triple(getString(R.string.MORE_FAQ), R.drawable.icon_more_4, -1))
        moreItems.add(Triple(getString(R.string.MORE_LEGAL), R.drawable.icon_more_5, -1))
        moreItems.add(Triple(getString(R.string.MORE_RATEUS), R.drawable.icon_more_6, -1))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.fragment_more, container, false)

        val imgLogo = rootView.findViewById<ImageView>(R.id.img_logo)
        val logoURL = Utils.config?.appSettings?.topBarLogoURL
        // logoURL may be null when the config or its settings are missing; it is passed to loadUrl
        // unchanged.
        imgLogo.loadUrl(context!!.applicationContext, logoURL)

        listMore = rootView.findViewById(R.id.listMore)
        // A span count of 1 with vertical orientation lays the grid out as a single-column list.
        listMore.layoutManager = GridLayoutManager(context!!, 1, GridLayoutManager.VERTICAL, false)

        // Looked up once, when the view is created. If the config has no "more" section, Contact us
        // and FAQ taps do nothing.
        val section =
            Utils.config?.appSettings?.appSections?.filter { i -> i.type == "more" }?.firstOrNull()

        getMenu()

        // The adapter reports the tapped position, and the label at that position decides which
        // branch below runs.
        val adapter = MoreAdapter(context!!, moreItems) { position ->
            run {
                // The branch is chosen by comparing the tapped item's label with each string
                // resource.
                if (moreItems[position].first == getString(R.string.MORE_MYPROFILE)) {
                    val launchIntent = Intent(activity, MyProfileActivity::class.java)
                    (activity as MainActivity).startActivity(launchIntent)
                    Analytics.logScreen(context, "my_profile")
                } else if (moreItems[position].first == getString(R.string.MORE_SETTINGS)) {
                    val launchIntent = Intent(activity, SettingsActivity::class.java)
                    (activity as MainActivity).startActivity(launchIntent)
                    Analytics.logScreen(context, "settings")
                } else if (moreItems[position].first == getString(R.string.MORE_PARTNERS)) {
                    val launchIntent = Intent(activity, PartnersActivity::class.java)
                    (activity as MainActivity).startActivity(launchIntent)
                } else if (moreItems[position].first == getString(R.string.MORE_CONTACTUS)) {
                    // When section is null, no email is sent and no analytics screen is logged.
                    section?.let {
                        Utils.sendEmail(
                            activity as MainActivity,
                            it.contactsEmail,
                            getString(R.string.email_subject),
                            getString(R.string.email_body),
                            getString(R.string.email_title)
                        )
                        Analytics.logScreen(context, "contact_us")
                    }
                } else if (moreItems[position].first == getString(R.string.MORE_FAQ)) {
                    section?.let {
                        Utils.openURL(activity as MainActivity, it.faq, getString(R.string.MORE_FAQ))
                        Analytics.logScreen(context, "faqs")
                    }
                } else if (moreItems[position].first == getString(R.string.MORE_LEGAL)) {

                    val launchIntent = Intent(activity, LegalActivity::class.java)
                    (activity as MainActivity).startActivity(launchIntent)

                } else if (moreItems[position].first == getString(R.string.MORE_RATEUS)) {

                        context?.let {
                        // The market scheme needs an installed app that can handle it. If none
                        // resolves, startActivity throws and the catch below shows a toast.
                        val uri = Uri.parse("market://details?id=" + "com.solvotia.player")
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        try {
                            // Both analytics calls come after startActivity inside the try, so
                            // they are sent only when the launch succeeds.
                            startActivity(goToMarket)
                            Analytics.sendAnalytics(it, "did_opt_to_rate", Bundle())
                            Analytics.logScreen(context, "rate_us")
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                it,
                                "Couldn't launch the market",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                } else if (moreItems[position].first == getString(R.string.MORE_SIGNOUT)) {
                    activity?.let {
                        // Stores false under the AskedFavTeams_ key built with
                        // Utils.FAV_TEAMS_FANCODE, before MainActivity.logout is called.
                        Utils.saveKey(it, "AskedFavTeams_" + Utils.FAV_TEAMS_FANCODE, false)
                        (activity as MainActivity).logout()
                    }
                } else if (moreItems[position].first == getString(R.string.MORE_SIGNIN)) {
                    // Casts the fragment's context to Activity. On success it starts MainActivity
                    // again and finishes the current activity; on failure it does nothing.
                    AuthHelpers.login(this.context as Activity, false) { success ->
                        if (success) {
                            val launchIntent = Intent(context, MainActivity::class.java)
                            // These flags clear the existing task, skip the transition animation
                            // and keep the new activity out of recents.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            this.startActivity(launchIntent)

                            // Finish this activity after successful login
                            (this.context as Activity).finish()
                        }
                    }
                }
            }

        }

        listMore.adapter = adapter

        val layout = rootView.findViewById<LinearLayout>(R.id.more_signin_layout)
        val img = rootView.findViewById<ImageView>(R.id.imgSign)
        val txt = rootView.findViewById<TextView>(R.id.txtSign)

        // Login state is read once, when the view is created. The row's icon, text and click
        // handler stay as set here until the view is created again.
        if (AuthHelpers.userLoggedIn()) {
            img.setImageResource(R.drawable.sign_out)
            txt.setText(R.string.MORE_SIGNOUT)

            layout.setOnClickListener {
                activity?.let {
                    // Uses the same key reset and logout sequence as the sign-out branch of the
                    // menu callback.
                    Utils.saveKey(it, "AskedFavTeams_" + Utils.FAV_TEAMS_FANCODE, false)
                    (activity as MainActivity).logout()
                }
            }
        } else {
            img.setImageResource(R.drawable.sign_in)
            txt.setText(R.string.MORE_SIGNIN)

            layout.setOnClickListener {
                // When the user is signed out, tapping the row logs the button and goes to
                // onboarding; it does not call AuthHelpers.login.
                Analytics.logButton(context, "Sign In/Sign Up", true, "more")
                (activity as MainActivity).gotoOnboarding()
            }
        }

        // Reads this app's own package info; flags 0 requests no extra data.
        val pInfo: PackageInfo = context!!.packageManager.getPackageInfo(context!!.packageName, 0)
        val version: String? = pInfo.versionName
        val code: Int = pInfo.versionCode

        val txtVer = rootView.findViewById<View>(R.id.txtAppVersion) as TextView
        // For example, versionName "2.3" and code 45 give "App version: 2.3 (45)". A null
        // versionName prints as "null".
        txtVer.text = "App version: $version ($code)"

        return rootView
    }
}
