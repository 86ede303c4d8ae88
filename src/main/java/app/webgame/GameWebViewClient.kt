/*
 * Routes each navigation of the game WebView in a fixed order: the fragment's handlers first, then
 * its external rules, which hand the link to the system, and otherwise the view loads it. Resource
 * requests go straight to the fragment's interceptor chain.
 */
package app.webgame

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Routes the game view's navigations and requests through the fragment's handlers and rules. */
class GameWebViewClient(private val fragment: WebGameFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // A handler that takes the URL wins even over an external rule, so no system intent is
        // started for it.
        if (fragment.handlers.handle(view, url)) return true
        if (!fragment.externalUrls.isExternal(url)) return false
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            // No app takes the link: the game view stays on its page.
        }
        // Returns true whether or not an app opened the link, so the game view never loads an
        // external URL itself.
        return true
    }

    /**
     * Null when no interceptor answers, which lets the WebView fetch the request normally.
     */
    override fun shouldInterceptRequest(
        view: WebView, request: WebResourceRequest
    ): WebResourceResponse? = fragment.interceptors.intercept(view, request.url.toString())
}
