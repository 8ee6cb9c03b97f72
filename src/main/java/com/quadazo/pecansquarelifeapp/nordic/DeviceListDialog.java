package com.quadazo.pecansquarelifeapp.nordic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.nordic.adapters.DiscoveredBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for readers and lists them; the reader the user taps is handed to the listener given to
 * newInstance. The scan keeps running after a pick until the caller stops it.
 */
public class DeviceListDialog extends DialogFragment {

    /**
     * The dialog stays open after a pick; the caller closes it with hideDialog.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DiscoveredBluetoothDevice device);
    }

    // Kept static like the rest of the app's screen arguments; hideDialog closes the shown one.
    private static OnDeviceSelectedListener listener;
    /**
     * Only one dialog is tracked. A second newInstance replaces both the listener and the dialog
     * that hideDialog closes.
     */
    private static DeviceListDialog shownDialog;

    /**
     * Kept in the same order as the adapter's rows, so row i is devices.get(i).
     */
    private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();

    public static DeviceListDialog newInstance(OnDeviceSelectedListener onDeviceSelectedListener) {
        listener = onDeviceSelectedListener;
        DeviceListDialog dialog = new DeviceListDialog();
        shownDialog = dialog;
        return dialog;
    }

    /**
     * Closes the shown list. With stopScan the scan ends too; without, it keeps running.
     */
    public static void hideDialog(boolean stopScan) {
        if (shownDialog != null) {
            if (stopScan) {
                MainActivity.scannerViewModel.stopScan();
            }
            // dismissAllowingStateLoss, so a close after the state has been saved does not throw.
            shownDialog.dismissAllowingStateLoss();
            shownDialog = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_device_list, null);
        ListView lvDevices = view.findViewById(R.id.lvDevices);
        ProgressBar pbScanning = view.findViewById(R.id.pbScanning);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        lvDevices.setAdapter(adapter);
        lvDevices.setEmptyView(view.findViewById(R.id.tvNoDevices));
        lvDevices.setOnItemClickListener((parent, itemView, position, id) -> listener.onDeviceSelected(devices.get(position)));

        // Set by the check-in screen after a connection: the readers of that scan are dropped.
        if (MainActivity.forceClearDevices) {
            // Also resets forceClearDevices, so only the first dialog opened after it was set
            // clears the list.
            MainActivity.scannerViewModel.getDevices().clear();
            MainActivity.forceClearDevices = false;
        }
        // The fragment is the owner, so updates stop once the dialog is destroyed. Each update
        // rebuilds both lists from the same list, in the same order.
        MainActivity.scannerViewModel.getDevices().observe(this, list -> {
            devices.clear();
            devices.addAll(list);
            adapter.clear();
            for (DiscoveredBluetoothDevice device : list) {
                // A reader without an advertised or cached name is shown by its address.
                adapter.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        });
        MainActivity.scannerViewModel.getScannerState().observe(this, state ->
                pbScanning.setVisibility(state.isScanning() && !state.hasRecords() ? View.VISIBLE : View.GONE));
        // Does nothing if a scan is already running, so reopening the dialog keeps the current
        // scan.
        MainActivity.scannerViewModel.startScan();

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.select_reader)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Closed without a pick: nothing will connect, so the scan stops.
        MainActivity.scannerViewModel.stopScan();
        // Cleared so a later hideDialog does nothing.
        shownDialog = null;
    }
}
