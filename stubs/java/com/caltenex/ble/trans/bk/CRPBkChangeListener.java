// Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): see SimulatedBand and the README.
package com.caltenex.ble.trans.bk;

import com.caltenex.ble.conn.listener.CRPTransListener;

public interface CRPBkChangeListener extends CRPTransListener {

    void onSupoortOta(boolean support);
}
