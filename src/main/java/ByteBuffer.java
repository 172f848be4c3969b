import java.io.OutputStream;

// A growable byte array written as an OutputStream. The page writer and the
// record savers read the bytes back through getBuffer() and size().

public final class ByteBuffer extends OutputStream {

    private byte[] buffer;
    private int    count;

    public ByteBuffer() {
        this(64);
    }

    public ByteBuffer(int capacity) {
        buffer = new byte[capacity > 0 ? capacity : 64];
    }

    private void ensureCapacity(int needed) {
        if (needed > buffer.length) {
            int capacity = buffer.length << 1;
            if (capacity < needed) {
                capacity = needed;
            }
            byte[] grown = new byte[capacity];
            System.arraycopy(buffer, 0, grown, 0, count);
            buffer = grown;
        }
    }

    public void write(int value) {
        ensureCapacity(count + 1);
        buffer[count++] = (byte) value;
    }

    public void write(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        ensureCapacity(count + length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    // The live backing array; only the first size() bytes are data.
    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return count;
    }
}
