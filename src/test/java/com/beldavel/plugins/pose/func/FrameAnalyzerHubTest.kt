/*
 * Frames are fed to FrameAnalyzerHub from a worker thread while the test thread pumps the
 * Robolectric main looper, so messages posted there reach the LocalBinaryMessenger listener. Every
 * generated frame is tracked, and after each test, once the hub is closed, it must be at reference
 * count 0 with a recycled bitmap. The tests check which frames the hub keeps, which analysers fire
 * for each config, how a capture takes one frame, how frames are found by ts, and what suspending
 * and cancelling do.
 */
package com.beldavel.plugins.pose.func

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import com.beldavel.plugins.pose.AnalyzerConfig
import com.beldavel.plugins.pose.DartMessenger
import com.beldavel.plugins.pose.image.FrameMeta
import com.beldavel.plugins.pose.image.RawCameraFrame
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FrameAnalyzerHubTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val host = LocalBinaryMessenger()
    private val events = mutableListOf<String>()
    /**
     * The listener below keeps only the camera1 channel, so the events this messenger sends
     * through the main-looper Handler reach events only when the looper is idled.
     */
    private val messenger = DartMessenger(host, 1, Handler(Looper.getMainLooper()))
    private val hub = FrameAnalyzerHub(activity, 2)
    private val frames = mutableListOf<RawCameraFrame>()

    init {
        host.eventListener = { channel, method, _ ->
            if (channel == "plugins.beldavel.com/pose/camera1") events.add(method)
        }
    }

    /** Records every answer a request gives. */
    private class Answer : MethodChannel.Result {
        val calls = mutableListOf<Any?>()
        override fun success(result: Any?) { calls.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { calls.add(errorCode) }
        override fun notImplemented() { calls.add("notImplemented") }
    }

    /** A dark figure on a white background, [size] pixels square. */
    private fun frame(ts: Long, size: Int = 64): RawCameraFrame {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        Canvas(bitmap).drawRect(size * 3 / 8f, size / 8f, size * 5 / 8f, size * 7 / 8f, Paint().apply { color = Color.BLACK })
        return RawCameraFrame(bitmap, FrameMeta(ts, 0, size, size)).also { frames.add(it) }
    }

    private fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Once done() is true, the looper is idled once more so that work posted in the last
            // round runs before the asserts. The 1000 rounds of 5 ms bound the wait to about five
            // seconds.
            if (done()) return shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /** Feeds a frame as the analysis thread does (the hub blocks), then drops the caller's reference. */
    private fun feed(frame: RawCameraFrame) {
        // Joining the thread would leave the main looper unpumped while analyze runs, so idleUntil
        // waits on the thread instead.
        val t = thread { hub.analyze(frame, messenger) }
        idleUntil { !t.isAlive }
        // After this release, the refCnt the tests see is the hub's own hold.
        frame.release()
    }

    private fun take(answer: Answer, file: File) =
        TakePictureRequest(answer, file, null, null, null, messenger, CoroutineScope(Dispatchers.Default))

    @After
    fun noFrameLeaked() {
        hub.close()
        frames.forEach {
            assertEquals(0, it.refCnt())
            assertTrue(it.bitmap.isRecycled)
        }
    }

    @Test
    fun queueKeepsLatestFramesAndReleasesTheRest() {
        val (f1, f2, f3) = listOf(frame(1), frame(2), frame(3))
        listOf(f1, f2, f3).forEach { feed(it) }
        // The hub was built with 2, so the oldest of the three frames is released and recycled,
        // and the two latest are held once each.
        assertEquals(listOf(0, 1, 1), listOf(f1, f2, f3).map { it.refCnt() })
        assertTrue(f1.bitmap.isRecycled)
    }

    @Test
    fun configSwitchesEachAnalyser() {
        val cases = listOf(
            AnalyzerConfig(pose = true, face = false, person = false) to setOf("pose"),
            AnalyzerConfig(pose = false, face = true, person = false) to setOf("face"),
            AnalyzerConfig(pose = false, face = false, person = true) to setOf("person"),
            AnalyzerConfig(pose = true, face = true, person = true) to setOf("pose", "face", "person"),
            AnalyzerConfig(pose = false, face = false, person = false) to emptySet()
        )
        cases.forEachIndexed { i, (config, expected) ->
            hub.mConfig = config
            events.clear()
            feed(frame(i + 1L))
            assertEquals(expected, events.toSet())
            // Comparing the count as well catches an analyser that sends its event more than once
            // for a frame.
            assertEquals(expected.size, events.size)
        }
    }

    @Test
    fun captureTakesTheNextFrameOnce() {
        val answer = Answer()
        val file = File(activity.cacheDir, "capture.jpg")
        hub.setCapture(take(answer, file))
        feed(frame(1, 48))
        feed(frame(2, 32))
        // The check waits for refCnt to be at most 1, so the capture has given back its hold. The
        // file is 48 wide, so the capture took the first frame fed after setCapture, not the
        // 32-pixel one.
        idleUntil { answer.calls.isNotEmpty() && frames.all { it.refCnt() <= 1 } }
        assertEquals(listOf<Any?>(file.absolutePath), answer.calls)
        assertEquals(48, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun resolveFrameAndGetFrame() {
        assertNull(hub.getFrame(10))
        try {
            hub.resolveFrame(null)
            fail("no frame yet")
        } catch (_: NoSuchElementException) {
        }
        feed(frame(10))
        feed(frame(20))
        // With 10 and 20 kept, null and 15 both give 20 and 5 gives 10, while getFrame matches
        // only an exact ts.
        assertEquals(20L, hub.resolveFrame(null).ts)
        assertEquals(20L, hub.resolveFrame(15).ts)
        assertEquals(10L, hub.resolveFrame(5).ts)
        assertEquals(10L, hub.getFrame(10)?.ts)
        assertNull(hub.getFrame(15))
    }

    @Test
    fun suspendedHubKeepsItsFrames() {
        feed(frame(1))
        feed(frame(2))
        hub.doSuspend()
        feed(frame(3))
        // While the hub is suspended it keeps its two frames and not frame 3. After it resumes,
        // frame 4 is kept and frame 1 is gone.
        assertEquals(listOf(1L, 2L), listOf(1L, 2L).mapNotNull { hub.getFrame(it)?.ts })
        assertNull(hub.getFrame(3))
        hub.doResume()
        feed(frame(4))
        assertNull(hub.getFrame(1))
        assertEquals(4L, hub.getFrame(4)?.ts)
    }

    @Test
    fun newCaptureOrCloseCancelsTheWaitingOne() {
        val (first, second) = listOf(Answer(), Answer())
        hub.setCapture(take(first, File(activity.cacheDir, "a.jpg")))
        hub.setCapture(take(second, File(activity.cacheDir, "b.jpg")))
        hub.close()
        // The second setCapture answers the first with captureCancel, and close answers the second
        // the same way.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>("captureCancel"), first.calls)
        assertEquals(listOf<Any?>("captureCancel"), second.calls)
    }
}
