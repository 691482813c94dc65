// The start: plays Flutter's part for the plugin, under Robolectric as Android's host, and
// prints every reply, state event and the bytes the printer got.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import app.bluetooth.LogUtils
import app.printer.PrinterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import printer.PrinterStandIn

/** Flutter's part: an activity with the plugin attached, and Dart's side of its two channels. */
class FlutterHost(private val echo: Boolean = false) {
    /**
     * Routes by channel name: the plugin registers its handlers on it, and call() and listen()
     * reach them.
     */
    val messenger = BinaryMessenger()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val binding = ActivityPluginBinding(activity)
    val plugin = PrinterPlugin()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val states = ArrayList<Any?>()

    init {
        // Attach must come before listen, since listen casts the state channel's handler without a
        // null check.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(binding)
        messenger.listen("blued_paper/state", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                if (echo) println("state event: $event")
                // Every state event is kept in order, and tests compare the whole list, such as
                // [1, 2].
                states += event
            }
        })
        // With the adapter on, select opens the picker instead of asking to turn Bluetooth on.
        shadowOf(adapter).setEnabled(true)
    }

    fun grantPermissions() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Dart's invokeMethod: the reply, "notImplemented", or "no reply". */
    fun call(method: String, arguments: Any? = null): Any? {
        // Left as "no reply" when the handler calls neither success nor notImplemented.
        var reply: Any? = "no reply"
        messenger.invoke("blued_paper/methods", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Runs posted main-looper tasks, such as setState's posts, before the reply is returned.
        idle()
        if (echo) println("$method -> $reply")
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done() holds, for at most about three seconds. */
    fun await(done: () -> Boolean) {
        // 300 rounds of 10 ms; on timeout it returns without error, and the caller goes on.
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** A printer switched on: bonded, and listening on a new socket. */
    fun pairPrinter(name: String, address: String): PrinterStandIn {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Only this device is bonded, so the picker's paired list has a single row.
        shadowOf(adapter).setBondedDevices(setOf(device))
        ShadowBluetoothDevice.reset()
        // Tests set the returned object's battery and paper flags and read the bytes it received.
        return PrinterStandIn(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    }

    /** The open picker's views: paired list, "no devices" text, new list, Scan button. */
    fun picker() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        .getChildAt(0) as LinearLayout

    /**
     * A click on a row of the paired list, child 0 of the picker.
     */
    fun pickPaired(position: Int) = (picker().getChildAt(0) as ListView).performItemClick(null, position, 0)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = FlutterHost(echo = true)
        host.grantPermissions()
        // A var, because the printer is paired again after the disconnect and a new object is
        // returned.
        var printer = host.pairPrinter("Receipt Printer", "00:11:22:33:44:55")
        host.call("getPlatformVersion")
        host.call("select")
        host.pickPaired(0)
        // Waits for the connect thread to report 2 before anything is sent.
        host.await { host.states.lastOrNull() == 2 }
        host.call("status")
        val image = File.createTempFile("logo", ".png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 2, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", image)
        host.call("print", """[{"type":"test"},{"type":"lineFeed"},{"type":"lineText","text":"Hello"},
            {"type":"unicode","text":"Grüße","alignment":"ALIGN_CENTER","config":{"textSize":24,
            "color":-16777216,"fakeBoldText":true,"underlineText":false}},{"type":"image","path":"$image"}]""")
        host.call("testPrint")
        // Set before the battery query, so its answer is 80.
        printer.battery = 80
        host.call("paperStatus")
        host.call("batteryStatus")
        host.call("plattenStatus")
        host.call("disconnect")
        println("printer got: " + LogUtils.bytesToHex(printer.received.toByteArray()))
        // A fresh listening socket for the second connect.
        printer = host.pairPrinter("Receipt Printer", "00:11:22:33:44:55")
        // No address is passed, so the favourite saved by the pick at 106 is used.
        host.call("connect")
        host.await { host.states.lastOrNull() == 2 }
        host.call("testPrint")
        println("printer got: " + LogUtils.bytesToHex(printer.received.toByteArray()))
        // Drops the picker and closes the connection.
        host.plugin.onDetachedFromActivity()
    }
}
