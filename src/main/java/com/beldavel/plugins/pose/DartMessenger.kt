/*
 * Turns camera, detection and device-orientation results into calls on two Flutter method
 * channels: one named per camera id and one shared device channel. Each public send method builds
 * a map of numbers, strings and nested lists or maps, then passes it to send or sendDevice. Those
 * two post the invokeMethod call to the supplied handler rather than running it on the caller's
 * thread. finish and error answer pending Dart method calls through the same handler, so replies
 * and events posted from one thread enter the handler's queue in posting order. facesToFloats
 * packs faces into a flat float list for the face event.
 */
package com.beldavel.plugins.pose

import android.graphics.Rect
import android.os.Handler

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.pose.Pose
import com.beldavel.libs.nanodet.DetBox
import com.beldavel.plugins.pose.image.FrameMeta

import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class DartMessenger(messenger: BinaryMessenger, cameraId: Long, val handler: Handler) {
    /**
     * The channel name includes the camera id, so each camera instance has its own channel, and
     * its method names come from CameraEventType.
     */
    val channel: MethodChannel = MethodChannel(
        messenger, "plugins.beldavel.com/pose/camera$cameraId"
    )
    /**
     * The device channel name has no id, so every DartMessenger built on the same messenger uses
     * this one channel.
     */
    val deviceChannel: MethodChannel = MethodChannel(
        messenger, "plugins.beldavel.com/pose/device"
    )

    fun sendDeviceOrientationChangeEvent(
        orientation: PlatformChannel.DeviceOrientation
    ) {
        sendDevice(
            DeviceEventType.ORIENTATION_CHANGED,
            mapOf(
                "orientation" to CameraUtils.serializeDeviceOrientation(orientation)
            )
        )
    }


    fun sendCameraInitializedEvent(
        aspectRatio: Double,
        hasFlashUnit: Boolean,
        sensorOrientation: Int,
        naturalOrientation: PlatformChannel.DeviceOrientation,
        deviceOrientation: PlatformChannel.DeviceOrientation,
        facing: Int,
        width: Int,
        height: Int
    ) {
        send(
            CameraEventType.INITIALIZED,
            mapOf(
                "aspectRatio" to aspectRatio,
                "hasFlashUnit" to hasFlashUnit,
                "sensorOrientation" to sensorOrientation,
                "naturalOrientation" to CameraUtils.serializeDeviceOrientation(naturalOrientation),
                "deviceOrientation" to CameraUtils.serializeDeviceOrientation(deviceOrientation),
                "facing" to facing,
                "width" to width,
                "height" to height
            )
        )
    }

    fun sendCameraClosingEvent() {
        send(CameraEventType.CLOSING)
    }

    fun sendCameraErrorEvent(description: String) {
        send(
            CameraEventType.ERROR,
            mapOf("description" to description)
        )
    }

    /**
     * Pose, face and person events all carry the same FrameMeta fields plus the caller's latency
     * value; only the payload key and its encoding differ.
     */
    fun sendPoseEvent(pose: Pose, meta: FrameMeta, latency: Long) {
        send(
            CameraEventType.POSE,
            mapOf(
                "pose" to pose.toFloatList(),
                "width" to meta.width,
                "height" to meta.height,
                "rotate" to meta.rotate,
                "ts" to meta.ts,
                "latency" to latency
            )
        )
    }

    fun sendFaceEvent(faces: List<Face>, meta: FrameMeta, latency: Long) {
        send(
            CameraEventType.FACE,
            mapOf(
                "faces" to facesToFloats(faces),
                "width" to meta.width,
                "height" to meta.height,
                "rotate" to meta.rotate,
                "ts" to meta.ts,
                "latency" to latency
            )
        )
    }

    fun sendPersonEvent(persons: List<DetBox>, meta: FrameMeta, latency: Long) {
        // Each detection becomes a nested map with its box fields under box, so Dart gets a list
        // of maps rather than the flat float list used for faces; an empty persons list is sent as
        // an empty list.
        val list = persons.map { box ->
            mapOf(
                "box" to mapOf(
                    "x" to box.x,
                    "y" to box.y,
                    "w" to box.w,
                    "h" to box.h
                ),
                "label" to box.label,
                "score" to box.score
            )
        }
        send(
            CameraEventType.PERSON,
            mapOf(
                "persons" to list,
                "width" to meta.width,
                "height" to meta.height,
                "rotate" to meta.rotate,
                "ts" to meta.ts,
                "latency" to latency
            )
        )
    }

    private fun sendDevice(
        eventType: DeviceEventType,
        args: Map<String, Any> = HashMap()
    ) {
        // Posting makes the call asynchronous, so the caller returns at once and invokeMethod runs
        // later on the handler's looper thread; no result callback is passed, so any reply from
        // Dart is dropped.
        handler.post {
            deviceChannel.invokeMethod(eventType.method, args)
        }
    }

    private fun send(
        eventType: CameraEventType,
        args: Map<String, Any> = HashMap()
    ) {
        handler.post {
            channel.invokeMethod(eventType.method, args)
        }
    }

    /**
     * Completes a pending MethodChannel.Result on the handler's thread; a Flutter Result is
     * answered once, so a caller uses either finish or error for a given result, not both.
     */
    fun finish(result: MethodChannel.Result, payload: Any?) {
        handler.post {
            result.success(payload)
        }
    }

    fun error(
        result: MethodChannel.Result,
        errorCode: String, errorMessage: String?,
        errorDetails: Any?
    ) {
        handler.post {
            result.error(errorCode, errorMessage, errorDetails)
        }
    }

    companion object {
        /**
         * Flattens faces into 7 floats each: left, top, right, bottom,
         * head Euler angles X, Y, Z.
         */
        fun facesToFloats(faces: List<Face>): List<Float> {
            if (faces.isEmpty()) {
                return emptyList()
            }
            // The output has a fixed stride of 7: two faces give 14 floats, with the second face's
            // left edge at index 7 and its Z angle at index 13.
            val size = faces.size * 7
            val floats = Array(size) { 0f }
            var index = 0
            for (face in faces) {
                val offset = index * 7
                val boundingBox: Rect = face.boundingBox
                floats[offset] = boundingBox.left.toFloat()
                floats[offset + 1] = boundingBox.top.toFloat()
                floats[offset + 2] = boundingBox.right.toFloat()
                floats[offset + 3] = boundingBox.bottom.toFloat()
                floats[offset + 4] = face.headEulerAngleX
                floats[offset + 5] = face.headEulerAngleY
                floats[offset + 6] = face.headEulerAngleZ
                index++
            }
            // asList wraps the boxed Float array as a fixed-size list for the channel codec.
            return floats.asList()
        }
    }


    enum class CameraEventType(val method: String) {
        ERROR("error"),
        CLOSING("camera_closing"),
        INITIALIZED("initialized"),
        POSE("pose"),
        FACE("face"),
        PERSON("person")
    }

    enum class DeviceEventType(val method: String) {
        ORIENTATION_CHANGED("orientation_changed")
    }


}
