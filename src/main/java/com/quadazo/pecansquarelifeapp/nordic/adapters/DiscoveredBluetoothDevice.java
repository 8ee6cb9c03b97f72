package com.quadazo.pecansquarelifeapp.nordic.adapters;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A reader found by the scan: its device with the name and signal strength of its last
 * advertisement.
 */
public class DiscoveredBluetoothDevice {

    private final BluetoothDevice device;
    private String name;
    private int rssi;

    /**
     * Keeps the device of the first result; later results only update the name and rssi.
     */
    public DiscoveredBluetoothDevice(ScanResult scanResult) {
        device = scanResult.getDevice();
        update(scanResult);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Takes the name and signal strength of a newer advertisement of the same device.
     */
    public void update(ScanResult scanResult) {
        rssi = scanResult.getRssi();
        // An advertised name replaces the stored one. Without one, the system's cached name is
        // used only if no name is known yet.
        if (scanResult.getScanRecord() != null && scanResult.getScanRecord().getDeviceName() != null) {
            name = scanResult.getScanRecord().getDeviceName();
        } else if (name == null) {
            name = device.getName();
        }
    }

    /**
     * Two results are the same reader when their addresses are equal.
     */
    public boolean matches(ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
