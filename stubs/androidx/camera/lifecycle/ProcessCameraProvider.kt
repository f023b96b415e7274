// Stand-in for CameraX's camera provider (androidx.camera.lifecycle): binds use cases to the one back
// camera of the stand-in device.
package androidx.camera.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
	// The bound camera, or null: the device's state that the page and tests read.
	var camera: Camera? = null
		private set

	fun unbindAll() {
		camera?.useCases?.forEach { it.camera = null }
		camera = null
	}

	// The camera opens only when the owner holds the CAMERA permission at binding time.
	fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
		val open = (owner as Context).checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
		val bound = Camera(useCases.toList(), open)
		useCases.forEach { it.camera = bound }
		camera = bound
		return bound
	}

	companion object {
		private val instance = ProcessCameraProvider()

		fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
	}
}
