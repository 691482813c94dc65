package app.bluetooth;

/** Raised when Bluetooth is not supported on the device
 */
public class BluetoothNotSupportedException extends Exception {

    /**
     * The message is fixed, so every instance reports the same text.
     */
    public String toString() {
        return "Bluetooth Not Supported on this device";
    }

}
