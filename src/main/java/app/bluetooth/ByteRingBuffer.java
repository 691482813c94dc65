/*
 * Stores bytes in a fixed-size circular array. Separate read and write positions each wrap back to
 * zero after the last slot. The read, write and clear methods run their Unlocked counterparts
 * while holding a lock on a private object.
 */
package app.bluetooth;

public class ByteRingBuffer
{
    private final Object lock = new Object();

    int writePos = 0;

    int readPos = 0;

    int capacity = 0;

    byte [] buffer;

    public ByteRingBuffer(int capacity)
    {
        this.capacity = capacity;
        buffer = new byte[capacity];
    }

    public byte read()
    {
        synchronized (lock)
        {
            return readUnlocked();
        }
    }

    public void write(byte data)
    {
        synchronized (lock)
        {
            writeUnlocked(data);
        }
    }

    public byte readUnlocked()
    {
        byte data = buffer[readPos++];
        // Wraps after the last index. With capacity 4, reading index 3 moves readPos to 4, which
        // resets it to 0.
        if(readPos > (capacity-1))
        {
            readPos = 0;
        }
        return data;
    }

    public void writeUnlocked(byte data)
    {
        buffer[writePos++] = data;
        if(writePos > (capacity-1))
        {
            writePos = 0;
        }
    }

    public void clear()
    {
        synchronized (lock)
        {
            clearUnlocked();
        }
    }

    public void clearUnlocked()
    {
        readPos = 0;
        writePos = 0;
    }

    public boolean isEmpty()
    {
        // Equal positions count as empty, as after clear or once reads have caught up with writes.
        if( readPos == writePos )
            return true;

        return false;
    }

}
