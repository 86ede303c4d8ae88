/*
 * One method, called with the new address as a plain string.
 */
package app.webgame

/** Told by WebUrlManager when the game's address changes. */
interface UrlChangeListener {
    fun onUrlChanged(url: String)
}
