/*
 * Draws a bordered text button whose label, text color and background follow state, and whose
 * border color fades between colors. Setting state to DISCONNECTED or CONNECTING starts
 * animateBorder, which tweens currentBorderColor over 300 ms and invalidates each frame; CONNECTED
 * sets the color at once. onDraw reads state and currentBorderColor every frame, so the text and
 * fill switch immediately while the border follows the animation.
 */
package com.belvetec.ang.ui.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.belvetec.ang.R

/**
 * Terminal-style ASCII box button for connect/disconnect actions.
 *
 * Three visual states:
 * - DISCONNECTED: dark border, "[  CONNECT  ]" in muted color.
 * - CONNECTING: border fades to orange, "[  CONNECTING...  ]" in orange.
 * - CONNECTED: orange border with dark fill, "[  DISCONNECT  ]" in orange.
 */
class TerminalConnectButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    // ── public state ────────────────────────────────────────────────
    var state: State = State.DISCONNECTED
        set(value) {
            // Setting the current state again returns early, so a running fade is not restarted.
            if (field == value) return
            field = value
            when (value) {
                State.DISCONNECTED -> {
                    // Starting from currentBorderColor means a change in the middle of a fade
                    // continues from the color on screen, with no jump.
                    animateBorder(currentBorderColor, colorBorderInactive)
                }
                State.CONNECTING -> {
                    animateBorder(currentBorderColor, colorBorderActive)
                }
                State.CONNECTED -> {
                    // Cancelled first, so a running fade's update listener cannot overwrite the
                    // color set on the next line.
                    borderAnimator?.cancel()
                    currentBorderColor = colorBorderActive
                    invalidate()
                }
            }
        }

    // ── theme colors ────────────────────────────────────────────────
    private val colorBorderInactive = 0xFF1E1A00.toInt()
    private val colorBorderActive = 0xFFF0921E.toInt() // orange
    private val colorMuted = 0xFF5A4E36.toInt()
    private val colorOrange = 0xFFF0921E.toInt()
    private val colorBgFill = 0xFF1E1A00.toInt()

    private val density = resources.displayMetrics.density

    // ── paint objects ───────────────────────────────────────────────
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // One dp in pixels; for example, a density of 2 gives a 2 px stroke.
        strokeWidth = density // 1dp
    }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // The size is 14 scaled pixels, so the text follows the user's font-size setting.
        textSize = 14f * resources.displayMetrics.scaledDensity
        typeface = ResourcesCompat.getFont(context, R.font.share_tech_mono_regular)
            ?: Typeface.MONOSPACE
    }

    // ── animation ───────────────────────────────────────────────────
    private var borderAnimator: ValueAnimator? = null
    /**
     * Reads colorBorderInactive, which is initialized here only because it is declared above.
     */
    private var currentBorderColor = colorBorderInactive

    private fun animateBorder(from: Int, to: Int) {
        // Stops any earlier fade, so only one animator writes currentBorderColor.
        borderAnimator?.cancel()
        borderAnimator = ValueAnimator.ofObject(ArgbEvaluator(), from, to).apply {
            duration = 300
            addUpdateListener { a ->
                currentBorderColor = a.animatedValue as Int
                invalidate()
            }
            start()
        }
    }

    // ── drawing ─────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A stroke is centered on the rect edge, so insetting by half its width keeps the whole
        // line inside the view. A 2 px stroke gives a rect from 1 to w-1.
        val bw = borderPaint.strokeWidth / 2

        // Background fill when connected
        if (state == State.CONNECTED) {
            bgPaint.color = colorBgFill
            canvas.drawRect(0f, 0f, w, h, bgPaint)
        }

        // Border
        borderPaint.color = currentBorderColor
        canvas.drawRect(bw, bw, w - bw, h - bw, borderPaint)

        // Text
        val text: String
        val textColor: Int
        when (state) {
            State.DISCONNECTED -> {
                text = "[  CONNECT  ]"
                textColor = colorMuted
            }
            State.CONNECTING -> {
                text = "[  CONNECTING...  ]"
                textColor = colorOrange
            }
            State.CONNECTED -> {
                text = "[  DISCONNECT  ]"
                textColor = colorOrange
            }
        }
        textPaint.color = textColor
        val fm = textPaint.fontMetrics
        val cx = w / 2
        // Because ascent is negative, this centers the glyph box vertically: ascent -14 and
        // descent 4 put the baseline 5 px below h/2.
        val cy = h / 2 - (fm.ascent + fm.descent) / 2
        canvas.drawText(text, cx, cy, textPaint)
    }

    override fun onDetachedFromWindow() {
        // Stops the fade so it no longer updates or invalidates a detached view.
        borderAnimator?.cancel()
        super.onDetachedFromWindow()
    }
}
