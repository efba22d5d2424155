// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.ota.realtek;

import android.util.Log;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;

import java.io.File;

public class RtkDfuController {
    private CRPBleFirmwareUpgradeListener listener;

    public void setUpgradeListener(CRPBleFirmwareUpgradeListener listener) {
        this.listener = listener;
    }

    public void start(String macAddress, File firmwareFile) {
        SimulatedBand.send("realtek dfu " + macAddress, firmwareFile, 0, -1, 0, SimulatedBand.forUpgrade(listener));
    }

    public void abort() {
        Log.i(SimulatedBand.TAG, "realtek dfu aborted");
    }
}
