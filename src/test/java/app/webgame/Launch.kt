/*
 * Test helpers shared by the Robolectric tests: launching MainActivity, reaching its game WebView
 * and building a request.
 */
package app.webgame

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Reads the first fragment on every access, so after recreate it returns the new view.
 */
val ActivityController<MainActivity>.webView: WebView
    get() = (get().supportFragmentManager.fragments[0] as WebGameFragment).binding.webView

/**
 * GameWebViewClient reads only getUrl; the other answers are fixed.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
