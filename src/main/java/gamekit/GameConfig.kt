/*
 * Process-wide holder of the parsed control config and its on/off flag, with a dp-to-pixel helper.
 */
package gamekit

import android.content.Context
import android.util.TypedValue
import com.google.gson.Gson
import java.io.IOException

/** The on-screen control config, a JSON asset that ships with the app. */
object GameConfig {
    var enabled = false
    var config: Map<String, Any> = emptyMap()

    /** Loads the asset; without it the controls stay off. Numbers come back as Double. */
    @Suppress("UNCHECKED_CAST")
    fun load(context: Context, asset: String) {
        // On a missing asset only enabled turns false; config keeps whatever it held before.
        enabled = try {
            config = context.assets.open(asset).reader().use {
                Gson().fromJson(it, Map::class.java)
            } as Map<String, Any>
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Example: 24f at a density of 2.0 gives 48f pixels.
     */
    fun dp(context: Context, value: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics
    )
}
