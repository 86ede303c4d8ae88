/*
 * Robolectric tests of the on-screen controls built from the bundled config: their layout, the
 * keys the pad and buttons send, the toggle, and that a rebuilt game view gets a fresh set. A
 * shadow logs key events reaching the WebView. The helpers find the game view, overlay and toggle
 * as children 0, 1 and 2 of the content view.
 */
package app.webgame

import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import gamekit.GameConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records the key events that the stock shadow swallows. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Entries read like down 19 or up 19; every action other than ACTION_DOWN is logged as up.
     */
    val keys = ArrayList<String>()

    @Implementation
    protected fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys.add((if (event.action == KeyEvent.ACTION_DOWN) "down " else "up ") + event.keyCode)
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ControlsTest {
    /**
     * Builds MainActivity step by step, so config runs after onCreate has loaded the asset and
     * before the later lifecycle steps. The override checks rely on the controls being built only
     * after this point.
     */
    private fun content(config: () -> Unit = {}): ViewGroup {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        config()
        return activity.start().postCreate(null).resume().visible().get().findViewById(android.R.id.content)
    }

    /**
     * The overlay's children are the panels: the direction pad first, then the button panel when
     * it is shown.
     */
    private fun panels(content: ViewGroup) = (content.getChildAt(1) as ViewGroup).let { overlay ->
        (0 until overlay.childCount).map { overlay.getChildAt(it) as ViewGroup }
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    private fun keys(content: ViewGroup) = Shadow.extract<RecordingWebView>(content.getChildAt(0)).keys

    /**
     * Aims at the centre of the given child, in the panel's coordinates, or at x, y when none is
     * given.
     */
    private fun touch(panel: View, action: Int, at: View?, x: Float = 0f, y: Float = 0f) {
        val px = at?.let { (it.left + it.right) / 2f } ?: x
        val py = at?.let { (it.top + it.bottom) / 2f } ?: y
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0))
    }

    @Test
    fun controlsAppearAsTheConfigSays() {
        val content = content()
        val (pad, buttons) = panels(content)
        assertEquals(Gravity.START or Gravity.BOTTOM, (pad.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(
            listOf(listOf(19.0), listOf(22.0), listOf(20.0), listOf(21.0)),
            pad.children().map { (it as ImageView).tag }
        )
        assertEquals(Gravity.END or Gravity.BOTTOM, (buttons.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf("Space", "Z", "X", "C", "Esc"), buttons.children().map { (it as TextView).text })
        val toggle = content.getChildAt(2) as TextView
        assertEquals("隐藏", toggle.text)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (toggle.layoutParams as FrameLayout.LayoutParams).gravity)

        // Turning off show_ctrl_panel leaves one panel, the pad with its four arrows; the next
        // launch's onCreate reloads the asset, so the override goes no further.
        val onlyPad = content { GameConfig.config = GameConfig.config + ("show_ctrl_panel" to false) }
        assertEquals(4, panels(onlyPad).single().childCount)
        // A missing asset disables the controls, and content then holds only the game view.
        val none = content { GameConfig.load(org.robolectric.RuntimeEnvironment.getApplication(), "none.json") }
        assertEquals(1, none.childCount)
    }

    @Test
    fun padSendsKeysAndFollowsASlidingFinger() {
        val content = content()
        val pad = panels(content)[0]
        val (up, right) = pad.children()
        touch(pad, MotionEvent.ACTION_DOWN, up)
        touch(pad, MotionEvent.ACTION_MOVE, up)
        touch(pad, MotionEvent.ACTION_MOVE, right)
        touch(pad, MotionEvent.ACTION_UP, right)
        // Down on up sends down 19, the move within it sends nothing, the move onto right releases
        // 19 and presses 22, and lifting releases 22.
        assertEquals(listOf("down 19", "up 19", "down 22", "up 22"), keys(content))
    }

    @Test
    fun buttonPressStaysWhereItBeganAndGapsSendNothing() {
        val content = content()
        val buttons = panels(content)[1]
        val (_, z, x) = buttons.children()
        touch(buttons, MotionEvent.ACTION_DOWN, z)
        // The button panel ignores moves, so reaching X neither releases Z nor presses X.
        touch(buttons, MotionEvent.ACTION_MOVE, x)
        touch(buttons, MotionEvent.ACTION_CANCEL, x)
        // (2, 2) hits no button: the press holds nothing, so its release sends nothing either.
        touch(buttons, MotionEvent.ACTION_DOWN, null, 2f, 2f)
        touch(buttons, MotionEvent.ACTION_UP, null, 2f, 2f)
        assertEquals(listOf("down 54", "up 54"), keys(content))
    }

    @Test
    fun toggleHidesAndShowsTheControls() {
        val content = content()
        val overlay = content.getChildAt(1)
        val toggle = content.getChildAt(2) as TextView
        toggle.performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("显示", toggle.text)
        toggle.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("隐藏", toggle.text)
    }

    @Test
    fun controlsLeaveWithTheGameView() {
        val activity = launch()
        val fragments = activity.get().supportFragmentManager
        val game = fragments.fragments[0]
        // Detaching drops the fragment's view and attaching builds a new one; the count of three
        // shows that the old overlay and toggle left with it.
        fragments.beginTransaction().detach(game).commitNow()
        fragments.beginTransaction().attach(game).commitNow()
        val content = activity.get().findViewById<ViewGroup>(android.R.id.content)
        // Runs work posted to the main thread before the children are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, content.childCount)
        assertEquals(game.view, content.getChildAt(0))
        val pad = panels(content)[0]
        touch(pad, MotionEvent.ACTION_DOWN, pad.getChildAt(0))
        assertEquals(listOf("down 19"), keys(content))
    }
}
