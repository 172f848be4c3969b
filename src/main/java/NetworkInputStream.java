/*
 * Adapts a Session-driven connection to the InputStream interface. A read stores the caller's
 * buffer, offset and length in public fields, then polls the session until the buffer field is
 * cleared, so these fields are the handoff between this object and the shared Session. Close,
 * abort and resume calls are forwarded to the session, and close is sent under the stored
 * connectionId.
 */
import java.io.IOException;
import java.io.InputStream;

public final class NetworkInputStream extends InputStream {
    private byte[] singleByte = new byte[1];
    public boolean timedOut;
    public Session session;
    public int connectionId;
    public boolean aborted;
    public boolean finished;
    public int state;
    public byte[] buffer;
    public int offset;
    public int length;
    public int count;

    public final void abortTransfer() throws IOException {
        close();
        state = 32;
        Gui.refresh(true);
    }

    /**
     * Returns the byte as 0 to 255, or -1 when the block read returned no data.
     */
    public final int read() throws IOException {
        if (read(singleByte, 0, 1) < 1) {
            return -1;
        }
        return singleByte[0] & 0xFF;
    }

    /**
     * Each pass requests data and then waits up to one second. The loop only returns once buffer
     * becomes null, and it reports length as the byte count. If aborted is set while the request
     * is still pending, it throws instead.
     */
    public final int read(byte[] buf, int off, int len) throws IOException {
        offset = off;
        length = len;
        buffer = buf;
        Session.prepare(this);

        while (true) {
            if (aborted && buffer != null) {
                throw new IOException();
            }

            if (buffer == null) {
                return length;
            }

            session.requestData(this);
            Session.waitOn((Object) this, 1000);
        }
    }

    public final void close() throws IOException {
        session.sendCommand(connectionId, 6);
    }

    public final void abort(boolean transferAborted) throws IOException {
        aborted = true;
        if (transferAborted) {
            close();
        }
    }

    public final void resumeTransfer() {
        session.resume();
    }

    public final String getErrorText() {
        if (timedOut) {
            return "Timeout";
        } else {
            return session.errorText;
        }
    }

    public final boolean isReady() {
        return session.ready;
    }
}
