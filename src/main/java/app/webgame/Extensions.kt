/*
 * Holds the Plugin callback and the Extensions lists; Extensions is a single object, so whatever
 * one launch adds stays for every later game screen until it is cleared.
 */
package app.webgame

import android.app.Activity
import gamekit.ExternalUrlPrefix
import gamekit.RequestHandler
import gamekit.UrlHandler

/** Attached to the host activity when the game view is created. */
interface Plugin {
    fun attach(activity: Activity)
}

/**
 * Extension points, empty by default: the app's own code fills them before the game screen opens.
 * WebGameFragment reads them when it is created.
 */
object Extensions {
    val handlers = ArrayList<UrlHandler>()
    val interceptors = ArrayList<RequestHandler>()
    val urlRules = ArrayList<ExternalUrlPrefix>()
    /**
     * Keyed by name: putting a second plugin under a name already used replaces the first.
     */
    val plugins = LinkedHashMap<String, Plugin>()
}
