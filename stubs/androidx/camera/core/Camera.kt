// Stand-in for the camera device behind CameraX (androidx.camera.core): these machines have none. Only the
// members the component calls, doing the device's part: a bound camera opens only with the CAMERA permission,
// keeps its zoom ratio (published through LiveData), torch state and last focus point, and a picture is a
// blank JPEG frame.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

object AspectRatio {
	const val RATIO_16_9 = 1
}

class CameraSelector {
	companion object {
		val DEFAULT_BACK_CAMERA = CameraSelector()
	}
}

abstract class UseCase {
	// The camera this use case is bound to, or null.
	internal var camera: Camera? = null
}

class Preview : UseCase() {
	interface SurfaceProvider

	// No frame reaches a screen: a renderer is not rebuilt.
	fun setSurfaceProvider(provider: SurfaceProvider) {}

	class Builder {
		fun setTargetAspectRatio(ratio: Int) = this
		fun build() = Preview()
	}
}

class ImageCapture : UseCase() {
	class Builder {
		fun setCaptureMode(mode: Int) = this
		fun setTargetAspectRatio(ratio: Int) = this
		fun setTargetRotation(rotation: Int) = this
		fun build() = ImageCapture()
	}

	class OutputFileOptions(val file: File) {
		class Builder(private val file: File) {
			fun build() = OutputFileOptions(file)
		}
	}

	class OutputFileResults

	interface OnImageSavedCallback {
		fun onImageSaved(outputFileResults: OutputFileResults)
		fun onError(exception: ImageCaptureException)
	}

	// Writes a blank 16:9 frame as JPEG to the requested file, then reports on the executor.
	fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
		val error = if (camera?.open != true) ImageCaptureException("Not bound to an open camera") else try {
			options.file.outputStream().use {
				Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
			}
			null
		} catch (e: IOException) {
			ImageCaptureException("Cannot save the picture", e)
		}
		executor.execute { if (error == null) callback.onImageSaved(OutputFileResults()) else callback.onError(error) }
	}

	companion object {
		const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
	}
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class Camera(internal val useCases: List<UseCase>, internal val open: Boolean) {
	val cameraInfo = CameraInfo()
	val cameraControl = CameraControl(cameraInfo)
}

class ZoomState(val zoomRatio: Float)

class CameraInfo {
	// The camera has a flash unit; a test may take it away.
	var flashUnit = true
	internal val zoom = MutableLiveData(ZoomState(1f))

	fun getZoomState(): LiveData<ZoomState> = zoom

	fun hasFlashUnit() = flashUnit
}

class CameraControl(private val info: CameraInfo) {
	var torch = false
		private set
	var focusPoint: MeteringPoint? = null
		private set

	fun setZoomRatio(ratio: Float) {
		info.zoom.postValue(ZoomState(ratio))
	}

	fun enableTorch(on: Boolean) {
		torch = on
	}

	fun startFocusAndMetering(action: FocusMeteringAction) {
		focusPoint = action.point
	}
}

class FocusMeteringAction(val point: MeteringPoint) {
	class Builder(private val point: MeteringPoint) {
		fun build() = FocusMeteringAction(point)
	}
}

// A point on the camera frame, each coordinate from 0 to 1.
class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
	fun createPoint(x: Float, y: Float): MeteringPoint
}
