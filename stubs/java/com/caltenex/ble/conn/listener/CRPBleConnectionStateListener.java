// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.conn.listener;

public interface CRPBleConnectionStateListener {

    /**
     * @param newState BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED
     */
    void onConnectionStateChange(int newState);
}
