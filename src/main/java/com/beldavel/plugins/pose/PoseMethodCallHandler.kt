/*
 * Connects the Flutter method channel "plugins.beldavel.com/pose" to one PoseCamera instance.
 * onMethodCall switches on the method name and decodes and checks the arguments. It then either
 * answers directly or hands the Result to the camera, which replies later. 'create' asks for
 * permissions and builds the camera through createCamera, which stores it in the shared camera
 * field. Nearly every other method reads that field with camera!!, so 'create' must finish first.
 * handleException reports a CameraAccessException to Dart as an error and rethrows anything else.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpMeasureInput

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

/**
 * Routes calls on the "plugins.beldavel.com/pose" channel to a single PoseCamera. It registers itself
 * on construction, so building an instance is enough to start receiving calls.
 */
class PoseMethodCallHandler(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val cameraPermissions: CameraPermissions,
    private val permissionsRegistry: CameraPermissions.PermissionsRegistry,
    private val textureRegistry: TextureRegistry
) : MethodCallHandler {

    /**
     * Null until 'create' succeeds; a later 'create' replaces it after closing the previous
     * instance.
     */
    private var camera: PoseCamera? = null
    private val channel = MethodChannel(messenger, "plugins.beldavel.com/pose")

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "availableCameras" -> {
                try {
                    result.success(
                        CameraUtils.getAvailableCameras(
                            activity
                        )
                    )
                } catch (e: Exception) {
                    handleException(e, result)
                }
            }

            "config" -> {
                // A missing "config" map counts as empty, so each flag falls back to false;
                // {"pose": true} gives AnalyzerConfig(true, false, false).
                val config: Map<String, Any> = call.argument<Map<String, Any>>("config") ?: HashMap()
                val pose: Boolean = (config["pose"] ?: false) as Boolean
                val face: Boolean = (config["face"] ?: false) as Boolean
                val person: Boolean = (config["person"] ?: false) as Boolean
                val analyzerConfig = AnalyzerConfig(pose, face, person)
                // Throws if 'create' has not run, because setConfig is called on camera!!.
                camera!!.setConfig(analyzerConfig)
                result.success(null)
            }

            "create" -> {
                // Close the old camera if it's running and the user wants to create a new one
                camera?.close()
                // The Result is answered inside the permission callback, either with the new
                // camera or with the error code from the permission request.
                cameraPermissions.requestPermissions(
                    activity,
                    permissionsRegistry,
                    object : CameraPermissions.ResultCallback {
                        override fun onResult(errorCode: String?, errorDescription: String?) {
                            if (errorCode == null) {
                                try {
                                    createCamera(
                                        call,
                                        result
                                    )
                                } catch (e: Exception) {
                                    handleException(e, result)
                                }
                            } else {
                                result.error(errorCode, errorDescription, null)
                            }
                        }
                    })
            }

            "initialize" -> {
                // 'initialize' is the only camera method that checks the field and replies with
                // "cameraNotFound" instead of failing on a null camera.
                if (camera != null) {
                    try {
                        camera?.open()
                        result.success(null)
                    } catch (e: Exception) {
                        handleException(e, result)
                    }
                } else {
                    result.error(
                        "cameraNotFound",
                        "Camera not found. Please call the 'create' method before calling 'initialize'.",
                        null
                    )
                }
            }

            "takePicture" -> {
                val cropArray = call.argument<List<Number>>("crop")
                val maxSize = call.argument<Int>("maxSize")
                val ts = call.argument<Number>("ts")?.toLong()
                // Only a list of exactly four numbers becomes Rect(left, top, right, bottom); [0,
                // 0, 100, 50] gives a 100x50 crop, and any other length means no crop.
                val crop = if (cropArray != null && cropArray.size == 4) Rect(
                    cropArray[0].toInt(),
                    cropArray[1].toInt(),
                    cropArray[2].toInt(),
                    cropArray[3].toInt()
                ) else null
                val pathOverride = call.argument<String>("path")
                // maxSize, ts and path may each be null; PoseCamera receives them as given and
                // answers the Result itself.
                camera!!.takePicture(result, crop, maxSize, ts, pathOverride)
            }

            "prepareForVideoRecording" -> {
                // Replies success without touching the camera.
                result.success(null)
            }

            "startVideoRecording" -> {
                camera!!.startVideoRecording(result)
            }

            "stopVideoRecording" -> {
                camera!!.stopVideoRecording(result)
            }

            "detectPoses" -> {
                detectPoses(call, result)
            }

            "ocrEn" -> {
                ocrEn(call, result)
            }

            "cropJumpArea" -> {
                cropJumpArea(call, result)
            }

            "measureJump" -> {
                measureJump(call, result)
            }

            "dispose" -> {
                // Succeeds even when no camera exists.
                camera?.dispose()
                result.success(null)
            }

            "setZoomLevel" -> {
                // The argument must arrive as a Double; it is narrowed to Float for the camera.
                val zoom = call.argument<Double>("zoom")
                if (zoom == null) {
                    result.error(
                        "ZOOM_ERROR",
                        "setZoomLevel is called without specifying a zoom level.",
                        null
                    )
                    return
                }
                try {
                    camera!!.setZoomLevel(result, zoom.toFloat())
                } catch (e: Exception) {
                    handleException(e, result)
                }
            }

            "getMinZoomLevel" -> {
                try {
                    result.success(camera!!.getMinZoomLevel())
                } catch (e: Exception) {
                    handleException(e, result)
                }
            }

            "getMaxZoomLevel" -> {
                try {
                    result.success(camera!!.getMaxZoomLevel())
                } catch (e: Exception) {
                    handleException(e, result)
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Validates the timestamp and the flat box list, then hands them with an optional output path
     * to the camera, which answers the Result.
     */
    private fun ocrEn(call: MethodCall, result: Result) {
        val ts = call.argument<Number>("ts")?.toLong()
        val boxes = call.argument<List<Any>>("boxes")
        val path = call.argument<String>("path")
        if (ts == null) {
            result.error("OCR_ERROR", "ocrEn is called without specifying a ts.", null)
            return
        }
        // The list length must be a positive multiple of 5, so 10 values pass while 0 or 7 are
        // rejected; DetBoxInput.parse decides how the values are grouped.
        if (boxes == null || boxes.isEmpty() || boxes.size % 5 != 0) {
            result.error("OCR_ERROR", "ocrEn argument boxes is invalid", null)
            return
        }

        val detBoxList = DetBoxInput.parse(boxes)
        try {
            camera!!.ocrEn(result, ts, detBoxList, path)
        } catch (e: Exception) {
            handleException(e, result)
        }
    }

    /**
     * Same argument checks as ocrEn, with its own error code and no path.
     */
    private fun detectPoses(call: MethodCall, result: Result) {
        val ts = call.argument<Number>("ts")?.toLong()
        val boxes = call.argument<List<Any>>("boxes")
        if (ts == null) {
            result.error("COCO_POSE_ERROR", "detectPoses is called without specifying a ts.", null)
            return
        }
        if (boxes == null || boxes.isEmpty() || boxes.size % 5 != 0) {
            result.error("COCO_POSE_ERROR", "detectPoses argument boxes is invalid", null)
            return
        }

        // Parsing happens outside the try, so only failures raised by the camera call reach
        // handleException.
        val detBoxList = DetBoxInput.parse(boxes)
        try {
            camera!!.detectPoses(result, ts, detBoxList)
        } catch (e: Exception) {
            handleException(e, result)
        }
    }

    private fun cropJumpArea(call: MethodCall, result: Result) {
        val areaStr = call.argument<String>("area")
        if (areaStr.isNullOrEmpty()) {
            result.error("CROP_JUMP_AREA_ERROR", "cropJumpArea argument area is invalid", null)
            return
        }
        // The "area" string is JSON that Gson maps onto JumpArea; only null or empty is rejected
        // before parsing.
        val area = JSON.GSON.fromJson(areaStr, JumpArea::class.java)
        // ts and path are optional here and are passed on even when null.
        val ts = call.argument<Number>("ts")?.toLong()
        val path = call.argument<String>("path")
        camera!!.cropJumpArea(result, area, ts, path)
    }

    private fun measureJump(call: MethodCall, result: Result) {
        val input = call.argument<String>("input")
        if (input.isNullOrEmpty()) {
            result.error("MEASURE_JUMP_ERROR", "measureJump argument input is invalid", null)
            return
        }
        // The "input" JSON is parsed straight into JumpMeasureInput and sent to the camera, which
        // answers the Result.
        camera!!.measureJump(result, JSON.GSON.fromJson(input, JumpMeasureInput::class.java))
    }

    @Throws(CameraAccessException::class)
    fun createCamera(call: MethodCall, result: Result) {
        // cameraName is required; without it !! throws before any camera work begins.
        val cameraName = call.argument<String>("cameraName")!!
        // Defaults: ratio 0, analysis resolution 360 and analysis queue size 5 when Dart leaves
        // them out.
        val ratio = call.argument<Int>("ratio") ?: 0
        val resolution = call.argument<Int>("resolution") ?: 360  //ImageAnalysis Resolution
        val queueSize = call.argument<Int>("queueSize") ?: 5  //ImageAnalysis queueSize
        val cameraManager: CameraManager = CameraUtils.getCameraManager(activity)
        val characteristics = cameraManager.getCameraCharacteristics(cameraName)
        // The new surface texture id is used both as the DartMessenger id and as the "cameraId"
        // returned to Dart, so the events and the preview texture share one identifier.
        val surfaceTextureEntry = textureRegistry.createSurfaceTexture()
        // The DartMessenger gets a main-looper Handler for its messages to Dart.
        val dartMessenger = DartMessenger(
            messenger, surfaceTextureEntry.id(), Handler(
                Looper.getMainLooper()
            )
        )
        camera = PoseCamera(
            activity,
            dartMessenger,
            surfaceTextureEntry,
            cameraName,
            characteristics,
            ratio,
            cameraManager,
            resolution,
            queueSize
        )
        result.success(mapOf("cameraId" to surfaceTextureEntry.id()))
    }

    /**
     * Only CameraAccessException becomes a "CameraAccess" error with the exception message; every
     * other exception leaves the method call by being rethrown.
     */
    private fun handleException(exception: Exception, result: Result) {
        if (exception is CameraAccessException) {
            result.error("CameraAccess", exception.message, null)
            return
        }

        // CameraAccessException can not be cast to a RuntimeException.
        throw exception as RuntimeException
    }

    /**
     * Detaches this handler from the channel; PosePlugin calls it when the activity goes away.
     */
    fun stopListening() {
        channel.setMethodCallHandler(null)
    }
}
