// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.conn;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.callback.CRPDeviceDfuStatusCallback;
import com.caltenex.ble.conn.callback.CRPDeviceFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPDeviceUIVersionCodeCallback;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;

import java.io.File;

/**
 * A connection to a simulated band: connected once its listener is set, DFU status 0.
 */
public class CRPBleConnection {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String macAddress;
    private CRPBleConnectionStateListener listener;
    private boolean connected;

    CRPBleConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setConnectionStateListener(CRPBleConnectionStateListener listener) {
        this.listener = listener;
        connected = true;
        handler.post(() -> listener.onConnectionStateChange(BluetoothProfile.STATE_CONNECTED));
    }

    public void queryDeviceDfuStatus(CRPDeviceDfuStatusCallback callback) {
        handler.post(() -> callback.onDeviceDfuStatus(0));
    }

    public void queryFrimwareVersion(CRPDeviceFirmwareVersionCallback callback) {
        handler.post(() -> callback.onDeviceFirmwareVersion(SimulatedBand.firmwareVersion(macAddress)));
    }

    public void queryUIVersionCode(CRPDeviceUIVersionCodeCallback callback) {
        handler.post(() -> callback.onUIVersionCode(SimulatedBand.firmwareVersion(macAddress)));
    }

    public void startFirmwareUpgrade(boolean logOutput, File file, String version,
                                     CRPBleFirmwareUpgradeListener listener) {
        SimulatedBand.send("firmware " + macAddress, file, 0, -1, 0, SimulatedBand.forUpgrade(listener));
    }

    public void restart() {
        disconnect();
    }

    public void close() {
        disconnect();
    }

    private void disconnect() {
        if (connected) {
            connected = false;
            handler.post(() -> listener.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED));
        }
    }
}
