// Stand-in for the ViewTooltip library (a UI library that can't be had here): shows a text bubble in a PopupWindow
// beside its view, hides it on click or after its delay, and then calls onHide.
package com.github.florent37.viewtooltip

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class ViewTooltip private constructor(private val activity: Activity, private val view: View) {

    /**
     * Only TOP exists here, unlike ViewTooltip, which also places the bubble at the bottom, left
     * or right.
     */
    enum class Position {
        TOP
    }

    private var position = Position.TOP
    private var text = ""
    private var textColor = Color.WHITE
    private var color = Color.BLACK
    private var corner = 0
    private var clickToHide = false
    private var autoHide = true
    private var duration = 4000L
    private var onHide: ((View) -> Unit)? = null

    fun position(position: Position) = apply { this.position = position }

    fun text(text: String) = apply { this.text = text }

    fun textColor(textColor: Int) = apply { this.textColor = textColor }

    fun color(color: Int) = apply { this.color = color }

    fun corner(corner: Int) = apply { this.corner = corner }

    fun clickToHide(clickToHide: Boolean) = apply { this.clickToHide = clickToHide }

    fun autoHide(autoHide: Boolean, duration: Long) = apply {
        this.autoHide = autoHide
        this.duration = duration
    }

    fun onHide(listener: (View) -> Unit) = apply { onHide = listener }

    /**
     * Shows once the view is laid out, centred beside it on the side given by position.
     */
    fun show() {
        view.post {
            val padding = (8 * activity.resources.displayMetrics.density).toInt()
            val bubble = TextView(activity)
            bubble.text = text
            bubble.setTextColor(textColor)
            bubble.setPadding(padding * 2, padding, padding * 2, padding)
            // A plain rounded box with no arrow toward the view, unlike ViewTooltip's bubble,
            // which draws one.
            bubble.background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = corner.toFloat()
            }
            val popup = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popup.setOnDismissListener { onHide?.invoke(bubble) }
            if (clickToHide) {
                bubble.setOnClickListener { popup.dismiss() }
            }
            bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val x = location[0] + (view.width - bubble.measuredWidth) / 2
            val y = when (position) {
                Position.TOP -> location[1] - bubble.measuredHeight
            }
            popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y)
            if (autoHide) {
                view.postDelayed({ if (popup.isShowing) popup.dismiss() }, duration)
            }
        }
    }

    companion object {
        @JvmStatic
        fun on(activity: Activity, view: View) = ViewTooltip(activity, view)
    }
}
