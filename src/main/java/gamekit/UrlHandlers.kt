/*
 * Routing pieces for the game view: HandlerRegistry decides whether a navigation is taken,
 * InterceptorChain finds a response for a request, and ExternalUrlRegistry holds the prefixes the
 * system opens. Each stops at its first match, so list order decides which handler wins.
 */
package gamekit

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.IOException

/** A navigation handler: true when it takes the URL, so the game view does not load it. */
interface UrlHandler {
    fun handle(view: WebView, url: String): Boolean
}

/** Navigation handlers in order; the first that takes a URL wins. */
class HandlerRegistry(val items: MutableList<UrlHandler>) {
    /**
     * any stops at the first true, so later handlers are not asked; an empty list takes nothing.
     */
    fun handle(view: WebView, url: String) = items.any { it.handle(view, url) }
}

/** Answers a request, or null to leave it to the next one and at last to the WebView. */
interface RequestHandler {
    fun handle(view: WebView, url: String): WebResourceResponse?
}

/** Request handlers asked in order; the first answer wins, none means the WebView loads it. */
class InterceptorChain {
    private val items = ArrayList<RequestHandler>()

    fun add(handler: RequestHandler) {
        items.add(handler)
    }

    fun intercept(view: WebView, url: String) = items.firstNotNullOfOrNull { it.handle(view, url) }
}

/** Lets a handler take part in the chain for every URL. */
class WrappingUrlHandler(private val handler: RequestHandler) : RequestHandler {
    override fun handle(view: WebView, url: String) = handler.handle(view, url)
}

/** Lets a handler take part in the chain for the URLs its pattern matches. */
class PatternUrlHandler(
    private val pattern: UrlPattern, private val handler: RequestHandler
) : RequestHandler {
    /**
     * Example with GAME_RESOURCE: a URL ending in /img/a.png?v=2 reaches the wrapped handler,
     * while one ending in /index.html gets null without it being asked.
     */
    override fun handle(view: WebView, url: String) =
        if (pattern.matches(url)) handler.handle(view, url) else null
}

/** The default handling, the WebView's own loading: it answers nothing. */
class DefaultUrlHandler : RequestHandler {
    override fun handle(view: WebView, url: String): WebResourceResponse? = null
}

/** Answers from the copy bundled in the app's assets at the URL's path, when there is one. */
class FallbackHandler : RequestHandler {
    override fun handle(view: WebView, url: String): WebResourceResponse? {
        val path = Uri.parse(url).path?.trimStart('/') ?: return null
        val data = try {
            view.context.assets.open(path)
        } catch (e: IOException) {
            return null
        }
        // getFileExtensionFromUrl drops the query, so game_config.json?v=2 still maps to
        // application/json; an unknown extension gives a null type.
        val type = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
        return WebResourceResponse(type, null, data)
    }
}

class UrlPattern(regex: String) {
    private val regex = Regex(regex)

    /**
     * Matches anywhere in the URL, so a pattern must anchor itself, as GAME_RESOURCE does with $.
     */
    fun matches(url: String) = regex.containsMatchIn(url)
}

/**
 * Case-insensitive, and a ?query or #fragment may follow the extension: a.PNG?v=1 matches,
 * a.png.bak does not.
 */
object UrlPatterns {
    /** Game resource files by their ending: images, audio, scripts, styles, JSON and fonts. */
    const val GAME_RESOURCE =
        "(?i)\\.(png|jpe?g|gif|webp|svg|mp3|ogg|wav|m4a|js|css|json|woff2?|ttf|otf)([?#].*)?$"
}

/** A URL starting with the prefix is external. */
class ExternalUrlPrefix(private val prefix: String) {
    /**
     * Case-sensitive and anchored at the start: a mailto: rule misses MAILTO:x and xmailto:x.
     */
    fun matches(url: String) = url.startsWith(prefix)
}

/** Rules for links the system opens instead of the game view. */
class ExternalUrlRegistry {
    private val rules = ArrayList<ExternalUrlPrefix>()

    fun add(rule: ExternalUrlPrefix) {
        rules.add(rule)
    }

    fun isExternal(url: String) = rules.any { it.matches(url) }
}
