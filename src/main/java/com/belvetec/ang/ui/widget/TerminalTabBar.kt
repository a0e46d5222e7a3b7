/*
 * Shows a horizontally scrolling strip of bracketed text tabs, drawing the selected tab with an
 * accent text colour and a bottom underline. setTabs rebuilds every tab view inside one inner
 * LinearLayout and keeps the tabs list in step with it. setSelected only records the index and
 * restyles. Taps are reported through onTabClick with the tab's position, and the highlight moves
 * only when setSelected is called.
 */
package com.belvetec.ang.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.belvetec.ang.R

class TerminalTabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    // ── Public API ──────────────────────────────────────────────────────────────
    var onTabClick: ((index: Int) -> Unit)? = null

    // ── Internal state ─────────────────────────────────────────────────────────
    private val tabs = mutableListOf<TextView>()
    /**
     * -1 means nothing has been selected yet. setTabs uses this to auto-select the first tab only
     * for the first non-empty list.
     */
    private var selectedIndex = -1
    /**
     * HorizontalScrollView takes a single child, so all tabs live in this container.
     */
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        setBackgroundColor(0xFF0A0900.toInt())
        isHorizontalScrollBarEnabled = false
        addView(container)
    }

    // ── Public methods ──────────────────────────────────────────────────────────

    fun setTabs(labels: List<String>) {
        // Views and the tabs list are cleared together so list positions always match child
        // positions and click indices.
        container.removeAllViews()
        tabs.clear()
        labels.forEachIndexed { i, label ->
            val tab = buildTab(label, i)
            container.addView(tab)
            tabs.add(tab)
        }
        // A selection made earlier is kept across rebuilds. For example, after selecting 2, a new
        // list of four labels highlights the third tab again.
        if (selectedIndex < 0 && tabs.isNotEmpty()) {
            setSelected(0)
        } else {
            updateStyles()
        }
    }

    /**
     * There is no range check: an index outside the list leaves every tab unselected, and
     * onTabClick is not fired.
     */
    fun setSelected(index: Int) {
        selectedIndex = index
        updateStyles()
    }

    fun setTabText(index: Int, text: String) {
        // Out-of-range indexes are ignored. The brackets are re-added so the text matches labels
        // built by buildTab.
        tabs.getOrNull(index)?.text = "[ $text ]"
    }

    // ── Private helpers ─────────────────────────────────────────────────────────

    private fun buildTab(label: String, index: Int): TextView {
        val dp = resources.displayMetrics.density
        val font = ResourcesCompat.getFont(context, R.font.share_tech_mono_regular)
        return TextView(context).apply {
            text = "[ $label ]"
            textSize = 11f
            typeface = font
            gravity = Gravity.CENTER
            val padH = (16 * dp).toInt()
            setPadding(padH, 0, padH, 0)
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                (44 * dp).toInt()
            )
            // The index is captured when the tab is built. It stays correct because setTabs always
            // rebuilds the whole row.
            setOnClickListener { onTabClick?.invoke(index) }
        }
    }

    private fun updateStyles() {
        val dp = resources.displayMetrics.density
        tabs.forEachIndexed { i, tv ->
            if (i == selectedIndex) {
                tv.setTextColor(0xFFF0921E.toInt())
                // A fresh drawable is created on every restyle, so no drawable is shared between
                // tabs.
                tv.background = buildUnderline(dp)
            } else {
                tv.setTextColor(0xFF5A4E36.toInt())
                tv.background = null
            }
        }
    }

    private fun buildUnderline(dp: Float): Drawable {
        val amber = ColorDrawable(0xFFF0921E.toInt())
        // Layer 0 is a transparent fill that sizes the drawable to the whole tab. Layer 1 is the
        // underline, pinned to the bottom edge.
        val layer = LayerDrawable(arrayOf(ColorDrawable(Color.TRANSPARENT), amber))
        layer.setLayerGravity(1, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
        // Two dp rounded to the nearest pixel: at density 2.75 this is 5.5 + 0.5 = 6 px.
        layer.setLayerHeight(1, (dp * 2 + 0.5f).toInt())
        return layer
    }
}
