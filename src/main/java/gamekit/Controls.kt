/*
 * Touch and click listeners for the on-screen controls, plus button specs. PanelTouchListener
 * reads key codes from each panel child's tag, a List of Double as Gson gives JSON numbers. It
 * pairs every key down it sends with a key up for the same child.
 */
package gamekit

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

class ImageButtonSpec(
    val gravity: Int,
    val imageRes: Int,
    val width: Float,
    val height: Float,
    val scaleType: ImageView.ScaleType
)

class TextButtonSpec(
    val label: String,
    val textSize: Float,
    val marginBottom: Float,
    val marginRight: Float,
    val width: Float,
    val height: Float
)

/**
 * Sends the key codes in a panel child's tag to the WebView: key downs when a touch goes down on
 * it, key ups when the touch lifts or is cancelled. On the direction pad (type 0) a sliding finger
 * moves the press to the arrow under it; on the button panel (type 1) it stays where it began.
 */
class PanelTouchListener(private val webView: WebView, private val type: Int) :
    View.OnTouchListener {
    /**
     * The child whose key ups are still owed; null when nothing is held or the touch began in a
     * gap.
     */
    private var pressed: View? = null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> press(childAt(v as ViewGroup, event))
            MotionEvent.ACTION_MOVE -> if (type == 0) {
                val child = childAt(v as ViewGroup, event)
                // Example on the pad: down on the arrow tagged 19, then a move onto the one tagged
                // 22, sends down 19, up 19, down 22; moves within one arrow send nothing.
                if (child != pressed) {
                    release()
                    press(child)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release()
        }
        return true
    }

    /**
     * Walks the children from last to first, so where they overlap the one drawn on top wins;
     * bounds include left and top but not right and bottom.
     */
    private fun childAt(panel: ViewGroup, event: MotionEvent) =
        (panel.childCount - 1 downTo 0).map { panel.getChildAt(it) }.firstOrNull {
            event.x >= it.left && event.x < it.right && event.y >= it.top && event.y < it.bottom
        }

    private fun press(child: View?) {
        pressed = child
        send(child, KeyEvent.ACTION_DOWN)
    }

    private fun release() {
        send(pressed, KeyEvent.ACTION_UP)
        pressed = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun send(child: View?, action: Int) {
        // A null child or a tag that is not a List sends nothing, so touches in gaps stay silent.
        val codes = child?.tag as? List<Double> ?: return
        for (code in codes) {
            webView.dispatchKeyEvent(KeyEvent(action, code.toInt()))
        }
    }
}

/** The toggle: a tap hides the control overlay, the next shows it again. */
class OverlayClickListener(private val overlay: View, private val button: TextView) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Only VISIBLE counts as shown, so an INVISIBLE overlay becomes VISIBLE on the next tap.
        val shown = overlay.visibility == View.VISIBLE
        overlay.visibility = if (shown) View.GONE else View.VISIBLE
        button.text = if (shown) "显示" else "隐藏"
    }
}
