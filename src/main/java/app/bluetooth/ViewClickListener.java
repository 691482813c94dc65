/*
 * Forwards a view click to the device picker's handleClick, but only when canHandleClick allows
 * it.
 */
package app.bluetooth;

import android.view.View;

class ViewClickListener implements View.OnClickListener {

    final PrinterManager.DeviceDialog picker;

    ViewClickListener(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        if(picker.canHandleClick())
        {
            picker.handleClick(v);
        }
    }

}
