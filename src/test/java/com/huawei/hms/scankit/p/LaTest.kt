/*
 * This test expects a fixed order in the log: with a handler on Ka, a message with obj
 * "MLKitCamera", then the frame, then a message with a null obj; without a handler, only the
 * frame.
 */
package com.huawei.hms.scankit.p

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.beldavel.app.sport_star_tv.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaTest {
    private val log = mutableListOf<Any?>()
    private val frame = byteArrayOf(1, 2, 3)
    private val callback = Aa.d { log += it }

    @Test
    fun handsTheFrameOnBetweenTheTwoMessages() {
        val owner = Ka()
        owner.b = object : Handler(Looper.getMainLooper()) {
            // Sending a message and sending it delayed both end in sendMessageAtTime, so this
            // override logs each message's what and obj before it is queued.
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
                log += msg.what to msg.obj
                return super.sendMessageAtTime(msg, uptimeMillis)
            }
        }
        La(owner, callback).onPreviewFrame(frame, null)
        assertEquals(listOf(
            R.integer.exo_media_button_opacity_percentage_enabled to "MLKitCamera",
            frame,
            com.beldavel.plugins.pose.R.integer.google_play_services_version to null), log)
    }

    @Test
    fun withoutHandlerOnlyTheFrameGoesOn() {
        La(Ka(), callback).onPreviewFrame(frame, null)
        assertEquals(listOf<Any?>(frame), log)
    }
}
