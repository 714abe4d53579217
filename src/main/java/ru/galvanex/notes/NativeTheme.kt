/*
 * Builds Android views and drawables for screens made in code, all from one fixed palette, with
 * every size given in dp and converted by dp. grid returns a drawable for a page background, while
 * button and card return a styled Button and a vertical LinearLayout with rounded GradientDrawable
 * backgrounds. Both set LinearLayout.LayoutParams, so they fit a LinearLayout parent.
 */
package ru.galvanex.notes

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import kotlin.math.roundToInt

/**
 * The app's look for screens built in code: a dark page with a faint grid, rounded cards and
 * buttons in the accent colour.
 */
object NativeTheme {
    private const val ACCENT = 0xFFFFB33C.toInt()
    private const val TEXT = 0xFFF3F5F7.toInt()
    private const val MUTED = 0xFFA0AAB6.toInt()
    private const val PAGE = 0xFF0E1116.toInt()
    private const val SURFACE = 0xFF181E26.toInt()
    private const val RAISED = 0xFF2A333F.toInt()
    private const val DISABLED = 0xFF22282F.toInt()
    private const val ON_ACCENT = 0xFF1A1206.toInt()
    /**
     * Each two-entry ColorStateList below uses the first entry that matches, so enabled views take
     * the first colour and the empty state set catches every other case, such as disabled.
     */
    private val enabled = intArrayOf(android.R.attr.state_enabled)

    /**
     * Scales by screen density and rounds, for example 24 at density 2.75 gives 66 pixels.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).roundToInt()

    fun grid(context: Context): Drawable = object : Drawable() {
        private val step = dp(context, 24).toFloat()
        private val line = Paint().apply { color = 0x14FFFFFF }

        override fun draw(canvas: Canvas) {
            canvas.drawColor(PAGE)
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            var x = 0f
            // Lines start at 0 and stop before the width, so with a 66px step a 100px-wide bounds
            // gets lines at x = 0 and 66 only.
            while (x < width) canvas.drawLine(x, 0f, x, height, line).also { x += step }
            var y = 0f
            while (y < height) canvas.drawLine(0f, y, width, y, line).also { y += step }
        }

        // Alpha and colour filters are ignored; the drawable reports OPAQUE because draw always
        // fills with PAGE first.
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.OPAQUE
    }

    fun button(context: Context, text: String, primary: Boolean = false) = Button(context).apply {
        this.text = text
        isAllCaps = false
        // A primary button gets dark text on the accent fill, and a disabled button of either kind
        // falls back to MUTED text on DISABLED.
        setTextColor(ColorStateList(arrayOf(enabled, intArrayOf()), intArrayOf(if (primary) ON_ACCENT else TEXT, MUTED)))
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 12).toFloat()
            color = ColorStateList(arrayOf(enabled, intArrayOf()), intArrayOf(if (primary) ACCENT else RAISED, DISABLED))
        }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(context, 12) }
    }

    fun card(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 16).toFloat()
            setColor(SURFACE)
        }
        // The same 20dp padding goes on all four sides, and the bottom margin spaces out stacked
        // cards.
        dp(context, 20).let { setPadding(it, it, it, it) }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(context, 16) }
    }
}
