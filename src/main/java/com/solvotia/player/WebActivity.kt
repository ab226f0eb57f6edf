/*
 * Shows one web page, from the "url" extra, in a WebView under a title bar. The page stays hidden
 * until each load finishes. onCreate reads the url, title and score flag, and clears the cache,
 * history and cookies. onResume turns on JavaScript and DOM storage and installs a client. That
 * client hands some links to other apps, hides the view while a new page loads, and reveals it
 * when loading ends. The back key and home button step back through the page history first. goBack
 * closes the screen and logs a close event when the page was opened as scores.
 */
package com.solvotia.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

class WebActivity : BaseActivity() {

    private val cleanerJavascript: Boolean = true

    private var url:String? = null
    private var title:String? = null
    /**
     * When true, the title becomes the scores string and closing logs an analytics event.
     */
    private var score:Boolean? = false
    private var webView: WebView? = null
    private lateinit var loadingProgress: ProgressBar

    private val TAG: String = WebActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_web)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        val txtTitle: TextView = this.findViewById(R.id.txtTitle)
        val btnBack: ImageButton = this.findViewById(R.id.btnBack)
        btnBack.setOnClickListener {
            goBack()
        }
        loadingProgress = this.findViewById(R.id.loadingProgress)

        this.url = intent.getStringExtra("url")
        this.title = intent.getStringExtra("title")
        this.score = intent.getBooleanExtra("score", false)

        txtTitle.text = title

        if (score == true) {
            txtTitle.text = getString(R.string.bn_scores)
        }

        webView = this.findViewById(R.id.webView)
        // Kept invisible until onPageFinished reveals it.
        webView!!.visibility = View.INVISIBLE
        webView!!.clearCache(true)
        webView!!.clearHistory()

        // CookieManager is shared across the app's WebViews, so this removes every stored cookie,
        // not only this page's.
        this.clearCookies(this)
    }

    override fun onResume() {
        super.onResume()

        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true

        // The client is set again on each resume; the start url loads only on the first one, so a
        // page the user navigated to stays.
        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Links with this scheme open in another app, if one handles them, and never load here.
                if (request.url.scheme == "media.example") {
                    val browserIntent = Intent(Intent.ACTION_VIEW, request.url)
                    // If no app handles the link, the error is ignored and the link is still
                    // consumed.
                    try { startActivity(browserIntent) } catch (e: ActivityNotFoundException) { }
                    return true
                }
                val url = request.url.toString()
                // The check matches "mailto:" anywhere in the URL, not only as its scheme.
                if (url.contains("mailto:")) {
                    val emailAppIntent = Intent(Intent.ACTION_VIEW, request.url)
                    try { startActivity(emailAppIntent) } catch (e: ActivityNotFoundException) { }
                    return true
                }
                // Hides the view during navigation. Returning false lets the WebView load the URL
                // itself.
                webView!!.visibility = View.INVISIBLE
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                webView!!.visibility = View.VISIBLE
                // Nothing here shows the spinner again, so it appears only before the first page
                // finishes.
                loadingProgress.visibility = View.GONE
            }
        }
        webView!!.clearCache(true)
        // A null url loads an empty string.
        if (webView!!.url == null) webView!!.loadUrl(url ?: "");
    }

    fun clearCookies(context: Context) {
        // API 22 and later clear cookies asynchronously and flush them to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            // Older APIs clear cookies through CookieSyncManager, syncing before and after the
            // removal.
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    private fun runJavascript(code:String) {
        // Wraps the code in a function that runs at once, loaded as a javascript: URL in the
        // current page.
        webView!!.loadUrl("javascript:(function(){ $code })()")
    }

    private fun showElement(code:String) {
        webView!!.loadUrl("javascript: document.innerHTML = '<html>'+document.getElementsByClassName('$code')[0].innerHTML+'</html>'")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {            
            this.backHistoryOrClose()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action === KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    this.backHistoryOrClose()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Steps back one page when the WebView has history; otherwise closes the activity.
     */
    private fun backHistoryOrClose() {
        if (this.webView!!.canGoBack()) {
            this.webView!!.goBack()
        } else {
            this.goBack()
        }
    }

    override fun onBackPressed() {
        this.goBack()
        super.onBackPressed()
    }

    fun goBack() {
        if (score == true) {
            // Logs "scores_close" with the title (or an empty string) as score_type.
            this.sendAnalytics("scores_close", "score_type", this.title ?: "")
        }
        this.finish()
        this.overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }


}
