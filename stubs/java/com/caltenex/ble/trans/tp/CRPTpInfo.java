// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.tp;

import java.io.File;

public class CRPTpInfo {
    File file;
    int startIndex;
    int length;
    int deviceStartIndex;
    String firmwareVersion;

    public void setFile(File file) {
        this.file = file;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setDeviceStartIndex(int deviceStartIndex) {
        this.deviceStartIndex = deviceStartIndex;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
