// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.font;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPTransListener;

import java.io.File;

public class CRPFontHelper {

    public void start(File file, int address, CRPTransListener listener) {
        SimulatedBand.send("font", file, 0, -1, address, listener);
    }
}
