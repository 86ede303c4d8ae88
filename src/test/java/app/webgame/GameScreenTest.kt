/*
 * Robolectric tests of the game screen's lifecycle. The WebView fills the content view with
 * JavaScript, DOM storage and cookies on, and Back walks the game's history before leaving. Pause,
 * resume and recreation reach the view, and address changes stop once it is destroyed.
 */
package app.webgame

import android.webkit.CookieManager
import com.webgame.wrapper.x.core.WebUrlManager
import com.webgame.wrapper.x.core.common.GameEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @Test
    fun opensTheGameOverTheWholeScreen() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        assertEquals(android.R.id.content, (activity.webView.parent as android.view.View).id)
        // Compared against GameEnv.url rather than a literal, so the check holds whatever address
        // an earlier test left there.
        assertEquals(GameEnv.url, web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.webViewClient is GameWebViewClient)
    }

    @Test
    fun backGoesBackInTheGameThenClosesTheApp() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        web.pushEntryToHistory("https://game.example/1")
        web.pushEntryToHistory("https://game.example/2")
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.get().isFinishing)
        // With no earlier page left, Back no longer calls goBack and finishes the activity
        // instead.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun pausesResumesAndKeepsHistoryWhenRecreated() {
        val activity = launch()
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled())
        activity.pause()
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled())
        activity.resume()
        shadowOf(activity.webView).pushEntryToHistory("https://game.example/1")
        shadowOf(activity.webView).pushEntryToHistory("https://game.example/2")
        // Recreation restores the saved history: both entries, with page 2 as current and as the
        // last load, instead of loading GameEnv.url afresh.
        activity.recreate()
        // activity.webView reads the new activity's fragment here.
        val history = activity.webView.copyBackForwardList()
        assertEquals(2, history.size)
        assertEquals("https://game.example/2", history.currentItem?.url)
        assertEquals("https://game.example/2", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun switchesTheAddressUntilTheViewIsDestroyed() {
        val activity = launch()
        val webView = activity.webView
        WebUrlManager.changeUrl("https://game.example/a")
        assertEquals("https://game.example/a", shadowOf(webView).lastLoadedUrl)
        WebUrlManager.changeUrl("https://game.example/b")
        assertEquals("https://game.example/b", shadowOf(webView).lastLoadedUrl)
        // After destruction a later change no longer reaches the view but still updates GameEnv.
        activity.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        WebUrlManager.changeUrl("https://game.example/c")
        assertEquals("https://game.example/b", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://game.example/c", GameEnv.url)
    }
}
