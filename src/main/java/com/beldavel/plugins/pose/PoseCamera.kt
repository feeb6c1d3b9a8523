/*
 * Runs one Camera2 device for a Flutter texture and feeds its frames to on-device analyzers.
 * open() picks a preview size and builds a YUV ImageReader whose frames go to an analysis listener
 * and, through PoseCameraAnalyzer, into the shared frame hub; it then opens the camera, and once
 * the device is open it starts a session that targets both the Flutter SurfaceTexture and the
 * reader surface. The request methods (picture, OCR, poses, jump crop and measure) look frames up
 * in that hub by timestamp, mostly inside a supervisor coroutine scope, and answer through the
 * MethodChannel result or the messenger. Camera and reader callbacks run on one background
 * HandlerThread, started in init and stopped by close(). open() must run before startPreview,
 * recording or zoom refreshes, which rely on the device, preview size and analysis surface it
 * sets; dispose() calls close() and then releases the texture, the analyzers and the scope.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.annotation.RequiresApi
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.plugins.pose.executor.CameraExecutors
import com.beldavel.plugins.pose.executor.HandlerFactory
import com.beldavel.plugins.pose.executor.HandlerThreadFactory
import com.beldavel.plugins.pose.feature.AutoFocusFeature
import com.beldavel.plugins.pose.feature.CameraFeature
import com.beldavel.plugins.pose.feature.ZoomLevelFeature
import com.beldavel.plugins.pose.func.FrameAnalyzerHub
import com.beldavel.plugins.pose.func.FrameRecorder
import com.beldavel.plugins.pose.func.JumpAnalyzer
import com.beldavel.plugins.pose.func.OcrEnAnalyzer
import com.beldavel.plugins.pose.func.PoseImageAnalyzer
import com.beldavel.plugins.pose.func.TakePictureRequest
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpMeasureInput
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PoseCamera(
    val activity: Activity,
    val messenger: DartMessenger,
    private val flutterTexture: TextureRegistry.SurfaceTextureEntry,
    val mCameraId: String,
    val mChars: CameraCharacteristics,
    val mRatio: Int,
    val cameraManager: CameraManager,
    val resolution: Int,
    queueSize: Int
) {
    /**
     * A supervisor, so one failing launch leaves the scope and all other work running; each launch
     * answers its own failure. dispose() cancels it for good.
     */
    private val mScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Shared hub: PoseCameraAnalyzer and JumpAnalyzer are built on it, the request methods resolve
     * frames from it by timestamp, takePicture hands it a pending capture, and setConfig writes
     * its config.
     */
    private val mAnalyzerHub: FrameAnalyzerHub
    private val mOcrEnAnalyzer: OcrEnAnalyzer
    private val mPoseImageAnalyzer: PoseImageAnalyzer
    private val mJumpAnalyzer: JumpAnalyzer
    private val mAnalyzer: PoseCameraAnalyzer
    /**
     * Single-thread executor passed to ImageAnalysisListener; close() leaves it running and only
     * dispose() shuts it down.
     */
    private val mAnalysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * While true, refreshPreviewCaptureSession skips setRepeatingRequest but still runs its
     * success callback.
     */
    private var mPausedPreview = false
    /**
     * The reader, its listener and its surface are set together in open(); the surface becomes a
     * target of every request and session built in createCaptureSession, which dereferences it
     * with !!.
     */
    private var mAnalysisImageReader: ImageReader? = null
    private var mAnalysisListener: ImageAnalysisListener? = null
    private var mAnalysisSurface: Surface? = null

    /// A CameraDevice is the class that interfaces with the device's cameras.
    private var mCameraDevice: CameraDevice? = null

    /// The `CameraCaptureSession` for the camera preview
    private var mCaptureSession: CameraCaptureSession? = null

    /// Used for rotation and orientation events
    private var mOrientationManager: DeviceOrientationManager? = null

    /// A CaptureRequest.Builder for the camera preview
    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null

    /// An additional thread for running tasks that shouldn't block the UI. This is for camera setup tasks.
    private var mBackgroundHandlerThread: HandlerThread? = null

    /// A Handler for running tasks in the background.
    private var mBackgroundHandler: Handler? = null

    /**
     * Each feature reads its limits from mChars; the zoom feature's value persists across sessions
     * because it is reapplied to every new request builder.
     */
    private val mAutoFocus: AutoFocusFeature = AutoFocusFeature(mChars)
    private val mZoom: ZoomLevelFeature = ZoomLevelFeature(mChars)

    /**
     * Applied to a fresh request builder in this order (autofocus, then zoom) each time a session
     * is configured.
     */
    private val mFeatures: List<CameraFeature<*>> = listOf(mAutoFocus, mZoom)

    /**
     * Set in open(); it sizes both the analysis reader and the texture buffers, and becomes the
     * preview size given to the video recorder.
     */
    private var mPreviewSize: Size? = null

    /**
     * The hub must exist before JumpAnalyzer and PoseCameraAnalyzer, which both take it, and the
     * background thread must be running before open() registers the reader listener and camera
     * callback on mBackgroundHandler.
     */
    init {
        mAnalyzerHub = FrameAnalyzerHub(activity, queueSize)
        mOcrEnAnalyzer = OcrEnAnalyzer(activity)
        mPoseImageAnalyzer = PoseImageAnalyzer(activity)
        mJumpAnalyzer = JumpAnalyzer(activity, mAnalyzerHub)

        startBackgroundThread()

        mAnalyzer = PoseCameraAnalyzer(activity, mAnalyzerHub, messenger)
    }

    /**
     * Returns as soon as openCamera is requested; the rest of setup happens in onOpened on the
     * background thread. An exception from choosePreviewSize or openCamera reaches the caller, as
     * nothing here catches it.
     */
    fun open() {
        // resolve the lens facing; front cameras of some models are treated as external
        var facing = mChars.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_BACK
        // For models listed in EXT_MODELS a front lens is reported as external on API 23 and up,
        // or as back below it, which also makes isFront false and changes the facing sent in the
        // init event.
        if (facing == CameraCharacteristics.LENS_FACING_FRONT && EXT_MODELS.contains(Build.MODEL)) {
            facing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraCharacteristics.LENS_FACING_EXTERNAL
            } else {
                CameraCharacteristics.LENS_FACING_BACK
            }
        }

        var isFront = facing == CameraCharacteristics.LENS_FACING_FRONT

        // Used to rotate important resources to match the current orientation.
        val sensorOrientation = mChars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // isFront and the sensor orientation are passed to the orientation manager, which is also
        // used for the init event and later for the recording rotation.
        val om = DeviceOrientationManager(activity, messenger, isFront, sensorOrientation)

        mOrientationManager = om

        val size = choosePreviewSize()
        mPreviewSize = size
        // The reader uses the same size as the preview so analyzed frames match what the texture
        // shows; up to four images can be held at once.
        val imageReader = ImageReader.newInstance(
            size.width,
            size.height,
            ImageFormat.YUV_420_888,
            4,
        )

        val imageAnalysisListener = ImageAnalysisListener(
            om,
            mAnalyzer,
            mAnalysisExecutor,
            CameraExecutors.highPriorityExecutor()
        )

        imageReader.setOnImageAvailableListener(imageAnalysisListener, mBackgroundHandler)

        mAnalysisImageReader = imageReader
        mAnalysisListener = imageAnalysisListener
        mAnalysisSurface = imageReader.surface

        // The device callbacks below run on mBackgroundHandler.
        cameraManager.openCamera(
            mCameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    mCameraDevice = device
                    try {
                        // startPreview can throw CameraAccessException from createCaptureRequest;
                        // the catch turns it into an error event and closes the camera.
                        startPreview()
                        val configuration = activity.resources.configuration
                        // In portrait the sensor-sized preview is flipped, so the reported width
                        // and height follow the screen: 640x480 becomes 480x640.
                        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                        val curSize = if (isPortrait) {
                            size.flipped()
                        } else {
                            size
                        }

                        val aspectRatio = curSize.aspectRatio
                        val hasFlash = mChars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                        val naturalOrientation = om.naturalOrientation
                        val uiOrientation = om.getUIOrientation()
                        val rotation = om.getDisplay()?.rotation ?: Surface.ROTATION_0

                        Log.e(
                            TAG,
                            "[init] width: ${curSize.width}, height: ${curSize.height}, aspectRatio: $aspectRatio, portrait: $isPortrait, hasFlashUnit: $hasFlash, sensorOrientation: $sensorOrientation, naturalOrientation: $naturalOrientation, deviceOrientation: $uiOrientation, rotation: $rotation"
                        )

                        // Sent after the session has been requested, not after it is configured;
                        // configuration failures come later as separate error events.
                        messenger.sendCameraInitializedEvent(
                            aspectRatio, hasFlash, sensorOrientation,
                            naturalOrientation, uiOrientation, facing, curSize.width, curSize.height
                        )

                        // The orientation manager only starts reporting once the init event has
                        // gone out.
                        om.start()
                    } catch (e: CameraAccessException) {
                        messenger.sendCameraErrorEvent(e.message ?: "cannot open camera")
                        close()
                    }
                }

                // Runs after the device is closed, for instance by close(); the closing event is
                // sent even if closing the session throws.
                override fun onClosed(camera: CameraDevice) {
                    Log.i(TAG, "open | onClosed")

                    mCameraDevice = null
                    try {
                        closeCaptureSession()
                    } finally {
                        messenger.sendCameraClosingEvent()
                    }
                }

                // The device is released first, then Flutter is told; the same order is used in
                // onError.
                override fun onDisconnected(device: CameraDevice) {
                    Log.i(TAG, "open | onDisconnected")

                    close()
                    messenger.sendCameraErrorEvent("The camera was disconnected.")
                }

                override fun onError(device: CameraDevice, errorCode: Int) {
                    Log.i(TAG, "open | onError")
                    close()
                    val errorDescription = when (errorCode) {
                        ERROR_CAMERA_IN_USE -> "The camera device is in use already."
                        ERROR_MAX_CAMERAS_IN_USE -> "Max cameras in use"
                        ERROR_CAMERA_DISABLED -> "The camera device could not be opened due to a device policy."
                        ERROR_CAMERA_DEVICE -> "The camera device has encountered a fatal error"
                        ERROR_CAMERA_SERVICE -> "The camera service has encountered a fatal error."
                        else -> "Unknown camera error"
                    }
                    messenger.sendCameraErrorEvent(errorDescription)
                }
            },
            mBackgroundHandler
        )
    }

    /**
     * Candidates are sizes the stream map offers both for SurfaceTexture and for YUV_420_888, so
     * one size suits texture and reader. For resolution 360, 4:3 yields 640x480 rather than
     * 480x360 when available; otherwise the target from toTargetSize, e.g. 720 at 16:9 gives
     * 1280x720, goes to CameraUtils.chooseSize, and null becomes a CameraAccessException.
     */
    private fun choosePreviewSize(): Size {
        val configs = mChars.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )!!

        val sizeCandidates = configs.getOutputSizes(SurfaceTexture::class.java)
            .intersect(configs.getOutputSizes(ImageFormat.YUV_420_888).toSet())

        if (resolution == 360 && mRatio == RATIO_16_9 && Size(640, 360) in sizeCandidates) {
            return Size(640, 360)
        }

        if (resolution == 360 && mRatio == RATIO_4_3 && Size(640, 480) in sizeCandidates) {
            return Size(640, 480)
        }

        val targetSize = toTargetSize(mRatio, resolution)
        return CameraUtils.chooseSize(
            sizeCandidates,
            targetSize
        ) ?: throw CameraAccessException(
            CameraAccessException.CAMERA_ERROR,
            "cannot resolve suitable camera size for preview"
        )
    }

    /**
     * Called with a builder created just before, so each feature's current value is written into
     * every new session.
     */
    private fun updateBuilderSettings(requestBuilder: CaptureRequest.Builder) {
        for (feature in mFeatures) {
            Log.d(TAG, "Updating builder with feature: ${feature.debugName}")
            feature.updateBuilder(requestBuilder)
        }
    }

    /**
     * No extra surfaces, so the session has only the preview and analysis outputs.
     */
    fun startPreview() {
        Log.i(TAG, "startPreview")

        createCaptureSession(CameraDevice.TEMPLATE_PREVIEW, null)
    }

    /**
     * Without a path the image goes to a new CAP*.jpg temp file in the cache dir; with one, its
     * parent directories are created first. Each failure answers the result with an error and
     * returns.
     */
    fun takePicture(
        result: MethodChannel.Result,
        crop: Rect?,
        maxSize: Int?,
        ts: Long?,
        path: String?
    ) {
        val file = if (path.isNullOrEmpty()) {
            try {
                File.createTempFile("CAP", ".jpg", activity.cacheDir)
            } catch (e: IOException) {
                result.error("cannotCreateFile", e.message, null)
                return
            } catch (e: SecurityException) {
                result.error("cannotCreateFile", e.message, null)
                return
            }
        } else {
            val f = File(path)
            val parentDir = f.parentFile
            if (parentDir == null) {
                result.error("noParentDir", "file $path has no parent directory", null)
                return
            } else {
                try {
                    parentDir.mkdirs()
                } catch (e: IOException) {
                    result.error("cannotCreateFile", e.message, null)
                    return
                }
            }
            f
        }

        val take = TakePictureRequest(
            result,
            file,
            crop,
            maxSize,
            ts,
            messenger,
            mScope
        )

        // With no ts the hub takes the next capture from the latest frame. resolveFrame may return
        // a different frame than asked for, so a ts mismatch means the exact frame is no longer
        // available.
        if (ts == null) {
            // take the picture with the latest available frame
            mAnalyzerHub.setCapture(take)
        } else {
            val frame = mAnalyzerHub.resolveFrame(ts)
            // check whether the frame exists
            if (frame.ts != ts) {
                result.error("frameNotExist", "frame with ts $ts not exist", null)
                return
            }

            // take picture with the frame
            take.takePicture(frame)
        }
    }

    /**
     * The video is always 480 high: 4:3 gives 640x480, and 16:9 gives 853, made even to 852x480.
     * open() must have run first, since the preview size and orientation manager are dereferenced
     * with !!; only IOException is turned into an error result.
     */
    fun startVideoRecording(result: MethodChannel.Result) {
        val file = try {
            File.createTempFile("REC", ".mp4", activity.cacheDir)
        } catch (e: IOException) {
            result.error("cannotCreateFile", e.message, null)
            return
        } catch (e: SecurityException) {
            result.error("cannotCreateFile", e.message, null)
            return
        }

        try {
            val videoSize = toTargetSize(mRatio, 480)
            val previewSize = mPreviewSize!!
            val displayRotation = mOrientationManager!!.getDisplayRotation()
            val recorder = FrameRecorder(
                videoSize,
                previewSize,
                displayRotation,
            )

            Log.e(TAG, "start recorder at ${file.absolutePath}")

            recorder.create(file.absolutePath)
            // The analyzer holds the recorder; stopVideoRecording reads it back from
            // mAnalyzer.mRecorder.
            mAnalyzer.setRecorder(recorder)
            recorder.start()
            result.success(null)
        } catch (e: IOException) {
            result.error("videoRecordingFailed", e.message, null)
        }
    }

    /**
     * Replaces any current session: the old one is closed, and a new builder takes over
     * mPreviewRequestBuilder, so features are reapplied to it in onConfigured. A new Surface is
     * wrapped around the Flutter SurfaceTexture on each call.
     */
    private fun createCaptureSession(
        templateType: Int,
        onSuccessCallback: Runnable?,
        vararg surfaces: Surface
    ) {
        // Close any existing capture session.
        closeCaptureSession()

        // Create a new capture builder.
        val requestBuilder = mCameraDevice!!.createCaptureRequest(templateType)
        mPreviewRequestBuilder = requestBuilder

        // Build Flutter surface to render to
        val size = mPreviewSize!!
        val surfaceTexture = flutterTexture.surfaceTexture()
        // The texture's buffers are sized to the chosen preview size, the same size as the
        // analysis reader.
        surfaceTexture.setDefaultBufferSize(size.width, size.height)
        val previewSurface = Surface(surfaceTexture)

        // Set up Camera preview.
        requestBuilder.addTarget(previewSurface)

        requestBuilder.addTarget(mAnalysisSurface!!)

        for (surface in surfaces) {
            requestBuilder.addTarget(surface)
        }

        // Prepare the callback
        val callback = object : CameraCaptureSession.StateCallback() {
            // Set by onClosed, so a session closed before configuration finishes is never adopted.
            var captureSessionClosed = false

            override fun onConfigured(session: CameraCaptureSession) {
                Log.i(TAG, "CameraCaptureSession onConfigured")
                // If mCameraDevice is null, then close() was called very quickly, and we shouldn't configure the session.
                if (mCameraDevice == null || captureSessionClosed) {
                    messenger.sendCameraErrorEvent("The camera was closed during configuration.")
                    return
                }
                // Stored only once configured; until then refreshPreviewCaptureSession sees no
                // session and issues no request.
                mCaptureSession = session

                Log.i(TAG, "Updating builder settings")
                updateBuilderSettings(requestBuilder)

                // Starts the repeating request from the updated builder; a failure becomes an
                // error event.
                refreshPreviewCaptureSession(
                    onSuccessCallback
                ) { _, message ->
                    messenger.sendCameraErrorEvent(message)
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.i(TAG, "CameraCaptureSession onConfigureFailed")
                messenger.sendCameraErrorEvent("Failed to configure camera session.")
            }

            override fun onClosed(session: CameraCaptureSession) {
                Log.i(TAG, "CameraCaptureSession onClosed")
                captureSessionClosed = true

            }
        }

        // Session callbacks run on the background handler, on API 28 and up through an executor
        // that posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both branches configure the same outputs as the request targets, since a Camera2
            // request can only target surfaces configured in its session.
            val outputConfigs = mutableListOf<OutputConfiguration>()
            outputConfigs += OutputConfiguration(previewSurface)
            outputConfigs += OutputConfiguration(mAnalysisSurface!!)
            for (surface in surfaces) {
                outputConfigs += OutputConfiguration(surface)
            }
            createCaptureSessionWithSessionConfig(outputConfigs, callback)
        } else {
            val sessionSurfaces = mutableListOf<Surface>()
            sessionSurfaces += previewSurface
            sessionSurfaces += mAnalysisSurface!!
            sessionSurfaces += surfaces.toList()
            createCaptureSession(sessionSurfaces, callback)
        }

    }

    /**
     * The executor posts each callback to mBackgroundHandler, keeping session callbacks on the
     * same thread as in the pre-API-28 path.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun createCaptureSessionWithSessionConfig(
        outputConfigs: List<OutputConfiguration>,
        callback: CameraCaptureSession.StateCallback,
    ) {
        mCameraDevice!!.createCaptureSession(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outputConfigs,
                Executor { mBackgroundHandler?.post(it) },
                callback
            ),
        )
    }

    /**
     * Pre-API-28 path using the deprecated surface-list overload with the background handler.
     */
    @Suppress("DEPRECATION")
    private fun createCaptureSession(
        surfaces: List<Surface>,
        callback: CameraCaptureSession.StateCallback,
    ) {
        mCameraDevice!!.createCaptureSession(surfaces, callback, mBackgroundHandler)
    }


    /**
     * Builds a request from the current mPreviewRequestBuilder, so changes written to it, such as
     * zoom, take effect here. Both failure kinds report the code "cameraAccess" through
     * onErrorCallback, and onSuccessCallback then does not run.
     */
    private fun refreshPreviewCaptureSession(
        onSuccessCallback: Runnable?,
        onErrorCallback: ErrorCallback
    ) {
        Log.i(TAG, "refreshPreviewCaptureSession")
        val captureSession = mCaptureSession
        // With no session yet, only onSuccessCallback runs. Settings already written to the
        // builder are applied when the next session is configured.
        if (captureSession == null) {
            Log.i(
                TAG,
                "refreshPreviewCaptureSession: captureSession not yet initialized, skipping preview capture session refresh."
            )
            onSuccessCallback?.run()
            return
        }
        try {
            if (!mPausedPreview) {
                val request = mPreviewRequestBuilder!!.build()
                captureSession.setRepeatingRequest(request, null, mBackgroundHandler)
            }
            onSuccessCallback?.run()
        } catch (e: IllegalStateException) {
            onErrorCallback.onError("cameraAccess", "Camera is closed: ${e.message}")
        } catch (e: CameraAccessException) {
            onErrorCallback.onError("cameraAccess", e.message!!)
        }
    }

    /**
     * Answers with the file path after stopping, or with null when nothing is recording. The
     * recorder is cleared from the analyzer in every outcome, so a failed stop doesn't block the
     * next recording.
     */
    fun stopVideoRecording(result: MethodChannel.Result) {
        val recorder = mAnalyzer.mRecorder
        if (recorder != null && recorder.isRecording) {
            try {
                Log.e(TAG, "stop recorder at ${recorder.path}")
                recorder.stop()
                result.success(recorder.path)
            } catch (e: Exception) {
                Log.e(TAG, "stop recorder failed: ${e.message}")
                result.error("stopVideoRecordingFailed", e.message, null)
            } finally {
                mAnalyzer.clearRecorder()
            }
        } else {
            result.success(null)
        }
    }

    /**
     * The session is closed quietly through CameraUtils and the field is nulled, so later calls do
     * nothing.
     */
    private fun closeCaptureSession() {
        if (mCaptureSession != null) {
            Log.i(TAG, "closeCaptureSession")
            CameraUtils.closeQuietly(mCaptureSession!!)
            mCaptureSession = null
        }
    }

    /**
     * Releases in order: session, device, analysis reader and listener, analyzer, hub, then the
     * background thread. The texture, analyzers, executor and scope stay until dispose().
     */
    fun close() {
        Log.i(TAG, "close")
        try {
            closeCaptureSession()
        } catch (_: Exception) {
        }

        if (mCameraDevice != null) {
            CameraUtils.closeQuietly(mCameraDevice!!)
            mCameraDevice = null
        }

        mAnalysisImageReader?.let {
            CameraUtils.closeQuietly(it)
            mAnalysisImageReader = null
        }

        mAnalysisListener?.let {
            CameraUtils.closeQuietly(it)
            mAnalysisListener = null
        }

        CameraUtils.closeQuietly(mAnalyzer)
        CameraUtils.closeQuietly(mAnalyzerHub)
        stopBackgroundThread()
    }

    /**
     * close() runs first so the camera stops producing frames before the texture and analyzers are
     * released; cancelling the scope last cancels any request still running in it.
     */
    fun dispose() {
        Log.i(TAG, "dispose")

        close()
        flutterTexture.release()
        mOrientationManager?.stop()

        mAnalysisExecutor.shutdown()

        mOcrEnAnalyzer.close()
        mPoseImageAnalyzer.close()
        mJumpAnalyzer.close()

        mScope.cancel()
    }


    /**
     * Returns early if a thread exists, so at most one background thread is kept.
     */
    private fun startBackgroundThread() {
        if (mBackgroundHandlerThread != null) {
            return
        }

        mBackgroundHandlerThread = HandlerThreadFactory.create("CameraBackground")
        try {
            mBackgroundHandlerThread!!.start()
        } catch (e: IllegalThreadStateException) {
            // Ignore exception in case the thread has already started.
        }
        mBackgroundHandler = HandlerFactory.create(mBackgroundHandlerThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets already-queued messages run, and join waits for them, unless this is a
        // camera callback on that thread itself, which would wait for itself.
        mBackgroundHandlerThread?.quitSafely()
        try {
            if (Thread.currentThread() !== mBackgroundHandlerThread) mBackgroundHandlerThread?.join()
        } catch (e: InterruptedException) {
            Log.e(TAG, e.message ?: "错误")
        }
        // Clearing both fields lets a later startBackgroundThread create a fresh thread.
        mBackgroundHandlerThread = null
        mBackgroundHandler = null
    }

    /**
     * Replaces the hub's config directly.
     */
    fun setConfig(config: AnalyzerConfig) {
        mAnalyzerHub.mConfig = config
    }

    fun getMaxZoomLevel(): Float {
        return mZoom.maximumZoomLevel
    }

    fun getMinZoomLevel(): Float {
        return mZoom.minimumZoomLevel
    }

    /**
     * Both bounds are allowed. With limits 1.0 to 8.0, 8.5 answers ZOOM_ERROR; 8.0 is stored.
     * Before any builder exists the value is only stored and is applied when the next session is
     * configured, and with no session yet the result succeeds at once.
     */
    fun setZoomLevel(result: MethodChannel.Result, zoom: Float) {
        val maxZoomLevel = mZoom.maximumZoomLevel
        val minZoomLevel = mZoom.minimumZoomLevel

        if (zoom > maxZoomLevel || zoom < minZoomLevel) {
            val errorMessage = String.format(
                Locale.ENGLISH,
                "Zoom level out of bounds (zoom level should be between %f and %f).",
                minZoomLevel,
                maxZoomLevel
            )
            result.error("ZOOM_ERROR", errorMessage, null)
            return
        }

        mZoom.value = zoom
        mPreviewRequestBuilder?.let {
            mZoom.updateBuilder(it)
        }
        refreshPreviewCaptureSession({
            result.success(null)
        }, { _, _ ->
            result.error("setZoomLevelFailed", "Could not set zoom level.", null)
        })
    }

    /**
     * Runs in mScope, and uncaught failures answer OCR_ERROR. If the frame is gone and a path
     * decodes to an image, that image is analyzed and reported under the asked ts; otherwise empty
     * outputs are returned with nts set to the ts of the frame the hub returned.
     */
    fun ocrEn(result: MethodChannel.Result, ts: Long, boxes: List<DetBoxInput>, path: String?) {
        mScope.launch(failure(result, "OCR_ERROR")) {
            val frame = mAnalyzerHub.resolveFrame(ts)
            // check whether the frame exists
            if (frame.ts != ts) {
                if (path != null) {
                    // first try to load image from file
                    val image = BitmapFactory.decodeFile(path)
                    if (image != null) {
                        Log.i(TAG, "[ocrEn] decode image from file: $path")
                        try {
                            doOcrEn(image, boxes, ts, result)
                        } finally {
                            image.recycle() //手动释放掉内存
                        }
                        return@launch
                    }
                }

                // return empty result
                messenger.finish(
                    result,
                    mapOf(
                        "ts" to ts,
                        "nts" to frame.ts, // next available ts
                        "outputs" to listOf<Any>(),
                    )
                )
                return@launch
            }

            // increase the rc
            frame.retain()

            try {
                doOcrEn(frame.bitmap, boxes, ts, result)
            } finally {
                frame.release()
            }
        }
    }

    /**
     * Converts each output to a map of tid and results, with points, label and score per box, and
     * reports nts equal to ts because this exact image was analyzed.
     */
    private suspend fun doOcrEn(
        image: Bitmap,
        boxes: List<DetBoxInput>,
        ts: Long,
        result: MethodChannel.Result
    ) {
        val outputs = mOcrEnAnalyzer.doOcrEn(image, boxes)
        val data = mapOf(
            "ts" to ts,
            "nts" to ts, // same ts
            "outputs" to outputs.map {
                mapOf(
                    "tid" to it.tid,
                    "results" to it.results.map { box ->
                        mapOf(
                            "points" to box.points.map { p ->
                                mapOf("x" to p.x, "y" to p.y)
                            },
                            "label" to box.label,
                            "score" to box.score,
                        )
                    },
                )
            },
        )
        messenger.finish(result, data)
    }

    /**
     * Same frame lookup and retain/release as ocrEn but with no file fallback; failures answer
     * COCO_POSE_ERROR.
     */
    fun detectPoses(result: MethodChannel.Result, ts: Long, boxes: List<DetBoxInput>) {
        mScope.launch(failure(result, "COCO_POSE_ERROR")) {
            val frame = mAnalyzerHub.resolveFrame(ts)
            // check whether the frame exists
            if (frame.ts != ts) {
                // return empty result
                messenger.finish(
                    result, mapOf(
                        "ts" to ts,
                        "nts" to frame.ts, // next available ts
                        "outputs" to listOf<Any>(),
                    )
                )
                return@launch
            }

            // increase the rc
            frame.retain()

            try {
                val outputs = mPoseImageAnalyzer.doDetectPoses(frame.bitmap, boxes)
                val data = mapOf(
                    "ts" to ts,
                    "nts" to frame.ts, // next available ts
                    "outputs" to outputs.map {
                        mapOf(
                            "tid" to it.tid,
                            "pose" to it.pose,
                        )
                    }
                )
                messenger.finish(result, data)
            } finally {
                // decrease the rc back
                frame.release()
            }
        }
    }

    /**
     * The file is resolved on the calling thread before launching, as in takePicture but with a
     * CROP prefix. With a null ts whatever frame the hub returns is used without checking its ts.
     */
    fun cropJumpArea(result: MethodChannel.Result, area: JumpArea, ts: Long?, path: String?) {
        val file = if (path.isNullOrEmpty()) {
            try {
                File.createTempFile("CROP", ".jpg", activity.cacheDir)
            } catch (e: IOException) {
                result.error("cannotCreateFile", e.message, null)
                return
            } catch (e: SecurityException) {
                result.error("cannotCreateFile", e.message, null)
                return
            }
        } else {
            // try to create dir
            val f = File(path)
            val parentDir = f.parentFile
            if (parentDir == null) {
                result.error("noParentDir", "file $path has no parent directory", null)
                return
            } else {
                try {
                    parentDir.mkdirs()
                } catch (e: IOException) {
                    result.error("cannotCreateFile", e.message, null)
                    return
                }
            }
            f
        }

        mScope.launch(failure(result, "cropJumpAreaFailed")) {
            val frame = mAnalyzerHub.resolveFrame(ts)
            // check whether the frame exists
            if (ts != null && ts != frame.ts) {
                result.error("frameNotExist", "frame with ts $ts not exist", null)
                return@launch
            }

            mJumpAnalyzer.cropJumpArea(result, frame, area, file, messenger)
        }
    }

    /**
     * Launched with no exception handler of its own; the result, the hub and the messenger are
     * passed on to JumpAnalyzer.measureJump.
     */
    fun measureJump(result: MethodChannel.Result, input: JumpMeasureInput) {
        mScope.launch {
            mJumpAnalyzer.measureJump(result, input, mAnalyzerHub, messenger)
        }
    }

    /** Answers a launch's uncaught failure, such as a box outside the frame, as an error. */
    private fun failure(result: MethodChannel.Result, code: String) =
        CoroutineExceptionHandler { _, e -> messenger.error(result, code, e.message, null) }

    /**
     * RATIO_4_3 and RATIO_16_9 are the values of mRatio; EXT_MODELS is matched against Build.MODEL
     * in open().
     */
    companion object {
        const val TAG = "PoseCamera"
        const val RATIO_4_3 = 0
        const val RATIO_16_9 = 1
        val EXT_MODELS = setOf("rk3588_s")
        /**
         * Height is the resolution and width its floored product with the ratio, made even: 360 at
         * 16:9 gives 640x360, 480 at 16:9 gives 853 then 852, and any unknown ratio falls back to
         * 4:3, so 480 gives 640x480.
         */
        fun toTargetSize(ratio: Int, resolution: Int): Size {
            val aspectRatio = when (ratio) {
                RATIO_16_9 -> {
                    16.0 / 9.0
                }
                else /* RATIO_4_3 */ -> {
                    4.0 / 3.0
                }
            }

            var width = (resolution * aspectRatio).toInt()

            // make even
            if (width % 2 == 1) {
                width -= 1
            }

            return Size(width, resolution)
        }
    }
}
