// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.tp;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPTransListener;

public class CRPTpHelper {

    public void start(CRPTpInfo info, CRPTransListener listener, int timeout) {
        SimulatedBand.send("tp", info.file, info.startIndex, info.length, info.deviceStartIndex, listener);
    }
}
