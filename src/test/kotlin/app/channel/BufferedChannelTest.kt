/*
 * Checks that elements a BufferedChannel accepts reach receivers in the order sent, and that a
 * closed channel refuses an element and hands it to the undelivered callback.
 */
package app.channel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BufferedChannelTest {
    @Test
    fun offeredElementsReachReceiversInOrder() {
        val channel = BufferedChannel<Int>(null)
        val got = ArrayList<Int>()
        // This receiver waits with nothing buffered, so the first send goes straight to it.
        channel.receive { got += it }
        assertTrue(channel.trySend(1))
        assertTrue(channel.trySend(2))
        assertTrue(channel.trySend(3))
        // Later receivers take the remaining elements oldest first.
        channel.receive { got += it }
        channel.receive { got += it }
        assertEquals(listOf(1, 2, 3), got)
    }

    @Test
    fun closedChannelRefusesElements() {
        val undelivered = ArrayList<Int>()
        val channel = BufferedChannel<Int> { undelivered += it }
        channel.close()
        // Closed: trySend returns false and passes 7 to the callback.
        assertFalse(channel.trySend(7))
        assertEquals(listOf(7), undelivered)
    }
}
