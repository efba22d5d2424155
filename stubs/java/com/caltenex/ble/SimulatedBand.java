/*
 * Stand-in for the band maker's BLE SDK (a device's SDK, not fetched): a plain simulated band.
 * The bands a scan finds come from the system property "ble.bands" as
 * "name,address,firmwareVersion;..." and BK support from "ble.bk.support" (true/false).
 * Every transfer and DFU goes through send(): it reads the file range in chunks, reports progress
 * from the bytes sent and logs what the band received (tag "SimulatedBand").
 */
package com.caltenex.ble;

import android.util.Log;

import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.conn.listener.CRPTransListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class SimulatedBand {
    public static final String TAG = "SimulatedBand";
    public static final int ERROR_FILE = 1;
    public static final int ERROR_RANGE = 2;
    private static final int CHUNK_SIZE = 244;

    private SimulatedBand() {
    }

    /**
     * The bands of "ble.bands", each as its trimmed name, address and firmware version.
     */
    private static List<String[]> bandFields() {
        List<String[]> bands = new ArrayList<>();
        for (String band : System.getProperty("ble.bands", "").split(";")) {
            String[] fields = band.trim().split("\\s*,\\s*");
            if (fields.length == 3) {
                bands.add(fields);
            }
        }
        return bands;
    }

    static List<CRPBleDevice> bands() {
        List<CRPBleDevice> bands = new ArrayList<>();
        for (String[] fields : bandFields()) {
            bands.add(new CRPBleDevice(fields[0], fields[1]));
        }
        return bands;
    }

    public static String firmwareVersion(String address) {
        for (String[] fields : bandFields()) {
            if (fields[1].equalsIgnoreCase(address)) {
                return fields[2];
            }
        }
        return null;
    }

    public static boolean supportBk() {
        return Boolean.getBoolean("ble.bk.support");
    }

    /**
     * Sends length bytes of file from startIndex (the whole file when length is -1) to the band at
     * bandAddress, on a thread of its own.
     */
    public static void send(String what, File file, int startIndex, int length, int bandAddress,
                            CRPTransListener listener) {
        new Thread(() -> {
            long fileLength = file == null ? 0 : file.length();
            int total = length < 0 ? (int) fileLength : length;
            if (fileLength == 0) {
                Log.w(TAG, what + ": missing or empty file " + file);
                listener.onError(ERROR_FILE);
                return;
            }
            if (startIndex < 0 || total <= 0 || startIndex + (long) total > fileLength) {
                Log.w(TAG, what + ": range " + startIndex + "+" + total + " past the file's end " + fileLength);
                listener.onError(ERROR_RANGE);
                return;
            }
            listener.onTransProgressStarting();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(startIndex);
                byte[] chunk = new byte[CHUNK_SIZE];
                int sent = 0;
                int progress = 0;
                while (sent < total) {
                    int n = in.read(chunk, 0, Math.min(CHUNK_SIZE, total - sent));
                    if (n < 0) {
                        throw new IOException("unexpected end of " + file);
                    }
                    sent += n;
                    if (sent * 100L / total > progress) {
                        progress = (int) (sent * 100L / total);
                        listener.onTransProgressChanged(progress);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, what + ": " + e);
                listener.onError(ERROR_FILE);
                return;
            }
            Log.i(TAG, String.format("%s received: address 0x%X, length %d, from %s at %d",
                    what, bandAddress, total, file.getName(), startIndex));
            listener.onTransCompleted();
        }, TAG).start();
    }

    /**
     * Reports a transfer to a DFU listener.
     */
    public static CRPTransListener forUpgrade(CRPBleFirmwareUpgradeListener listener) {
        return new CRPTransListener() {
            @Override
            public void onTransProgressStarting() {
                listener.onUpgradeProgressStarting(false);
            }

            @Override
            public void onTransProgressChanged(int progress) {
                listener.onUpgradeProgressChanged(progress, 0f);
            }

            @Override
            public void onTransCompleted() {
                listener.onUpgradeCompleted();
            }

            @Override
            public void onError(int errorCode) {
                listener.onError(errorCode, "upgrade failed");
            }
        };
    }
}
