/*
 * changeUrl stores the address in GameEnv before notifying, so views opened later start from it
 * too.
 */
package com.webgame.wrapper.x.core

import app.webgame.UrlChangeListener
import com.webgame.wrapper.x.core.common.GameEnv

/** Switches the game's address and tells the registered game views. */
object WebUrlManager {
    /**
     * A set: a listener added twice is called once.
     */
    private val listeners = LinkedHashSet<UrlChangeListener>()

    fun addListener(listener: UrlChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UrlChangeListener) {
        listeners.remove(listener)
    }

    fun changeUrl(url: String) {
        GameEnv.url = url
        // Copies first, so a listener may remove itself while being notified.
        listeners.toList().forEach { it.onUrlChanged(url) }
    }
}
