/*
 * An image view that positions its drawable itself rather than through a scale type. Each time the
 * frame is set, it scales the drawable up just enough to cover the view. It then translates the
 * drawable to one of seven anchors chosen by the matrixType XML attribute, so the overflow is
 * cropped on the opposite sides. The init block must run before the first layout, because setFrame
 * reads matrixType.
 */
package com.solvotia.player.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.solvotia.player.R
import kotlin.math.max

class ImageScaleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageView(context, attrs, defStyle) {

    /**
     * Kept when the view is built in code with null attrs.
     */
    private var matrixType = MatrixCropType.BOTTOM_CENTER

    private enum class MatrixCropType(val value: Int) {
        TOP_CENTER(0),
        BOTTOM_CENTER(1),
        HORIZONTAL_LEFT(2),
        HORIZONTAL_RIGHT(3),
        TOP_LEFT(4),
        TOP_RIGHT(5),
        CENTER(6);

        companion object {
            /**
             * Any number that matches no entry falls back to BOTTOM_CENTER.
             */
            fun fromValue(value: Int): MatrixCropType {
                for (type in values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return BOTTOM_CENTER
            }
        }
    }

    init {
        attrs?.let {
            context.theme.obtainStyledAttributes(attrs, R.styleable.ImageScaleView, 0, 0).apply {
                try {
                    // When inflated from XML without the attribute, the default 0 selects
                    // TOP_CENTER, not the BOTTOM_CENTER field default.
                    matrixType = MatrixCropType.fromValue(getInteger(R.styleable.ImageScaleView_matrixType, 0))
                } finally {
                    // Recycling in finally returns the TypedArray even if the lookup throws.
                    recycle()
                }
            }
        }
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        drawable?.let { d ->
            val frameWidth = (r - l).toFloat()
            val frameHeight = (b - t).toFloat()
            val drawableWidth = d.intrinsicWidth.toFloat()
            val drawableHeight = d.intrinsicHeight.toFloat()

            // The drawable is only scaled up, never down: if it already exceeds the frame in both
            // directions, scale stays 1 and it is cropped. Example: a 1080x600 frame and a 540x400
            // drawable give ratios 2 and 1.5, so the scale is 2 and the drawable becomes 1080x800.
            val scale = if (frameWidth > drawableWidth || frameHeight > drawableHeight) {
                max(frameWidth / drawableWidth, frameHeight / drawableHeight)
            } else {
                1f
            }

            val scaledWidth = scale * drawableWidth
            val scaledHeight = scale * drawableHeight

            // Position image in the given location
            val matrix = imageMatrix
            matrix.setScale(scale, scale, 0f, 0f)

            // In the 1080x800 example, BOTTOM_CENTER translates by (0, -200) so the bottom edges
            // meet, and CENTER translates by (0, -100).
            when (matrixType) {
                MatrixCropType.TOP_CENTER -> matrix.postTranslate((frameWidth - scaledWidth) / 2, 0f)
                MatrixCropType.BOTTOM_CENTER -> matrix.postTranslate((frameWidth - scaledWidth) / 2, frameHeight - scaledHeight)
                MatrixCropType.HORIZONTAL_LEFT -> matrix.postTranslate(0f, (frameHeight - scaledHeight) / 2)
                MatrixCropType.HORIZONTAL_RIGHT -> matrix.postTranslate(frameWidth - scaledWidth, (frameHeight - scaledHeight) / 2)
                MatrixCropType.TOP_LEFT -> matrix.postTranslate(0f, 0f)
                MatrixCropType.TOP_RIGHT -> matrix.postTranslate(frameWidth - scaledWidth, 0f)
                MatrixCropType.CENTER -> matrix.postTranslate((frameWidth - scaledWidth) / 2, (frameHeight - scaledHeight) / 2)
                else -> {}
            }

            imageMatrix = matrix
        }

        // The matrix is set before the frame is applied, and super's result is returned unchanged.
        return super.setFrame(l, t, r, b)
    }
}
