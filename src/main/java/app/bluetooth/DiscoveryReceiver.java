/*
 * Feeds Bluetooth discovery broadcasts into the device picker. Unpaired devices whose names pass
 * PrinterManager.isPrinterName are added to the picker's list, with their addresses kept in a
 * parallel list. When discovery finishes with an empty list, a placeholder entry is added. When a
 * bond completes, PrinterManager's pairing flag is cleared.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class DiscoveryReceiver extends BroadcastReceiver {

    final PrinterManager.DeviceDialog picker;

    DiscoveryReceiver(PrinterManager.DeviceDialog picker) {
        this.picker = picker;
    }

    @SuppressLint({"InlinedApi","NewApi", "MissingPermission"})
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = null;
        LogUtils.logDebug("Discovery : " + action);

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices are skipped here, so only unpaired devices are listed as new.
            if(device.getBondState()!=BluetoothDevice.BOND_BONDED){
                String name = device.getName();
                if(PrinterManager.isPrinterName(name)){
                    if(LogUtils.isDebugEnabled())
                    {
                        // In debug mode the address appears on a second line of the entry.
                        picker.deviceAdapter.add(name + "\n" + device.getAddress());
                    }
                    else
                    {
                        picker.deviceAdapter.add(name);
                    }

                    // Appended in the same order as the adapter entries, so a list position maps
                    // to its address.
                    picker.newDeviceAddresses.add(device.getAddress());
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                .equals(action)) {
            // The placeholder is added only when nothing was found, and it has no matching entry
            // in newDeviceAddresses.
            if (picker.deviceAdapter.getCount() == 0) {
                final String noDevices = "No devices found";
                picker.deviceAdapter.add(noDevices);
                picker.noDevicesView.setVisibility(View.GONE);
            }
        } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
            LogUtils.logDebug("ACTION_UUID");
        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(device.getBondState()==BluetoothDevice.BOND_BONDED){
                // Clears the flag that is set when a new device is chosen, once bonding succeeds.
                PrinterManager.INSTANCE.pairing = false;
            }
        }
    }
}
