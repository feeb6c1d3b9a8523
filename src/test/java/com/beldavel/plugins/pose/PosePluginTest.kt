package com.beldavel.plugins.pose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import com.beldavel.example.Host
import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pose jobs through the plug-in as the example's host joins it: channel calls and camera frames. */
@RunWith(RobolectricTestRunner::class)
class PosePluginTest {
    private val create = """pose create {"cameraName":"0","ratio":0,"resolution":360,"queueSize":10}"""
    private val area = """{\"quad\":{\"tl\":{\"x\":170,\"y\":470},\"tr\":{\"x\":450,\"y\":470},""" +
        """\"br\":{\"x\":470,\"y\":610},\"bl\":{\"x\":150,\"y\":610}},\"rtl\":false,\"range\":300,\"offset\":0}"""
    private lateinit var out: List<Map<String, Any?>>

    /** Runs the script lines through the example's host and keeps its JSON lines. */
    private fun run(vararg lines: String) {
        val script = File.createTempFile("pose", ".script").apply { writeText(lines.joinToString("\n")) }
        val pulled = Files.createTempDirectory("pose-out").toFile()
        System.setProperty("example.out", pulled.path)
        val got = mutableListOf<Map<String, Any?>>()
        @Suppress("UNCHECKED_CAST")
        Host { got += Gson().fromJson(it, Map::class.java) as Map<String, Any?> }.run(script)
        script.delete()
        pulled.deleteRecursively()
        out = got
    }

    /** The answers (replies and errors) to the calls of one method, in order. */
    private fun answers(method: String) = out.filter { it["reply"] == "pose $method" || it["error"] == "pose $method" }

    private fun value(method: String, i: Int = 0) = answers(method)[i]["value"]
    private fun code(method: String, i: Int = 0) = answers(method)[i]["code"]
    private fun events(name: String) = out.filter { it["event"] == name }.map { it["args"] as Map<*, *> }
    private fun ts(picture: String) = out.filter { it["frame"] == "example/pictures/$picture" }.map { (it["ts"] as Double).toLong() }
    private fun size(path: Any?) = BitmapFactory.decodeFile(path as String).let { listOf(it.width, it.height) }

    @Test
    fun camerasCreateInitializeDispose() {
        run(
            "pose availableCameras", "pose initialize", "permissions deny", create, "permissions grant", create,
            // Once granted, create asks no more and an unknown camera's exception is answered as "error".
            """pose create {"cameraName":"9"}""", create, """pose setZoomLevel {"zoom":2.0}""", "pose initialize", "pose dispose",
            create, "pose initialize", "camera disconnect"
        )
        // availableCameras
        assertEquals(listOf(mapOf("name" to "0", "lensFacing" to "back", "sensorOrientation" to 90.0)), value("availableCameras"))
        // initialize before create; create denied, granted, unknown camera
        assertEquals("cameraNotFound", code("initialize"))
        assertEquals("CameraAccessDenied", code("create"))
        assertEquals(mapOf("cameraId" to 0.0), value("create", 1))
        assertEquals("error", code("create", 2))
        // initialize
        assertNull(value("initialize", 1))
        val init = events("initialized").first()
        assertEquals(listOf(480.0, 640.0, 90.0), listOf(init["width"], init["height"], init["sensorOrientation"]))
        assertEquals("portraitUp", events("orientation_changed").last()["orientation"])
        // setZoomLevel before the session: kept for it, and answered
        assertEquals("pose setZoomLevel", answers("setZoomLevel").single()["reply"])
        // dispose (the camera created after the unknown one)
        assertEquals(mapOf("cameraId" to 1.0), value("create", 3))
        assertEquals("plugins.beldavel.com/pose/camera1", out.first { it["event"] == "camera_closing" }["channel"])
        // A disconnected camera is closed on its own thread, then reported.
        assertEquals(mapOf("description" to "The camera was disconnected."), events("error").single())
    }

    @Test
    fun analysisPicturesAndZoom() {
        run(
            create, "pose initialize", """pose config {"config":{"pose":true,"face":true,"person":true}}""",
            "frame example/pictures/stand.png",
            """pose config {"config":{"pose":false,"face":false,"person":false}}""",
            "frame example/pictures/land.png",
            """pose takePicture {"ts":1040}""", """pose takePicture {"ts":1080,"crop":[0,0,200,100],"maxSize":100}""",
            """pose takePicture {"ts":1050}""", """pose takePicture {"maxSize":320} &""", "frame example/pictures/stand.png",
            "pose getMinZoomLevel", "pose getMaxZoomLevel", """pose setZoomLevel {"zoom":2.5}""", """pose setZoomLevel {"zoom":8.0}""",
            "pose dispose"
        )
        // config: every analysis of the first frame, none once all are off
        val stand = ts("stand.png")[0].toDouble()
        assertEquals(132, (events("pose").single { it["ts"] == stand }["pose"] as List<*>).size)
        assertEquals(1, (events("person").single { it["ts"] == stand }["persons"] as List<*>).size)
        assertEquals(7, (events("face").single { it["ts"] == stand }["faces"] as List<*>).size)
        assertEquals(listOf(stand), (events("pose") + events("face") + events("person")).map { it["ts"] }.distinct())
        // takePicture: the kept frame, a crop scaled to maxSize, a missing ts, the latest frame
        assertEquals(listOf(480, 640), size(value("takePicture")))
        assertEquals(listOf(100, 50), size(value("takePicture", 1)))
        assertEquals("frameNotExist", code("takePicture", 2))
        assertEquals(listOf(240, 320), size(value("takePicture", 3)))
        // zoom levels
        assertEquals(listOf(1.0, 4.0, null), listOf(value("getMinZoomLevel"), value("getMaxZoomLevel"), value("setZoomLevel")))
        assertEquals("ZOOM_ERROR", code("setZoomLevel", 1))
    }

    @Test
    fun posesTextAndCrop() {
        val text = File("example/pictures/text.png").absolutePath
        run(
            create, "pose initialize", "frame example/pictures/stand.png", "frame example/pictures/text.png",
            """pose detectPoses {"ts":1040,"boxes":[1,40,270,120,600,2,290,360,390,600]}""",
            """pose detectPoses {"ts":1040}""", """pose detectPoses {"ts":1050,"boxes":[1,0,0,10,10]}""",
            """pose detectPoses {"ts":1040,"boxes":[1,400,600,600,700]}""",
            """pose ocrEn {"ts":1080,"boxes":[7,20,180,460,360]}""",
            """pose ocrEn {"ts":999,"boxes":[7,20,180,460,360],"path":"$text"}""", """pose ocrEn {"boxes":[7,20,180,460,360]}""",
            """pose cropJumpArea {"area":"$area","ts":1040}""", "pose dispose"
        )
        // detectPoses: landmarks of box 1 lie inside it; box 2 is empty ground
        val outputs = (value("detectPoses") as Map<*, *>)["outputs"] as List<*>
        val poses = outputs.map { (it as Map<*, *>)["pose"] as List<*> }
        assertEquals(132, poses[0].size)
        poses[0].map { it as Double }.chunked(4).forEach { (x, y) -> assertTrue("$x,$y", x in 40.0..120.0 && y in 270.0..600.0) }
        assertEquals(emptyList<Any>(), poses[1])
        assertEquals("COCO_POSE_ERROR", code("detectPoses", 1))
        val none = value("detectPoses", 2) as Map<*, *>
        assertEquals(emptyList<Any>(), none["outputs"])
        assertTrue(none.containsKey("nts"))
        // A box outside the frame is answered as an error, and later requests still run.
        assertEquals("COCO_POSE_ERROR", code("detectPoses", 3))
        // ocrEn: the kept frame, then the file at path, then no ts
        for ((i, nts) in listOf(1080.0, 999.0).withIndex()) {
            val ocr = value("ocrEn", i) as Map<*, *>
            assertEquals(nts, ocr["nts"])
            val labels = ((ocr["outputs"] as List<*>).single() as Map<*, *>)["results"].let { it as List<*> }.map { (it as Map<*, *>)["label"] }
            assertTrue("$labels", "LONG JUMP" in labels)
        }
        assertEquals("OCR_ERROR", code("ocrEn", 2))
        // cropJumpArea: the quad's perspective size: max(280, 320) x max(141.4, 141.4)
        assertEquals(listOf(320, 141), size(value("cropJumpArea")))
    }

    @Test
    fun videoAndJump() {
        fun input(start: Int, end: Int, list: String = "$end") = """{\"area\":$area,\"hipStartTs\":$start,\"ankleStartTs\":$start,""" +
            """\"ankleEndTs\":$end,\"hipEndTs\":$end,\"tsList\":[$list]}"""
        // The jumper of land.png on the way: further back, feet higher.
        val mid = BitmapFactory.decodeFile("example/pictures/background.png").copy(Bitmap.Config.ARGB_8888, true)
        Canvas(mid).drawBitmap(BitmapFactory.decodeFile("example/pictures/land.png"), Rect(290, 360, 390, 600), Rect(190, 330, 290, 570), null)
        val midFile = File.createTempFile("mid", ".png").apply { outputStream().use { mid.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        run(
            create, "pose initialize", "pose stopVideoRecording", "pose prepareForVideoRecording", "pose startVideoRecording",
            "frame example/pictures/stand.png", "frame example/pictures/land.png", "pose stopVideoRecording", "frame $midFile",
            """pose measureJump {"input":"${input(1040, 1080)}"}""", """pose measureJump {"input":"${input(5, 6)}"}""",
            """pose measureJump {"input":"${input(1040, 1080, "1120,1080")}"}""", "pose dispose"
        )
        midFile.delete()
        // stopVideoRecording: no recording answers null; the recording's mp4
        assertNull(value("stopVideoRecording"))
        val video = value("stopVideoRecording", 1) as String
        assertTrue(video, video.endsWith(".mp4") && File(video).exists())
        // measureJump: the demo measures ~137.8 for land.png
        @Suppress("UNCHECKED_CAST")
        val jump = Gson().fromJson(value("measureJump") as String, Map::class.java) as Map<String, Any?>
        assertTrue("$jump", (jump["distance"] as Double) in 120.0..155.0)
        assertEquals(ts("land.png")[0].toDouble(), jump["landTs"])
        assertTrue("$jump", File(jump["cropPath"] as String).exists())
        assertEquals("measureJumpFailed", code("measureJump", 1))
        // The foot moved forward in every listed frame: the last one is the landing.
        @Suppress("UNCHECKED_CAST")
        val moving = Gson().fromJson(value("measureJump", 2) as String, Map::class.java) as Map<String, Any?>
        assertEquals(ts("land.png")[0].toDouble(), moving["landTs"])
    }
}
