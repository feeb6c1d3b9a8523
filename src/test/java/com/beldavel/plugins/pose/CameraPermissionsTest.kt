/*
 * Checks CameraPermissions against a Robolectric activity. The registry only collects result
 * listeners, and the callback records each (errorCode, errorDescription) pair; null to null means
 * granted.
 */
package com.beldavel.plugins.pose

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraPermissionsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    private val registry = object : CameraPermissions.PermissionsRegistry {
        override fun addListener(listener: PluginRegistry.RequestPermissionsResultListener) {
            listeners += listener
        }
    }
    private val results = mutableListOf<Pair<String?, String?>>()
    private val callback = object : CameraPermissions.ResultCallback {
        override fun onResult(errorCode: String?, errorDescription: String?) {
            results += errorCode to errorDescription
        }
    }

    /** Asks with nothing granted, then answers with the given grants (camera, microphone). */
    private fun askAndAnswer(permissions: CameraPermissions, camera: Int, audio: Int): Boolean {
        // Denying both makes the plug-in ask instead of answering at once.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        permissions.requestPermissions(activity, registry, callback)
        val request = shadowOf(activity).lastRequestedPermission
        // Nothing is answered until the result arrives.
        assertTrue(results.isEmpty())
        // Grants follow the order of the requested names, and any name other than CAMERA gets the
        // audio grant.
        val grants = request.requestedPermissions.map {
            if (it == Manifest.permission.CAMERA) camera else audio
        }.toIntArray()
        // single() also checks that exactly one listener was registered.
        return listeners.single().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
    }

    @Test
    fun grantedAnswersAtOnceWithoutAsking() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        CameraPermissions().requestPermissions(activity, registry, callback)
        assertEquals(listOf<Pair<String?, String?>>(null to null), results)
        // When already granted, no listener is registered.
        assertTrue(listeners.isEmpty())
    }

    @Test
    fun grantedByTheUserAnswersNull() {
        // true means the listener took the result as its own.
        assertTrue(askAndAnswer(CameraPermissions(), PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf<Pair<String?, String?>>(null to null), results)
    }

    @Test
    fun deniedCamera() {
        askAndAnswer(CameraPermissions(), PERMISSION_DENIED, PERMISSION_GRANTED)
        // Camera denied with audio granted reports the camera code.
        assertEquals("CameraAccessDenied", results.single().first)
    }

    @Test
    fun deniedMicrophone() {
        askAndAnswer(CameraPermissions(), PERMISSION_GRANTED, PERMISSION_DENIED)
        // Camera granted with audio denied reports the audio code.
        assertEquals("AudioAccessDenied", results.single().first)
    }

    @Test
    fun secondRequestInFlightIsRefusedAndOtherCodesIgnored() {
        val permissions = CameraPermissions()
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        permissions.requestPermissions(activity, registry, callback)
        permissions.requestPermissions(activity, registry, callback)
        // The second call is refused at once while the first is unanswered.
        assertEquals("CameraPermissionsRequestOngoing", results.single().first)
        // A result under request code 1 is not taken: it returns false and adds no entry to
        // results.
        assertFalse(listeners.single().onRequestPermissionsResult(1, arrayOf(), intArrayOf()))
        assertEquals(1, results.size)
        // Once answered, a new request asks again through the same listener.
        val request = shadowOf(activity).lastRequestedPermission
        // Empty grants count as the camera being denied.
        listeners.single().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf())
        assertEquals("CameraAccessDenied", results[1].first)
        permissions.requestPermissions(activity, registry, callback)
        // The new request asks rather than answering, so results stay at 2.
        assertEquals(2, results.size)
        // The listener added by the first request is reused, not added again.
        assertEquals(1, listeners.size)
    }
}
