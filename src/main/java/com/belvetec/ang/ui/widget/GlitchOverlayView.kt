/*
 * Plays a 600 ms randomized glitch over the view's bounds and then hides the view. startGlitch
 * shows the view and starts a ValueAnimator that passes each fraction to updateGlitchFrame, which
 * rebuilds flashColor and strips; onDraw only paints those two fields. The end listener also fires
 * when the animator is cancelled. It clears both fields, sets GONE and runs the caller's callback,
 * so a restart or a detach still delivers onDone.
 */
package com.belvetec.ang.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Overlay that renders a short, randomized glitch: colored horizontal strips
 * shifted sideways, thin white highlight lines and brief tinted flashes.
 *
 * The animation runs for 600 ms, then the view hides itself. Non-interactive
 * (not clickable or focusable).
 */
class GlitchOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * One paint is reused for every strip; onDraw sets its color and then its alpha before each
     * rect.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var currentAnimator: ValueAnimator? = null
    private var strips: List<GlitchStrip> = emptyList()
    private var flashColor = 0

    /**
     * Seeded from the clock, so each instance produces a different pattern.
     */
    private val rng = Random(System.currentTimeMillis())

    // Theme colors
    private val orangeColor = 0xFFF0921E.toInt()
    private val cyanColor = 0xFF1AF0F0.toInt()
    private val redColor = 0xFFEB6060.toInt()
    private val greenColor = 0xFF55BF8A.toInt()
    private val whiteColor = Color.WHITE

    init {
        isClickable = false
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A zero-size view, such as one not yet laid out, draws nothing.
        if (w <= 0f || h <= 0f) return

        // A value of 0 means no flash; updateGlitchFrame sets a color only inside three fraction
        // windows.
        if (flashColor != 0) canvas.drawColor(flashColor)

        for (strip in strips) {
            paint.color = strip.color
            // Must come after the color assignment, because setting the color replaces alpha with
            // the color's own opaque alpha.
            paint.alpha = strip.alpha
            val dx = strip.dx
            // The rect runs from min(0, dx) to w + max(0, dx). With dx = -40 it spans -40..w, and
            // with dx = 40 it spans 0..w+40.
            canvas.drawRect(
                min(0f, dx),
                strip.y,
                w + max(0f, dx),
                strip.y + strip.h,
                paint
            )
        }
    }

    fun startGlitch(onDone: () -> Unit = {}) {
        // Cancelling fires the old end listener, which sets GONE, nulls currentAnimator and calls
        // the previous onDone, so VISIBLE must be set after this line.
        currentAnimator?.cancel()

        visibility = VISIBLE
        try {
            // Any exception from haptic feedback is swallowed, so the animation still starts.
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (ignored: Exception) {
        }

        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600
            addUpdateListener { a ->
                updateGlitchFrame(a.animatedFraction)
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    strips = emptyList()
                    flashColor = 0
                    invalidate()
                    visibility = GONE
                    currentAnimator = null
                    // Runs after the view is hidden and its state cleared, both on a normal end
                    // and on cancel.
                    onDone()
                }
            })
        }
        currentAnimator = anim
        anim.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling triggers the end listener, so the pending onDone runs and the view goes GONE.
        currentAnimator?.cancel()
        currentAnimator = null
        strips = emptyList()
        flashColor = 0
    }

    private fun updateGlitchFrame(t: Float) {
        // Without a size, this frame leaves the previous flash and strips unchanged.
        val h = height.toFloat().takeIf { it > 0 } ?: return
        val w = width.toFloat().takeIf { it > 0 } ?: return

        // Short tinted flashes at fixed points of the animation
        flashColor = when {
            t in 0f..0.08f -> Color.argb(60, 240, 146, 30)  // Orange flash
            t in 0.2f..0.26f -> Color.argb(40, 235, 96, 96)  // Red flash
            t in 0.45f..0.52f -> Color.argb(35, 26, 240, 240) // Cyan flash
            else -> 0
        }

        // Horizontal slicing strips, only on every other eighth of the animation
        val newStrips = mutableListOf<GlitchStrip>()
        // The fraction is split into eighths. t = 0.3 gives step 2 and draws strips, while t =
        // 0.15 gives step 1, an empty list, and clears them.
        val step = (t * 8).toInt()
        if (step == 0 || step == 2 || step == 4 || step == 6) {
            // Draws 6 to 13 strips, each 4–36 px tall with an offset of -80 to +80 px and an alpha
            // of 60–179. They are regenerated on every update, so they flicker within a window.
            val count = rng.nextInt(6, 14)
            repeat(count) {
                val y = rng.nextFloat() * h
                val stripH = rng.nextFloat() * 32f + 4f
                val dx = (rng.nextFloat() - 0.5f) * 160f
                val c = when (rng.nextInt(5)) {
                    0 -> orangeColor
                    1 -> cyanColor
                    2 -> redColor
                    3 -> greenColor
                    else -> whiteColor
                }
                val alpha = rng.nextInt(60, 180)
                newStrips.add(GlitchStrip(y, stripH, dx, c, alpha))
            }

            // Few white highlights
            val highlights = rng.nextInt(3, 7)
            // Draws 3 to 6 lines, each 1–3 px tall and never offset.
            repeat(highlights) {
                val y = rng.nextFloat() * h
                val highlightH = 1f + rng.nextFloat() * 2f
                val alpha = rng.nextInt(80, 200)
                newStrips.add(GlitchStrip(y, highlightH, 0f, whiteColor, alpha))
            }
        }
        strips = newStrips
    }

    private data class GlitchStrip(
        val y: Float,
        val h: Float,
        val dx: Float,
        val color: Int,
        val alpha: Int
    )
}
