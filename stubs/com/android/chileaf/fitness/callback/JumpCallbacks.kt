// Stand-in for the Chileaf SDK's callback interfaces: scan results, connection state and rope data.
package com.android.chileaf.fitness.callback

import android.bluetooth.BluetoothDevice

import com.android.chileaf.bluetooth.scanner.ScanResult
import com.android.chileaf.fitness.model.JumpRealTime
import com.android.chileaf.fitness.model.JumpRecord
import com.android.chileaf.fitness.model.JumpStatus

fun interface ScanFilterCallback {
    fun onScanResult(results: List<ScanResult>)
}

interface JumpManagerCallbacks {
    fun onDeviceConnected(device: BluetoothDevice)
    fun onDeviceDisconnected(device: BluetoothDevice)
    fun onError(device: BluetoothDevice, message: String, errorCode: Int) {}
}

fun interface JumpRealTimeCallback {
    fun onRealTime(device: BluetoothDevice, realTime: JumpRealTime)
}

fun interface JumpStatusCallback {
    fun onStatus(device: BluetoothDevice, status: JumpStatus)
}

fun interface JumpDetailCallback {
    fun onDetail(device: BluetoothDevice, records: List<JumpRecord>)
}
