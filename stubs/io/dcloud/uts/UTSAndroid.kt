// Stand-in for the uni-app host's UTS runtime (io.dcloud.uts): no registry serves it. Only the members
// that the component calls: the activity and context that the host hands in, console, setTimeout and
// the Number operators.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object UTSAndroid {
	// Set by the host before it creates a component.
	var activity: Activity? = null
	var context: Context? = null

	fun getUniActivity(): Activity? = activity

	fun getAppContext(): Context? = context
}

object console {
	fun log(vararg args: Any?) {
		Log.i("console", args.joinToString(" "))
	}

	fun error(vararg args: Any?) {
		Log.e("console", args.joinToString(" "))
	}
}

// Runs the callback on the main looper after the delay in milliseconds.
fun setTimeout(callback: () -> Unit, timeout: Number) {
	Handler(Looper.getMainLooper()).postDelayed(callback, timeout.toLong())
}

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()
