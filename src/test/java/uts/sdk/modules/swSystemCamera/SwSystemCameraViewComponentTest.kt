/*
 * Checks the camera component through CameraPageExample's helpers, and each test starts from a
 * fresh page. The tests then assert on the emitted events, the view tree, and the bound camera's
 * zoom, torch and focus point. ready() starts with the permission already held and runs due work,
 * so the camera is open. Timings are pinned with idle: a photo arrives 300 ms after
 * takePhotoNoArg, and the focus box hides 800 ms after a tap.
 */
package uts.sdk.modules.swSystemCamera

import android.Manifest
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.view.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SwSystemCameraViewComponentTest {
	private val page = CameraPageExample()

	private fun ready() = page.run { start(grantCamera = true); idle(0) }

	@Test
	fun opensTheCameraView() {
		page.start()
		page.idle(0)
		// Without the permission, loading the view requests CAMERA and nothing else.
		assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
		assertTrue(page.preview is PreviewView)
		assertEquals(View.GONE, page.focusBox.visibility)
		assertTrue(page.buttons.getChildAt(0) is FlashView)
		assertEquals(listOf("1X", "1.5X", "2X", "2.5X", "3X"), (1..5).map { (page.buttons.getChildAt(it) as TextView).text })
		// Zoom starts at 1.
		assertEquals(1f, page.zoom)
		// The camera opens once the user allows it, and closes when the component is removed.
		page.grantCamera()
		page.component.takePhotoNoArg()
		page.idle(300)
		assertEquals("photoSaved", page.events.single().first)
		page.component.NVBeforeUnload()
		// NVBeforeUnload leaves no camera bound.
		assertNull(page.boundCamera)
		page.start(grantCamera = true)
		assertNull(shadowOf(page.activity).lastRequestedPermission)
	}

	@Test
	fun takesAPhotoOnceReady() {
		page.start(grantCamera = true)
		page.component.takePhotoNoArg()
		// Called before idle(0) has run, the first call emits nothing even after a full second.
		page.idle(1000)
		assertTrue(page.events.isEmpty())
		page.component.takePhotoNoArg()
		page.idle(299)
		assertTrue(page.events.isEmpty())
		// A photo taken once ready is saved exactly 300 ms later, not at 299.
		page.idle(1)
		val file = File(page.events.single { it.first == "photoSaved" }.second as String)
		// Photos go to the app's external Pictures directory, named JPEG_ with an 8-digit group, a
		// 6-digit group and a number.
		assertEquals(page.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
		assertTrue(file.name.matches(Regex("JPEG_\\d{8}_\\d{6}_\\d+\\.jpg")) && file.length() > 0)
	}

	@Test
	fun readsTheLastPhotoPath() {
		ready()
		assertEquals("", page.component.getLastPhotoPath())
		page.component.takePhotoNoArg()
		page.idle(300)
		val path = page.events.single().second
		assertEquals(path, page.component.getLastPhotoPath())
		// The async form hands the same path to its callback.
		page.component.getLastPhotoPathAsync { assertEquals(path, it) }
	}

	@Test
	fun zoomsToALevel() {
		ready()
		page.component.setZoomLevel(2.5)
		page.idle(0)
		assertEquals(2.5f, page.zoom)
		page.buttons.getChildAt(2).performClick()
		page.idle(0)
		// Child 2 is the 1.5X button: a click sets that level outright, replacing 2.5.
		assertEquals(1.5f, page.zoom)
	}

	@Test
	fun pinchScalesTheZoom() {
		ready()
		page.component.setZoomLevel(2.0)
		page.idle(0)
		page.pinch(100f, 150f)
		page.idle(0)
		// Starting from 2.0, the pinch factor of 150 / 120 = 1.25 gives 2.5, within float
		// tolerance.
		assertEquals(2f * 150 / 120, page.zoom, 1e-4f)
	}

	@Test
	fun tapFocusesThere() {
		ready()
		page.tap(100f, 150f)
		val box = page.focusBox.layoutParams as ViewGroup.MarginLayoutParams
		// The box is centred on the tap: its margins plus half its size land on 100, 150.
		assertEquals(listOf(100, 150), listOf(box.leftMargin + box.width / 2, box.topMargin + box.height / 2))
		val point = page.camera.cameraControl.focusPoint!!
		// The focus point is the tap divided by the preview's size, which puts each coordinate
		// between 0 and 1.
		assertEquals(listOf(100f / page.preview.width, 150f / page.preview.height), listOf(point.x, point.y))
		page.idle(799)
		assertEquals(View.VISIBLE, page.focusBox.visibility)
		page.idle(1)
		// The box shows for exactly 800 ms.
		assertEquals(View.GONE, page.focusBox.visibility)
		// A later tap's box stays its full 800 ms.
		page.tap(100f, 150f)
		page.idle(500)
		page.tap(100f, 150f)
		page.idle(400)
		// At 900 ms the first tap's 800 ms is over, yet the box shows, 400 ms into the second
		// tap's time.
		assertEquals(View.VISIBLE, page.focusBox.visibility)
		page.idle(400)
		assertEquals(View.GONE, page.focusBox.visibility)
	}

	@Test
	fun torchFollowsTheFlashButton() {
		ready()
		val flash = page.buttons.getChildAt(0)
		flash.performClick()
		assertTrue(page.camera.cameraControl.torch)
		flash.performClick()
		assertEquals(false, page.camera.cameraControl.torch)
		// Without a flash unit, a click leaves the torch off.
		page.camera.cameraInfo.flashUnit = false
		flash.performClick()
		assertEquals(false, page.camera.cameraControl.torch)
	}
}
