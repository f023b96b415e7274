// Stand-in for CameraX's preview view (androidx.camera.view): a FrameLayout with no frame to show, whose
// metering point factory maps view pixels onto the camera frame, which fills the view.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
	enum class ScaleType { FILL_CENTER }

	var scaleType = ScaleType.FILL_CENTER
	val surfaceProvider = object : Preview.SurfaceProvider {}
	val meteringPointFactory = MeteringPointFactory { x, y -> MeteringPoint(x / width, y / height) }
}
