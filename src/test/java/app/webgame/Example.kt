/*
 * A runnable demonstration rather than an assertion test: it launches the app and prints the
 * loaded address, each control's label and key codes, and the toggle label.
 */
package app.webgame

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would and prints what a user sees: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = launch()
        println("Game view loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        val content: ViewGroup = activity.get().findViewById(android.R.id.content)
        // With controls disabled child 1 is absent, so the run stops after saying so.
        val overlay = content.getChildAt(1) as? ViewGroup ?: return println("No on-screen controls")
        for (panel in 0 until overlay.childCount) {
            val controls = overlay.getChildAt(panel) as ViewGroup
            for (i in 0 until controls.childCount) {
                val control = controls.getChildAt(i)
                val codes = (control.tag as List<*>).map { (it as Double).toInt() }
                // Arrows are images without text and print as arrow; Gson's Doubles are printed as
                // Ints.
                println("Control " + ((control as? TextView)?.text ?: "arrow") + ": key codes " + codes)
            }
        }
        println("Toggle: " + (content.getChildAt(2) as TextView).text)
    }
}
