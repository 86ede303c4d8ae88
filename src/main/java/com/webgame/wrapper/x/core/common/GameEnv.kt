/*
 * Single process-wide holder of the game address, which WebUrlManager.changeUrl rewrites.
 */
package com.webgame.wrapper.x.core.common

object GameEnv {
    /** The address the game view opens; by default the page the app bundles. */
    var url = "file:///android_asset/index.html"
}
