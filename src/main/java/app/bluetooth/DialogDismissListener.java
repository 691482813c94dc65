/*
 * Resets the device picker whenever its dialog is dismissed, whether after a selection or a
 * cancellation.
 */
package app.bluetooth;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {

    final PrinterManager.DeviceDialog picker;

    DialogDismissListener(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        picker.reset();
    }
}
