// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.bk;

import com.caltenex.ble.SimulatedBand;

import java.io.File;

public class CRPBkHelper {
    private CRPBkChangeListener listener;

    public void setListener(CRPBkChangeListener listener) {
        this.listener = listener;
    }

    public void querySupportBkOta() {
        listener.onSupoortOta(SimulatedBand.supportBk());
    }

    public void start(File file) {
        SimulatedBand.send("bk", file, 0, -1, 0, listener);
    }
}
