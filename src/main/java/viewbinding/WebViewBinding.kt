package viewbinding

import android.view.View
import android.webkit.WebView

/** Binding of layout web_view, whose root is the game WebView. */
class WebViewBinding(root: View, val webView: WebView)
