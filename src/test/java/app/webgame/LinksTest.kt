/*
 * Robolectric tests of how the game view routes navigations and requests: external links go to the
 * system, extension handlers come before that, request interceptors come before bundled game
 * resources, and plugins are attached at launch. Extensions is filled before each launch because
 * the fragment reads it when created.
 */
package app.webgame

import android.app.Activity
import android.content.Intent
import android.webkit.WebResourceResponse
import android.webkit.WebView
import gamekit.ExternalUrlPrefix
import gamekit.RequestHandler
import gamekit.UrlHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Extensions is one object for the whole process, so each test clears it to keep its additions
     * out of later launches.
     */
    @After
    fun clearExtensions() {
        Extensions.handlers.clear()
        Extensions.interceptors.clear()
        Extensions.urlRules.clear()
        Extensions.plugins.clear()
    }

    /**
     * Calls the client installed on the game view directly; true means the view does not load the
     * URL.
     */
    private fun navigate(activity: org.robolectric.android.controller.ActivityController<MainActivity>, url: String) =
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))

    @Test
    fun externalLinksGoToTheSystem() {
        Extensions.urlRules.add(ExternalUrlPrefix("mailto:"))
        val activity = launch()
        for (url in listOf("steam://run/1", "https://www.youtube.com/watch?v=1", "mailto:a@game.example")) {
            assertTrue(navigate(activity, url))
            // nextStartedActivity removes the intent it returns, so each URL's check sees only its
            // own.
            val intent = shadowOf(activity.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        for (url in listOf("https://game.example/level2", "https://www.youtube.co/watch", "xsteam://run")) {
            assertFalse(navigate(activity, url))
            assertNull(shadowOf(activity.get()).nextStartedActivity)
        }
    }

    @Test
    fun externalLinkWithNoAppKeepsTheGameView() {
        val activity = launch()
        // Makes startActivity throw ActivityNotFoundException when no app resolves the intent,
        // which the client catches.
        shadowOf(activity.get().application).checkActivities(true)
        assertTrue(navigate(activity, "steam://run/1"))
        assertNull(shadowOf(activity.get()).nextStartedActivity)
    }

    @Test
    fun extensionHandlersComeFirstAndOnce() {
        val taken = ArrayList<String>()
        val steam = object : UrlHandler {
            override fun handle(view: WebView, url: String) = url.startsWith("steam://").also { if (it) taken.add(url) }
        }
        val never = object : UrlHandler {
            override fun handle(view: WebView, url: String) = false
        }
        Extensions.handlers.addAll(listOf(steam, never, steam))
        val activity = launch()
        val fragment = activity.get().supportFragmentManager.fragments[0] as WebGameFragment
        // The duplicate steam handler is dropped and the order kept.
        assertEquals(listOf(steam, never), fragment.handlers.items)
        assertTrue(navigate(activity, "steam://run/1"))
        assertEquals(listOf("steam://run/1"), taken)
        assertNull(shadowOf(activity.get()).nextStartedActivity)
        assertFalse(navigate(activity, "https://game.example/"))
    }

    @Test
    fun requestsGoToExtensionsThenBundledGameResources() {
        val answer = WebResourceResponse("text/plain", null, null)
        Extensions.interceptors.add(object : RequestHandler {
            override fun handle(view: WebView, url: String) = if (url.endsWith("/special.json")) answer else null
        })
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        fun intercept(url: String) = client.shouldInterceptRequest(activity.webView, request(url))
        assertSame(answer, intercept("https://game.example/special.json"))
        // Served from the bundled game_config.json despite the query, and the host is ignored.
        val bundled = intercept("https://game.example/game_config.json?v=2")!!
        assertEquals("application/json", bundled.mimeType)
        assertTrue(bundled.data.reader().readText().contains("rocker_panel"))
        // No such asset, so the fallback answers null.
        assertNull(intercept("https://game.example/img/missing.png"))
        // A page URL gets null too, so the WebView loads it itself.
        assertNull(intercept("https://game.example/index.html"))
    }

    @Test
    fun pluginsAttachToTheHostActivity() {
        val attached = ArrayList<Activity>()
        Extensions.plugins["recorder"] = object : Plugin {
            override fun attach(activity: Activity) {
                attached.add(activity)
            }
        }
        val activity = launch()
        // The plugin was attached exactly once, to the launched activity.
        assertEquals(listOf(activity.get()), attached)
    }
}
