/*
 * Owns one ReaderManager, a subclass of the Nordic BleManager, and mirrors its connection
 * callbacks into a LiveData of ConnectionState. connect starts a connection to a
 * DiscoveredBluetoothDevice. sendDataToDevice writes a fob id taken from UserPreferences to the
 * reader's fob id characteristic and reports the outcome by toast. ReaderManager captures that
 * characteristic during service discovery and drops it when services are invalidated, so a write
 * belongs after the Ready state. When the view model is cleared, any open connection is
 * disconnected.
 */
package com.quadazo.pecansquarelifeapp.nordic.viewmodels;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.nordic.adapters.DiscoveredBluetoothDevice;

import java.nio.charset.StandardCharsets;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * Connects to the reader picked in DeviceListDialog, writes the user's fob id to it and
 * disconnects. The connection state is published as LiveData for the check-in screen.
 */
public class BlinkyViewModel extends AndroidViewModel {

    private final ReaderManager readerManager;
    /**
     * Starts as Disconnected with REASON_UNKNOWN, so an observer has a state to show before any
     * connection is tried.
     */
    private final MutableLiveData<ConnectionState> connectionState =
            new MutableLiveData<>(new ConnectionState.Disconnected(ConnectionObserver.REASON_UNKNOWN));

    public BlinkyViewModel(@NonNull Application application) {
        super(application);
        readerManager = new ReaderManager(application);
        // Each callback maps one step of the connection lifecycle to a ConnectionState. setValue
        // delivers every transition in order, and it must run on the main thread.
        readerManager.setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.Connecting.INSTANCE);
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                // Connected only means the link is up. Service discovery and the required-service
                // check are still pending, so the state is Initializing until onDeviceReady.
                connectionState.setValue(ConnectionState.Initializing.INSTANCE);
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                // A failed attempt and a later disconnect both end as Disconnected, carrying the
                // library's reason code.
                connectionState.setValue(new ConnectionState.Disconnected(reason));
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.Ready.INSTANCE);
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.Disconnecting.INSTANCE);
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                connectionState.setValue(new ConnectionState.Disconnected(reason));
            }
        });
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public void connect(DiscoveredBluetoothDevice device) {
        // Tries up to 3 more times, 100 ms apart, before failing. useAutoConnect(false) makes a
        // direct attempt rather than waiting for the device to appear.
        readerManager.connect(device.getDevice())
                .retry(3, 100)
                .useAutoConnect(false)
                .enqueue();
    }

    public void disconnect() {
        readerManager.disconnect().enqueue();
    }

    /**
     * Writes the fob id to the connected reader: with passFobIdFirst the stored pass fob id when
     * there is one, else the account's fob id. The result is shown as a toast naming the reader;
     * onFinished runs after the write, whether it succeeded or not.
     */
    public void sendDataToDevice(boolean passFobIdFirst, String deviceName, Context context, Runnable onFinished) {
        UserPreferences preferences = UserPreferences.getInstance();
        // With passFobIdFirst true and a stored pass fob id of "", the account fob id is sent.
        // With passFobIdFirst false, the pass fob id is never used. getPassFobID must not return
        // null, since isEmpty is called on it.
        String fobId = passFobIdFirst && !preferences.getPassFobID().isEmpty() ? preferences.getPassFobID() : preferences.getFobID();
        BLEUtils.showLog("Sending fob id to " + deviceName);
        // The request does nothing until enqueue. done and fail both run onFinished, so a caller
        // can rely on it once per call, and onFinished must not be null.
        readerManager.sendFobId(fobId)
                .done(device -> {
                    BLEUtils.trackEvent("Fob id sent");
                    Toast.makeText(context, context.getString(R.string.fob_id_sent, deviceName), Toast.LENGTH_SHORT).show();
                    onFinished.run();
                })
                .fail((device, status) -> {
                    BLEUtils.trackEvent("Fob id not sent: " + status);
                    Toast.makeText(context, context.getString(R.string.fob_id_not_sent, deviceName), Toast.LENGTH_SHORT).show();
                    onFinished.run();
                })
                .enqueue();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disconnects only a live link, so clearing an idle view model queues no request.
        if (readerManager.isConnected()) {
            disconnect();
        }
    }

    /**
     * The reader's GATT client: requires the reader service with its writable fob id
     * characteristic.
     */
    static class ReaderManager extends BleManager {
        private BluetoothGattCharacteristic fobIdCharacteristic;

        ReaderManager(@NonNull Context context) {
            super(context);
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Looks up the reader service and keeps its fob id characteristic in the field that
            // sendFobId writes to.
            BluetoothGattService service = gatt.getService(BLEUtils.READER_SERVICE_UUID);
            if (service != null) {
                fobIdCharacteristic = service.getCharacteristic(BLEUtils.READER_FOB_ID_CHAR_UUID);
            }
            // True only when the characteristic exists and has at least one write property. For
            // example, a characteristic with only PROPERTY_WRITE_NO_RESPONSE still passes the mask
            // test.
            return fobIdCharacteristic != null
                    && (fobIdCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
        }

        @Override
        protected void onServicesInvalidated() {
            // Forgets the characteristic of the previous connection, so the next discovery must
            // find it again.
            fobIdCharacteristic = null;
        }

        WriteRequest sendFobId(String fobId) {
            // Encodes the id as UTF-8, so "A1" becomes the two bytes 0x41 0x31. The request is
            // returned without being enqueued, and the caller attaches callbacks first.
            return writeCharacteristic(fobIdCharacteristic, fobId.getBytes(StandardCharsets.UTF_8),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        @Override
        public void log(int priority, @NonNull String message) {
            // Sends every library message to the debug log, whatever its priority.
            BLEUtils.showLog(message);
        }
    }
}
