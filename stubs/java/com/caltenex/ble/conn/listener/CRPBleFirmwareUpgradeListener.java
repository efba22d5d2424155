// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.conn.listener;

public interface CRPBleFirmwareUpgradeListener {

    void onFirmwareDownloadStarting();

    void onFirmwareDownloadComplete();

    void onUpgradeProgressStarting(boolean isTotalTimeMode);

    void onUpgradeProgressChanged(int progress, float speed);

    void onUpgradeCompleted();

    void onUpgradeAborted();

    void onError(int statusCode, String message);
}
