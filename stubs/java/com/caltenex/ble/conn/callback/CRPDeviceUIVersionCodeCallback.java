// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.conn.callback;

public interface CRPDeviceUIVersionCodeCallback {

    void onUIVersionCode(String uiVersionCode);
}
