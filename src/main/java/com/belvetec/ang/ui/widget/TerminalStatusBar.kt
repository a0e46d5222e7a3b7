/*
 * Builds a one-row header bar in code: a weighted status label that fills the free width, then two
 * padded bracket buttons that forward taps to the nullable onMoreClick and onMenuClick callbacks.
 * The three public setters all go through applyStatus, which rebuilds the label text and tints
 * only the bullet character. The bar starts in the disconnected state.
 */
package com.belvetec.ang.ui.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.belvetec.ang.R

/**
 * DR-VPN v1.2.3 — [● STATUS]  [⋮]  [≡]
 *
 * @property onMoreClick  called when [⋮] is pressed
 * @property onMenuClick  called when [≡] is pressed
 */
class TerminalStatusBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var onMoreClick: (() -> Unit)? = null
    var onMenuClick: (() -> Unit)? = null

    /**
     * Loaded on first access, which happens in init when the status label is built, so all three
     * labels share one typeface lookup.
     */
    private val font by lazy { ResourcesCompat.getFont(context, R.font.share_tech_mono_regular) }
    private val tvStatus: TextView
    private val tvMore: TextView
    private val tvMenu: TextView

    /**
     * Keys are the state prefixes that applyStatus matches, not the exact strings passed to it.
     * Each lookup there uses !!, so all three keys must stay present.
     */
    private val colorDot = mapOf(
        "DISCONNECTED" to 0xFF5A4E36.toInt(),
        "CONNECTING" to 0xFFF0921E.toInt(),
        "CONNECTED" to 0xFF55BF8A.toInt()
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF0A0900.toInt())
        val dp = resources.displayMetrics.density
        // Padding scales with screen density: at density 2.0 this gives 32 px on the left and 16
        // px on the right. There is none vertically because the buttons carry their own padding.
        setPadding((16 * dp).toInt(), 0, (8 * dp).toInt(), 0)

        // Status text — weight 1
        tvStatus = TextView(context).apply {
            textSize = 11f; typeface = font; setTextColor(0xFFD4C4A0.toInt())
            // Zero width with weight 1 makes the status label take all the space the two buttons
            // leave, which pushes them to the right edge.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        addView(tvStatus)

        // [⋮]
        tvMore = TextView(context).apply {
            text = "[⋮]"; textSize = 12f; typeface = font
            setTextColor(0xFF5A4E36.toInt())
            val pad = (12 * dp).toInt(); setPadding(pad, pad, pad, pad)
            // The callback is read at tap time, so assigning it after construction still takes
            // effect.
            setOnClickListener { onMoreClick?.invoke() }
        }
        addView(tvMore)

        // [≡]
        tvMenu = TextView(context).apply {
            text = "[≡]"; textSize = 12f; typeface = font
            setTextColor(0xFF5A4E36.toInt())
            val pad = (12 * dp).toInt(); setPadding(pad, pad, pad, pad)
            setOnClickListener { onMenuClick?.invoke() }
        }
        addView(tvMenu)

        // Runs last in init because applyStatus writes tvStatus, which must already be assigned.
        setDisconnected()
    }

    fun setDisconnected() {
        applyStatus("DISCONNECTED")
    }

    fun setConnecting() {
        // The trailing dots are harmless because applyStatus matches by prefix, so this still
        // picks the CONNECTING colour.
        applyStatus("CONNECTING...")
    }

    fun setConnected() {
        applyStatus("CONNECTED")
    }

    private fun applyStatus(status: String) {
        val text = "DR-VPN v1.2.3  ● $status"
        val sp = SpannableString(text)
        // colour the bullet ● span
        val bulletIdx = text.indexOf('●')
        val color = when {
            // CONNECTED is tested first, but "CONNECTING..." does not start with it because the
            // two strings differ at the eighth letter, so the order causes no wrong match.
            status.startsWith("CONNECTED") -> colorDot["CONNECTED"]!!
            status.startsWith("CONNECTING") -> colorDot["CONNECTING"]!!
            else -> colorDot["DISCONNECTED"]!!
        }
        // The bullet is always in the fixed prefix, so bulletIdx is never -1. The span covers only
        // that one character and leaves the rest in the label's base colour.
        sp.setSpan(ForegroundColorSpan(color), bulletIdx, bulletIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvStatus.text = sp
    }
}
