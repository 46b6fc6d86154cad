/*
 * Hosts a transparent WebView that draws the whole interface over a native ExoPlayer shown in a
 * PlayerView underneath. Page script drives playback through the injected Bridge methods, and most
 * of them post their work to the main-thread Handler, so the player is touched only there. Player
 * state changes and a 500 ms position ticker flow back to the page through emit, which evaluates a
 * call on window.NelAVP._ev. The first open or prepare creates the player. Playback pauses on
 * onStop, resumes on onStart if it had been playing, and the player and WebView are released on
 * onDestroy. Remote keys that map to a nonzero code go to window.NelKey instead of normal
 * dispatch.
 */
package com.dalnorel.app

import android.app.Activity
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * DalnoRel — toda la UI corre en un WebView transparente;
 * el reproductor nativo (ExoPlayer) va debajo, en un PlayerView.
 * Así HTML dibuja por encima del vídeo.
 *
 * Canal: `window.DalnoRelNative.*` (inyectado) -> comandos; y `window.NelAVP._ev(ev, valor)`
 * (definido en el HTML) para eventos ready/prepared/buffering/ended/error/time.
 */
class MainActivity : Activity() {

    private lateinit var root: View
    private lateinit var web: WebView
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null

    private val ui = Handler(Looper.getMainLooper())
    /**
     * The player listener, the ticker and open write this on the main thread, but getDuration
     * reads it on the JavaScript bridge thread, hence volatile; 0 means the duration is unknown.
     */
    @Volatile private var durationMs: Long = 0        // leída por JS de forma sincrónica via bridge
    /**
     * Set by prepare so the next STATE_READY reports "prepared" once instead of "ready"; that
     * event, an error and stop all clear it.
     */
    private var preparing = false                      // ready -> prepared tras un "prepare"
    /**
     * Carries the intent to resume from onStop to onStart.
     */
    private var wasPlaying = false

    // ---------- Ciclo de vida ----------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ventana a pantalla completa, sin cromado
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        playerView = findViewById(R.id.player)
        web = findViewById(R.id.web)
        setupWeb()
        // Starts the ticker loop, which reposts itself every 500 ms until onDestroy clears the
        // handler.
        ui.post(ticker)
    }

    private fun setupWeb() {
        web.setBackgroundColor(Color.TRANSPARENT)          // deja ver el reproductor debajo
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = false
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            textZoom = 100
        }
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        // Registered before loadUrl so window.DalnoRelNative exists for the page being loaded.
        web.addJavascriptInterface(Bridge(), "DalnoRelNative")
        web.loadUrl("file:///android_asset/www/index.html")
        web.requestFocus()
    }

    // ---------- Reproductor ----------
    private fun ensurePlayer(): ExoPlayer {
        // Reuses an existing player, so the listener and the PlayerView binding are set up only
        // once.
        player?.let { return it }
        val p = ExoPlayer.Builder(this).build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> emit("buffering", "0")
                    Player.STATE_READY -> {
                        // Duration is negative while unknown, so it is clamped to 0 for
                        // getDuration.
                        val d = p.duration
                        durationMs = if (d > 0) d else 0
                        if (preparing) { preparing = false; emit("prepared", "0") }
                        else emit("ready", "0")
                    }
                    Player.STATE_ENDED -> emit("ended", "0")
                    else -> {}
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Cleared so that a later READY is not taken as the end of the failed prepare.
                preparing = false
                emit("error", "0")
            }
        })
        playerView.player = p
        player = p
        return p
    }

    // Escala el vídeo respecto al tamaño de la pantalla (1.0 = completa).
    private fun applyZoom(f: Double) {
        // Before the first layout pass root can report a size of 0, so the display size is used
        // instead. For example, f = 1.5 on 1920x1080 gives a 2880x1620 view centered on the
        // screen, and f = 0.5 is raised to 1.0, which gives full screen.
        var w = root.width
        var h = root.height
        if (w <= 0 || h <= 0) {
            w = resources.displayMetrics.widthPixels
            h = resources.displayMetrics.heightPixels
        }
        val z = if (f < 1.0) 1.0 else f          // nunca más chico que la pantalla
        playerView.layoutParams = FrameLayout.LayoutParams((w * z).toInt(), (h * z).toInt(), Gravity.CENTER)
    }

    // ---------- Nativo -> la web ----------
    internal fun emit(name: String, arg: String) {
        // Posted because the player listener calls this and the WebView must be driven on the main
        // thread. arg is inserted as a raw JavaScript expression, so callers pass numeric text
        // such as "0" or a position in ms. The NelAVP&& guard turns the call into a no-op until
        // the page defines NelAVP.
        ui.post { web.evaluateJavascript("window.NelAVP&&NelAVP._ev('$name',$arg)", null) }
    }

    private val ticker = object : Runnable {
        override fun run() {
            val p = player
            // A paused or idle player sends no time events. This step also picks up a duration
            // that only becomes positive after READY.
            if (p != null && p.isPlaying) {
                emit("time", p.currentPosition.toString())
                val d = p.duration
                if (d > 0) durationMs = d
            }
            ui.postDelayed(this, 500)
        }
    }

    // ---------- Teclas del mando hacia JS ----------
    // Traduce cada KeyEvent a un código que entiende la web (NelKey); 0 = la tecla sigue su curso normal.
    private fun webKeyCode(keyCode: Int): Int = when (keyCode) {
        KeyEvent.KEYCODE_BACK          -> 10009
        KeyEvent.KEYCODE_MENU          -> 405
        KeyEvent.KEYCODE_PROG_YELLOW   -> 405
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> 10252
        KeyEvent.KEYCODE_MEDIA_STOP    -> 413
        KeyEvent.KEYCODE_MEDIA_REWIND  -> 412
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 417
        KeyEvent.KEYCODE_MEDIA_PLAY    -> 415
        KeyEvent.KEYCODE_MEDIA_PAUSE   -> 19
        KeyEvent.KEYCODE_CHANNEL_UP    -> 427
        KeyEvent.KEYCODE_CHANNEL_DOWN  -> 428
        else -> 0                         // otras teclas -> sin rama JS
    }

    private fun sendKey(code: Int) {
        // The && guard skips the call while the page has not yet defined NelKey.
        web.evaluateJavascript("window.NelKey&&NelKey($code)", null)
    }

    private fun hideSystemBars() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window gains focus, so the bars hidden at startup stay hidden.
        if (hasFocus) hideSystemBars()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // For example, BACK maps to a nonzero code, so the page receives it and true is returned.
        // The activity's default back handling never runs, so leaving the app depends on the page
        // calling exit.
        val jk = webKeyCode(event.keyCode)
        if (jk != 0) {
            // Solo en DOWN (1 por pulsación); el UP se consume igual.
            if (event.action == KeyEvent.ACTION_DOWN) sendKey(jk)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        super.onStop()
        // playWhenReady records the wish to play even while buffering, which isPlaying would miss.
        wasPlaying = player?.playWhenReady == true
        player?.pause()
    }

    override fun onStart() {
        super.onStart()
        if (wasPlaying) player?.play()
        wasPlaying = false
    }

    override fun onDestroy() {
        // Drops the ticker and any pending bridge posts so that none of them runs against a
        // released player or a destroyed WebView.
        ui.removeCallbacksAndMessages(null)
        player?.release(); player = null
        web.destroy()
        super.onDestroy()
    }

    // ---------- Puente JS -> Kotlin ----------
    inner class Bridge {
        @JavascriptInterface fun open(url: String) {
            ui.post {
                val p = ensurePlayer()
                // Stops and clears the old stream. The new item is only set here; it starts
                // loading when the page calls prepare.
                p.stop(); p.clearMediaItems()
                applyZoom(1.0)                            // comando NUEVO -> pantalla completa
                durationMs = 0
                p.setMediaItem(MediaItem.fromUri(url))
            }
        }
        @JavascriptInterface fun prepare() {
            // playWhenReady is false, so prepare loads without starting. The page is expected to
            // call play after it receives "prepared".
            ui.post { val p = ensurePlayer(); preparing = true; p.playWhenReady = false; p.prepare() }
        }
        @JavascriptInterface fun play() { ui.post { player?.play() } }
        @JavascriptInterface fun pause() { ui.post { player?.pause() } }
        @JavascriptInterface fun stop() {
            ui.post {
                preparing = false
                player?.let { it.stop(); it.clearMediaItems() }
                applyZoom(1.0)                            // vuelve a pantalla completa
            }
        }
        /**
         * JavaScript numbers arrive as Double, and toLong drops the fractional milliseconds.
         */
        @JavascriptInterface fun seekTo(ms: Double) { ui.post { player?.seekTo(ms.toLong()) } }
        /**
         * Not posted: it runs on the bridge thread and returns at once, so it reads the cached
         * durationMs instead of the player.
         */
        @JavascriptInterface fun getDuration(): Double { return durationMs.toDouble() }
        @JavascriptInterface fun setZoom(f: Double) { ui.post { applyZoom(f) } }
        /**
         * finish runs on the main thread, and the later onDestroy releases the player and the
         * WebView.
         */
        @JavascriptInterface fun exit() { ui.post { finish() } }
        @JavascriptInterface fun isTouch(): Boolean {
            val pm = packageManager
            // Either a television UI mode or the leanback feature counts as TV. Touch is reported
            // only when neither holds and a touchscreen is present.
            val isTv = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                       pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            return !isTv && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }
    }
}
