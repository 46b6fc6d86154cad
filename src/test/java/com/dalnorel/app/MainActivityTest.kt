/*
 * Robolectric tests drive MainActivity through the JavaScript interface it registers on its
 * WebView. They check what comes back: scripts evaluated on the page, ExoPlayer state, the player
 * view's layout params and the activity lifecycle. A shadow WebView records every script so that
 * events can be counted by name. Helpers write a short WAV file, open it through the bridge, and
 * advance the main looper until the player's callbacks arrive. The activity is built lazily from
 * the shared controller, so the first read of act runs setup().
 */
package com.dalnorel.app

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager.*
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.*
import android.view.KeyEvent.*
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.JsLog::class])
class MainActivityTest {

    // ShadowWebView guarda solo el último script: este los guarda todos
    @Implements(WebView::class)
    class JsLog : ShadowWebView() {
        /**
         * Scripts are kept in call order; tests compare the whole list or clear it between cases.
         */
        val js = mutableListOf<String>()
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { js += script }
    }

    /**
     * Only the lifecycle test drives this controller further after setup, through pause, stop,
     * restart, resume and destroy.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val act by lazy { controller.setup().get() }
    private val web by lazy { Shadow.extract<JsLog>(act.findViewById<WebView>(R.id.web)) }
    /**
     * The name must match the one MainActivity passes when adding the interface, or the cast fails
     * on null.
     */
    private val bridge by lazy { web.getJavascriptInterface("DalnoRelNative") as MainActivity.Bridge }
    private val root by lazy { act.findViewById<FrameLayout>(R.id.root) }
    private val playerView by lazy { act.findViewById<PlayerView>(R.id.player) }
    /**
     * This getter reads playerView.player on every access, so the destroy test stores it in p
     * before destroying.
     */
    private val player get() = playerView.player as ExoPlayer

    /**
     * The closing quote in the pattern keeps 'time' from also matching a longer event name, and
     * every emitted script counts once.
     */
    private fun events(name: String) = web.js.count { it.contains("_ev('$name'") }
    /**
     * The main looper is paused under Robolectric, so posted callbacks run only when its clock is
     * advanced here.
     */
    private fun idle(ms: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // ExoPlayer trabaja en su hilo y avisa al principal según avanza el reloj
    private fun idleUntil(cond: () -> Boolean): Boolean {
        // This makes up to 1000 rounds of 5 ms real sleep plus 10 ms looper time before the final
        // check, about 5 s of wall time.
        for (i in 0 until 1000) { if (cond()) return true; Thread.sleep(5); idle() }
        return cond()
    }

    // WAV µ-law: sin decodificador en Robolectric la pista no tiene renderer y el tiempo sigue al reloj
    private fun open(ms: Int) {
        // At 8000 one-byte samples per second, a clip needs 8 bytes per ms after the 44-byte
        // header, so 1000 ms needs 8044 bytes.
        val b = ByteBuffer.allocate(44 + 8 * ms).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the data length plus 36. The fmt chunk holds tag 7, one channel, 8000
        // Hz, 8000 bytes/s, block align 1 and 8 bits. The data bytes stay zero.
        b.put("RIFF".toByteArray()).putInt(36 + 8 * ms).put("WAVEfmt ".toByteArray()).putInt(16).putShort(7)
            .putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(8 * ms)
        // The file is deleted when the JVM exits.
        val f = File.createTempFile("dalnorel", ".wav").apply { deleteOnExit(); writeBytes(b.array()) }
        bridge.open(Uri.fromFile(f).toString())
    }

    private fun openPrepared(ms: Int) {
        open(ms); bridge.prepare()
        // The test fails here if 'prepared' never arrives within the idleUntil limit.
        assertTrue(idleUntil { events("prepared") > 0 })
    }

    @Test fun startLoadsPageOverPlayer() {
        assertEquals("file:///android_asset/www/index.html", web.lastLoadedUrl)
        // A lower child index is drawn first, so the page sits on top of the video.
        assertTrue(root.indexOfChild(playerView) < root.indexOfChild(act.findViewById(R.id.web)))
        assertNotEquals(0, act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        act.onWindowFocusChanged(true)
        assertNotEquals(0, act.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(act.packageName)
        assertEquals(MainActivity::class.java.name, act.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
    }

    @Test fun prepareGivesDurationAndOpenResetsIt() {
        openPrepared(1000)
        assertEquals(0, events("ready"))
        assertEquals(1000.0, bridge.getDuration(), 1.0)
        // Opening again without prepare must reset the duration to 0.
        open(1000); idle()
        assertEquals(0.0, bridge.getDuration(), 0.0)
    }

    @Test fun playPauseSeekStop() {
        openPrepared(2000)
        bridge.play()
        assertTrue(idleUntil { events("time") >= 2 })
        bridge.pause(); idle()
        val times = events("time")
        idle(1500)
        // No 'time' events may arrive during 1500 ms of paused clock.
        assertEquals(times, events("time"))
        bridge.seekTo(1500.0)
        assertTrue(idleUntil { events("ready") > 0 })
        assertEquals(1500L, player.currentPosition)
        bridge.play()
        assertTrue(idleUntil { events("ended") > 0 })
        bridge.stop(); idle()
        assertEquals(0, player.mediaItemCount)
    }

    @Test fun missingFileGivesError() {
        bridge.open("file:///no/existe.wav"); bridge.prepare()
        assertTrue(idleUntil { events("error") > 0 })
        assertEquals(0, events("prepared"))
    }

    @Test fun zoomScalesCenteredAndOpenStopReset() {
        assertTrue(root.width > 0)
        // Each pair is an action and the expected scale. A zoom below 1 ends at 1.0, and open or
        // stop resets it. For example, a 1000-pixel-wide root at 1.5 gives 1500, centered.
        for ((action, z) in listOf({ bridge.setZoom(1.5) } to 1.5, { bridge.setZoom(0.5) } to 1.0,
                { bridge.setZoom(2.0); open(100) } to 1.0, { bridge.setZoom(2.0); bridge.stop() } to 1.0)) {
            action(); idle()
            val lp = playerView.layoutParams as FrameLayout.LayoutParams
            assertEquals(listOf((root.width * z).toInt(), (root.height * z).toInt(), Gravity.CENTER),
                listOf(lp.width, lp.height, lp.gravity))
        }
    }

    @Test fun remoteKeysGoToPageOnKeyDown() {
        val keys = mapOf(KEYCODE_BACK to 10009, KEYCODE_MENU to 405, KEYCODE_PROG_YELLOW to 405,
            KEYCODE_MEDIA_PLAY_PAUSE to 10252, KEYCODE_MEDIA_STOP to 413, KEYCODE_MEDIA_REWIND to 412,
            KEYCODE_MEDIA_FAST_FORWARD to 417, KEYCODE_MEDIA_PLAY to 415, KEYCODE_MEDIA_PAUSE to 19,
            KEYCODE_CHANNEL_UP to 427, KEYCODE_CHANNEL_DOWN to 428, KEYCODE_A to null)
        for ((key, code) in keys) {
            web.js.clear()
            // Mapped keys are consumed on both down and up, but the list below shows only one
            // script per press.
            assertEquals(code != null, act.dispatchKeyEvent(KeyEvent(ACTION_DOWN, key)))
            assertEquals(code != null, act.dispatchKeyEvent(KeyEvent(ACTION_UP, key)))
            assertEquals(listOfNotNull(code?.let { "window.NelKey&&NelKey($it)" }), web.js)
        }
    }

    @Test fun exitFinishes() {
        bridge.exit(); idle()
        assertTrue(act.isFinishing)
    }

    @Test fun isTouchOnlyOnTouchScreenThatIsNoTv() {
        val pm = shadowOf(act.packageManager)
        pm.setSystemFeature(FEATURE_TOUCHSCREEN, false)
        assertFalse(bridge.isTouch())
        pm.setSystemFeature(FEATURE_TOUCHSCREEN, true)
        assertTrue(bridge.isTouch())
        pm.setSystemFeature(FEATURE_LEANBACK, true)
        assertFalse(bridge.isTouch())
        pm.setSystemFeature(FEATURE_LEANBACK, false)
        // TV UI mode alone, without the leanback feature, also makes isTouch false.
        shadowOf(act.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertFalse(bridge.isTouch())
    }

    @Test fun backgroundPausesAndResumesAndDestroyReleases() {
        openPrepared(2000)
        bridge.play(); idle()
        // Going to the background pauses the player, and resume restarts it only if it was playing
        // beforehand.
        controller.pause().stop()
        assertFalse(player.playWhenReady)
        controller.restart().resume()
        assertTrue(player.playWhenReady)
        bridge.pause(); idle()
        controller.pause().stop().restart().resume()
        assertFalse(player.playWhenReady)
        val p = player
        controller.pause().stop().destroy()
        assertTrue(p.isReleased && web.wasDestroyCalled())
    }
}
