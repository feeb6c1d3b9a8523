/*
 * Tests asset copying and JumpArea JSON with Robolectric's application context. Files are copied
 * into a temporary folder made per test instance.
 */
package com.beldavel.libs.mykcv.util

import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.libs.mykcv.geometry.Quad2d
import com.beldavel.libs.mykcv.jump.JumpArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AssetsUtilsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance per test, so each test writes to its own folder.
     */
    private val dir = Files.createTempDirectory("assets").toFile()

    @Test
    fun copiesAFile() {
        AssetsUtils.copyFileFromAssets(ctx, "copy/a.txt", "$dir/a.txt")
        assertEquals("first\n", File(dir, "a.txt").readText())
    }

    // Robolectric lists "copy" as [a.txt, sub/b.txt] (whole paths, not the folder "sub"), so the
    // sub-folder comes through the file branch here rather than the recursion.
    @Test
    fun copiesADirectoryIntoNewFolders() {
        // Neither x nor y exists yet, so the copy must create both.
        AssetsUtils.copyDirectoryFromAssets(ctx, "copy", "$dir/x/y")
        assertEquals("first\n", File(dir, "x/y/a.txt").readText())
        assertEquals("second\n", File(dir, "x/y/sub/b.txt").readText())
    }

    @Test
    fun anEmptyListingCreatesJustTheTargetFolder() {
        AssetsUtils.copyDirectoryFromAssets(ctx, "missing", "$dir/z")
        // The target exists and is empty; list() would be null had it not been created.
        assertEquals(listOf<String>(), File(dir, "z").list()!!.toList())
    }

    @Test
    fun jsonRoundTripsAJumpArea() {
        val quad = Quad2d(Point2d(1f, 2f), Point2d(3f, 4f), Point2d(5f, 6f), Point2d(7f, 8f))
        val back = JSON.parse<JumpArea>(JSON.stringify(JumpArea(quad, true, 120, 7)))!!
        assertEquals(listOf(true, 120, 7), listOf(back.rtl, back.range, back.offset))
        // The first and fourth points given to Quad2d come back as tl and bl.
        assertEquals(listOf(1f, 2f, 7f, 8f), listOf(back.quad.tl.x, back.quad.tl.y, back.quad.bl.x, back.quad.bl.y))
        // Both null and empty input parse to null rather than throwing.
        assertNull(JSON.parse<JumpArea>(null))
        assertNull(JSON.parse<JumpArea>(""))
    }
}
