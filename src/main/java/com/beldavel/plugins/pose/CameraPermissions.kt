/*
 * Requests camera and microphone permission and reports one outcome per request through a
 * callback. requestPermissions answers at once when another request is pending or both permissions
 * are already held. Otherwise it stores the callback, adds the shared listener to the registry the
 * first time that registry is seen, and asks the activity. The listener clears the pending
 * callback before reporting, and a camera denial is reported ahead of an audio denial.
 */
package com.beldavel.plugins.pose

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.flutter.plugin.common.PluginRegistry

/**
 * Asks for the camera and the microphone (the recorder records sound). One request at a time; the
 * answer comes from the listener registered once in each registry this is given.
 */
class CameraPermissions {
    interface PermissionsRegistry {
        fun addListener(listener: PluginRegistry.RequestPermissionsResultListener)
    }

    interface ResultCallback {
        fun onResult(errorCode: String?, errorDescription: String?)
    }

    private var pending: ResultCallback? = null
    private val registries = mutableSetOf<PermissionsRegistry>()

    private val listener = PluginRegistry.RequestPermissionsResultListener { requestCode, permissions, grantResults ->
        if (requestCode != REQUEST_CODE) return@RequestPermissionsResultListener false
        // Returning false leaves results that arrive with no request pending to other listeners.
        val callback = pending ?: return@RequestPermissionsResultListener false
        pending = null
        fun granted(name: String) =
            grantResults.getOrNull(permissions.indexOf(name)) == PackageManager.PERMISSION_GRANTED
        when {
            !granted(Manifest.permission.CAMERA) ->
                callback.onResult("CameraAccessDenied", "Camera access permission was denied.")
            !granted(Manifest.permission.RECORD_AUDIO) ->
                callback.onResult("AudioAccessDenied", "Audio access permission was denied.")
            else -> callback.onResult(null, null)
        }
        true
    }

    fun requestPermissions(
        activity: Activity,
        permissionsRegistry: PermissionsRegistry,
        callback: ResultCallback
    ) {
        if (pending != null) {
            callback.onResult("CameraPermissionsRequestOngoing", "Another request is ongoing and multiple requests cannot be handled at once.")
            return
        }
        if (PERMISSIONS.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(null, null)
            return
        }
        // The set keeps one listener per registry, so later requests don't get their result
        // delivered twice.
        if (registries.add(permissionsRegistry)) {
            permissionsRegistry.addListener(listener)
        }
        pending = callback
        activity.requestPermissions(PERMISSIONS, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 9796
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
