// Stand-in for the Chileaf SDK's scan result: a rope seen in range, with its advertised name and signal.
package com.android.chileaf.bluetooth.scanner

import android.bluetooth.BluetoothDevice

class ScanRecord(val deviceName: String?)

class ScanResult(val device: BluetoothDevice, val scanRecord: ScanRecord?, val rssi: Int)
