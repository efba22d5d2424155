// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.conn;

public class CRPBleDevice {
    private final String name;
    private final String macAddress;

    public CRPBleDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public CRPBleConnection connect() {
        return new CRPBleConnection(macAddress);
    }
}
