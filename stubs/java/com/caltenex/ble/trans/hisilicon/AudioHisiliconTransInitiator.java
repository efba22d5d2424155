// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.hisilicon;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.listener.CRPFileTransListener;

import java.io.File;

public class AudioHisiliconTransInitiator {
    private static final AudioHisiliconTransInitiator INSTANCE = new AudioHisiliconTransInitiator();
    private CRPFileTransListener listener;

    public static AudioHisiliconTransInitiator getInstance() {
        return INSTANCE;
    }

    public void setTransListener(CRPFileTransListener listener) {
        this.listener = listener;
    }

    public void start(File file) {
        SimulatedBand.send("hisilicon audio", file, 0, -1, 0, listener);
    }
}
