/*
 * Launcher activity: it loads GameConfig first and only then adds the game fragment to the content
 * view, so the controls are built from the freshly loaded config.
 */
package app.webgame

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import gamekit.GameConfig

/** The launcher screen: loads the control config and shows the game over the whole screen. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, recreations included, so any change made to GameConfig since the
        // last load is overwritten here.
        GameConfig.load(this, "game_config.json")
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, WebGameFragment())
                .commit()
        }
    }
}
