// Stand-in for the Bluetooth receipt printer, a device that can't be had here: it sits at the far
// end of Robolectric's Bluetooth socket, keeps every byte it gets and answers DLE EOT n (real-time
// status) from its own paper, cover and battery state.
package printer

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import org.robolectric.Shadows.shadowOf

class PrinterStandIn(socket: BluetoothSocket) : PipedOutputStream() {
    val received = ByteArrayOutputStream()
    var paperOut = false
    var paperNearEnd = false
    var coverOpen = false
    var battery = 100
    private val replies = shadowOf(socket).inputStreamFeeder
    private var lastTwo = 0

    init {
        shadowOf(socket).setOutputStream(this)
    }

    override fun write(b: Int) {
        received.write(b)
        if (lastTwo == 0x1004) answer(b and 0xFF)
        lastTwo = (lastTwo shl 8 or (b and 0xFF)) and 0xFFFF
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        for (i in off until off + len) write(b[i].toInt())
    }

    /** Bits 0x12 are always set in a status byte; n=5 answers the battery level in percent. */
    private fun answer(n: Int) {
        val reply = when (n) {
            2 -> 0x12 or (if (coverOpen) 0x04 else 0)
            4 -> 0x12 or (if (paperNearEnd) 0x0C else 0) or (if (paperOut) 0x60 else 0)
            5 -> battery
            else -> return
        }
        replies.write(reply)
        replies.flush()
    }
}
