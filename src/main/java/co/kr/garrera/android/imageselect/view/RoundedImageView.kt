/*
 * Draws the image as usual and then erases everything outside a rounded rectangle the size of the
 * view, which leaves rounded corners. The erasing path is rebuilt whenever the size or the radius
 * changes, and onDraw paints it with a CLEAR paint. On an opaque canvas the drawing goes to an
 * offscreen layer first.
 */
package co.kr.garrera.android.imageselect.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class RoundedImageView : AppCompatImageView {
    /**
     * Radius in canvas pixels, used for the x and y radius of all four corners.
     */
    private var cornerRadius: Float = 8f
    private val clipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until the first size change or radius set, and onDraw erases nothing while it is
     * null.
     */
    private var clipPath: Path? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // CLEAR turns every pixel the paint covers fully transparent, whatever color the paint
        // has.
        clipPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
    }

    /**
     * The eight values are x/y radius pairs, one pair per corner. INVERSE_WINDING makes the path
     * cover the area outside the rounded rectangle, so drawing it clears only the corners.
     */
    private fun updateClipPath(width: Int, height: Int) {
        clipPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                floatArrayOf(
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius
                ),
                Path.Direction.CW
            )
            fillType = Path.FillType.INVERSE_WINDING
        }
    }

    override fun onDraw(canvas: Canvas) {
        // An opaque canvas cannot hold transparent pixels, so drawing goes to an offscreen layer,
        // which the restore at the end draws back onto the canvas.
        val saveCount = canvas.saveCount
        if (canvas.isOpaque) {
            canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), 255)
        }
        super.onDraw(canvas)
        clipPath?.let {
            canvas.drawPath(it, clipPaint)
        }
        // Restoring to the saved count pops the layer only if one was pushed. Otherwise nothing
        // changes.
        canvas.restoreToCount(saveCount)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            updateClipPath(w, h)
        }
    }

    /**
     * Called before layout, this builds the path from a 0 by 0 size. onSizeChanged rebuilds it
     * once the real size is known.
     */
    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        updateClipPath(width, height)
        invalidate()
    }
}
