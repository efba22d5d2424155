// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.ui;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPTransListener;

import java.io.File;

public class CRPUiHelper {

    public void start(File file, int startPointer, String firmwareVersion, CRPTransListener listener) {
        SimulatedBand.send("ui", file, 0, -1, startPointer, listener);
    }
}
