/*
 * Plays the uni-app host's part for the camera component. start builds a Robolectric activity,
 * points UTSAndroid at it, loads the component's view as content and records every emitted event.
 * The other helpers act as the user or the clock: grantCamera, touch, tap, pinch and idle. The
 * getters read results back from the view tree by child index, and from the camera bound through
 * ProcessCameraProvider. run plays a whole session and prints what it sees, and
 * SwSystemCameraViewComponentTest reuses the same helpers with assertions.
 */
package uts.sdk.modules.swSystemCamera

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

// The uni-app host's part, under Robolectric: shows the component in an activity and plays the page.
// Run: mvn -B test -Dtest=CameraPageExample
@RunWith(RobolectricTestRunner::class)
class CameraPageExample {
	lateinit var controller: ActivityController<ComponentActivity>
	lateinit var activity: ComponentActivity
	lateinit var component: SwSystemCameraViewComponent
	lateinit var view: ViewGroup
	/**
	 * Each emitted event as its type and detail, appended by the listener that start installs; run
	 * replaces that listener, so there the list stays empty.
	 */
	val events = mutableListOf<Pair<String, Any?>>()
	/**
	 * Null while nothing is bound, as after unbindAll; camera instead requires that one is bound.
	 */
	val boundCamera get() = ProcessCameraProvider.getInstance(activity).get().camera
	val camera get() = boundCamera!!
	/**
	 * The ratio last delivered through LiveData; setZoomRatio posts it, so a new value shows only
	 * after idle runs the main looper.
	 */
	val zoom get() = camera.cameraInfo.getZoomState().value!!.zoomRatio
	/**
	 * Children by index: the preview, the focus box, then the button row with the flash button at
	 * 0 and the zoom levels 1X to 3X at 1 to 5.
	 */
	val preview get() = view.getChildAt(0)
	val focusBox get() = view.getChildAt(1)
	val buttons get() = view.getChildAt(2) as ViewGroup

	fun start(grantCamera: Boolean = false) {
		controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
		activity = controller.get()
		// Granting before the view loads means the component finds the permission already held, so
		// no request is made.
		if (grantCamera) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
		UTSAndroid.activity = activity
		UTSAndroid.context = activity.applicationContext
		component = SwSystemCameraViewComponent(UniSDKInstance(), AbsVContainer<View>(), AbsComponentData<Any>())
		component.eventListener = { type, detail -> events += type to detail }
		view = component.NVLoad() as ViewGroup
		activity.setContentView(view)
	}

	// The user allows the camera: the permission dialog pauses the activity, which then resumes.
	fun grantCamera() {
		shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
		controller.pause().resume()
	}

	/**
	 * Robolectric's main looper is paused, so posted work, setTimeout delays and LiveData posts
	 * run only as idle advances the clock; idle(0) runs only what is already due.
	 */
	fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	// A touch on the preview with one finger at each x, y pair.
	fun touch(action: Int, vararg xy: Float) {
		// Pointer ids run 0 to n - 1 in order, so the pair xy[0], xy[1] is always pointer 0.
		val n = xy.size / 2
		val ids = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
		val at = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
		val now = SystemClock.uptimeMillis()
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
	}

	fun tap(x: Float, y: Float) {
		touch(MotionEvent.ACTION_DOWN, x, y)
		touch(MotionEvent.ACTION_UP, x, y)
	}

	// Two fingers spread from 2 * from apart: the first move starts the pinch, the second scales by to / (from + 20).
	fun pinch(from: Float, to: Float) {
		// The fingers are centred on x 160, y 200: with from 100 they start at x 60 and x 260.
		touch(MotionEvent.ACTION_DOWN, 160 - from, 200f)
		touch(0x105, 160 - from, 200f, 160 + from, 200f) // second finger down
		// With from 100 and to 150, the half-distances are 120 and then 150, for a factor of 150 /
		// 120 = 1.25.
		for (half in listOf(from + 20, to)) touch(MotionEvent.ACTION_MOVE, 160 - half, 200f, 160 + half, 200f)
		touch(0x106, 160 - to, 200f, 160 + to, 200f) // second finger up
		touch(MotionEvent.ACTION_UP, 160 - to, 200f)
	}

	@Test
	fun run() {
		ShadowLog.stream = System.out
		start()
		idle(0)
		// Loading the view without the permission makes the component ask for CAMERA, before it is
		// granted.
		println("permission requested: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
		grantCamera()
		// Replaces the recording listener, so from here each event prints with the saved file's
		// size.
		component.eventListener = { type, path -> println("event $type: $path, ${File(path as String).length()} bytes") }
		// The 300 ms idle lets each capture finish and its callback run before the next one
		// starts.
		repeat(2) { component.takePhotoNoArg(); idle(300) }
		println("last photo: ${component.getLastPhotoPath()}")
		component.getLastPhotoPathAsync { println("last photo, async: $it") }
		component.setZoomLevel(1.5); idle(0); println("zoom after setZoomLevel(1.5): $zoom")
		// Child 5 is the 3X button.
		buttons.getChildAt(5).performClick(); idle(0); println("zoom after 3X: $zoom")
		pinch(100f, 150f); idle(0); println("zoom after pinch: $zoom")
		tap(100f, 150f)
		val box = focusBox.layoutParams as ViewGroup.MarginLayoutParams
		println("focus box at ${box.leftMargin}, ${box.topMargin}, visible: ${focusBox.visibility == View.VISIBLE}")
		camera.cameraControl.focusPoint!!.let { println("focus point on frame: ${it.x}, ${it.y}") }
		idle(800); println("focus box visible 800 ms later: ${focusBox.visibility == View.VISIBLE}")
		// Two clicks toggle the torch, first on and then off.
		repeat(2) { buttons.getChildAt(0).performClick(); println("torch: ${camera.cameraControl.torch}") }
		component.NVBeforeUnload()
		// Prints false when NVBeforeUnload has unbound the camera.
		println("camera bound after the component is removed: ${boundCamera != null}")
	}
}
