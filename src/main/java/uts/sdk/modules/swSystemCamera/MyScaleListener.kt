package uts.sdk.modules.swSystemCamera

import android.view.ScaleGestureDetector

// Hands each pinch step's scale factor to onFactor.
class MyScaleListener(private val onFactor: (Float) -> Unit) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
	override fun onScale(detector: ScaleGestureDetector): Boolean {
		onFactor(detector.scaleFactor)
		return true
	}
}
