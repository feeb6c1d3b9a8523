/*
 * Checks libmykcv's image conversions, PNG file I/O, perspective crop and jump-measuring natives
 * on small synthetic pictures. Each expected pixel follows from how the picture was drawn. The
 * helpers img, at and bytes index pixels as (y*w+x)*channels+k in the direct buffer, so every
 * assertion traces back to a drawn value. scene and area give a grey floor with dark marks, and
 * the 200x100 jump crop starting at image (50, 50) with range 300.
 */
package com.beldavel.libs.mykcv

import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.CvJumpJni
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.motion.MotionFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

/** libmykcv's natives on pictures drawn here (all in the one Robolectric sandbox config). */
@RunWith(RobolectricTestRunner::class)
class MykCvNativeTest {
    // MotionFrame has no loader of its own.
    @Before
    fun load() = System.loadLibrary("mykcv")

    /**
     * Fills every channel byte from f(y, x, k). For the YUV types the row loop runs over shape[0],
     * and the tests below rely on that to reach the chroma bytes after the luma rows.
     */
    private fun img(h: Int, w: Int, type: CvImgType, f: (y: Int, x: Int, k: Int) -> Int): CvImg {
        val m = CvImg(h, w, type)
        val c = m.shape[2]
        for (y in 0 until m.shape[0]) for (x in 0 until w) for (k in 0 until c) {
            m.data.put((y * w + x) * c + k, f(y, x, k).toByte())
        }
        return m
    }

    /**
     * Unsigned byte at (y, x, k), in the same layout img writes.
     */
    private fun at(m: CvImg, y: Int, x: Int, k: Int = 0) = m.data.get((y * m.w + x) * m.shape[2] + k).toInt() and 0xFF

    /**
     * Copies the whole buffer through a duplicate, so the image's own position is left alone.
     */
    private fun bytes(m: CvImg) = ByteArray(m.data.capacity()).also { m.data.duplicate().apply { rewind() }.get(it) }

    /**
     * BGR order: channel 2 is red.
     */
    private fun isRed(m: CvImg, y: Int, x: Int) = at(m, y, x, 2) > 200 && at(m, y, x, 1) < 60 && at(m, y, x, 0) < 60

    // 200x300 grey picture with dark rectangles {x0, x1, y0, y1} (ends exclusive).
    private fun scene(vararg marks: IntArray) = img(200, 300, CvImgType.BGR) { y, x, _ ->
        if (marks.any { x in it[0] until it[1] && y in it[2] until it[3] }) 20 else 120
    }

    // Crop (200 wide, 100 high) of image columns 50..250, rows 50..150.
    private fun area(rtl: Boolean) = JumpArea(Quad2d(Rect2d(50f, 50f, 250f, 150f)), rtl, 300, 0)

    @Test
    fun conversionsKeepColours() {
        // RGBA (200, 45, 10) at x = 5 must come out as BGR (10, 45, 200).
        val bgr = img(4, 6, CvImgType.RGBA) { _, x, k -> intArrayOf(200, 40 + x, 10, 255)[k] }.toBGR()
        assertEquals(listOf(10, 45, 200), (0..2).map { at(bgr, 1, 5, it) })
        assertEquals(70, at(img(4, 6, CvImgType.GRAY) { _, _, _ -> 70 }.toBGR(), 2, 3, 1))
        assertArrayEquals(bytes(bgr), bytes(bgr.toBGR()))
        // Y 81, U 90, V 240 is red; swapped U and V would be blue.
        val nv21 = img(4, 6, CvImgType.NV21) { y, x, _ -> val i = y * 6 + x; if (i < 24) 81 else if (i % 2 == 0) 240 else 90 }
        // I420 keeps U (24..29) before V (30..35).
        val i420 = img(4, 6, CvImgType.I420) { y, x, _ -> val i = y * 6 + x; if (i < 24) 81 else if (i < 30) 90 else 240 }
        for (m in listOf(nv21, i420, nv21.toYV12(), i420.toYV12())) assertTrue(isRed(m.toBGR(), 3, 5))
        // toYV12 is refused for BGR input.
        assertThrows(IllegalArgumentException::class.java) { bgr.toYV12() }
    }

    @Test
    fun yuv420PlanesWithRowPaddingConvert() {
        // 4x6 picture, Y rows padded to 8; V,U interleaved (pixel stride 2) in rows of 8.
        val y = CvImg.allocateByteBuffer(32)
        // Each real luma byte is 60 + column + 10 × row, and the output must not contain the
        // padding byte 0xEE.
        for (i in 0 until 32) y.put(i, (if (i % 8 < 6) 60 + i % 8 + 10 * (i / 8) else 0xEE).toByte())
        val vu = CvImg.allocateByteBuffer(16)
        for (i in 0 until 16) vu.put(i, (if (i % 8 >= 6) 0xEE else if (i % 2 == 0) 240 else 90).toByte())
        // U starts one byte into the interleaved buffer, so both chroma planes read the same bytes
        // at pixel stride 2.
        val u = vu.duplicate().position(1).slice()
        // After the planes come height 4, width 6, luma row stride 8 and chroma row stride 8.
        val nv21 = MykCvJni.nativeYUV420ToNV21(y, 1, u, 2, vu, 2, 4, 6, 8, 8)
        assertEquals(CvImgType.NV21, nv21.type)
        // The 24 unpadded luma bytes come first, then 240, 90 repeated, with V before U for each
        // 2x2 block.
        assertEquals((0 until 24).map { 60 + it % 6 + 10 * (it / 6) } + List(12) { 240 - 150 * (it % 2) }, bytes(nv21).map { it.toInt() and 0xFF })
        val yv12 = MykCvJni.nativeYUV420ToYV12(y, 1, u, 2, vu, 2, 4, 6, 8, 8)
        // YV12 puts the 6 V bytes before the 6 U bytes.
        assertEquals(List(6) { 240 } + List(6) { 90 }, bytes(yv12).drop(24).map { it.toInt() and 0xFF })
        // Planar U and V of 3 bytes padded to rows of 4.
        val pu = ByteBuffer.allocateDirect(8).apply { for (i in 0 until 8) put(i, 90.toByte()) }
        val pv = ByteBuffer.allocateDirect(8).apply { for (i in 0 until 8) put(i, (if (i % 4 < 3) 240 else 0).toByte()) }
        // Planar chroma with pixel stride 1 and row stride 4 must give the same YV12 bytes.
        assertArrayEquals(bytes(yv12), bytes(MykCvJni.nativeYUV420ToYV12(y, 1, pu, 1, pv, 1, 4, 6, 8, 4)))
        val rgba = MykCvJni.nativeYUV420ToRGBA(y, 1, u, 2, vu, 2, 4, 6, 8, 8)
        assertEquals(CvImgType.RGBA, rgba.type)
        assertTrue(isRed(rgba.toBGR(), 3, 5))
    }

    @Test
    fun copyToAndWrapperChecks() {
        val a = img(3, 4, CvImgType.BGR) { y, x, k -> y + x + k }
        assertArrayEquals(bytes(a), bytes(a.copy()))
        // copyTo refuses a target of a different type or size.
        assertThrows(IllegalArgumentException::class.java) { a.copyTo(CvImg(3, 4, CvImgType.RGBA)) }
        assertThrows(IllegalArgumentException::class.java) { a.copyTo(CvImg(3, 5, CvImgType.BGR)) }
        val g = CvImg(3, 4, CvImgType.GRAY)
        assertThrows(IllegalArgumentException::class.java) { CvJumpJni.extractBg(g, g, false) }
        assertThrows(IllegalArgumentException::class.java) { CvJumpJni.extractBg(a, CvImg(3, 5, CvImgType.BGR), false) }
        // MotionFrame needs a colour source.
        assertThrows(IllegalArgumentException::class.java) { MotionFrame.create(g) }
        val frame = MotionFrame.create(a)
        // The hsv image carries the three-channel BGR tag.
        assertEquals(listOf(CvImgType.BGR, CvImgType.GRAY, CvImgType.BGR), listOf(frame.bgr.type, frame.gray.type, frame.hsv.type))
        assertArrayEquals(bytes(a), bytes(frame.bgr))
    }

    @Test
    fun imwriteThenImread() {
        val file = File.createTempFile("mykcv", ".png").apply { deleteOnExit() }
        val a = img(5, 7, CvImgType.BGR) { y, x, k -> 30 * k + 7 * y + x }
        MykCvJni.nativeImwrite(a, file.path)
        // PNG is lossless, so the bytes match exactly.
        assertArrayEquals(bytes(a), bytes(MykCvJni.nativeImread(file.path)))
        val rgba = img(5, 7, CvImgType.RGBA) { y, x, k -> 30 * k + 7 * y + x }
        MykCvJni.nativeImwrite(rgba, file.path)
        // RGBA is written as colour only, so it reads back equal to its BGR conversion.
        assertArrayEquals(bytes(rgba.toBGR()), bytes(MykCvJni.nativeImread(file.path)))
        // A missing file reads as null rather than throwing.
        assertNull(MykCvJni.nativeImread(file.path + ".missing"))
    }

    @Test
    fun axisAlignedQuadCropsExactly() {
        val src = img(60, 80, CvImgType.BGR) { y, x, k -> listOf(x, y, x + y)[k] }
        // Rect2d(10, 20, 50, 50) spans 40 columns and 30 rows starting at (10, 20).
        val crop = MykCvJni.nativePerspectiveTransform(src, Quad2d(Rect2d(10f, 20f, 50f, 50f)))
        assertEquals(listOf(30, 40, CvImgType.BGR), listOf(crop.h, crop.w, crop.type))
        // Crop pixel (y, x) equals source pixel (y + 20, x + 10), and every drawn channel value
        // stays below 256.
        for (y in 0 until 30) for (x in 0 until 40) for (k in 0..2) assertEquals(at(src, y + 20, x + 10, k), at(crop, y, x, k))
    }

    @Test
    fun extractBgTakesEachSideFromTheRightFrame() {
        val r1 = scene(intArrayOf(20, 40, 50, 150))
        val r2 = scene(intArrayOf(220, 240, 50, 150))
        val bg = CvJumpJni.extractBg(r1, r2, false)
        // Without rtl, each side comes from the frame where that side is empty, so both read grey
        // 120.
        assertEquals(listOf(120, 120), listOf(at(bg, 100, 30), at(bg, 100, 230)))
        // Take-off on the right: the right from r2, the left from r1.
        val flipped = CvJumpJni.extractBg(r1, r2, true)
        // With rtl, the marked side of each frame is taken, so both read the dark 20.
        assertEquals(listOf(20, 20), listOf(at(flipped, 100, 30), at(flipped, 100, 230)))
    }

    @Test
    fun footMarkGivesItsDistance() {
        val bg = MotionFrame.create(scene())
        val origin = scene(intArrayOf(150, 166, 90, 110)) // crop columns 100..115
        val info = CvJumpJni.measureJumpFoot(origin, bg, area(false))!!
        assertEquals(150f, info.origin.heel1.box.left, 0.5f)
        assertEquals(100f, info.crop.heel1.box.left, 0.5f)
        // Range 300 spreads over crop width 200, so the heel at crop column 100 gives 300 × 99 /
        // 200 = 148.5.
        assertEquals(300f * (100 - 1) / 200, info.distance, 1.5f)
        // Measured from the right, the mark's last column 115 leaves 200 − 115 − 1 = 84, which
        // gives 126.
        assertEquals(300f * (200 - 115 - 1) / 200, CvJumpJni.measureJumpFoot(origin, bg, area(true))!!.distance, 1.5f)
        // A picture with no mark against the background gives null.
        assertNull(CvJumpJni.measureJumpFoot(scene(), bg, area(false)))
    }

    @Test
    fun cropDetectionAndDrawingMarkTheirPixels() {
        val bg = MotionFrame.create(scene())
        val a = area(false)
        // Heels at crop columns 100.. and 105.. side by side, a toe mark ahead at 150..165.
        val origin = scene(intArrayOf(150, 166, 60, 80), intArrayOf(155, 171, 110, 130), intArrayOf(200, 216, 90, 105))
        val info = CvJumpJni.measureCropJumpFoot(origin, bg, a)!!
        // The lower heel ends at image row 129, which is crop row 79. The toe mark's last column
        // is 215, which is crop column 165.
        assertEquals(listOf(100f, 79f, 165f), listOf(info.heelX, info.heelY, info.toeX))
        assertNotNull(info.crop.heel2)

        val edge = CvJumpJni.detectJumpEdge(origin, bg)
        // In the edge image the mark's left border at (70, 150) is 255, while its interior at
        // column 158 and the empty floor are 0.
        assertEquals(listOf(CvImgType.GRAY, 255, 0, 0), listOf(edge.type, at(edge, 70, 150), at(edge, 70, 158), at(edge, 10, 10)))
        val heel = CvJumpJni.detectJumpHeel(origin, bg, a)
        // The heel mask has the crop's size, 100 × 200.
        assertEquals(listOf(100, 200), listOf(heel.h, heel.w))
        // Both heel marks are set in the mask, but the toe mark at crop (47, 157) is not.
        assertEquals(listOf(255, 255, 0), listOf(at(heel, 20, 107), at(heel, 70, 112), at(heel, 47, 157)))

        val crop = MykCvJni.nativePerspectiveTransform(origin, a.quad)
        CvJumpJni.drawJumpArea(crop, a, info.heelLine())
        assertTrue(isRed(crop, 40, 100)) // the heel line
        // Yellow in BGR.
        assertEquals(listOf(0, 255, 255), (0..2).map { at(crop, 5, 1, it) }) // the tick of distance 0
        CvJumpJni.drawJumpFootArc(crop, info.crop)
        assertEquals(listOf(0, 255, 0), (0..2).map { at(crop, 20, 100, it) }) // heel1's outline
    }
}
