/*
 * Serves as the gesture and scale callback target for BehaviorDetector. Each callback only returns
 * a fixed value and records nothing. Returning true from onDown lets GestureDetector keep tracking
 * the touch, so the tap, scroll and fling callbacks follow.
 */
package com.minevel.aideal

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class BehaviorListener : GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Set by BehaviorDetector.setScrollableView, but no callback here reads it.
     */
    var view: View? = null

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {}

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /**
     * Returning false marks the event as not handled, so the detector keeps accumulating the scale
     * factor instead of resetting it per event.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        return false
    }

    /**
     * Returning true makes the detector go on reporting this scale gesture.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // NOOP
    }
}
