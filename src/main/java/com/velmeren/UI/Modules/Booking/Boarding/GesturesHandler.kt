/*
 * Turns touch gestures into a moving content origin for a view that draws itself at currentOrigin.
 * A drag changes the origin directly and clamps it at once. A fling is handed to an OverScroller,
 * whose positions reach the origin only when the host calls computeScroll on each frame. The host
 * must therefore forward its touch events to onTouchEvent and call computeScroll while drawing;
 * limits are read from the provider afresh at every step.
 */
package com.velmeren.UI.Modules.Booking.Boarding

import android.content.Context
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller

/**
 * Scrolls and flings a custom-drawn view: keeps its content origin inside the limits its
 * provider gives, and reports single and double taps. snapWidth is the width of one time unit
 * (an hour); a horizontal fling ends on a whole unit.
 */
class GesturesHandler(
    context: Context,
    private val view: View,
    private val snapWidth: Float,
    private val limitsProvider: ScrollLimitsProvider
) {
    /**
     * Each min must not exceed its max, because clamp uses coerceIn, which throws on an inverted
     * range.
     */
    interface ScrollLimitsProvider {
        fun getXMaxLimit(): Float
        fun getXMinLimit(): Float
        fun getYMinLimit(): Float
        fun getYMaxLimit(): Float
    }

    interface SingleTapListener {
        fun onSingleTap(x: Float, y: Float): Boolean
    }

    interface DoubleTapListener {
        fun onDoubleTap(x: Float, y: Float): Boolean
    }

    /**
     * The drawing code reads this shared point; it is changed in place and never replaced.
     */
    val currentOrigin = PointF(0f, 0f)
    private val scroller = OverScroller(context)
    private var singleTapListener: SingleTapListener? = null
    private var doubleTapListener: DoubleTapListener? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A new touch stops a running fling, so the content halts under the finger; returning
            // true marks the down as handled.
            scroller.forceFinished(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the old minus the new finger position, so a 10 px drag to the right
            // gives -10 and moves the origin 10 px right, with the content.
            currentOrigin.x -= distanceX
            currentOrigin.y -= distanceY
            clamp()
            view.invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The scroller works in whole pixels, so the origin is truncated and each limit is
            // brought into Int range.
            scroller.fling(currentOrigin.x.toInt(), currentOrigin.y.toInt(), velocityX.toInt(), velocityY.toInt(),
                limit(limitsProvider.getXMinLimit()), limit(limitsProvider.getXMaxLimit()),
                limit(limitsProvider.getYMinLimit()), limit(limitsProvider.getYMaxLimit()))
            view.postInvalidateOnAnimation()
            return true
        }

        // Runs only once the double-tap timeout passes without a second tap; with no listener the
        // tap is reported unhandled.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean =
            singleTapListener?.onSingleTap(e.x, e.y) ?: false

        override fun onDoubleTap(e: MotionEvent): Boolean =
            doubleTapListener?.onDoubleTap(e.x, e.y) ?: false
    })

    fun setSingleTapListener(listener: SingleTapListener?) {
        singleTapListener = listener
    }

    fun setDoubleTapListener(listener: DoubleTapListener?) {
        doubleTapListener = listener
    }

    fun resetOrigin() {
        scroller.forceFinished(true)
        currentOrigin.set(0f, 0f)
    }

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            currentOrigin.set(scroller.currX.toFloat(), scroller.currY.toFloat())
            // On the frame the fling ends, x snaps to the nearest unit: with snapWidth 120, -250 /
            // 120 rounds to -2 and x becomes -240; clamp then pulls a snapped value back inside
            // the limits.
            if (scroller.isFinished && snapWidth > 0) {
                currentOrigin.x = Math.round(currentOrigin.x / snapWidth) * snapWidth
            }
            clamp()
            // Asks for another frame for as long as the scroller reports motion.
            view.postInvalidateOnAnimation()
        }
    }

    private fun clamp() {
        currentOrigin.x = currentOrigin.x.coerceIn(limitsProvider.getXMinLimit(), limitsProvider.getXMaxLimit())
        currentOrigin.y = currentOrigin.y.coerceIn(limitsProvider.getYMinLimit(), limitsProvider.getYMaxLimit())
    }

    /**
     * Maps a Float limit into Int range, so an infinite limit becomes Int.MAX_VALUE or
     * Int.MIN_VALUE.
     */
    private fun limit(value: Float): Int = value.coerceIn(Int.MIN_VALUE.toFloat(), Int.MAX_VALUE.toFloat()).toInt()
}
