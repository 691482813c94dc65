/*
 * Keeps one Bluetooth socket to a saved favourite printer in a process-wide singleton. connect()
 * or a choice in the picker saves the address and sets state 1, then opens the socket on a daemon
 * thread. That thread sets state 2 and reads every reply byte into a ring buffer until the socket
 * ends. Print calls turn text and images into bytes and write them on the caller's thread. Status
 * queries clear the buffer, send a request and poll the buffer for the answer. Each state change
 * reaches the LiveData on the main thread. An activity must be attached first, because the
 * favourite is kept in its application's preferences.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The one connection to the favourite receipt printer: its state (0 disconnected, 1 connecting,
 * 2 connected), ESC/POS printing and status queries, and the picker that chooses the printer.
 */
@SuppressLint("MissingPermission")
object PrinterManager {
    private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Dots across the paper; 384 / 8 gives 48 bytes per raster row, which is the 0x30 seen in sent
     * headers.
     */
    private const val PAPER_WIDTH = 384
    private const val FAVORITE = "favorite_printer"

    /** Set by a new-device click, cleared by DiscoveryReceiver once the bond is made. */
    @Volatile @JvmField var pairing = false

    private var activity: Activity? = null
    private var picker: DeviceDialog? = null
    /**
     * Volatile because it is written by the connect thread and read by print and status calls on
     * other threads.
     */
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var state = 0
    private val status = MutableLiveData<Bundle>()
    /**
     * Filled only by the reader loop in open(); askStatus clears it and then reads the first byte
     * that arrives.
     */
    private val replies = ByteRingBuffer(256)

    /**
     * The case is ignored and null gives false, so "Receipt Printer" passes and "Headset" does
     * not.
     */
    @JvmStatic fun isPrinterName(name: String?) = name?.contains("print", ignoreCase = true) == true

    fun getStatusObservable() = status

    fun getStatus() = state

    /** Each change is set on the main thread, where postValue would keep only the last of several. */
    private fun setState(newState: Int) {
        state = newState
        val bundle = Bundle().apply { putInt("RECEIPT_PRINTER_STATUS", newState) }
        // The posts run in order, so an observer sees 1 before 2 even when both are set within a
        // moment.
        Handler(Looper.getMainLooper()).post { status.value = bundle }
    }

    /**
     * Null once detachActivity has cleared the activity, so neither connect call can read or save
     * a favourite then.
     */
    private fun favorites() = activity?.application?.getSharedPreferences("printer", 0)

    fun connect() {
        val address = favorites()?.getString(FAVORITE, null)
        // Nothing changes state when no address is saved.
        if (address == null) LogUtils.logDebug("No favorite printer saved") else connect(address)
    }

    fun connect(address: String) {
        // Saving first makes a later connect() with no address reach this same printer.
        favorites()?.edit()?.putString(FAVORITE, address)?.apply()
        setState(1)
        // The daemon thread does not keep the process alive while it blocks on connect or read.
        thread(isDaemon = true) { open(address, true) }
    }

    /** Connects, then reads the printer's replies until the socket ends. */
    private fun open(address: String, retry: Boolean) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val opened = try {
            device.createRfcommSocketToServiceRecord(SERIAL_PORT).apply { connect() }
        } catch (e: IOException) {
            LogUtils.logException(e)
            // A failure during a bond from the picker waits until DiscoveryReceiver clears
            // pairing, then tries once more with retry false, so a second failure sets 0. On the
            // success path state goes 1, 2 with no 0 in between.
            if (retry && pairing) {
                while (pairing) Thread.sleep(100)
                return open(address, false)
            }
            // setState returns Unit, so this both records the failure and leaves open().
            return setState(0)
        }
        // The socket is stored before state 2, so a caller that sees 2 can already send.
        socket = opened
        setState(2)
        try {
            val input = opened.inputStream
            var b = input.read()
            // read() returns -1 when the stream ends, and that ends the loop.
            while (b >= 0) {
                replies.write(b.toByte())
                b = input.read()
            }
        } catch (e: IOException) {
            LogUtils.logException(e)
        }
        // This call is skipped when disconnect() has already run or a newer socket has replaced
        // this one. For example, calling "disconnect" sets 0 once; the reader then fails on the
        // closed socket, finds socket null, and no second 0 follows.
        if (socket === opened) disconnect()
    }

    fun disconnect() {
        // Clearing the field before closing lets the reader thread see that this socket is no
        // longer current. With no socket there is no close and no state change.
        val closing = socket ?: return
        socket = null
        try {
            closing.close()
        } catch (e: IOException) {
            LogUtils.logException(e)
        }
        setState(0)
    }

    private fun send(bytes: ByteArray) {
        // Without a socket the bytes are dropped and only logged, so print calls still return
        // normally.
        val out = socket?.outputStream ?: return LogUtils.logDebug("Not connected: nothing sent")
        LogUtils.logDebug(LogUtils.bytesToHex(bytes))
        try {
            out.write(bytes)
        } catch (e: IOException) {
            // Write errors are logged and not thrown, and state stays as it was.
            LogUtils.logException(e)
        }
    }

    fun lineFeed() = send(byteArrayOf(10))

    fun printLineText(text: String) = send(text.toByteArray() + 10)

    fun testPrint() {
        val address = favorites()?.getString(FAVORITE, null)
        val name = address?.let { BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it).name }
        // The 27, 64 prefix comes first, so a print job that begins with this call begins 1B 40.
        send(byteArrayOf(27, 64) + "Test print\nPrinter: $name\n".toByteArray() + 10)
    }

    fun printUnicodeText(text: String, alignment: Layout.Alignment, paint: TextPaint) {
        // The text wraps at PAPER_WIDTH, and the builder breaks lines and applies the alignment.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, PAPER_WIDTH)
            .setAlignment(alignment).build()
        // maxOf keeps at least one row, so a layout of zero height still yields a bitmap.
        val bitmap = Bitmap.createBitmap(PAPER_WIDTH, maxOf(layout.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white background leaves only the drawn text dark enough to set dots in printBitmap.
        canvas.drawColor(Color.WHITE)
        layout.draw(canvas)
        printBitmap(bitmap)
    }

    fun printImage(path: String, align: Int) {
        // A file that cannot be decoded sends nothing, not even the align command.
        var bitmap = BitmapFactory.decodeFile(path) ?: return LogUtils.logDebug("Cannot decode $path")
        if (bitmap.width > PAPER_WIDTH) {
            // The height is scaled by the same factor: 768×200 becomes 384×100. Narrower images
            // keep their size.
            bitmap = Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH, bitmap.height * PAPER_WIDTH / bitmap.width, true)
        }
        send(byteArrayOf(27, 97, align.toByte()))
        printBitmap(bitmap)
    }

    /** Raster GS v 0: one bit a dot, set for an opaque dark pixel. */
    private fun printBitmap(bitmap: Bitmap) {
        // Width is rounded up to whole bytes: 10 pixels give (10+7)/8 = 2.
        val rowBytes = (bitmap.width + 7) / 8
        val height = bitmap.height
        // Width in bytes and height in dots each go low byte first; a 10×2 image gives 02 00 02
        // 00.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0, rowBytes.toByte(), (rowBytes shr 8).toByte(),
            height.toByte(), (height shr 8).toByte())
        val dots = ByteArray(rowBytes * height)
        for (y in 0 until height) for (x in 0 until bitmap.width) {
            val c = bitmap.getPixel(x, y)
            // r+g+b ranges from 0 to 765, so 384 splits it near the middle. Transparent or light
            // pixels stay unset.
            if (Color.alpha(c) >= 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                val i = y * rowBytes + x / 8
                // Leftmost pixel in the high bit: x = 9 in row 1 sets byte 1*2 + 1 = 3 with 0x80
                // shr 1 = 0x40.
                dots[i] = (dots[i].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        send(header + dots)
    }

    /** Sends DLE EOT n and waits about a second for the reply byte; -1 when none comes. */
    private fun askStatus(n: Int): Int {
        // Queries without a socket return -1 at once, without waiting.
        if (socket == null) return -1
        // Clearing first stops a stale byte from an earlier reply being taken as this answer.
        replies.clear()
        send(byteArrayOf(0x10, 0x04, n.toByte()))
        repeat(100) {
            // The byte is masked to 0..255, so only a missing reply gives a negative result.
            if (!replies.isEmpty()) return replies.read().toInt() and 0xFF
            Thread.sleep(10)
        }
        return -1
    }

    /**
     * 1 when bit 0x04 of the reply is set, otherwise 0; -1 passes through.
     */
    fun getPlattenStatus() = askStatus(2).let { if (it < 0) it else if (it and 0x04 != 0) 1 else 0 }

    /**
     * Bits 0x60 give 2 and win over bits 0x0C, which give 1; -1 passes through.
     */
    fun getPaperStatus() = askStatus(4).let {
        when {
            it < 0 -> it
            it and 0x60 != 0 -> 2
            it and 0x0C != 0 -> 1
            else -> 0
        }
    }

    /**
     * The reply byte is returned as it is, so a printer answering 57 reports 57.
     */
    fun getBatteryStatus() = askStatus(5)

    fun selectPrinter(activity: Activity) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        when {
            adapter == null ->
                Toast.makeText(activity, BluetoothNotSupportedException().toString(), Toast.LENGTH_SHORT).show()
            // Request code 1; no picker opens until select is called again with Bluetooth on.
            !adapter.isEnabled -> activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
            else -> {
                // The old picker is dismissed and its receiver unregistered before a new one
                // registers its own.
                dropPicker()
                picker = DeviceDialog(activity, adapter)
            }
        }
    }

    private fun dropPicker() {
        picker?.run {
            dialog.dismiss()
            // The receiver is unregistered from the application context, which is where
            // DeviceDialog registered it.
            dialog.context.applicationContext.unregisterReceiver(receiver)
        }
        picker = null
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
        reattachActivity()
    }

    /** Requests the Bluetooth permissions not yet granted. */
    fun reattachActivity() {
        // Does nothing until attachActivity has stored an activity.
        val activity = activity ?: return
        // From API 31 the scan and connect permissions are asked for; below it, fine location.
        val needed = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val lacking = needed.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Request code 2; only permissions not yet granted are asked for, so nothing is requested
        // when all are held.
        if (lacking.isNotEmpty()) activity.requestPermissions(lacking.toTypedArray(), 2)
    }

    fun detachActivityForConfigChanges() {
        // Only the dialog closes, while the socket and the registered receiver remain, so a
        // connection survives the change.
        picker?.dialog?.dismiss()
    }

    fun detachActivity() {
        dropPicker()
        // The connection is closed before the activity is cleared, and state becomes 0 if a socket
        // was open.
        disconnect()
        activity = null
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activity ?: return
        // Each denied permission gets its own toast; grantResults is read at the same index as
        // permissions.
        permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }.forEach {
            Toast.makeText(activity, "Printing needs $it", Toast.LENGTH_SHORT).show()
        }
    }

    /** The picker, "Set Favorite Printer": paired printers, and printers a scan finds nearby. */
    class DeviceDialog(activity: Activity, @JvmField val bluetoothAdapter: BluetoothAdapter) {
        @JvmField val dialog = Dialog(activity)
        @JvmField val pairedAddresses = ArrayList<String>()
        @JvmField val newDeviceAddresses = ArrayList<String>()
        @JvmField val deviceAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        @JvmField val noDevicesView = TextView(activity).apply { text = "Scan for printers nearby" }
        internal val receiver = DiscoveryReceiver(this)

        init {
            val paired = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
            // Only bonded devices whose names pass isPrinterName are listed.
            for (device in bluetoothAdapter.bondedDevices.filter { isPrinterName(it.name) }) {
                paired.add(device.name)
                pairedAddresses.add(device.address)
            }
            // Children in order are the paired list, noDevicesView, the new-device list and the
            // Scan button; tests and the host find them by these indices.
            val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            layout.addView(ListView(activity).apply {
                adapter = paired
                onItemClickListener = PairedDeviceClickListener(this@DeviceDialog)
            })
            layout.addView(noDevicesView)
            layout.addView(ListView(activity).apply {
                adapter = deviceAdapter
                onItemClickListener = NewDeviceClickListener(this@DeviceDialog)
            })
            layout.addView(Button(activity).apply {
                text = "Scan"
                setOnClickListener(ViewClickListener(this@DeviceDialog))
            })
            dialog.setTitle("Set Favorite Printer")
            dialog.setContentView(layout)
            dialog.setOnCancelListener(DialogCancelListener(this))
            dialog.setOnDismissListener(DialogDismissListener(this))
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothDevice.ACTION_UUID)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            // Registered on the application context, so dropPicker must unregister it there.
            activity.applicationContext.registerReceiver(receiver, filter)
            dialog.show()
        }

        /**
         * False while a scan is running.
         */
        fun canHandleClick() = !bluetoothAdapter.isDiscovering

        fun handleClick(v: View) {
            clearNewDevices()
            // The list is emptied before the scan starts, so the rows come only from the scan.
            bluetoothAdapter.startDiscovery()
        }

        fun reset() {
            // Stops any scan and empties the new-device rows and addresses together.
            bluetoothAdapter.cancelDiscovery()
            clearNewDevices()
        }

        private fun clearNewDevices() {
            deviceAdapter.clear()
            newDeviceAddresses.clear()
        }

        fun log(msg: String) = LogUtils.logDebug(msg)
    }
}
