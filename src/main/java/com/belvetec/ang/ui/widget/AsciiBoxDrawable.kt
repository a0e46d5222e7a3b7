/*
 * Paints a rectangle over the drawable's bounds, filled with one colour and outlined in another.
 * setColor changes only the outline colour and requests a redraw, while alpha and the colour
 * filter apply to both paints.
 */
package com.belvetec.ang.ui.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class AsciiBoxDrawable(
    borderColor: Int,
    fillColor: Int = Color.parseColor("#0c0b00")
) : Drawable() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        color = borderColor
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fillColor
    }

    fun setColor(color: Int) {
        strokePaint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // Half the stroke width insets the outline so the stroke, centred on its path, stays
        // inside the bounds; bounds 0..100 give a line drawn from 0.5 to 99.5.
        val stroke = strokePaint.strokeWidth / 2f

        // Fondo relleno
        canvas.drawRect(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat(), bounds.bottom.toFloat(),
            fillPaint
        )

        // Borde encima
        canvas.drawRect(
            bounds.left + stroke, bounds.top + stroke,
            bounds.right - stroke, bounds.bottom - stroke,
            strokePaint
        )
    }

    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
        fillPaint.alpha = alpha
    }
    override fun setColorFilter(cf: ColorFilter?) {
        strokePaint.colorFilter = cf
        fillPaint.colorFilter = cf
    }
    /**
     * Reported as translucent whatever colours or alpha are set.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
