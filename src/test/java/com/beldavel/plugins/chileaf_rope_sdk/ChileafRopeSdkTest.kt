/*
 * Drives ChileafRopeSdkPlugin through a local binary messenger on its method channel. The
 * activity's JumpManager instance is filled by the test with devices and jumps. call sends one
 * method, idles the main looper so posted replies and events run, and returns the captured Reply.
 * Events from the plug-in's channel are recorded in order, and event picks the latest one of a
 * name.
 */
package com.beldavel.plugins.chileaf_rope_sdk

import android.app.Activity
import android.os.Looper

import com.android.chileaf.JumpManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.LocalActivityPluginBinding
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.LocalTextureRegistry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChileafRopeSdkTest {
    private val channel = "plugins.beldavel.com/chileaf_rope_sdk"
    private val rope = "AA:BB:CC:00:00:01"
    private val messenger = LocalBinaryMessenger()
    private val events = mutableListOf<Pair<String, Any?>>()
    private lateinit var manager: JumpManager

    /**
     * Records the last answer. value starts as "no answer" so a missing reply differs from a null
     * success, and errors become "error <code>".
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = "no answer"
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = "error $errorCode"
        }

        override fun notImplemented() {
            notImplemented = true
        }
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Keeps only this plug-in's channel events, in arrival order.
        messenger.eventListener = { ch, method, args -> if (ch == channel) events.add(method to args) }
        val plugin = ChileafRopeSdkPlugin()
        plugin.onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(messenger, LocalTextureRegistry())
        )
        plugin.onAttachedToActivity(LocalActivityPluginBinding(activity))
        manager = JumpManager.getInstance(activity)
        manager.addDevice("ROPE-1", rope, -50)
        // This device lacks the ROPE prefix, so a ROPE scan must leave it out.
        manager.addDevice("HRM-2", "AA:BB:CC:00:00:02", -60)
    }

    /**
     * Runs main-looper work due within the given seconds, advancing the looper's clock; 0 runs
     * only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun call(method: String, args: Map<String, Any>? = null): Reply {
        val reply = Reply()
        messenger.call(channel, method, args, reply)
        idle()
        return reply
    }

    /**
     * Returns the latest argument of that event, and throws if none was sent.
     */
    private fun event(method: String) = events.last { it.first == method }.second

    private fun connect(): Reply {
        call("startScan", mapOf("duration" to 5, "prefixes" to listOf("ROPE")))
        return call("connect", mapOf("uuid" to rope))
    }

    @Test
    fun version() {
        assertEquals(manager.sdkVersion, call("version").value)
        // 35 is the SDK level this Robolectric run reports.
        assertEquals(35, call("androidVersionCode").value)
    }

    @Test
    fun scanReportsTheRopesOfThePrefix() {
        call("startScan", mapOf("duration" to 5, "prefixes" to listOf("ROPE")))
        call("stopScan")
        assertEquals(listOf(mapOf("name" to "ROPE-1", "uuid" to rope, "rssi" to -50)), event("scanning"))
    }

    @Test
    fun connectAnswersOneAndSendsConnected() {
        // An address that never showed up in a scan answers false.
        assertEquals(false, call("connect", mapOf("uuid" to "AA:BB:CC:00:00:09")).value)
        assertEquals(1, connect().value)
        assertEquals(mapOf("name" to "ROPE-1", "uuid" to rope), event("connected"))
    }

    @Test
    fun timedSessionJumpsShowInStateAndSummary() {
        connect()
        // A session of a mode the status does not name counts in the totals only.
        call("start", mapOf("mode" to 3, "value" to 90))
        manager.jump(4)
        call("stop", mapOf("mode" to 3, "value" to 90))
        call("setTimeMode", mapOf("second" to 60))
        call("start", mapOf("mode" to 1, "value" to 60))
        manager.jump(10)
        // 30 seconds pass between the two bursts of jumps.
        idle(30)
        manager.jump(20)
        idle()
        val state = event("jumpingState") as Map<*, *>
        // 10 + 20 jumps over 30 seconds give a speed of 30 × 60 / 30 = 60 per minute.
        assertEquals(listOf(30, 30, 60), listOf(state["count"], state["times"], state["speed"]))
        val summary = call("getSummaryState").value as Map<*, *>
        // timeLimit 60 comes from setTimeMode. totalCount 34 adds the mode 3 session's 4 jumps to
        // the 30.
        assertEquals(listOf(60, 30, 30, 0, 34), listOf("timeLimit", "timeCount", "timeTimes", "freeCount", "totalCount").map { summary[it] })
    }

    @Test
    fun sportRecordsOfAllDaysAndOfOneDay() {
        connect()
        call("start", mapOf("mode" to 0, "value" to 0))
        manager.jump(5)
        idle(10)
        manager.jump(5)
        call("stop", mapOf("mode" to 0, "value" to 0))
        val all = call("getSportRecords").value as List<*>
        val record = all.single() as Map<*, *>
        // 10 jumps over the 10 seconds idled give 60 per minute.
        assertEquals(listOf(10, 10, 60), listOf(record["count"], record["times"], record["speed"]))
        val start = record["start"] as Long
        // The record's own start stamp selects its day.
        assertEquals(all, call("getSportRecords", mapOf("stamp" to start)).value)
        // 86,400,000 ms is one day, so the day before has no records.
        assertEquals(listOf<Any>(), call("getSportRecords", mapOf("stamp" to start - 86_400_000L)).value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
