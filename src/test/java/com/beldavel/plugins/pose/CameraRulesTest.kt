/*
 * Pins down small rules of the camera code. These are picking a preview size, zoom bounds from
 * camera characteristics and parsing detection boxes from mixed numbers. They also cover the UI
 * orientation from the display rotation and target sizes from a ratio and a height.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import com.beldavel.plugins.pose.feature.ZoomLevelFeature
import com.beldavel.plugins.pose.model.DetBoxInput
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.LocalBinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    @Test
    fun chooseSizePrefersTheRatioThenTheSmallestLargeEnough() {
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(800, 600))
        val target = Size(640, 360)
        // 640×360 is 16:9. Both 16:9 sizes are large enough, and 1280×720 is the smaller.
        assertEquals(Size(1280, 720), CameraUtils.chooseSize(sizes, target))
        // No 16:9 size reaches 3840×2160, and 1920×1080 is the biggest one.
        assertEquals(Size(1920, 1080), CameraUtils.chooseSize(sizes, Size(3840, 2160)))
        // 480×360 is 4:3, and 640×480 is the smallest 4:3 size covering it, ahead of 800×600.
        assertEquals(Size(640, 480), CameraUtils.chooseSize(sizes, Size(480, 360)))
        // No 1:1 candidate: closest ratio (4:3), then closest area.
        assertEquals(Size(320, 240), CameraUtils.chooseSize(sizes, Size(300, 300)))
        // An empty candidate list gives null.
        assertNull(CameraUtils.chooseSize(emptyList(), target))
    }

    @Test
    fun zoomBoundsComeFromTheCharacteristics() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val plain = ZoomLevelFeature(chars)
        assertEquals(1f, plain.minimumZoomLevel)
        // Without SCALER_AVAILABLE_MAX_DIGITAL_ZOOM set, both bounds are 1.
        assertEquals(1f, plain.maximumZoomLevel)
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        val zoom = ZoomLevelFeature(chars)
        assertEquals(4f, zoom.maximumZoomLevel)
        // Zoom starts at the minimum.
        assertEquals(zoom.minimumZoomLevel, zoom.value)
    }

    @Test
    fun detBoxInputParsesAnyNumbers() {
        // Each box takes five numbers: tid, then left, top, right, bottom. Int, Long and Double
        // values are all accepted.
        val boxes = DetBoxInput.parse(listOf(7, 0L, 2, 10L, 20.0, 8, 1, 1, 3, 3))
        assertEquals(listOf(7, 8), boxes.map { it.tid })
        assertEquals(Rect(0, 2, 10, 20), boxes[0].crop)
    }

    @Test
    fun portraitTurnedFromALandscapeNaturalDevice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = DeviceOrientationManager(activity, DartMessenger(LocalBinaryMessenger(), 0, Handler(Looper.getMainLooper())))
        shadowOf(activity.display).setRotation(Surface.ROTATION_90)
        assertEquals(PlatformChannel.DeviceOrientation.PORTRAIT_UP, manager.getUIOrientation())
        shadowOf(activity.display).setRotation(Surface.ROTATION_270)
        assertEquals(PlatformChannel.DeviceOrientation.PORTRAIT_DOWN, manager.getUIOrientation())
    }

    @Test
    fun toTargetSizeKeepsTheHeightAndAnEvenWidth() {
        // 480 × 16 / 9 = 853.3, which comes out as the even 852, while 720 gives exactly 1280.
        assertEquals(Size(852, 480), PoseCamera.toTargetSize(PoseCamera.RATIO_16_9, 480))
        assertEquals(Size(1280, 720), PoseCamera.toTargetSize(PoseCamera.RATIO_16_9, 720))
        assertEquals(Size(480, 360), PoseCamera.toTargetSize(PoseCamera.RATIO_4_3, 360))
    }
}
