/*
 * Handles a tap on a newly discovered device. It stops discovery, marks PrinterManager as pairing,
 * connects to the address at the tapped position, and closes the dialog.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

class NewDeviceClickListener implements AdapterView.OnItemClickListener {

    final PrinterManager.DeviceDialog picker;

    NewDeviceClickListener(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        LogUtils.logDebug("mNewDeviceClickListener");
        picker.bluetoothAdapter.cancelDiscovery();
        try {
            // The placeholder entry has no matching address, so the lookup throws and is logged,
            // and the dialog still closes.
            String address = picker.newDeviceAddresses.get(position);
            PrinterManager.INSTANCE.pairing = true;
            PrinterManager.INSTANCE.connect(address);
        } catch (IndexOutOfBoundsException ex) {
            LogUtils.logException(ex);
        }
        picker.dialog.dismiss();
    }


}
