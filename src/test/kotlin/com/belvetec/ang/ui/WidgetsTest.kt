/*
 * Draws the app's terminal-style widgets under Robolectric's native graphics, so that pixel
 * colours can be checked. render measures and lays out a view at an exact size, 200 by 100 by
 * default, and draws it into a new ARGB bitmap. has then scans every pixel for an exact colour.
 * Idling the main looper drives the glitch timer and fragment transactions. The last test only
 * checks that four view-binding classes inflate without throwing.
 */
package com.belvetec.ang.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityCheckUpdateBinding
import com.belvetec.ang.databinding.ActivityLoginBinding
import com.belvetec.ang.databinding.FragmentMenuOverlayBinding
import com.belvetec.ang.databinding.FragmentTelemetryBinding
import com.belvetec.ang.ui.widget.AsciiBoxDrawable
import com.belvetec.ang.ui.widget.GlitchOverlayView
import com.belvetec.ang.ui.widget.PingSparklineView
import com.belvetec.ang.ui.widget.TerminalStatusBar
import com.belvetec.ang.ui.widget.TerminalTabBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun render(view: View, w: Int = 200, h: Int = 100): Bitmap {
        // EXACTLY specs fix the size whatever the view asks for; without measure and layout the
        // view would have no size to draw into.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * Needs an exact ARGB match, so a colour that appears only blended at anti-aliased edges is
     * not found.
     */
    private fun Bitmap.has(color: Int) = (0 until width).any { x -> (0 until height).any { y -> getPixel(x, y) == color } }

    /** The status bar tints only the bullet by state prefix and forwards [⋮]. */
    @Test
    fun statusBar() {
        val bar = TerminalStatusBar(context)
        var more = 0
        bar.onMoreClick = { more++ }
        // Child 0 is the status text and child 1 the more button.
        val status = bar.getChildAt(0) as TextView
        bar.setConnecting()
        val text = status.text as Spanned
        assertEquals("DR-VPN v1.2.3  ● CONNECTING...", text.toString())
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(0xFFF0921E.toInt(), span.foregroundColor)
        // There is one span, starting at the bullet, so only the bullet takes the CONNECTING
        // colour.
        assertEquals(text.indexOf('●'), text.getSpanStart(span))
        bar.setConnected()
        // Connecting and connected differ only in the bullet's tint; the range 0 to 30 covers the
        // whole text.
        assertEquals(0xFF55BF8A.toInt(), (status.text as Spanned).getSpans(0, 30, ForegroundColorSpan::class.java).single().foregroundColor)
        bar.getChildAt(1).performClick()
        assertEquals(1, more)
    }

    /** Tabs: the first is selected once, clicks report positions, the highlight moves only on setSelected. */
    @Test
    fun tabBar() {
        val tabs = TerminalTabBar(context)
        val clicks = mutableListOf<Int>()
        tabs.onTabClick = { clicks += it }
        tabs.setTabs(listOf("A", "B", "C"))
        val row = tabs.getChildAt(0) as LinearLayout
        val tab = { i: Int -> row.getChildAt(i) as TextView }
        assertEquals("[ A ]", tab(0).text.toString())
        // The first setTabs selects tab 0.
        assertEquals(0xFFF0921E.toInt(), tab(0).currentTextColor)
        tab(2).performClick()
        assertEquals(listOf(2), clicks)
        // A click only reports position 2; tab 2 keeps the unselected colour until setSelected.
        assertEquals(0xFF5A4E36.toInt(), tab(2).currentTextColor)
        tabs.setSelected(2)
        tabs.setTabs(listOf("A", "B", "C", "D"))
        // A later setTabs keeps the selection at 2 instead of going back to the first tab.
        assertEquals(0xFFF0921E.toInt(), tab(2).currentTextColor)
        assertNull(tab(0).background)
        // An index past the tab count is ignored without throwing.
        tabs.setTabText(9, "x")
        tabs.setTabText(1, "x")
        assertEquals("[ x ]", tab(1).text.toString())
    }

    /** The sparkline needs two pings; the box draws its fill and border. */
    @Test
    fun sparklineAndBox() {
        val spark = PingSparklineView(context)
        spark.setPings(listOf(50))
        // One ping draws no line, while 30 pings draw one in the accent colour.
        assertTrue(!render(spark).has(0xFFF0921E.toInt()))
        spark.setPings((1..30).map { it * 10 })
        assertTrue(render(spark).has(0xFFF0921E.toInt()))

        val box = AsciiBoxDrawable(Color.RED, Color.BLUE).apply { setBounds(0, 0, 20, 20) }
        val bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).also { box.draw(Canvas(it)) }
        // The centre pixel shows the fill, which is the second colour given.
        assertEquals(Color.BLUE, bmp.getPixel(10, 10))
        box.setColor(Color.GREEN)
        box.draw(Canvas(bmp))
        // setColor repaints the border, so after redrawing over the same bitmap green appears and
        // no red is left.
        assertTrue(bmp.has(Color.GREEN) && !bmp.has(Color.RED))
    }

    /** The glitch shows for 600 ms, then hides itself and calls back. */
    @Test
    fun glitch() {
        val glitch = GlitchOverlayView(context).apply { visibility = View.GONE }
        // Rendered once so the view has a size before the glitch starts.
        render(glitch)
        var done = false
        glitch.startGlitch { done = true }
        assertEquals(View.VISIBLE, glitch.visibility)
        // 700 ms passes the 600 ms run, so the hide and the callback have both fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(View.GONE, glitch.visibility)
        assertTrue(done)
    }

    /** The more menu reports the chosen row's id and dismisses itself. */
    @Test
    fun moreMenu() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var chosen = 0
        val menu = MoreMenuFragment().apply { onItemSelected = { chosen = it } }
        menu.show(activity.supportFragmentManager, MoreMenuFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        val rows = (menu.requireView() as ViewGroup).getChildAt(0) as LinearLayout
        // Rows are found by their text, so the label, with its indent and arrow, must match
        // exactly.
        val vless = (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it as? TextView)?.text == "  > VLESS" }
        vless.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.import_manually_vless, chosen)
        // After idling, the dismissed fragment is no longer added.
        assertTrue(!menu.isAdded)
    }

    /** The four layouts inflate and bind. */
    @Test
    fun bindings() {
        val inflater = LayoutInflater.from(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        ActivityLoginBinding.inflate(inflater)
        ActivityCheckUpdateBinding.inflate(inflater)
        FragmentMenuOverlayBinding.inflate(inflater)
        FragmentTelemetryBinding.inflate(inflater)
    }
}
