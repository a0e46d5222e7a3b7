/*
 * Runs the whole app under Robolectric with native graphics against a StandInServer. A wrong
 * password shows the invalid-credentials error, and the right one replaces the login view with the
 * main screen. The connect button then moves from CONNECTING to CONNECTED and logs the W2 to V2
 * bridge. Afterwards the test opens the menu sheet, checks that picking a row closes it and is
 * logged, refreshes telemetry and disconnects.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.belvetec.ang.databinding.ActivityLoginBinding
import com.belvetec.ang.databinding.FragmentMenuOverlayBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.widget.TerminalConnectButton.State
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File
import java.time.Duration

/** The start command: the app against the stand-in server, signed in, connected, screens saved under target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartTest {
    /**
     * Polls for up to 20 seconds. Each round first idles the main looper so results posted by
     * background threads reach the views, then checks cond, then sleeps 20 ms. On timeout, check
     * throws IllegalStateException naming what.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size; this relies on setup() having laid
     * the window out, since a zero width or height makes createBitmap throw.
     */
    private fun shot(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun signInConnectAndDisconnect() {
        // The bridge line asserted below names W2 and V2, the two nodes given true here.
        val server = StandInServer(
            users = mapOf("demo" to "demo-pass"),
            whitelistNodes = listOf("W1" to false, "W2" to true),
            vpnNodes = listOf("V1" to false, "V2" to true),
        ).start()
        try {
            // All three server URLs point at the local server before the activity is built, so
            // sign-in, telemetry and geo-file requests go to it.
            listOf("pref_auth_url", "pref_telemetry_url", "pref_geo_files_url").forEach { MmkvManager.encodeSettings(it, server.url) }
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
                val login = ActivityLoginBinding.bind(content.getChildAt(0))
                login.etLogin.setText("demo")
                login.etPassword.setText("wrong")
                login.btnLogin.performClick()
                waitFor("login error") { login.tvError.visibility == View.VISIBLE }
                assertEquals(activity.getString(R.string.login_error_invalid_credentials), login.tvError.text.toString())

                login.etPassword.setText("demo-pass")
                shot(activity, "login")
                login.btnLogin.performClick()
                // The login view stays the first child of content until sign-in succeeds; the
                // identity comparison detects its replacement.
                waitFor("main screen") { content.getChildAt(0) !== login.root }

                activity.connectButton.performClick()
                // The state is CONNECTING straight after performClick, before any looper idle.
                assertEquals(State.CONNECTING, activity.connectButton.state)
                waitFor("bridge") { activity.connectButton.state != State.CONNECTING }
                println(activity.logView.text)
                assertEquals(State.CONNECTED, activity.connectButton.state)
                assertTrue(activity.logView.text.contains("// МОСТ АКТИВЕН: W2 ➔ V2"))
                // Advances the looper clock 15 seconds in three steps, with real sleeps between
                // them, so both scheduled UI work and background threads get to run before the
                // capture.
                repeat(3) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                    Thread.sleep(300)
                }
                shot(activity, "main")

                // The third child of the status bar opens the menu bottom sheet.
                activity.statusBar.getChildAt(2).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
                val menu = FragmentMenuOverlayBinding.bind(sheet.findViewById<View>(R.id.menu_about)!!.parent as View)
                // The sheet's root is found through the parent of the about row; the root is
                // expected to hold eight rows.
                assertEquals(8, menu.root.childCount)
                menu.menuRouting.performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(sheet.isShowing)
                // Only the last non-empty log line is compared, so earlier log output does not
                // matter.
                assertEquals("// МЕНЮ: menu_routing", activity.logView.text.trimEnd().lines().last())

                activity.telemetry.btnRefresh.performClick()
                waitFor("carriers map") { activity.telemetry.tvUpdated.text.isNotEmpty() }
                // A refresh must hit the carriers endpoint at least once, and the server's
                // two-node setup yields two rows.
                assertTrue(server.hits("/keys/carriers") > 0)
                assertEquals(2, activity.telemetry.nodesContainer.childCount)

                // Disconnecting is synchronous: the state is DISCONNECTED right after the click.
                activity.connectButton.performClick()
                assertEquals(State.DISCONNECTED, activity.connectButton.state)
            }
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop()
        }
    }
}
