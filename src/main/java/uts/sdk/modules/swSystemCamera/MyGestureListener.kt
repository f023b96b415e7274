package uts.sdk.modules.swSystemCamera

import android.view.GestureDetector
import android.view.MotionEvent

// Hands a single tap's x, y (view pixels) to onTap.
class MyGestureListener(private val onTap: (Float, Float) -> Unit) : GestureDetector.SimpleOnGestureListener() {
	override fun onSingleTapUp(e: MotionEvent): Boolean {
		onTap(e.x, e.y)
		return true
	}
}
