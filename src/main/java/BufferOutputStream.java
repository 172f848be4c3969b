/*
 * Collects written bytes in an array that doubles when full (or grows to the exact need if that is
 * larger), and toByteArray returns a right-sized copy of the bytes written so far.
 */
import java.io.OutputStream;

// A growable byte array written as an OutputStream, read back as a copy of
// exactly the bytes written (the settings record).

public final class BufferOutputStream extends OutputStream {

    private byte[] buffer;
    /**
     * The number of bytes written, which is also the next free index in buffer.
     */
    private int    count;

    public BufferOutputStream() {
        buffer = new byte[256];
    }

    public void write(int value) {
        if (count == buffer.length) {
            grow(count + 1);
        }
        buffer[count++] = (byte) value;
    }

    public void write(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        if (count + length > buffer.length) {
            grow(count + length);
        }
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    private void grow(int needed) {
        // Example: a full 256-byte buffer receiving 600 bytes needs 856, which beats the doubled
        // 512, so the new array holds 856.
        int capacity = Math.max(buffer.length << 1, needed);
        byte[] grown = new byte[capacity];
        System.arraycopy(buffer, 0, grown, 0, count);
        buffer = grown;
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[count];
        System.arraycopy(buffer, 0, copy, 0, count);
        return copy;
    }
}
