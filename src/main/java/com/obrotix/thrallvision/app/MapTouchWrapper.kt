/*
 * While a touch is down or moving inside this frame, asks every ancestor up the view tree not to
 * intercept touch events, so enclosing scrolling views don't take the gesture. Up or cancel
 * releases that request. Every other action, including ACTION_POINTER_UP, passes through
 * unchanged.
 */
package com.obrotix.thrallvision.app

import android.view.MotionEvent
import android.widget.FrameLayout

class MapTouchWrapper(activity: MainActivity) : FrameLayout(activity) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        val isTouching = when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE -> true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> false
            else -> return super.dispatchTouchEvent(ev)
        }
        var parent = getParent()
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(isTouching)
            parent = parent.parent
        }
        return super.dispatchTouchEvent(ev)
    }
}
