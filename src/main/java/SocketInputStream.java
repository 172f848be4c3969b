import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

// The socket transport ("socket://host:port", "ssl://host:port"). send()
// writes the request in frames; read() then returns the page stream, taken
// out of the answer frames and inflated. A frame is a header of
// requestHeaderSize or answerHeaderSize bytes ending in u16 L (payload
// length + 2), u8 type and u8 id, followed by the payload. Request frames: type 1 = more follows, type 2 =
// last. Answer frames: type 1 carries compressed page data, type 2 ends it.

public final class SocketInputStream extends InputStream {

    // Framing values; Browser sets them from the JAD (plain: header 4, payload
    // at most 65535 - 4 + 2).
    public static int requestHeaderSize = 4;
    public static int answerHeaderSize = 4;
    public static int maxPayloadSize = 65533;
    public static int encryptionOverhead = 0;

    public int bytesRead;   // framed bytes received

    private StreamConnection   connection;
    private DataOutputStream   output;
    private DataInputStream    input;
    private LimitedInputStream pageStream;
    private byte[]             frame;       // payload of the current answer frame
    private int                framePos;
    private int                frameEnd;
    private boolean            finished;

    public SocketInputStream() {
        frame = new byte[1024];
    }

    public void send(byte[] request, String url) throws IOException {
        connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, !AppResources.noTimeouts);
        if (connection instanceof SocketConnection) {
            try {
                ((SocketConnection) connection).setSocketOption(SocketConnection.DELAY, 0);
            } catch (Exception e) {
            }
        }
        output = connection.openDataOutputStream();
        int limit = maxPayloadSize - encryptionOverhead;
        int offset = 0;
        do {
            int length = Math.min(request.length - offset, limit);
            boolean last = offset + length == request.length;
            for (int i = requestHeaderSize - 4; i > 0; i--) {
                output.write(0);
            }
            output.writeShort(length + 2);
            output.write(last ? 2 : 1);
            output.write(0);
            output.write(request, offset, length);
            offset += length;
            if (last) {
                break;
            }
        } while (true);
        output.flush();
        input = connection.openDataInputStream();
        pageStream = new LimitedInputStream(new FrameReader());
    }

    // Fills frame with the payload of the next data frame; false at the end frame.
    private boolean nextFrame() throws IOException {
        while (!finished) {
            input.skipBytes(answerHeaderSize - 4);
            int length = input.readUnsignedShort() - 2;
            int type = input.read();
            int id = input.read();
            if (length < 0 || id < 0) {
                throw new EOFException();
            }
            if (length > frame.length) {
                frame = new byte[length];
            }
            input.readFully(frame, 0, length);
            bytesRead += answerHeaderSize + length;
            if (type == 2) {
                finished = true;
            } else if (type == 1 && length > 0) {
                framePos = 0;
                frameEnd = length;
                return true;
            }
        }
        return false;
    }

    public int read() throws IOException {
        if (pageStream == null) {
            throw new IOException("not sent");
        }
        return pageStream.read();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (pageStream == null) {
            throw new IOException("not sent");
        }
        return pageStream.read(buffer, offset, length);
    }

    public void close() throws IOException {
        finished = true;
        AppResources.closeQuietly(output);
        AppResources.closeQuietly(input);
        AppResources.closeQuietly(connection);
    }

    // The compressed bytes carried by the answer frames, in order.
    private final class FrameReader extends InputStream {

        public int read() throws IOException {
            if (framePos >= frameEnd && !nextFrame()) {
                return -1;
            }
            return frame[framePos++] & 0xff;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (framePos >= frameEnd && !nextFrame()) {
                return -1;
            }
            int count = Math.min(length, frameEnd - framePos);
            System.arraycopy(frame, framePos, buffer, offset, count);
            framePos += count;
            return count;
        }
    }
}
