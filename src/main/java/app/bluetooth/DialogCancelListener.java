/*
 * Handles cancellation of the device picker dialog by logging it and then resetting the picker.
 */
package app.bluetooth;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

    final PrinterManager.DeviceDialog picker;

    DialogCancelListener(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        picker.log("Set Favorite Printer cancelled");
        picker.reset();
    }
}
