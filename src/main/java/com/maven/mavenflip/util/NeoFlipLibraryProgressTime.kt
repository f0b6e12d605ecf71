/*
 * Draws a three-step progress line: filled circles of radius 20 centered at one eighth, half and
 * seven eighths of the width, joined by lines at y 22. Fill follows R.bool.neoFlip, line color
 * follows colorBack.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.maven.mavenflip.R

class NeoFlipLibraryProgressTime(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    /**
     * Line color, black when null; it is a plain field, so a new value shows only at the next
     * redraw.
     */
    var colorBack: Int? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // At 400 px it is 100, putting circles at 50, 200 and 350.
        val quarterWidth = (width / 4).toFloat()
        val paintFill = Paint()
        paintFill.color =
            if (context.resources.getBoolean(R.bool.neoFlip))
                ContextCompat.getColor(context, R.color.neoFlipBottomBarTintColorSelected)
            else Color.BLACK


        val paintStroke = Paint()
        paintStroke.color = colorBack ?: Color.BLACK


        canvas.drawCircle(quarterWidth * 0.5f, 20f, 20f, paintFill)
        canvas.drawLine(quarterWidth * 0.5f, 22f, quarterWidth * 2, 22f, paintStroke)
        canvas.drawCircle(quarterWidth * 2, 20f, 20f, paintFill)
        canvas.drawLine(quarterWidth * 2, 22f, quarterWidth * 3 + quarterWidth * 0.5f, 22f, paintStroke)
        canvas.drawCircle(quarterWidth * 3 + quarterWidth * 0.5f, 20f, 20f, paintFill)
    }

}
