/*
 * Shows a full-screen CameraX preview of the back camera inside a uni-app page, with a
 * tap-to-focus box and a top-right column of torch and zoom buttons. Touches on the preview feed a
 * pinch detector, which scales the current zoom ratio, and a tap detector, which focuses and
 * meters at the touch point. startCamera binds the preview and capture use cases to the host
 * activity's lifecycle. It sets camera and ready only inside an asynchronous listener, so zoom,
 * torch, focus and capture do nothing until it finishes. takePhotoNoArg saves a JPEG in the app's
 * external pictures directory, keeps its path for the two getters and emits it as "photoSaved".
 */
package uts.sdk.modules.swSystemCamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.view.GestureDetector
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ------------------------------------------------------------
// Main Component
// ------------------------------------------------------------
open class SwSystemCameraViewComponent(
	instance: UniSDKInstance,
	parent: AbsVContainer<*>,
	componentData: AbsComponentData<*>
) : UTSComponent<View>(instance, parent, componentData) {

	/**
	 * Created in NVLoad. startCamera gives it the preview surface, and onTap uses its metering
	 * point factory to map touches to camera coordinates.
	 */
	private var previewView: PreviewView? = null
	/**
	 * Replaced on each startCamera run, before binding. ready turns true only after the bind
	 * succeeds, and no shown code sets it back to false.
	 */
	private var imageCapture: ImageCapture? = null
	private var camera: Camera? = null
	private var ready = false

	private var scaleDetector: ScaleGestureDetector? = null
	private var gestureDetector: GestureDetector? = null
	private var focusBox: View? = null
	/**
	 * 40 dp converted to pixels, for example 110 px at density 2.75. onTap uses it for both the
	 * box size and the offset that centres the box on the touch.
	 */
	private var boxSizePx: Number = 0
	/**
	 * Kept as one Runnable instance so onTap can cancel the pending hide with removeCallbacks
	 * before posting it again.
	 */
	private val hideFocusBox = Runnable {
		this.focusBox!!.visibility = View.GONE
		this.focusBox!!.alpha = 1f
	}

	private var flashView: View? = null
	/**
	 * Tracks the torch state on the component side; it is flipped only when the camera reports a
	 * flash unit.
	 */
	private var torchOn = false
	/**
	 * The zoom state observer in startCamera keeps this current, so a pinch scales the ratio the
	 * camera actually has, whichever control set it.
	 */
	private var currentZoomRatio: Number = 1.0

	/**
	 * Written only by the capture callback; it keeps its initial value until the first photo is
	 * saved.
	 */
	private var lastPhotoPath = ""

	// Starts the camera again on the first resume with the camera permission granted, as the camera
	// cannot open before the user allows it.
	private val startWhenGranted = object : LifecycleEventObserver {
		override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
			// The observer is only added to the uni activity's lifecycle, and that activity is a
			// Context.
			val activity = source as Context
			if (
				event == Lifecycle.Event.ON_RESUME &&
				activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
			) {
				// Removed before starting so that later resumes don't unbind and rebind the camera
				// again.
				source.lifecycle.removeObserver(this)
				startCamera(activity)
			}
		}
	}

	// --------------------------------------------------------
	// Init UI
	// --------------------------------------------------------
	override fun NVLoad(): View {
		// Falls back to the app context when there is no activity; startCamera then finds no
		// activity to bind to and logs an error.
		val uniActivity = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()!!
		val container = FrameLayout(uniActivity)

		// Scale and tap gesture detectors
		this.scaleDetector = ScaleGestureDetector(uniActivity, MyScaleListener { factor ->
			this.onPinch(factor)
		})
		this.gestureDetector = GestureDetector(uniActivity, MyGestureListener { x, y ->
			this.onTap(x, y)
		})

		// Camera preview
		val pv = PreviewView(uniActivity)
		pv.layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		)
		// Both detectors see every event. Returning true consumes the touch, so the preview keeps
		// getting the rest of the gesture.
		pv.setOnTouchListener { _, event ->
			scaleDetector?.onTouchEvent(event)
			gestureDetector?.onTouchEvent(event)
			true
		}
		container.addView(pv)
		this.previewView = pv

		// Focus box
		val density = uniActivity.resources.displayMetrics.density
		boxSizePx = 40 * density
		val fb = View(uniActivity)
		fb.layoutParams = FrameLayout.LayoutParams(boxSizePx.toInt(), boxSizePx.toInt())
		val boxBg = GradientDrawable().apply {
			setColor(Color.TRANSPARENT)
			setStroke((2 * density).toInt(), Color.WHITE)
			cornerRadius = 4 * density
		}
		fb.background = boxBg
		// Stays hidden until the first tap positions it.
		fb.visibility = View.GONE
		container.addView(fb)
		this.focusBox = fb

		// Flash + zoom control buttons
        val controls = LinearLayout(uniActivity).apply {
            orientation = LinearLayout.VERTICAL
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.RIGHT
                topMargin = (50 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
            layoutParams = lp
        }

        // Flash button
        val flashSize = (28 * density).toInt()
        val flash = FlashView(uniActivity).apply {
            val lp = LinearLayout.LayoutParams(flashSize, flashSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = (16 * density).toInt()
            }
            layoutParams = lp
            // toggleTorch returns early until the camera is bound, so taps before that have no
            // effect.
            setOnClickListener { toggleTorch() }
        }
        controls.addView(flash)
        flashView = flash

        // Zoom buttons (vertical)
        val zoomLevels = listOf(1.0, 1.5, 2.0, 2.5, 3.0)
        val zoomLabels = listOf("1X", "1.5X", "2X", "2.5X", "3X")
        val btnSize = (32 * density).toInt()

        // Levels and labels pair by index; for example, the "2.5X" button calls setZoomLevel(2.5).
        for (i in zoomLevels.indices) {
            val btn = TextView(uniActivity).apply {
                text = zoomLabels[i]
                setTextColor(Color.WHITE)
                textSize = 11f
                gravity = Gravity.CENTER
                val lp = LinearLayout.LayoutParams(btnSize, btnSize).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = (12 * density).toInt()
                }
                layoutParams = lp
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(102, 0, 0, 0)) // semi-transparent black fill
                    setStroke((1 * density).toInt(), Color.parseColor("#FEFDF9")) // light outline
                }
                setOnClickListener { setZoomLevel(zoomLevels[i]) }
            }
            controls.addView(btn)
        }
        container.addView(controls)


		// Request camera permission
		val activity = UTSAndroid.getUniActivity()
		// Asks for the permission only when an activity exists and the permission is still
		// missing.
		if (
			activity != null &&
			activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
		) {
			// The request is asynchronous; startCamera below runs without waiting for the user's
			// answer, and runs again once the activity resumes with the permission granted.
			activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 2001)
			(activity as LifecycleOwner).lifecycle.addObserver(startWhenGranted)
		}

		// Called whether or not the permission is granted yet. If it is granted later, the
		// observer calls this again, and the unbindAll there replaces the earlier binding.
		startCamera(uniActivity)
		return container
	}

	// Releases the camera when the host removes the component while the activity lives on.
	override fun NVBeforeUnload() {
		// Without an activity there is no observer to remove and no lifecycle binding to undo.
		val activity = UTSAndroid.getUniActivity() ?: return
		(activity as LifecycleOwner).lifecycle.removeObserver(startWhenGranted)
		// get() blocks until the provider future completes. unbindAll releases every use case
		// bound through the process-wide provider.
		ProcessCameraProvider.getInstance(activity).get().unbindAll()
	}

	// --------------------------------------------------------
	// Start Camera
	// --------------------------------------------------------
	@SuppressLint("RestrictedApi")
	open fun startCamera(context: Context) {
		// The listener runs on the main thread, which CameraX binding and the LiveData observer
		// below both require.
		val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

		cameraProviderFuture.addListener({
			try {
				val cameraProvider = cameraProviderFuture.get()

				val metrics = if (UTSAndroid.getUniActivity() != null) {
					UTSAndroid.getUniActivity()!!.resources.displayMetrics
				} else {
					context.resources.displayMetrics
				}
				val targetW = metrics.widthPixels
				val targetH = metrics.heightPixels

				console.log("targetW",targetW)
				console.log("targetH",targetH)

				// Preview and capture both ask for 16:9, so the saved photo's framing follows the
				// preview. FILL_CENTER crops the preview to fill the view rather than letterboxing
				// it.
				val previewUseCase = Preview.Builder()
					.setTargetAspectRatio(AspectRatio.RATIO_16_9)
					.build()


				previewView?.let {
					it.scaleType = PreviewView.ScaleType.FILL_CENTER
					previewUseCase.setSurfaceProvider(it.surfaceProvider)
				}

				// The capture rotation follows the display the preview is attached to, so saved
				// images are oriented like the screen.
				val rotation = if (previewView != null) previewView!!.display.rotation else 0
				val captureUseCase = ImageCapture.Builder()
					.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
					.setTargetAspectRatio(AspectRatio.RATIO_16_9)
					.setTargetRotation(rotation)
					.build()
				imageCapture = captureUseCase

				val selector = CameraSelector.DEFAULT_BACK_CAMERA
				// Clears any earlier binding first, so a second call adds no duplicate use cases.
				cameraProvider.unbindAll()

				val uniActivity = UTSAndroid.getUniActivity()
				if (uniActivity != null) {
					camera = cameraProvider.bindToLifecycle(
						(uniActivity as LifecycleOwner),
						selector,
						previewUseCase,
						captureUseCase
					)


				} else {
					console.error("Activity is null, cannot bind lifecycle")
					return@addListener
				}

				// Registered on each successful start and tied to the activity's lifecycle. It
				// updates currentZoomRatio whenever zoom changes from buttons, pinch or this
				// start.
				camera!!.cameraInfo.getZoomState().observe(
					(uniActivity as LifecycleOwner), {
						state -> 
						this@SwSystemCameraViewComponent.currentZoomRatio = state.zoomRatio
					}
				)

				// Every start resets zoom to 1x, matching the initial value of currentZoomRatio.
				camera!!.cameraControl.setZoomRatio(1.0f)
				ready = true
				console.log("CameraX started successfully")
			} catch (e: Throwable) {
				console.error("CameraX start failed", e)
			}
		}, ContextCompat.getMainExecutor(context))
	}

	// --------------------------------------------------------
	// Take Photo
	// --------------------------------------------------------


	@JSMethod(uiThread = false)
	open fun takePhotoNoArg() {
		console.log("\u539f\u751f\u76f8\u673a\u5f00\u59cb\u62cd\u7167takePhotoNoArg")

		// Capture is refused until startCamera has bound the camera; the call just logs and
		// returns.
		if (imageCapture == null || !ready) {
			console.log("imageCapture is null or not ready")
			return
		}
		
		// Take the photo after a 300 ms delay
		setTimeout({
			try {
				val uniActivity = UTSAndroid.getUniActivity()
				if (uniActivity == null) {
					console.error("Activity is null")
					return@setTimeout
				}
				
				// App-private pictures directory
				val dir = uniActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				
				if (dir == null) {
					console.error("ExternalFilesDir is null")
					return@setTimeout
				}
				
				// Timestamped file name, made unique by a number after the last underscore so that
				// photos taken within one second don't overwrite each other
				val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
				val fileName = "JPEG_${timeStamp}_"
				val file = File.createTempFile(fileName, ".jpg", dir)

				val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

				// Results come back on the main thread. The lambda gets a path from
				// MyImageSavedCallback, which was built with the target file's absolute path.
				imageCapture!!.takePicture(
					outputOptions,
					ContextCompat.getMainExecutor(uniActivity),

					MyImageSavedCallback(
						file.absolutePath
					) { nativePath: String ->
						lastPhotoPath = nativePath

						// Notify the page that the photo was saved
						this@SwSystemCameraViewComponent.`$emit`("photoSaved", nativePath)
					}

				)
			} catch (e: Throwable) {
				console.error("takePhoto error", e)
			}
		},300)

		
	}


	// Returns the path of the most recently saved photo
	@JSMethod(uiThread = false)
	open fun getLastPhotoPath(): String {
		// Can be called before any capture; it returns whatever the field currently holds.
		return lastPhotoPath
	}

	// Callback variant of getLastPhotoPath
	@JSMethod(uiThread = false)
	open fun getLastPhotoPathAsync(cb: (String) -> Unit) {
		// Calls cb at once on the calling thread with the stored value; it does not wait for a
		// pending capture.
		cb(lastPhotoPath)
	}


	// --------------------------------------------------------
	// Zoom / Focus / Flash
	// --------------------------------------------------------
	@JSMethod(uiThread = false)
	open fun setZoomLevel(level: Number) {
		console.log("setZoomLevel CameraX",level)
		// The level is passed straight through as the zoom ratio. The call is skipped while no
		// camera is bound.
		camera?.cameraControl?.setZoomRatio(level.toFloat())
	}

	open fun onPinch(factor: Number) {
		if (this.camera === null) return
		// Multiplies the observed ratio by the pinch factor; for example, a ratio of 2.0 and a
		// factor of 1.1 request 2.2.
		val newRatio = this.currentZoomRatio * factor
		this.camera!!.cameraControl.setZoomRatio(newRatio.toFloat())
	}

	open fun toggleTorch() {
		if (camera === null) return
		val info = camera!!.cameraInfo
		if (info.hasFlashUnit()) {
			// The flag is flipped before the request and is not read back from the camera.
			this.torchOn = !this.torchOn
			camera!!.cameraControl.enableTorch(this.torchOn)
		}
	}

	open fun onTap(x: Number, y: Number) {
		if (this.camera === null || this.previewView === null) return
		try {
			if (this.focusBox != null) {
				val lp = this.focusBox!!.layoutParams as FrameLayout.LayoutParams
				lp.width = this.boxSizePx.toInt()
				lp.height = this.boxSizePx.toInt()
				// Centres the box on the touch; for example, x = 300 with a 110 px box gives
				// leftMargin 245. Touch and margins share one coordinate space because the preview
				// fills the container.
				lp.leftMargin = (x - this.boxSizePx / 2).toInt()
				lp.topMargin = (y - this.boxSizePx / 2).toInt()
				this.focusBox!!.layoutParams = lp
				this.focusBox!!.visibility = View.VISIBLE
				this.focusBox!!.alpha = 1f
				// Each tap cancels the pending hide and posts it anew, so the box hides 800 ms after
				// the last tap.
				this.focusBox!!.removeCallbacks(this.hideFocusBox)
				this.focusBox!!.postDelayed(this.hideFocusBox, 800)
			}
			// The factory converts view coordinates into camera coordinates and takes the
			// preview's FILL_CENTER crop into account.
			val factory = this.previewView!!.meteringPointFactory
			val point = factory.createPoint(x.toFloat(), y.toFloat())

			val action = FocusMeteringAction.Builder(point).build()
			// The result of the focus request is not awaited; only failures thrown while building
			// it reach the catch.
			this.camera!!.cameraControl.startFocusAndMetering(action)
			
			console.log("Tap to focus at", x, y)
		} catch (e: Throwable) {
			console.error("Focus failed", e)
		}
	}
}
