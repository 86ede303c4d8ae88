/*
 * Hosts a browser game in a WebView and, when GameConfig asks for it, lays on-screen controls over
 * it. onCreateView inflates the WebView and builds the binding. onViewCreated then does the rest
 * in order: it wires the back button, configures and loads the page, attaches plugins and
 * registers for URL changes. Last, it builds the direction and action panels in the activity's
 * content frame, tagging each button with its key codes. Later lifecycle calls hand pause, resume
 * and state saving to the WebView, and onDestroyView unregisters, detaches the overlay views and
 * destroys the WebView.
 */
package app.webgame

import gamekit.DefaultUrlHandler
import gamekit.ExternalUrlPrefix
import gamekit.ExternalUrlRegistry
import gamekit.FallbackHandler
import gamekit.GameConfig
import gamekit.HandlerRegistry
import gamekit.ImageButtonSpec
import gamekit.InterceptorChain
import gamekit.OverlayClickListener
import gamekit.PanelTouchListener
import gamekit.PatternUrlHandler
import gamekit.TextButtonSpec
import gamekit.UrlPattern
import gamekit.UrlPatterns
import gamekit.WrappingUrlHandler

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.webgame.wrapper.x.core.WebUrlManager
import com.webgame.wrapper.x.core.common.GameEnv

import viewbinding.WebViewBinding

/**
 * Implements UrlChangeListener so WebUrlManager can push addresses, which onUrlChanged loads into
 * the current WebView.
 */
class WebGameFragment : Fragment(), UrlChangeListener {
    /**
     * Assigned in onCreateView; every lifecycle method below reads it, so none of them may run
     * before the view has been created.
     */
    lateinit var binding: WebViewBinding

    /**
     * Starts from an empty list and copies Extensions.handlers in order, skipping any handler
     * already contained, so a repeated handler in that source appears once.
     */
    val handlers = HandlerRegistry(ArrayList()).apply {
        for (handler in Extensions.handlers) {
            if (!items.contains(handler)) {
                items.add(handler)
            }
        }
    }
    /**
     * Extension interceptors are added first, then a wrapped default handler, then a pattern
     * handler for game resources backed by a fallback handler.
     */
    val interceptors = InterceptorChain().apply {
        Extensions.interceptors.forEach { add(it) }
        add(WrappingUrlHandler(DefaultUrlHandler()))
        add(PatternUrlHandler(UrlPattern(UrlPatterns.GAME_RESOURCE), FallbackHandler()))
    }
    /**
     * Holds the extension URL rules followed by two fixed prefixes, one for the steam scheme and
     * one for the YouTube site.
     */
    val externalUrls = ExternalUrlRegistry().apply {
        Extensions.urlRules.forEach { add(it) }
        add(ExternalUrlPrefix("steam://"))
        add(ExternalUrlPrefix("https://www.youtube.com"))
    }
    // The overlay and its toggle sit in the activity's content frame, so they leave with this view.
    private val overlayViews = ArrayList<View>()

    /**
     * Runs after onCreateView, so binding already exists here; the suppression covers the
     * JavaScript switch in the settings block.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedState: Bundle?) {
        // Tied to viewLifecycleOwner, so the callback is dropped with this view rather than with
        // the fragment.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first walks the WebView history; at its start the callback disables
                    // itself and re-dispatches, so the next enabled callback, or the activity
                    // default, handles the same press.
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        // Disabling before re-dispatching keeps this callback from receiving the
                        // press again and looping; it stays disabled for the rest of this view's
                        // life.
                        this.isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            })

        // The shared CookieManager is process-wide, so this turns cookies on for every WebView,
        // not only this one.
        CookieManager.getInstance().setAcceptCookie(true)

        // Wide viewport with overview mode fits the page width to the screen; scripts, DOM storage
        // and the database are on, and scripts may open windows on their own.
        binding.webView.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            databaseEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        binding.webView.webViewClient = GameWebViewClient(this)
        // A restored history brings back its own page; the start page loads only when none was.
        if (savedState?.let { binding.webView.restoreState(it) } == null) {
            binding.webView.loadUrl(GameEnv.url)
        }

        // Every plugin in Extensions.plugins is attached to the host activity each time the view
        // is created; the map keys are ignored.
        val pluginHost = requireActivity()
        for ((_, plugin) in Extensions.plugins) {
            plugin.attach(pluginHost)
        }

        // Paired with removeListener in onDestroyView so URL changes stop reaching the WebView
        // before it is destroyed.
        WebUrlManager.addListener(this)

        // Skipped when the fragment has no activity; otherwise the overlay is built only if
        // GameConfig is enabled and at least one panel flag is true.
        activity?.let { host ->
            val webView = binding.webView
            if (GameConfig.enabled) {
                // Both keys must be present as Boolean values; a missing key or other type makes
                // the cast throw.
                val rocker = GameConfig.config["show_rocker_panel"] as Boolean
                val ctrl = GameConfig.config["show_ctrl_panel"] as Boolean
                if (ctrl || rocker) {
                    // The overlay goes into the activity's content frame, not into the WebView,
                    // which is why onDestroyView removes it by hand.
                    val group = host.findViewById<FrameLayout>(android.R.id.content)
                    // A full-size layer holding both panels, so the toggle can hide or show them
                    // together.
                    val overlay = FrameLayout(webView.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }

                    // Direction pad in the bottom start corner
                    if (rocker) {
                        val panel = FrameLayout(webView.context)
                        // The pad is 180 wide and 188 tall in GameConfig.dp units, inset 8 from
                        // the start and bottom edges.
                        val panelParams = FrameLayout.LayoutParams(
                            GameConfig.dp(webView.context, 180f).toInt(),
                            GameConfig.dp(webView.context, 188f).toInt()
                        ).also {
                            it.gravity = Gravity.START or Gravity.BOTTOM
                            it.marginStart = GameConfig.dp(webView.context, 8f).toInt()
                            it.bottomMargin = GameConfig.dp(webView.context, 8f).toInt()
                        }
                        // Only the keys "0", "2", "4" and "6" make a button (up, right, down,
                        // left); any other key yields a null spec and is skipped.
                        val entries =
                            GameConfig.config["rocker_panel"] as Map<String, Any>
                        for ((k, v) in entries) {
                            val buttonConfig = v as Map<String, Any>
                            val context = webView.context
                            // Vertical arrows are 48 wide by 80 tall, horizontal ones 80 by 48; up
                            // and left use FIT_END, right and down FIT_START, so each image sits
                            // toward the pad centre.
                            val spec = when (k) {
                                "0" -> ImageButtonSpec(
                                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                                    R.drawable.ic_virtual_control_up,
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 80f),
                                    ImageView.ScaleType.FIT_END
                                )

                                "2" -> ImageButtonSpec(
                                    Gravity.END or Gravity.CENTER_VERTICAL,
                                    R.drawable.ic_virtual_control_right,
                                    GameConfig.dp(context, 80f),
                                    GameConfig.dp(context, 48f),
                                    ImageView.ScaleType.FIT_START
                                )

                                "4" -> ImageButtonSpec(
                                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                                    R.drawable.ic_virtual_control_down,
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 80f),
                                    ImageView.ScaleType.FIT_START
                                )

                                "6" -> ImageButtonSpec(
                                    Gravity.START or Gravity.CENTER_VERTICAL,
                                    R.drawable.ic_virtual_control_left,
                                    GameConfig.dp(context, 80f),
                                    GameConfig.dp(context, 48f),
                                    ImageView.ScaleType.FIT_END
                                )

                                else -> null
                            }

                            spec?.let {
                                // Read only for recognised keys and must be a List<Double>; it is
                                // stored as the view tag, since the ImageView gets no listener of
                                // its own.
                                val keyCode = buttonConfig["keyCode"] as List<Double>
                                panel.addView(
                                    ImageView(webView.context).apply {
                                        setImageResource(it.imageRes)
                                        this.scaleType = it.scaleType
                                        tag = keyCode
                                    },
                                    FrameLayout.LayoutParams(
                                        it.width.toInt(), it.height.toInt()
                                    ).apply { this.gravity = it.gravity }
                                )
                            }
                        }
                        // One listener takes every touch on the pad; its second argument is 0 here
                        // and 1 for the action panel.
                        panel.setOnTouchListener(PanelTouchListener(webView, 0))
                        overlay.addView(panel, panelParams)
                    }

                    // Action buttons in the bottom end corner
                    if (ctrl) {
                        val panel = FrameLayout(webView.context)
                        // A 220 by 152 panel anchored to the bottom end, with 24 dp margins
                        // computed through TypedValue rather than GameConfig.dp.
                        val panelParams = FrameLayout.LayoutParams(
                            GameConfig.dp(webView.context, 220f).toInt(),
                            GameConfig.dp(webView.context, 152f).toInt()
                        ).apply {
                            gravity = Gravity.END or Gravity.BOTTOM
                            marginEnd = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                24f,
                                webView.context.resources.displayMetrics
                            ).toInt()
                            bottomMargin = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                24f,
                                webView.context.resources.displayMetrics
                            ).toInt()
                        }
                        val entries =
                            GameConfig.config["ctrl_panel"] as Map<String, Any>
                        for ((k, v) in entries) {
                            val buttonConfig = v as Map<String, Any>
                            val context = webView.context
                            // Read for every entry, even keys that yield no button, so each
                            // ctrl_panel entry needs a String label or the cast throws.
                            val label = buttonConfig["label"] as String
                            // A is 100 by 100 with zero offsets, filling the panel's bottom end
                            // corner with larger text; B to E are 48 by 48 at fixed offsets from
                            // that corner.
                            val spec = when (k) {
                                "A" -> TextButtonSpec(
                                    label, 24f,
                                    GameConfig.dp(context, 0f),
                                    GameConfig.dp(context, 0f),
                                    GameConfig.dp(context, 100f),
                                    GameConfig.dp(context, 100f)
                                )

                                "B" -> TextButtonSpec(
                                    label, 14f,
                                    GameConfig.dp(context, 12f),
                                    GameConfig.dp(context, 104f),
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 48f)
                                )

                                "C" -> TextButtonSpec(
                                    label, 14f,
                                    GameConfig.dp(context, 82f),
                                    GameConfig.dp(context, 82f),
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 48f)
                                )

                                "D" -> TextButtonSpec(
                                    label, 14f,
                                    GameConfig.dp(context, 104f),
                                    GameConfig.dp(context, 16f),
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 48f)
                                )

                                "E" -> TextButtonSpec(
                                    label, 14f,
                                    GameConfig.dp(context, 12f),
                                    GameConfig.dp(context, 172f),
                                    GameConfig.dp(context, 48f),
                                    GameConfig.dp(context, 48f)
                                )

                                else -> null
                            }

                            spec?.let {
                                // Like the pad, the key codes ride on the view tag, and touches
                                // are handled by the panel listener set below.
                                val keyCode = buttonConfig["keyCode"] as List<Double>
                                panel.addView(
                                    TextView(webView.context).apply {
                                        text = it.label
                                        textSize = it.textSize
                                        tag = keyCode
                                        background =
                                            ContextCompat.getDrawable(
                                                webView.context,
                                                R.drawable.btn_virtual_control_bg
                                            )
                                        setTextColor(
                                            ContextCompat.getColor(
                                                webView.context,
                                                R.color.virtual_control_icon
                                            )
                                        )
                                        gravity = Gravity.CENTER
                                    },
                                    FrameLayout.LayoutParams(
                                        it.width.toInt(),
                                        it.height.toInt()
                                    ).apply {
                                        // Each button is anchored to the panel's bottom end corner
                                        // and shifted up and inward by its spec margins.
                                        gravity = Gravity.END or Gravity.BOTTOM
                                        bottomMargin = it.marginBottom.toInt()
                                        rightMargin = it.marginRight.toInt()
                                    }
                                )
                            }
                        }

                        panel.setOnTouchListener(PanelTouchListener(webView, 1))
                        overlay.addView(panel, panelParams)
                    }

                    // Button that shows or hides the control overlay
                    val button = TextView(webView.context).apply {
                        // Starting label of the toggle; the overlay begins visible, since nothing
                        // here hides it.
                        text = "隐藏"
                        textSize = 10f
                        background = ContextCompat.getDrawable(
                            webView.context,
                            R.drawable.btn_virtual_control_bg
                        )
                        setTextColor(
                            ContextCompat.getColor(
                                webView.context,
                                R.color.virtual_control_icon
                            )
                        )
                        // Low alpha keeps the toggle faint over the game.
                        alpha = 0.3f
                        gravity = Gravity.CENTER
                    }
                    val buttonParams = FrameLayout.LayoutParams(
                        GameConfig.dp(webView.context, 36f).toInt(),
                        GameConfig.dp(webView.context, 36f).toInt()
                    ).also {
                        // The 36 square toggle sits at top centre, 15 dp below the top edge.
                        it.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        it.topMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            15f,
                            webView.context.resources.displayMetrics
                        ).toInt()
                    }
                    // The listener receives both the overlay and the button, so a click can act on
                    // either.
                    button.setOnClickListener(OverlayClickListener(overlay, button))
                    // The overlay is added before the button, so the later child draws on top and
                    // stays tappable over the full-size overlay.
                    group.addView(overlay)
                    group.addView(button, buttonParams)
                    // Recorded so onDestroyView can detach both from the content frame.
                    overlayViews.add(overlay)
                    overlayViews.add(button)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The layout's root is the game WebView itself
        // The cast fails unless the inflated layout's root is a WebView.
        val webView = inflater.inflate(R.layout.web_view, container, false) as WebView
        // Both binding arguments are the same WebView, because it is the layout's only view.
        binding = WebViewBinding(webView, webView)
        return webView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering first keeps onUrlChanged from calling loadUrl on a WebView about to be
        // destroyed.
        WebUrlManager.removeListener(this)
        // Views with no parent are skipped; clearing the list drops references, so a later view
        // starts with an empty list.
        overlayViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        overlayViews.clear()
        // Destroyed last, after listener and overlays are gone; a fresh WebView is inflated on the
        // next onCreateView.
        binding.webView.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView along with the fragment; onResume below reverses it.
        binding.webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the back-forward history into the bundle that onViewCreated later hands to
        // restoreState.
        binding.webView.saveState(outState)
    }

    override fun onUrlChanged(url: String) {
        // Runs only while registered, between onViewCreated and onDestroyView, and loads each
        // reported URL into the current WebView.
        binding.webView.loadUrl(url)
    }

}
