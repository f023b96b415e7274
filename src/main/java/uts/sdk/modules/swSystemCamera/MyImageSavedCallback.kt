package uts.sdk.modules.swSystemCamera

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import io.dcloud.uts.console

// Hands the photo's path to onSaved once the file is written; logs a failed capture.
class MyImageSavedCallback(
	private val path: String,
	private val onSaved: (String) -> Unit
) : ImageCapture.OnImageSavedCallback {
	override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
		onSaved(path)
	}

	override fun onError(exception: ImageCaptureException) {
		console.error("Photo capture failed", exception)
	}
}
