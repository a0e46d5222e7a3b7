package com.belvetec.ang.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Terminal-style sparkline view that draws a mini line chart of ping history.
 *
 * Straight line segments with a subtle orange fill under the line.
 * Shows up to the last 20 ping values; fewer than two values draw nothing.
 */
class PingSparklineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF0921E.toInt() // orange
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x1AF0921E // ~10% orange
        style = Paint.Style.FILL
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF0921E.toInt()
        style = Paint.Style.FILL
    }

    private var pings: List<Int> = emptyList()
    private val path = Path()
    private val fillPath = Path()

    fun setPings(data: List<Int>) {
        pings = data.takeLast(20)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (pings.size < 2) return

        val w = width.toFloat()
        val h = height.toFloat()
        // The scale top is 20% above the largest ping and never below 100; e.g. a max of 250 gives
        // 300.
        val maxPing = (pings.max().toFloat() * 1.2f).coerceAtLeast(100f) // add headroom
        // size is at least 2 here, so the division is never by zero; 20 values over w = 190 give
        // 10 px steps.
        val stepX = w / (pings.size - 1)

        path.reset()
        fillPath.reset()

        pings.forEachIndexed { i, ping ->
            val x = i * stepX
            // maxPing maps to 90% of the height above the bottom and zero to 5%; e.g. h = 100,
            // maxPing = 300 and ping 150 give y = 52.5.
            val y = h - ((ping.toFloat() / maxPing) * h * 0.85f) - (h * 0.05f) // leave padding

            if (i == 0) {
                path.moveTo(x, y)
                fillPath.moveTo(x, h)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }

        // Close fill path to bottom-right
        fillPath.lineTo((pings.size - 1) * stepX, h)
        fillPath.close()

        canvas.drawPath(fillPath, fillPaint)
        canvas.drawPath(path, linePaint)

        // Draw a small dot at the latest point
        val lastX = (pings.size - 1) * stepX
        // This uses the same mapping as the loop, so both must change together.
        val lastY = h - ((pings.last().toFloat() / maxPing) * h * 0.85f) - (h * 0.05f)
        canvas.drawCircle(lastX, lastY, 3f, dotPaint)
    }
}
