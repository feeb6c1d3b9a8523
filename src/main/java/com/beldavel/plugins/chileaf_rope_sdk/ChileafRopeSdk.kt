/*
 * Bridges a Flutter method channel to the Chileaf jump-rope SDK through a single JumpManager.
 * Incoming channel calls become manager calls. Scan hits are cached by Bluetooth address so that a
 * later connect can find the device. Connect, status and history requests keep their
 * MethodChannel.Result until an SDK callback answers it. Events flow back to Dart through send on
 * the main looper. The init block registers the SDK callbacks and the channel handler, and dispose
 * removes them again.
 */
package com.beldavel.plugins.chileaf_rope_sdk

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

import com.android.chileaf.JumpManager
import com.android.chileaf.bluetooth.scanner.ScanResult
import com.android.chileaf.fitness.callback.JumpDetailCallback
import com.android.chileaf.fitness.callback.JumpManagerCallbacks
import com.android.chileaf.fitness.callback.JumpRealTimeCallback
import com.android.chileaf.fitness.callback.JumpStatusCallback
import com.android.chileaf.fitness.callback.ScanFilterCallback

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The activity is used only to obtain the manager instance. The lifecycle is observed from init
 * until dispose.
 */
class ChileafRopeSdk(
    activity: Activity,
    messenger: BinaryMessenger,
    private val lifecycle: Lifecycle
) : MethodChannel.MethodCallHandler, LifecycleObserver {

    companion object {
        const val TAG = "ChileafRopeSdk"
    }

    private val channel = MethodChannel(messenger, "plugins.beldavel.com/chileaf_rope_sdk")
    /**
     * Both the scan timeout and every outgoing channel event run on this main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val manager = JumpManager.getInstance(activity)

    /**
     * The map is keyed by device address. It is cleared on each startScan and filled by
     * scanCallback, and connect reads from it, so cached entries remain usable after the scan
     * stops.
     */
    private var mScanResults = HashMap<String, ScanResult>()
    private var mScanning = false
    private var mConnected = false
    /**
     * Each pending result has a single slot, and a new request overwrites the slot. The connect
     * slot is the only one that first answers the request it replaces.
     */
    private var mDeviceConnectResult: MethodChannel.Result? = null
    private var mSportRecordResult: MethodChannel.Result? = null
    private var mSummaryStateResult: MethodChannel.Result? = null

    fun dispose() {
        // Clearing the handler first means no new calls arrive while the manager is being
        // detached.
        channel.setMethodCallHandler(null)
        lifecycle.removeObserver(this)
        // The manager outlives this object: its scan stops and its callbacks go, so it no longer
        // holds this one.
        stopScanTask.run()
        manager.setManagerCallbacks(null)
        manager.setJumpStatusCallback(null)
        manager.setJumpRealTimeCallback(null)
        manager.setHistoryDetailCallback(null)
        Log.i(TAG, "ChileafManager dispose")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "androidVersionCode" -> result.success(Build.VERSION.SDK_INT)
            "version" -> result.success(manager.sdkVersion)
            "startScan" -> {
                // The Flutter standard codec sends small Dart ints as Integer and large ones as
                // Long, so reading the value as Number accepts both.
                val duration = call.argument<Number>("duration")?.toLong()
                val prefixes = call.argument<List<String>>("prefixes") ?: listOf()

                // Clearing the cache ensures that each scanning event lists only devices found
                // since this start.
                mScanResults.clear()
                manager.setFilterNames(prefixes.toTypedArray())
                manager.startScan(scanCallback)
                mScanning = true
                // The scan stops by itself after duration milliseconds, unless a new one starts.
                handler.removeCallbacks(stopScanTask)
                // With no duration there is no timeout, and the scan runs until stopScan or
                // dispose.
                if (duration != null) handler.postDelayed(stopScanTask, duration)
                result.success(null)
            }
            "stopScan" -> {
                if (mScanning) {
                    manager.stopScan()
                    mScanning = false
                }
                result.success(null)
            }
            "connect" -> {
                // When uuid is missing, the lookup below misses, because the keys are device
                // addresses, and the call answers false.
                val uuid = call.argument<String>("uuid") ?: "none"
                val scanResult = mScanResults[uuid]
                if (scanResult == null) {
                    result.success(false)
                } else {
                    // The result stays pending until onDeviceConnected answers it with 1, or an
                    // error, a disconnection or a later connect call answers it with false.
                    mDeviceConnectResult?.success(false)
                    mDeviceConnectResult = result
                    manager.connect(scanResult.device, false)
                }
            }
            "disconnect" -> {
                // This answers at once. Any pending connect result is settled only if
                // onDeviceDisconnected fires.
                manager.disConnect()
                result.success(null)
            }
            "setFreeMode" -> {
                manager.setJumpFree()
                result.success(null)
            }
            "setExamMode" -> {
                val second = call.argument<Int>("second") ?: 60
                // Seconds are split into minutes and seconds: 90 becomes (1, 30), and the default
                // of 60 becomes (1, 0).
                manager.setJumpTime(second / 60, second % 60)
                result.success(null)
            }
            "setGoalMode" -> {
                val number = call.argument<Int>("number") ?: 200
                manager.setJumpGoal(number)
                result.success(null)
            }
            "setTimeMode" -> {
                val second = call.argument<Int>("second") ?: 60
                manager.setJumpTime(second / 60, second % 60)
                result.success(null)
            }
            "stop" -> {
                val mode = call.argument<Int>("mode") ?: 0
                val value = call.argument<Int>("value") ?: 60
                // The channel supplies mode and value, but the manager takes them in the order
                // value, mode. The defaults are mode 0 and value 60.
                manager.stop(value, mode)
                result.success(null)
            }
            "reset" -> {
                manager.reset()
                result.success(null)
            }
            "start" -> {
                val mode = call.argument<Int>("mode") ?: 0
                val value = call.argument<Int>("value") ?: 60
                manager.start(value, mode)
                result.success(null)
            }
            "getSummaryState" -> {
                // Answered once by jumpStatusCallback; status events that arrive with no pending
                // result are dropped.
                mSummaryStateResult = result
                manager.getJumpStatus()
            }
            "getSportRecords" -> {
                // Only sportRecordCallback answers this result, and it does so for both branches
                // below.
                mSportRecordResult = result
                val stamp = call.argument<Long>("stamp")
                if (stamp == null) {
                    manager.getJumpHistory()
                } else {
                    // When a stamp is present, the detail for that stamp is requested instead of
                    // the full history.
                    manager.getDailyDetail(stamp)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * This runnable is shared by startScan, which cancels and reposts it, and by dispose, which
     * runs it directly. The mScanning guard makes repeated runs harmless.
     */
    private val stopScanTask = Runnable {
        if (mScanning) {
            manager.stopScan()
            mScanning = false
        }
    }

    /**
     * Each batch is merged into the cache, and then the whole cache is sent. For example, two
     * cached devices plus one new hit produce a list of three.
     */
    private val scanCallback = ScanFilterCallback {
        Log.i(TAG, "device size = " + it.size)
        for (res in it) {
            val device = res.device
            mScanResults[device.address] = res
        }
        // Devices without an advertised name are listed as "Unknown" and sorted together with the
        // named ones.
        val devs = mScanResults.values.map { res ->
            mapOf(
                "name" to (res.scanRecord?.deviceName ?: "Unknown"),
                "uuid" to res.device.address,
                "rssi" to res.rssi
            )
        }.sortedBy { (it["name"] as String) }

        // An empty cache sends no event.
        if (devs.isNotEmpty()) {
            send("scanning", devs)
        }
    }

    private val managerCallbacks = object : JumpManagerCallbacks {


        override fun onDeviceConnected(device: BluetoothDevice) {
            mConnected = true

            val map = mapOf(
                "name" to (device.name ?: "Unknown"),
                "uuid" to device.address
            )
            send("connected", map)
            // A successful connect answers 1, an Int, while every failure path answers false.
            mDeviceConnectResult?.success(1)
            mDeviceConnectResult = null

            Log.i(TAG, "Chileaf Device Connected")
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            mConnected = false
            // The manager is closed on every disconnection, whether the app requested it or not.
            manager.close()
            mDeviceConnectResult?.success(false)
            mDeviceConnectResult = null

            val map = mapOf(
                "name" to (device.name ?: "Unknown"),
                "uuid" to device.address
            )
            send("disconnected", map)

            Log.i(TAG, "Chileaf Device Disconnected")
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            // The interface's default handling runs first, and then any pending connect is failed.
            super.onError(device, message, errorCode)
            mDeviceConnectResult?.success(false)
            mDeviceConnectResult = null
        }
    }

    private val jumpRealTimeCallback = JumpRealTimeCallback { device, jumpRealTime ->
        val times = jumpRealTime.countUpMinute * 60 + jumpRealTime.countUpSecond

        val map = mapOf(
            "uuid" to device.address,
            "mode" to jumpRealTime.mode,
            "count" to jumpRealTime.count,
            "times" to times,
            "speed" to jumpRealTime.speed,
            "calorie" to jumpRealTime.calorie
        )
        send("jumpingState", map)
    }

    /**
     * Several minute and second pairs are flattened to seconds, as in jumpRealTimeCallback. Some
     * keys are renamed: goalLimit comes from goalCount, and goalCount from goalJumped. totalTimes
     * is passed through unchanged.
     */
    private val jumpStatusCallback = JumpStatusCallback { device, jumpStatus ->
        val map = mapOf(
            "uuid" to device.address,
            "stamp" to jumpStatus.stamp,
            "mode" to jumpStatus.mode,
            "goalLimit" to jumpStatus.goalCount,
            "goalCount" to jumpStatus.goalJumped,
            "goalTimes" to (jumpStatus.goalTrainMinute * 60 + jumpStatus.goalTrainSecond),
            "goalCalorie" to jumpStatus.goalCalorie,
            "timeLimit" to (jumpStatus.timeSetMinute * 60 + jumpStatus.timeSetSecond),
            "timeCount" to jumpStatus.timeJumped,
            "timeTimes" to (jumpStatus.timeMinute * 60 + jumpStatus.timeSecond),
            "timeCalorie" to jumpStatus.timeCalorie,
            "freeCount" to jumpStatus.freeJumped,
            "freeTimes" to (jumpStatus.freeTrainMinute * 60 + jumpStatus.freeTrainSecond),
            "freeCalorie" to jumpStatus.freeCalorie,
            "totalCount" to jumpStatus.totalJumped,
            "totalTimes" to jumpStatus.totalTrain,
            "totalCalorie" to jumpStatus.totalCalorie
        )

        // A status event that arrives with no pending request is still converted, but nothing
        // receives it.
        mSummaryStateResult?.success(map)
        mSummaryStateResult = null
    }

    /**
     * An empty record list answers Dart with an empty list.
     */
    private val sportRecordCallback = JumpDetailCallback { device, list ->
        Log.i(TAG, "Sport Record Size: ${list.size}")
        val records = list.map {
            mapOf(
                "uuid" to device.address,
                "start" to it.start,
                "end" to it.end,
                "count" to it.count,
                "times" to (it.trainMinute * 60 + it.trainSecond),
                "speed" to it.speed,
                "calorie" to it.calorie
            )
        }

        mSportRecordResult?.success(records)
        mSportRecordResult = null
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below the callback properties. If it moved above them, the manager would receive null
     * callbacks.
     */
    init {
        manager.setManagerCallbacks(managerCallbacks)
        manager.setJumpStatusCallback(jumpStatusCallback)
        manager.setJumpRealTimeCallback(jumpRealTimeCallback)
        manager.setHistoryDetailCallback(sportRecordCallback)
        channel.setMethodCallHandler(this)
        lifecycle.addObserver(this)

        Log.i(TAG, "ChileafManager inited")
    }

    private fun send(method: String, args: Any? = null) {
        // Flutter requires channel calls to be made on the platform main thread, so every event is
        // posted through the main-looper handler.
        handler.post {
            channel.invokeMethod(method, args)
        }
    }
}
