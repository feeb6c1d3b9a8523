/*
 * Plays a script of plug-in calls and device events against the pose and rope plug-ins inside
 * Robolectric, printing every outcome as one JSON line. main stores the script path as a system
 * property and runs ExampleHost through JUnit, whose only test builds a Host and plays the script.
 * Host attaches both plug-ins to a local messenger and a resumed activity, then runs each script
 * line as one step and settles the main looper after it. Replies, events, errors and host notes
 * all pass through out. Calls left running with & are awaited at the end, and then the app cache
 * is copied out.
 */
package com.beldavel.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.lifecycle.Lifecycle
import com.android.chileaf.JumpManager
import com.beldavel.plugins.chileaf_rope_sdk.ChileafRopeSdkPlugin
import com.beldavel.plugins.pose.PosePlugin
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.LocalActivityPluginBinding
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.LocalTextureRegistry
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Runs a script (default example/demo.script) against the plug-ins under Robolectric. */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        // The path goes through a system property because JUnit builds ExampleHost itself and
        // gives it no arguments; with no argument the demo script is used.
        System.setProperty("example.script", args.firstOrNull() ?: "example/demo.script")
        val result = JUnitCore().run(ExampleHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The exit status is 0 only if the test passed, and each failure's stack trace goes to
        // standard error first.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() = Host().run(File(System.getProperty("example.script")))
}

/** The Flutter engine and the Dart app: attaches the plug-ins, plays the script, prints JSON lines. */
class Host(private val print: (String) -> Unit = ::println) {
    /**
     * serializeNulls keeps keys whose value is null, such as a reply with a null value, in the
     * printed JSON; NaN and infinite floats are written out instead of raising an error.
     */
    private val gson = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().disableHtmlEscaping().create()
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = LocalBinaryMessenger()
    /**
     * setup() takes the activity through create, start and resume, so the plug-ins attach to a
     * live activity.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * This binding is replaced when a rotation recreates the activity, and answerPermissions
     * reports results through whichever binding is current.
     */
    private var binding = LocalActivityPluginBinding(controller.get())
    private val pose = PosePlugin()
    private val rope = ChileafRopeSdkPlugin()
    /**
     * Holds "method@ts" for each event whose args carry a ts; frame checks it for each enabled
     * analyser's event stamped with that frame's ts.
     */
    private val seen = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the names that the last "pose config" switched on; "pose create" empties it.
     */
    private var analysers = listOf<String>()
    /**
     * Set by the "permissions" step; it decides how the next permission request is answered.
     */
    private var grant = true
    /**
     * The looper is pumped many times while one request stays the newest, so this keeps a request
     * from being answered twice.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * Holds calls made with a trailing & together with the flags their replies set.
     */
    private val pending = mutableListOf<Pair<String, AtomicBoolean>>()

    fun run(script: File) {
        addCamera()
        // Events print as they arrive; a ts in their args marks that event as seen for the frame
        // with that ts.
        messenger.eventListener = { channel, method, args ->
            (args as? Map<*, *>)?.get("ts")?.let { seen.add("$method@$it") }
            out("event" to method, "channel" to channel, "args" to args)
        }
        val engine = FlutterPlugin.FlutterPluginBinding(messenger, LocalTextureRegistry())
        pose.onAttachedToEngine(engine)
        rope.onAttachedToEngine(engine)
        // The lifecycle reaches RESUMED before the plug-ins attach, so they see a resumed activity
        // from the start.
        binding.lifecycle.lifecycle.moveTo(Lifecycle.State.RESUMED)
        pose.onAttachedToActivity(binding)
        rope.onAttachedToActivity(binding)
        // The script's clock starts at 1000 ms, whatever the start-up took.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000 - SystemClock.elapsedRealtime()))
        // Lines are trimmed, so indentation does not matter; blank lines and lines starting with #
        // are skipped.
        for (line in script.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // A failing step prints a badStep error, and the script goes on with the next line.
            try {
                step(line)
            } catch (e: Exception) {
                out("error" to line, "code" to "badStep", "message" to e.toString())
            }
            // Output that a step triggers on the main looper prints before the next step runs.
            settle()
        }
        // Each call left running gets up to 60 s more; a timeout prints an error but does not stop
        // the run.
        for ((label, done) in pending) waitFor(label, 60_000) { done.get() }
        // Robolectric deletes the app's storage at exit: its cache (pictures, crops) is pulled first.
        val pulled = File(System.getProperty("example.out", "target/example-out"))
        app.cacheDir.copyRecursively(pulled, overwrite = true)
        out("host" to "app cache pulled to $pulled")
    }

    /**
     * Registers one back camera with id "0", its sensor at 90, offering 640x480 and 1280x720,
     * digital zoom up to 4 and a 1280x960 active array.
     */
    private fun addCamera() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(640, 480), Size(1280, 720))) sizes.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size)
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 960))
        }
        shadowOf(app.getSystemService(CameraManager::class.java)!!).addCamera("0", chars)
    }

    private fun step(line: String) {
        // A trailing & means the call does not wait for its reply.
        val wait = !line.endsWith("&")
        // The line splits into at most three parts, so the third keeps its spaces: "pose config
        // {...}" gives pose, config and the whole JSON text.
        val p = line.removeSuffix("&").trim().split(Regex("\\s+"), 3)
        when (p[0]) {
            "pose", "rope" -> call(p[0], p[1], p.getOrNull(2), wait)
            "frame" -> frame(p[1])
            "permissions" -> grant = p[1] == "grant"
            "rope-device" -> JumpManager.getInstance(app).addDevice(p[1], p[2], -60)
            "jump" -> {
                // Two jumps a second.
                ShadowSystemClock.advanceBy(Duration.ofMillis(500L * p[1].toInt()))
                // For "jump 4" the clock first moves 2000 ms, and then four jumps are reported.
                JumpManager.getInstance(app).jump(p[1].toInt())
            }
            "rotate" -> rotate(p[1] == "landscape")
            "camera" -> if (p[1] == "disconnect") shadowOf(app.getSystemService(CameraManager::class.java)!!).triggerDisconnect()
                else throw IllegalArgumentException("unknown step")
            else -> throw IllegalArgumentException("unknown step")
        }
        // Calls and frames print their own lines, so only the other steps are echoed as host
        // lines.
        if (p[0] !in listOf("pose", "rope", "frame")) out("host" to line)
    }

    /** A call as Dart makes it; waits for its one reply, or (a line ending in &) goes on. */
    private fun call(plugin: String, method: String, json: String?, wait: Boolean) {
        // Any plugin word other than pose goes to the rope channel.
        val channel = if (plugin == "pose") "plugins.beldavel.com/pose" else "plugins.beldavel.com/chileaf_rope_sdk"
        val label = "$plugin $method"
        // A call with no JSON is sent with null arguments.
        val args = codec(json?.let { JsonParser.parseString(it) })
        val done = AtomicBoolean()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply("reply" to label, "value" to result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply("error" to label, "code" to errorCode, "message" to errorMessage, "details" to errorDetails)
            override fun notImplemented() = reply("notImplemented" to label)
            fun reply(vararg pairs: Pair<String, Any?>) {
                out(*pairs)
                done.set(true)
            }
        }
        if (label == "pose create") analysers = listOf()
        // Only keys whose value is exactly true count: {"config":{"pose":true,"face":false}} gives
        // [pose].
        if (label == "pose config") {
            analysers = ((args as? Map<*, *>)?.get("config") as? Map<*, *>)?.filterValues { it == true }?.keys?.map { "$it" } ?: listOf()
        }
        // The reply may come before or after this returns; done records it either way.
        messenger.call(channel, method, args, result)
        // A waited call blocks for up to 60 s while the looper and permission answers are pumped.
        if (wait) waitFor(label, 60_000) { done.get() } else pending += label to done
    }

    /** JSON as Flutter's codec hands it on: whole numbers Integer or Long, others Double. */
    private fun codec(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to codec(it.value) }
        e.isJsonArray -> e.asJsonArray.map { codec(it) }
        // A number whose text parses as a Long becomes an Int when it fits and a Long otherwise: 7
        // gives Int and 5000000000 gives Long, while 1.5 fails the parse and becomes a Double.
        e.asJsonPrimitive.isNumber -> e.asString.toLongOrNull()?.let { if (it.toInt().toLong() == it) it.toInt() else it } ?: e.asDouble
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        else -> e.asString
    }

    /** The camera's next frame: the picture as the sensor sees it, in the session's reader. */
    private fun frame(file: String) {
        // Frames need the camera reader, which exists only while a YUV reader with a listener is
        // open.
        val reader = HostImageReader.camera ?: throw IllegalStateException("no camera session is open")
        val picture = BitmapFactory.decodeFile(file) ?: throw IllegalArgumentException("cannot read $file")
        // The sensor sits turned by the rotation the plug-in undoes (back camera, sensor at 90).
        val rotation = (90 - controller.get().display!!.rotation * 90 + 360) % 360
        val planes = yuv(picture, reader.reader.width, reader.reader.height, rotation)
        // Each frame moves the clock 40 ms, so consecutive frames get distinct ts values. The
        // printed ts is in milliseconds, while the image carries nanoseconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        val ts = SystemClock.elapsedRealtime()
        val image = HostImage(reader.reader.width, reader.reader.height, SystemClock.elapsedRealtimeNanos(), planes)
        out("frame" to file, "ts" to ts)
        reader.deliver(image)
        // The frame is done once the plug-in has closed the image and every enabled analyser has
        // sent an event with this ts; with no analysers, closing alone is enough.
        waitFor("frame $file", 30_000) { image.closed && analysers.all { "$it@$ts" in seen } }
    }

    private fun yuv(picture: Bitmap, w: Int, h: Int, rotation: Int): Array<ByteArray> {
        // In portrait (display rotation 0) the rotation is 90, so the picture turns 90°
        // counter-clockwise before scaling; at rotation 1 it is 0 and nothing turns.
        val turned = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, Matrix().apply { postRotate(-rotation.toFloat()) }, true)
        val px = IntArray(w * h)
        Bitmap.createScaledBitmap(turned, w, h, true).getPixels(px, 0, w, 0, 0, w, h)
        val y = ByteArray(w * h)
        // U and V each hold one sample per 2x2 block, a quarter of the Y plane.
        val u = ByteArray(w * h / 4)
        val v = ByteArray(w * h / 4)
        for (i in px.indices) {
            val r = px[i] shr 16 and 255
            val g = px[i] shr 8 and 255
            val b = px[i] and 255
            // BT.601 full range, as camera YUV is.
            y[i] = (0.299 * r + 0.587 * g + 0.114 * b).roundToInt().toByte()
            // Only pixels in even rows and even columns feed the chroma planes.
            if (i % w % 2 == 0 && i / w % 2 == 0) {
                // With w 640, pixel 1282 (row 2, column 2) goes to 1 * 320 + 1 = 321.
                val j = i / w / 2 * (w / 2) + i % w / 2
                // Chroma is clamped to 0..255 after rounding; the luma weights sum to 1, so Y
                // already stays in range.
                u[j] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).roundToInt().coerceIn(0, 255).toByte()
                v[j] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).roundToInt().coerceIn(0, 255).toByte()
            }
        }
        return arrayOf(y, u, v)
    }

    /** A rotation as the system makes it; a recreated activity is re-attached as the engine does. */
    private fun rotate(landscape: Boolean) {
        // The qualifier sets the new orientation, and configurationChange applies it, which may
        // recreate the activity.
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        val old = controller.get()
        controller.configurationChange(Configuration(app.resources.configuration))
        // Only a recreated activity is handed back to the plug-ins: they detach, and then reattach
        // to a fresh binding that is already resumed.
        if (controller.get() !== old) {
            pose.onDetachedFromActivityForConfigChanges()
            rope.onDetachedFromActivityForConfigChanges()
            binding = LocalActivityPluginBinding(controller.get())
            binding.lifecycle.lifecycle.moveTo(Lifecycle.State.RESUMED)
            pose.onReattachedToActivityForConfigChanges(binding)
            rope.onReattachedToActivityForConfigChanges(binding)
        }
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
    }

    /** The user answers the activity's newest permission request as the script said. */
    private fun answerPermissions() {
        // Nothing happens when the activity has made no request.
        val request = shadowOf(controller.get()).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val names = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result reaches the plug-ins through the listeners they added to the binding, with
        // the same answer for every name.
        binding.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { answer })
    }

    /**
     * Polls every 2 ms, pumping the looper and answering permissions in between; after the timeout
     * it prints an error and returns instead of throwing.
     */
    private fun waitFor(what: String, timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                out("error" to what, "code" to "timeout", "message" to "nothing after $timeoutMs ms")
                return
            }
            answerPermissions()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    /** Runs the main looper until it stays empty for a while, so late events print in order. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Returns once the looper has stayed idle at each 5 ms check for 200 ms; each time work
        // appears, it runs the work and restarts the 200 ms.
        var quiet = System.currentTimeMillis()
        while (System.currentTimeMillis() - quiet < 200) {
            answerPermissions()
            if (!looper.isIdle) {
                looper.idle()
                quiet = System.currentTimeMillis()
            }
            Thread.sleep(5)
        }
    }

    /**
     * Synchronized so that lines from different threads never interleave; linkedMapOf keeps the
     * keys in the order they were given.
     */
    @Synchronized
    private fun out(vararg pairs: Pair<String, Any?>) = print(gson.toJson(linkedMapOf(*pairs)))
}
