/*
 * Handles a tap on an already paired device. It stops discovery, connects to the address at the
 * tapped position without setting the pairing flag, and closes the dialog.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

class PairedDeviceClickListener implements AdapterView.OnItemClickListener {

    final PrinterManager.DeviceDialog picker;

    PairedDeviceClickListener(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        LogUtils.logCurrentMethod();
        picker.bluetoothAdapter.cancelDiscovery();
        try {
            // An out-of-range position is ignored without logging, but the dialog is still
            // dismissed.
            String address = picker.pairedAddresses.get(position);
            PrinterManager.INSTANCE.connect(address);
        } catch (IndexOutOfBoundsException ex) {
        }
        picker.dialog.dismiss();
    }

}
