/*
 * Shows score pages in a WebView under a horizontal row of championship tabs, built from the
 * visible subSections of the first app section. A tab's visible position maps through getScoreUrl
 * to a scoresFeed entry whose searchURL is loaded, and url and currentPosition hold the current
 * choice. onCreateView clears the WebView's cache, history and cookies, builds the tabs, and after
 * layout clicks tab 1 unless a deeplink was pending. onResume installs the WebViewClient, applies
 * a pending "scores" deeplink, loads url if nothing is loaded yet, and may auto-open a feed once.
 * The WebView stays invisible while a page loads and is shown in onPageFinished.
 */
package com.solvotia.player.fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.MainActivity
import com.solvotia.player.R
import com.solvotia.player.ScoresFeed
import com.solvotia.player.Utils
import com.solvotia.player.adapters.ChampionshipTabAdapter
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.loadUrl
import java.util.Locale

class ScoresFragment : Fragment() {
    private lateinit var loadingProgress: ProgressBar
    /**
     * URL of the selected tab's page; it is null until onCreateView sets it, and every load falls
     * back to "".
     */
    private var url: String? = null

    private var webView: WebView? = null
    lateinit var championshipList: RecyclerView
    /**
     * Position among the visible tabs, or -1 before onCreateView; the tab callback ignores a click
     * on this position.
     */
    var currentPosition: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_scores, container, false)
        rootView.findViewById<ImageView>(R.id.img_logo).apply {
            this.loadUrl(requireContext().applicationContext, Utils.config?.appSettings?.topBarLogoURL)
        }
        url = getScoreUrl(0)

        webView = rootView.findViewById(R.id.webView)
        // Kept hidden until onPageFinished makes it visible.
        webView!!.visibility = View.INVISIBLE
        webView!!.clearCache(true)
        webView!!.clearHistory()
        clearCookies(requireContext())
        loadingProgress = rootView.findViewById(R.id.loadingProgress)
        championshipList = rootView.findViewById(R.id.listChampionship)
        // Span count 1 with horizontal orientation lays the tabs out as a single scrolling row.
        championshipList.layoutManager = GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false)
        // A null visible counts as shown and only false hides an item, the same filter used by
        // getScoreUrl and checkDeeplink, so adapter positions match their positions; !! throws if
        // the first section has no subSections.
        val items = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!.filter { it.visible != false }
        val adapter = ChampionshipTabAdapter(requireContext(),
            items) { pos, championship ->
            if (pos != currentPosition) {
                currentPosition = pos
                url = getScoreUrl(pos)
                webView?.loadUrl(url ?: "")
                Analytics.logScreen(context, "scores_${championship.shortname.toLowerCase(Locale.getDefault())}")
            }
        }
        championshipList.setItemViewCacheSize(6)
        championshipList.adapter = adapter
        // On first creation this gives 0, so the posted click on tab 1 differs from it and goes on
        // to load tab 1's URL, for example.
        if (currentPosition < 0)
            currentPosition = 0
        // Read before posting, so checkDeeplink clearing the flag in onResume doesn't change what
        // the posted block does.
        val deeplinkPending = Utils.openDeeplink
        // Posting defers the work until after layout, so view holders can exist. If holder 1 is
        // not bound yet, the click is retried once after 500 ms. This is skipped when a deeplink
        // was pending as the view was made, because onResume's checkDeeplink picks the tab instead.
        championshipList.post {
            // Scrolls the row so that position 1 comes into view.
            championshipList.layoutManager?.smoothScrollToPosition(championshipList, RecyclerView.State(), 1)
            if (!deeplinkPending) {
                if (championshipList.findViewHolderForAdapterPosition(1) != null)
                    championshipList.findViewHolderForAdapterPosition(1)?.itemView?.performClick()
                else
                    Handler().postDelayed({
                        championshipList.findViewHolderForAdapterPosition(1)?.itemView?.performClick()
                    }, 500)
                Analytics.logScreen(context, "scores_${items.first().shortname.toLowerCase(Locale.getDefault())}")
            }
        }
        return rootView
    }

    private fun checkDeeplink() {
        // detailsDeeplink holds "scores" followed by an optional slug; ["scores", "x"] selects the
        // visible competition with slug "x", and ["scores"] alone selects one whose slug is "".
        if (Utils.openDeeplink && !Utils.detailsDeeplink.isNullOrEmpty() && Utils.detailsDeeplink.first() == "scores") {
            val items = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!.filter { it.visible != false }
            val competition = items.firstOrNull { if (Utils.detailsDeeplink.size > 1) it.slug == Utils.detailsDeeplink[1] else it.slug == "" }
            competition?.let {
                // The flag is cleared only when a competition matches, so an unmatched link stays
                // pending.
                Utils.openDeeplink = false
                // The index within the visible list is the tab position that getScoreUrl expects.
                currentPosition = items.indexOf(it)
                // Waits, as Videos does, for the tab list to lay out; the click then only marks the tab.
                Handler().postDelayed({ championshipList.findViewHolderForAdapterPosition(currentPosition)?.itemView?.performClick() }, 500)
                url = getScoreUrl(currentPosition)
                webView?.loadUrl(url ?: "")
            }
        }
    }

    companion object {
        fun newInstance(): ScoresFragment {
            return ScoresFragment()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onResume() {
        super.onResume()
        webView!!.getSettings().setJavaScriptEnabled(true)
        webView!!.settings.domStorageEnabled = true
        webView!!.webViewClient = object : WebViewClient() {
            // The client is installed again on each resume, and JavaScript and DOM storage are
            // enabled before the page load below.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Calendar links, the custom scheme and mailto links go to an external app, if one
                // handles them. Returning true stops the WebView from loading them.
                if(request.url.host == "button.ecal.com") {
                    val intent = Intent(Intent.ACTION_VIEW,
                        request.url)
                    // When no app handles the link, the error is swallowed and the link still
                    // isn't loaded in the WebView.
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                    return true
                }
                else if (request.url.scheme=="media.club.example") {
                    val intent = Intent(Intent.ACTION_VIEW,
                        request.url)
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                    return true
                }
                else if (request.url.toString().contains("mailto:")) {
                    val intent = Intent(Intent.ACTION_VIEW,
                        request.url)
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                    return true
                }
                // Any navigation the WebView performs itself hides it again until onPageFinished.
                webView!!.visibility = View.INVISIBLE
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                webView!!.visibility = View.VISIBLE
                loadingProgress.visibility = View.GONE
            }
        }
        // The cache is cleared on every resume, not only when the view is created.
        webView!!.clearCache(true)
        if (Utils.openDeeplink) {
            checkDeeplink()
        }
        // A page already loaded stays as the user left it. A pending link that checkDeeplink
        // didn't take (another tab's, or no visible competition matches) leaves the tab's page.
        if (webView!!.url == null)
            webView!!.loadUrl(url ?: "")
        checkAutoOpening()
    }

    /**
     * position is a visible tab's: scoresFeed has an entry for each championship of the first
     * section, hidden ones too. first throws if no section has type "scores". get throws if the
     * championship's index is beyond scoresFeed. A missing URL yields "".
     */
    fun getScoreUrl(position: Int): String {
        // With subSections [A visible, B false, C null], position 1 picks C from [A, C], its index
        // 2 selects scoresFeed[2]; a position beyond the visible list throws.
        val championships = Utils.config?.appSettings?.appSections?.get(0)?.subSections!!
        val index = championships.indexOf(championships.filter { it.visible != false }[position])
        return (Utils.config?.appSettings?.appSections?.first { it.type == "scores" }?.scoresFeed?.get(index))?.searchURL ?: ""
    }

    fun checkAutoOpening() {
        var scores: ScoresFeed? = null
        // Takes the first feed marked openAutomatically; first throws if no section has type
        // "scores".
        scores = Utils.config?.appSettings?.appSections?.first { it.type == "scores" }?.scoresFeed?.firstOrNull { it.openAutomatically }
        // With no context the fragment is detached, so nothing opens and autoScoresOpened stays
        // false for a later resume.
        context?.let { ctx ->
            if (scores != null && !Utils.autoScoresOpened) {
                Utils.openScores(ctx, scores.searchURL, scores.name)
                Utils.autoScoresOpened = true
            }
        }
    }

    private fun openScores( url: String, title: String) {
        Analytics.sendAnalytics(context, "scores_open", "score_type", title)
        Utils.openURL(context as MainActivity, url, title, true)
    }

    private fun clearCookies(context: Context) {
        // CookieManager is one shared instance, so this removes every WebView cookie of the app;
        // from API 22 the async removal is flushed to storage, and older versions go through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    private fun runJavascript(function: String) {
        webView!!.loadUrl("javascript:(function(){ $function })()")
    }

    private fun showElement(element: String) {
        webView!!.loadUrl("javascript: document.innerHTML = '<html>'+document.getElementsByClassName('$element')[0].innerHTML+'</html>'")
    }
}
