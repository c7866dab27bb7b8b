/*
 * Shows a web page in an in-app WebView with back, forward, reload and open-elsewhere buttons.
 * onCreate loads the URL from the launching Intent. It also keeps the back and forward buttons in
 * step with the WebView history after each page finishes. It disables the open-elsewhere button
 * when the Intent asks. The WebView is paused and resumed with the activity.
 */
package com.welterel.areader.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

class WebActivity : Activity() {
    companion object {
        /**
         * Intent extra keys: the page address to load, and a flag that disables the action button
         * when true.
         */
        const val PARAM_URL = "URL"
        const val PARAM_EXTERNAL_BROWSER_FORBIDDEN = "externalBrowserForbidden"
    }

    /**
     * Each getter calls findViewById on every read, so these are usable only after setContentView.
     */
    val webView: WebView get() = findViewById<WebView>(R.id.webView)
    val prevButton: ImageButton get() = findViewById<ImageButton>(R.id.prevButton)
    val nextButton: ImageButton get() = findViewById<ImageButton>(R.id.nextButton)
    val reloadButton: ImageButton get() = findViewById<ImageButton>(R.id.reloadButton)
    val actionButton: ImageButton get() = findViewById<ImageButton>(R.id.actionButton)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.areader_activity_webpage)

        webView.apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Back and forward availability is read from the WebView history after every
                    // finished page.
                    prevButton.isEnabled = webView.canGoBack()
                    nextButton.isEnabled = webView.canGoForward()
                }
                // Returning false lets the WebView load each followed link itself.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return false
                }
            }
            settings.apply {
                loadWithOverviewMode= true
                useWideViewPort = true
                builtInZoomControls = true
                javaScriptEnabled = true
            }
        }


        webView.loadUrl(intent.getStringExtra(PARAM_URL))
        val externalBrowserForbidden = intent.getBooleanExtra(PARAM_EXTERNAL_BROWSER_FORBIDDEN, false)

        // Both start disabled because there is no history until the first page finishes.
        prevButton.isEnabled = false
        nextButton.isEnabled = false
        actionButton.isEnabled = !externalBrowserForbidden
        prevButton.setOnClickListener {
            webView.goBack()
        }
        nextButton.setOnClickListener {
            webView.goForward()
        }
        reloadButton.setOnClickListener {
            webView.reload()
        }
        actionButton.setOnClickListener {
            AlertDialog.Builder(this@WebActivity).also { builder ->
                builder.setTitle(getString(R.string.areader_confirmation))
                builder.setMessage(getString(R.string.vr_content_open_webpage))
                // Confirming hands the page to whatever app the system picks for ACTION_VIEW.
                builder.setPositiveButton(R.string.areader_ok) { _, _ ->
                    // Before the first page has loaded, the page asked for stands for the current one.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webView.url ?: intent.getStringExtra(PARAM_URL))))
                }
                builder.setNegativeButton(R.string.areader_cancel) { _, _ ->
                }
                builder.setCancelable(true)
            }.create().show()
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity's own onPause, the reverse of onResume.
        webView.onPause()
        super.onPause()
    }
}
