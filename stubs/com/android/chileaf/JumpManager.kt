// Stand-in for the Chileaf SDK's JumpManager: simulated jump ropes in range, which the host adds and jumps on.
package com.android.chileaf

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock

import com.android.chileaf.bluetooth.scanner.ScanRecord
import com.android.chileaf.bluetooth.scanner.ScanResult
import com.android.chileaf.fitness.callback.JumpDetailCallback
import com.android.chileaf.fitness.callback.JumpManagerCallbacks
import com.android.chileaf.fitness.callback.JumpRealTimeCallback
import com.android.chileaf.fitness.callback.JumpStatusCallback
import com.android.chileaf.fitness.callback.ScanFilterCallback
import com.android.chileaf.fitness.model.JumpRealTime
import com.android.chileaf.fitness.model.JumpRecord
import com.android.chileaf.fitness.model.JumpStatus

import org.robolectric.Shadows.shadowOf

import java.time.Instant
import java.time.ZoneId

class JumpManager private constructor(private val context: Context) {
    companion object {
        private const val MODE_FREE = 0
        private const val MODE_TIME = 1
        private const val MODE_GOAL = 2
        private const val KCAL_PER_JUMP = 0.1f

        private var instance: JumpManager? = null

        /** One manager per application; a new application (as each test has) starts with no ropes. */
        @JvmStatic
        fun getInstance(context: Context): JumpManager {
            val app = context.applicationContext
            if (instance?.context !== app) instance = JumpManager(app)
            return instance!!
        }
    }

    /** A rope in range; start is 0 while no session runs. */
    private class Rope(val name: String, val address: String, val rssi: Int) {
        var mode = MODE_FREE
        var timeLimit = 60
        var goal = 200
        var count = 0
        var start = 0L
        val records = mutableListOf<JumpRecord>()
    }

    val sdkVersion = "chileaf-stand-in 1.0"

    private val ropes = LinkedHashMap<String, Rope>()
    private var filterNames = arrayOf<String>()
    private var connected: Rope? = null
    private var scanCallback: ScanFilterCallback? = null
    private var managerCallbacks: JumpManagerCallbacks? = null
    private var statusCallback: JumpStatusCallback? = null
    private var realTimeCallback: JumpRealTimeCallback? = null
    private var detailCallback: JumpDetailCallback? = null

    // Wall-clock time that moves with SystemClock, so a host moving the clock moves the ropes' time.
    private val clockBase = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    private fun now() = clockBase + SystemClock.elapsedRealtime()

    private fun device(address: String): BluetoothDevice =
        context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)

    /**
     * Host side: a rope comes in range; address as "AA:BB:CC:DD:EE:FF". Its device (one per address
     * under Robolectric) carries the name. A running scan sees it.
     */
    fun addDevice(name: String, address: String, rssi: Int) {
        ropes[address] = Rope(name, address, rssi)
        shadowOf(device(address)).setName(name)
        reportScan()
    }

    /** Host side: jumps on the connected rope; with no session running, the first one starts it. */
    fun jump(count: Int) {
        val rope = connected ?: return
        if (rope.start != 0L && rope.mode == MODE_TIME && now() - rope.start >= rope.timeLimit * 1000L) {
            finish(rope)
        }
        if (rope.start == 0L) rope.start = now()
        rope.count += count
        if (rope.mode == MODE_GOAL) rope.count = minOf(rope.count, rope.goal)
        val sec = seconds(rope)
        realTimeCallback?.onRealTime(
            device(rope.address),
            JumpRealTime(rope.mode, rope.count, sec / 60, sec % 60, speed(rope.count, sec), rope.count * KCAL_PER_JUMP)
        )
        if (rope.mode == MODE_GOAL && rope.count == rope.goal) finish(rope)
    }

    fun setFilterNames(names: Array<String>) {
        filterNames = names
    }

    fun startScan(callback: ScanFilterCallback) {
        scanCallback = callback
        reportScan()
    }

    fun stopScan() {
        scanCallback = null
    }

    private fun reportScan() {
        val callback = scanCallback ?: return
        val seen = ropes.values.filter { rope -> filterNames.isEmpty() || filterNames.any { rope.name.startsWith(it) } }
        callback.onScanResult(seen.map { ScanResult(device(it.address), ScanRecord(it.name), it.rssi) })
    }

    /**
     * This stub only looks the address up among ropes added by addDevice and reports the
     * connection at once, whatever autoConnect is. The Chileaf SDK instead opens a Bluetooth link
     * to the rope.
     */
    fun connect(device: BluetoothDevice, autoConnect: Boolean) {
        val rope = ropes[device.address]
        if (rope == null) {
            managerCallbacks?.onError(device, "device not in range", 1)
            return
        }
        connected = rope
        managerCallbacks?.onDeviceConnected(device)
    }

    fun disConnect() {
        val rope = connected ?: return
        connected = null
        managerCallbacks?.onDeviceDisconnected(device(rope.address))
    }

    fun close() {
        connected = null
    }

    fun setJumpFree() = configure(MODE_FREE, 0)

    fun setJumpTime(minute: Int, second: Int) = configure(MODE_TIME, minute * 60 + second)

    fun setJumpGoal(goal: Int) = configure(MODE_GOAL, goal)

    /** value: the seconds of a time session or the jumps of a goal session. */
    fun start(value: Int, mode: Int) {
        configure(mode, value)
        connected?.start = now()
    }

    fun stop(value: Int, mode: Int) {
        connected?.let { finish(it) }
    }

    fun reset() {
        connected?.let {
            it.count = 0
            it.start = 0
        }
    }

    /** A new mode ends the running session, which goes to the history. */
    private fun configure(mode: Int, value: Int) {
        val rope = connected ?: return
        finish(rope)
        rope.mode = mode
        if (mode == MODE_TIME) rope.timeLimit = value
        if (mode == MODE_GOAL) rope.goal = value
    }

    private fun seconds(rope: Rope): Int {
        val ms = now() - rope.start
        return (if (rope.mode == MODE_TIME) minOf(ms, rope.timeLimit * 1000L) else ms).toInt() / 1000
    }

    private fun speed(count: Int, sec: Int) = if (sec == 0) 0 else count * 60 / sec

    private fun current(rope: Rope): JumpRecord? {
        if (rope.start == 0L || rope.count == 0) return null
        val sec = seconds(rope)
        return JumpRecord(
            rope.mode, rope.start, rope.start + sec * 1000L, rope.count,
            sec / 60, sec % 60, speed(rope.count, sec), rope.count * KCAL_PER_JUMP
        )
    }

    private fun finish(rope: Rope) {
        current(rope)?.let { rope.records.add(it) }
        rope.count = 0
        rope.start = 0
    }

    fun getJumpStatus() {
        val rope = connected ?: return
        val all = rope.records + listOfNotNull(current(rope))
        // Per mode for the three modes the status names; the totals count sessions of any mode.
        val count = IntArray(3)
        val sec = IntArray(3)
        var totalCount = 0
        var totalSec = 0
        for (r in all) {
            val seconds = r.trainMinute * 60 + r.trainSecond
            totalCount += r.count
            totalSec += seconds
            if (r.mode in count.indices) {
                count[r.mode] += r.count
                sec[r.mode] += seconds
            }
        }
        val status = JumpStatus().apply {
            stamp = now()
            mode = rope.mode
            goalCount = rope.goal
            goalJumped = count[MODE_GOAL]
            goalTrainMinute = sec[MODE_GOAL] / 60
            goalTrainSecond = sec[MODE_GOAL] % 60
            goalCalorie = count[MODE_GOAL] * KCAL_PER_JUMP
            timeSetMinute = rope.timeLimit / 60
            timeSetSecond = rope.timeLimit % 60
            timeJumped = count[MODE_TIME]
            timeMinute = sec[MODE_TIME] / 60
            timeSecond = sec[MODE_TIME] % 60
            timeCalorie = count[MODE_TIME] * KCAL_PER_JUMP
            freeJumped = count[MODE_FREE]
            freeTrainMinute = sec[MODE_FREE] / 60
            freeTrainSecond = sec[MODE_FREE] % 60
            freeCalorie = count[MODE_FREE] * KCAL_PER_JUMP
            totalJumped = totalCount
            totalTrain = totalSec
            totalCalorie = totalJumped * KCAL_PER_JUMP
        }
        statusCallback?.onStatus(device(rope.address), status)
    }

    fun getJumpHistory() {
        val rope = connected ?: return
        detailCallback?.onDetail(device(rope.address), rope.records.toList())
    }

    /** The records that started on the local day of stamp. */
    fun getDailyDetail(stamp: Long) {
        val rope = connected ?: return
        val day = day(stamp)
        detailCallback?.onDetail(device(rope.address), rope.records.filter { day(it.start) == day })
    }

    private fun day(stamp: Long) = Instant.ofEpochMilli(stamp).atZone(ZoneId.systemDefault()).toLocalDate()

    fun setManagerCallbacks(callbacks: JumpManagerCallbacks?) {
        managerCallbacks = callbacks
    }

    fun setJumpStatusCallback(callback: JumpStatusCallback?) {
        statusCallback = callback
    }

    fun setJumpRealTimeCallback(callback: JumpRealTimeCallback?) {
        realTimeCallback = callback
    }

    fun setHistoryDetailCallback(callback: JumpDetailCallback?) {
        detailCallback = callback
    }
}
