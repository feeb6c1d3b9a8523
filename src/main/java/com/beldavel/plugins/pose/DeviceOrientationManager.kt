/*
 * Tracks the activity's UI orientation, reports changes over DartMessenger's device channel, and
 * computes the display and camera rotation values. start registers a receiver for configuration
 * changes and runs it once right away. Each run reads the current orientation, sends it only when
 * it differs from lastOrientation, and then stores it. stop unregisters the receiver, and both
 * start and stop do nothing when the receiver is already in that state. All orientation reads go
 * through getDisplay, and each caller treats a missing display as rotation 0.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager

import io.flutter.embedding.engine.systemchannels.PlatformChannel

class DeviceOrientationManager(
    val activity: Activity,
    val messenger: DartMessenger,
    val isFrontFacing: Boolean = false,
    val sensorOrientation: Int = 0
) {
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Starts null, so the first handled orientation always counts as new and is sent.
     */
    var lastOrientation: PlatformChannel.DeviceOrientation? = null

    fun start() {
        if (broadcastReceiver != null) {
            return
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                handleUIOrientationChange()
            }
        }

        activity.registerReceiver(broadcastReceiver, orientationIntentFilter)

        // Calling onReceive directly with a null intent sends the current orientation at once
        // instead of waiting for the first configuration change; the handler never reads the
        // intent.
        broadcastReceiver!!.onReceive(activity, null)
    }

    fun stop() {
        if (broadcastReceiver == null) {
            return
        }

        activity.unregisterReceiver(broadcastReceiver)
        // Clearing the field lets a later start register a fresh receiver.
        broadcastReceiver = null
    }

    private fun handleUIOrientationChange() {
        val orientation: PlatformChannel.DeviceOrientation = getUIOrientation()
        handleOrientationChange(orientation, lastOrientation, messenger)
        lastOrientation = orientation
    }

    private fun handleOrientationChange(
        newOrientation: PlatformChannel.DeviceOrientation,
        previousOrientation: PlatformChannel.DeviceOrientation?,
        messenger: DartMessenger
    ) {
        // Broadcasts that leave the orientation unchanged send nothing.
        if (newOrientation != previousOrientation) {
            messenger.sendDeviceOrientationChangeEvent(newOrientation)
        }
    }

    fun getUIOrientation(): PlatformChannel.DeviceOrientation {
        val rotation = getDisplay()?.rotation ?: 0

        val orientation = activity.resources.configuration.orientation

        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> return when (rotation) {
                // In portrait, ROTATION_0 and ROTATION_90 count as up, while 180 and 270 count as
                // down, as in landscape below.
                Surface.ROTATION_0, Surface.ROTATION_90 -> PlatformChannel.DeviceOrientation.PORTRAIT_UP
                else -> PlatformChannel.DeviceOrientation.PORTRAIT_DOWN
            }

            Configuration.ORIENTATION_LANDSCAPE -> return when (rotation) {
                Surface.ROTATION_0, Surface.ROTATION_90 -> PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT
                else -> PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT
            }

            Configuration.ORIENTATION_SQUARE, Configuration.ORIENTATION_UNDEFINED -> return PlatformChannel.DeviceOrientation.PORTRAIT_UP
            else -> return PlatformChannel.DeviceOrientation.PORTRAIT_UP
        }
    }

    val naturalOrientation: PlatformChannel.DeviceOrientation
        get() {
            val rotation = getDisplay()?.rotation ?: 0

            val orientation = activity.resources.configuration.orientation

            when (orientation) {
                // Portrait at rotation 0 or 180 means the natural orientation is portrait, and at
                // 90 or 270 it is landscape; the landscape branch mirrors this, so for example
                // landscape at rotation 90 yields PORTRAIT_UP.
                Configuration.ORIENTATION_PORTRAIT -> return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) PlatformChannel.DeviceOrientation.PORTRAIT_UP
                else PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT

                Configuration.ORIENTATION_LANDSCAPE -> return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT
                else PlatformChannel.DeviceOrientation.PORTRAIT_UP

                // Square, undefined and any other value default to PORTRAIT_UP, here and in
                // getUIOrientation.
                Configuration.ORIENTATION_SQUARE, Configuration.ORIENTATION_UNDEFINED -> return PlatformChannel.DeviceOrientation.PORTRAIT_UP
                else -> return PlatformChannel.DeviceOrientation.PORTRAIT_UP
            }
        }

    fun getDisplayRotation(): Int {
        val rotation = getDisplay()?.rotation ?: 0
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> {}
        }
        // Combines sensor orientation and display rotation in degrees, adding them for a
        // front-facing camera and subtracting for a back camera, with the +360 keeping the result
        // non-negative: a front sensor at 270 with display 90 gives 0, and a back sensor at 90
        // with display 270 gives 180.
        return if (isFrontFacing)
            (sensorOrientation + degrees) % 360
        else
            (sensorOrientation - degrees + 360) % 360
    }

    fun getDisplay(): Display? {
        // Activity.display is available from API 30; older versions use the WindowManager's
        // deprecated default display.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
    }

    companion object {
        private val orientationIntentFilter: IntentFilter =
            IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
    }
}
