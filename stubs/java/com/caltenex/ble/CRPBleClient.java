// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.CRPBleDevice;

public class CRPBleClient {

    private CRPBleClient() {
    }

    public static CRPBleClient create(Context context) {
        return new CRPBleClient();
    }

    public CRPBleDevice getBleDevice(String address) {
        return new CRPBleDevice(null, address);
    }

    /**
     * Reports each simulated band on the main looper, then the scan's end.
     */
    public void scanDevice(CRPScanCallback callback, long scanPeriod) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (CRPBleDevice band : SimulatedBand.bands()) {
            handler.post(() -> callback.onScanning(band));
        }
        handler.post(callback::onScanComplete);
    }
}
