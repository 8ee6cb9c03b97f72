/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library and publishes two LiveData
 * values. One is the list of discovered devices, one entry per address. The other is a state
 * object that tells whether a scan runs and whether anything was found. The scanning flag of
 * ScannerStateLiveData is the only guard: startScan ignores a call while it is set, and stopScan
 * ignores a call while it is clear. Each single or batched result goes through found. Clearing the
 * view model stops any running scan.
 */
package com.quadazo.pecansquarelifeapp.nordic.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.nordic.adapters.DiscoveredBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scans for Bluetooth LE readers and keeps the ones found. MainActivity holds the instance in
 * MainActivity.scannerViewModel; DeviceListDialog starts the scan and shows getDevices().
 */
public class ScannerViewModel extends AndroidViewModel {

    private final DevicesLiveData devicesLiveData = new DevicesLiveData();
    private final ScannerStateLiveData scannerStateLiveData = new ScannerStateLiveData();

    public ScannerViewModel(@NonNull Application application) {
        super(application);
    }

    public DevicesLiveData getDevices() {
        return devicesLiveData;
    }

    public ScannerStateLiveData getScannerState() {
        return scannerStateLiveData;
    }

    public void startScan() {
        if (scannerStateLiveData.isScanning()) {
            return;
        }
        // Low-latency mode with a report delay of 0 and hardware batching off, so results are
        // meant to arrive one at a time through onScanResult.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // An empty filter list, so every advertising device is reported, not only readers.
        List<ScanFilter> filters = new ArrayList<>();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        // The flag is set only after the scanner call. onScanFailed clears it again if the scan
        // cannot run.
        scannerStateLiveData.scanningStarted();
    }

    public void stopScan() {
        // Stops only a scan this object started, so the callback is never unregistered twice.
        if (scannerStateLiveData.isScanning()) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scannerStateLiveData.scanningStopped();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            found(result);
        }

        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            for (ScanResult result : results) {
                found(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BLEUtils.showLog("Scan failed: " + errorCode);
            // Clears the flag, so a later startScan is not skipped as already running.
            scannerStateLiveData.scanningStopped();
        }
    };

    private void found(ScanResult result) {
        devicesLiveData.deviceDiscovered(result);
        // Posts only on the first result after records were cleared. Later results leave the state
        // as is.
        scannerStateLiveData.recordFound();
        // Logs the event once until another part of the app resets BLEUtils.deviceTrakcedOnce.
        if (!BLEUtils.deviceTrakcedOnce) {
            BLEUtils.deviceTrakcedOnce = true;
            BLEUtils.trackEvent("Reader found");
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        stopScan();
    }

    /**
     * The readers found so far, one entry per device address.
     */
    public static class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {
        private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();

        DevicesLiveData() {
            setValue(new ArrayList<>());
        }

        /**
         * Matches by address. Two advertisements from the same address leave one entry, which now
         * holds the newer signal strength and any newer name.
         */
        void deviceDiscovered(ScanResult result) {
            for (DiscoveredBluetoothDevice device : devices) {
                if (device.matches(result)) {
                    device.update(result);
                    // Posts a copy, so observers never hold the internal list. Several posts
                    // before the main thread runs deliver only the last copy.
                    postValue(new ArrayList<>(devices));
                    return;
                }
            }
            devices.add(new DiscoveredBluetoothDevice(result));
            postValue(new ArrayList<>(devices));
        }

        /**
         * Empties the list and posts an empty one. hasRecords is left as is, and clearRecords
         * resets it separately.
         */
        public void clear() {
            devices.clear();
            postValue(new ArrayList<>());
        }
    }

    /**
     * Whether a scan runs and whether it has found anything since the records were cleared.
     */
    public static class ScannerStateLiveData extends LiveData<ScannerStateLiveData> {
        private boolean scanning;
        private boolean hasRecords;

        ScannerStateLiveData() {
            // The LiveData's value is this object itself, so observers read the flags through its
            // getters. Posting it again notifies them of any change.
            setValue(this);
        }

        public boolean isScanning() {
            return scanning;
        }

        public boolean hasRecords() {
            return hasRecords;
        }

        void scanningStarted() {
            scanning = true;
            // postValue lets this run off the main thread. Repeated posts of the same object
            // collapse into one notification.
            postValue(this);
        }

        void scanningStopped() {
            scanning = false;
            postValue(this);
        }

        void recordFound() {
            if (!hasRecords) {
                hasRecords = true;
                postValue(this);
            }
        }

        public void clearRecords() {
            hasRecords = false;
            postValue(this);
        }
    }
}
