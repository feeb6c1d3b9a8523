/*
 * Camera helpers for the pose plug-in: listing cameras as maps for Dart, naming device
 * orientations, picking an output size and closing without throwing.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import kotlin.math.abs

object CameraUtils {
    fun getCameraManager(context: Context): CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun getAvailableCameras(activity: Activity): List<Map<String, Any>> {
        val manager = getCameraManager(activity)
        // Each camera becomes its id, a lens facing where anything but front or back is
        // "external", and a sensor orientation that is 0 when unreported.
        return manager.cameraIdList.map { id ->
            val chars = manager.getCameraCharacteristics(id)
            mapOf(
                "name" to id,
                "lensFacing" to when (chars.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    else -> "external"
                },
                "sensorOrientation" to (chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
            )
        }
    }

    fun serializeDeviceOrientation(orientation: PlatformChannel.DeviceOrientation): String =
        when (orientation) {
            PlatformChannel.DeviceOrientation.PORTRAIT_UP -> "portraitUp"
            PlatformChannel.DeviceOrientation.PORTRAIT_DOWN -> "portraitDown"
            PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT -> "landscapeLeft"
            PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT -> "landscapeRight"
        }

    /**
     * Among the candidates with the target's aspect ratio, the smallest at least as large as the
     * target, else the largest; with none of that ratio, the closest in ratio, then in area.
     */
    fun chooseSize(candidates: Collection<Size>, target: Size): Size? {
        val area = { s: Size -> s.width.toLong() * s.height }
        // For a 1280x720 target, 1280x720 and 1920x1080 both match the ratio within 0.01 and are
        // large enough, so 1280x720, the smaller, wins; for a 2000x1125 target neither is large
        // enough, so 1920x1080, the largest, is returned.
        val sameRatio = candidates.filter { abs(it.aspectRatio - target.aspectRatio) <= 0.01 }
        if (sameRatio.isNotEmpty()) {
            return sameRatio.filter { it.width >= target.width && it.height >= target.height }
                .minByOrNull(area) ?: sameRatio.maxByOrNull(area)
        }
        // Returns null only when there are no candidates.
        return candidates.minWithOrNull(
            compareBy({ abs(it.aspectRatio - target.aspectRatio) }, { abs(area(it) - area(target)) })
        )
    }

    fun closeQuietly(closeable: AutoCloseable?) {
        try {
            // Null does nothing, and any exception from close is dropped.
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
