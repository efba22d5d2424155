// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble;

import com.caltenex.ble.conn.CRPBleDevice;

public interface CRPScanCallback {

    void onScanning(CRPBleDevice device);

    void onScanComplete();
}
