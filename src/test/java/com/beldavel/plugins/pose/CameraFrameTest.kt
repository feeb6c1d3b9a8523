/*
 * Checks reference counting in CameraFrameQueue and ThrottleCameraFrameListener. The test uses 2×2
 * frames that start with the test's one reference.
 */
package com.beldavel.plugins.pose

import android.graphics.Bitmap
import com.beldavel.plugins.pose.image.CameraFrame
import com.beldavel.plugins.pose.image.CameraFrameQueue
import com.beldavel.plugins.pose.image.FrameMeta
import com.beldavel.plugins.pose.image.RawCameraFrame
import com.beldavel.plugins.pose.image.ThrottleCameraFrameListener
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraFrameTest {
    private fun frame(ts: Long) =
        RawCameraFrame(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), FrameMeta(ts, 0, 2, 2))

    @Test
    fun queueKeepsTheNewestAndHoldsOneReferenceEach() {
        val queue = CameraFrameQueue(2)
        val frames = listOf(frame(10), frame(20), frame(30))
        frames.forEach { queue.add(it) }
        // With capacity 2, adding 30 evicts 10, which drops back to the creator's reference.
        assertEquals(listOf(1, 2, 2), frames.map { it.refCnt() })
        assertSame(frames[2], queue.resolve(null))
        // resolve gives the earliest kept frame not older than ts, so 15 gives 20 and 25 gives 30.
        assertSame(frames[1], queue.resolve(15))
        assertSame(frames[2], queue.resolve(25))
        // 5 is older than every kept frame, so the earliest kept frame, 20, comes back.
        assertSame(frames[1], queue.resolve(5))
        queue.dispose()
        // dispose releases the queue's references.
        assertEquals(listOf(1, 1, 1), frames.map { it.refCnt() })
    }

    @Test
    fun throttleCachesTheNewestWhileBusyAndDropsStaleFrames() {
        val gate = CountDownLatch(1)
        val done = CountDownLatch(2)
        val handled = Collections.synchronizedList(mutableListOf<Long>())
        val throttle = ThrottleCameraFrameListener { f: CameraFrame ->
            handled += f.ts
            gate.await(5, TimeUnit.SECONDS)
            done.countDown()
        }
        val frames = listOf(frame(1), frame(2), frame(3), frame(1))
        // Frame 1 runs at once and blocks on the gate. Frame 2 waits cached until 3 replaces it,
        // and the repeated 1 is older than 3.
        frames.forEach { throttle.onFrame(it) }
        // Frame 2 was replaced by 3 and frame 1's repeat was stale: both are back to the creator's reference.
        assertEquals(1, frames[1].refCnt())
        assertEquals(1, frames[3].refCnt())
        gate.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Once the gate opens, the cached 3 runs, so two frames are handled in all.
        assertEquals(listOf(1L, 3L), handled)
        val deadline = System.currentTimeMillis() + 5000
        // done drops inside the handler, so the frames' releases may land after it; poll for up to
        // 5 s.
        while (frames.any { it.refCnt() != 1 } && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertEquals(listOf(1, 1, 1, 1), frames.map { it.refCnt() })
        throttle.close()
    }
}
