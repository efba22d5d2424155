// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.ota.hisilicon;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;

import java.io.File;

public class HisiliconDfuController {
    private CRPBleFirmwareUpgradeListener listener;

    public void setUpgradeListener(CRPBleFirmwareUpgradeListener listener) {
        this.listener = listener;
    }

    public void start(File firmwareFile) {
        SimulatedBand.send("hisilicon dfu", firmwareFile, 0, -1, 0, SimulatedBand.forUpgrade(listener));
    }
}
