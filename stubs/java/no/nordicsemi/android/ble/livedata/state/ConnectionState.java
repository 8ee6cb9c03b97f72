/*
 * A small stand-in for ConnectionState of Nordic's BLE LiveData extension
 * (no.nordicsemi.android:ble-livedata), written for this app because the library is not served
 * here; only the members the app calls. The served Nordic BLE library supplies the rest.
 */
package no.nordicsemi.android.ble.livedata.state;

/**
 * The state of a connection to a BLE device, as a LiveData value. The states other than
 * Disconnected have one shared instance each; Disconnected carries the reason reported by the
 * BLE library (see no.nordicsemi.android.ble.observer.ConnectionObserver's REASON_ constants).
 */
public abstract class ConnectionState {

    public enum State {
        CONNECTING,
        INITIALIZING,
        READY,
        DISCONNECTING,
        DISCONNECTED
    }

    private final State state;

    ConnectionState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public static final class Connecting extends ConnectionState {
        public static final Connecting INSTANCE = new Connecting();

        private Connecting() {
            super(State.CONNECTING);
        }
    }

    public static final class Initializing extends ConnectionState {
        public static final Initializing INSTANCE = new Initializing();

        private Initializing() {
            super(State.INITIALIZING);
        }
    }

    public static final class Ready extends ConnectionState {
        public static final Ready INSTANCE = new Ready();

        private Ready() {
            super(State.READY);
        }
    }

    public static final class Disconnecting extends ConnectionState {
        public static final Disconnecting INSTANCE = new Disconnecting();

        private Disconnecting() {
            super(State.DISCONNECTING);
        }
    }

    public static final class Disconnected extends ConnectionState {
        private final int reason;

        public Disconnected(int reason) {
            super(State.DISCONNECTED);
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }
}
