/*
 * Drives the plugin through FlutterHost, which gives each test a fresh activity, messenger and
 * bonded-device setup, and checks replies, state events, toasts and the bytes a paired printer
 * received. The state events accumulate in host.states, so assertions compare whole sequences.
 * PrinterManager is one object for the whole process, so detach() after each test drops its
 * picker, its connection and its activity. Status and pairing tests wait for the connect thread
 * with host.await and then read values the printer object is set to answer.
 */
package app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.Button
import android.widget.ListView
import app.bluetooth.LogUtils
import app.bluetooth.PrinterManager
import example.FlutterHost
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterPluginTest {
    private val address = "00:11:22:33:44:55"
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and activity.
     */
    private val host = FlutterHost()

    @After
    fun detach() {
        // This ends the singleton's connection and picker, so the next test starts disconnected.
        host.plugin.onDetachedFromActivity()
        host.idle()
        // Reset here because scanListsNearbyPrintersAndPairsThePickedOne turns debug logging on
        // for the whole process.
        LogUtils.setDebugEnabled(false)
    }

    private fun connect() = host.run {
        grantPermissions()
        val printer = pairPrinter("Receipt Printer", address)
        call("select")
        pickPaired(0)
        // Returns only after the state stream reports 2, so the socket is open when the caller
        // sends.
        await { states.lastOrNull() == 2 }
        printer
    }

    private fun broadcast(action: String, device: BluetoothDevice? = null) {
        // The intent reaches the picker's receiver, which is registered on the application
        // context.
        host.activity.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        host.idle()
    }

    /** A printer that is off: its socket is closed, and a closed one never connects again. */
    private fun refuseConnections() = host.adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(null).close()

    /**
     * Index 2 is the new-device list in DeviceDialog's layout.
     */
    private fun newDevices() = host.picker().getChildAt(2) as ListView

    private fun rows() = newDevices().adapter.run { (0 until count).map { getItem(it) } }

    @Test
    fun answersCallsAndAsksForPermissions() {
        assertEquals("Android 15", host.call("getPlatformVersion"))
        // 0 before any connect.
        assertEquals(0, host.call("status"))
        assertEquals("notImplemented", host.call("unknown"))
        // Attaching in FlutterHost's init already asked for both permissions at this SDK level.
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        host.binding.onRequestPermissionsResult(2, arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT),
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // Only the denied permission gets a toast.
        assertEquals("Printing needs $BLUETOOTH_CONNECT", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedPrinterConnectsAndIsTheFavorite() {
        host.grantPermissions()
        host.pairPrinter("Receipt Printer", address)
        val headset = host.adapter.getRemoteDevice("00:00:00:00:00:01")
        shadowOf(headset).setName("Headset")
        shadowOf(host.adapter).setBondedDevices(setOf(headset, host.adapter.getRemoteDevice(address)))
        // No favourite is saved yet, so this only logs, and state events stay empty.
        assertEquals(true, host.call("connect"))
        assertEquals(true, host.call("select"))
        assertEquals("Set Favorite Printer", shadowOf(ShadowDialog.getLatestDialog()).title)
        // The headset's name fails isPrinterName, which leaves one row.
        assertEquals(1, (host.picker().getChildAt(0) as ListView).adapter.count)
        host.pickPaired(0)
        host.await { host.states.lastOrNull() == 2 }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        host.call("disconnect")
        host.pairPrinter("Receipt Printer", address)
        host.call("connect")
        host.await { host.states.lastOrNull() == 2 }
        // disconnect adds a single 0, because the reader thread finds its socket already replaced;
        // the reconnect uses the favourite that the pick saved.
        assertEquals(listOf(1, 2, 0, 1, 2), host.states)
    }

    @Test
    fun failedConnectLeavesStateZero() {
        host.grantPermissions()
        host.pairPrinter("Receipt Printer", address)
        // With pairing false, open() sets 0 after the failure and does not retry.
        refuseConnections()
        host.call("select")
        host.pickPaired(0)
        // Waits for the count rather than a value, since the expected last value is 0.
        host.await { host.states.size == 2 }
        assertEquals(listOf(1, 0), host.states)
    }

    @Test
    fun statusQueriesDecodeThePrintersAnswers() {
        val queries = listOf("paperStatus", "plattenStatus", "batteryStatus")
        // No socket, so each query returns -1 without waiting.
        assertEquals(listOf(-1, -1, -1), queries.map { host.call(it) })
        val printer = connect()
        printer.battery = 57
        assertEquals(listOf(0, 0, 57), queries.map { host.call(it) })
        printer.paperNearEnd = true
        printer.coverOpen = true
        // Near end reads as paper 1 and an open cover as platten 1, while battery is unchanged.
        assertEquals(listOf(1, 1, 57), queries.map { host.call(it) })
        printer.paperOut = true
        // Paper out takes precedence over near end: 2.
        assertEquals(2, host.call("paperStatus"))
    }

    @Test
    fun printSendsEachItemInOrder() {
        // The call still answers true while nothing is connected; send only logs.
        assertEquals(true, host.call("testPrint"))
        val printer = connect()
        val image = File.createTempFile("dots", ".png")
        val pixels = BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB)
        pixels.setRGB(0, 0, 0xFF000000.toInt())
        pixels.setRGB(1, 0, 0xFFFFFFFF.toInt())
        pixels.setRGB(9, 1, 0xFF000000.toInt())
        ImageIO.write(pixels, "png", image)
        assertEquals(true, host.call("print", """[{"type":"test"},{"type":"lineText","text":"A"},{"type":"bogus"},
            {"type":"lineFeed"},{"type":"unicode","text":"Ö","alignment":"ALIGN_NORMAL","config":{"textSize":20,
            "color":-16777216,"fakeBoldText":false,"underlineText":true}},{"type":"image","path":"$image"}]"""))
        // The unknown item gives a toast, and the items after it are still sent.
        assertEquals("No Printer for bogus", ShadowToast.getTextOfLatestToast())
        val sent = LogUtils.bytesToHex(printer.received.toByteArray())
        assertTrue(sent.startsWith("1B 40 "))
        // 0A 0A ends the test print, 41 0A is "A", 0A is the line feed, and then the text raster
        // starts with 48 bytes per row (30 00).
        assertTrue(sent.contains("0A 0A 41 0A 0A 1D 76 30 00 30 00 "))
        // 10×2 image: 2 bytes per row, 2 rows, dots 80 00 in row 0 and 00 40 in row 1 from pixels
        // (0,0) and (9,1); the white pixel sets nothing.
        assertTrue(sent.endsWith("1B 61 01 1D 76 30 00 02 00 02 00 80 00 00 40 "))
    }

    @Test
    fun scanListsNearbyPrintersAndPairsThePickedOne() {
        LogUtils.setDebugEnabled(true)
        host.grantPermissions()
        host.pairPrinter("New Printer", address)
        val printer = host.adapter.getRemoteDevice(address)
        // Not bonded, so a scan can list it as a new device.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE)
        val headset = host.adapter.getRemoteDevice("00:00:00:00:00:01")
        shadowOf(headset).setName("Headset")
        host.call("select")
        val scan = host.picker().getChildAt(3) as Button
        scan.performClick()
        assertTrue(host.adapter.isDiscovering)
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        // The headset is found but not listed.
        broadcast(BluetoothDevice.ACTION_FOUND, headset)
        // The list still holds the printer after this click.
        scan.performClick()
        assertEquals(listOf("New Printer\n$address"), rows())
        // The first open fails, and because pairing is set, open() waits instead of setting 0.
        refuseConnections()
        newDevices().performItemClick(null, 0, 0)
        assertTrue(PrinterManager.pairing)
        // Gives the connect thread time to fail and enter its wait loop.
        Thread.sleep(200)
        // Bonds the device again and gives the retry a fresh listening socket.
        host.pairPrinter("New Printer", address)
        // The bond broadcast clears pairing, and the waiting thread makes its single retry.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer)
        assertFalse(PrinterManager.pairing)
        host.await { host.states.lastOrNull() == 2 }
        // No 0 appears, because the retry path skips setState(0).
        assertEquals(listOf(1, 2), host.states)
    }

    @Test
    fun emptyScanAndCancelResetThePicker() {
        host.grantPermissions()
        host.call("select")
        (host.picker().getChildAt(3) as Button).performClick()
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // With nothing found, one placeholder row is shown and noDevicesView is hidden.
        assertEquals(listOf("No devices found"), rows())
        assertEquals(View.GONE, host.picker().getChildAt(1).visibility)
        ShadowDialog.getLatestDialog().cancel()
        host.idle()
        assertFalse(host.adapter.isDiscovering)
        // After the cancel, discovery is stopped and no new-device rows remain.
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun selectWithoutBluetooth() {
        shadowOf(host.adapter).setEnabled(false)
        host.call("select")
        val started = shadowOf(host.activity).nextStartedActivityForResult
        // Bluetooth off: the enable request starts with request code 1 and no picker opens.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 1, started.intent.action to started.requestCode)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        host.call("select")
        // With no adapter, select only shows a toast.
        assertEquals("Bluetooth Not Supported on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configChangeKeepsTheConnectionAndDetachEndsIt() {
        connect()
        host.plugin.onDetachedFromActivityForConfigChanges()
        host.plugin.onReattachedToActivityForConfigChanges(host.binding)
        // The configuration change leaves the socket open.
        assertEquals(2, host.call("status"))
        assertTrue(PrinterManager.getStatusObservable().hasObservers())
        host.plugin.onDetachedFromActivity()
        // A full detach disconnects, so state goes back to 0.
        assertEquals(0, PrinterManager.getStatus())
        assertFalse(PrinterManager.getStatusObservable().hasObservers())
    }
}
