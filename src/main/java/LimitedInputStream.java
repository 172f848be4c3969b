import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Inflates a raw DEFLATE stream (RFC 1951, no zlib header) read from another
// stream. Used for the compressed record of store "r" and the page stream of
// the socket transport's answer frames and, with the second constructor, for
// the body of an HTTP response, which starts with a status
// byte when encryption is on: 0 = plain deflate follows, 2 = the deflate
// stream comes encrypted and tagged (layout at AppResources.prepareEncryption),
// anything else = retry. An encrypted answer is read whole and its tag checked
// before any of it is inflated. bytesRead counts the compressed bytes taken
// from the source.

public final class LimitedInputStream extends InputStream {

    private static final int[] distanceBase = new int[30];
    private static final int[] lengthBase = new int[29];

    public int bytesRead;

    private final InputStream in;
    private final boolean     response;
    private final int         limit;      // compressed bytes allowed from in; 0 = no limit
    private boolean           statusRead;
    private boolean           retry;

    // keys of the encrypted request this response answers (null otherwise)
    private final AppResources answerMac;
    private final AppResources answerCipher;

    // compressed input; an encrypted answer is held whole in chunk once opened
    private byte[]       chunk = new byte[1024];
    private int          chunkPos;
    private int          chunkEnd;
    private boolean      opened;

    // inflater state: 6 = block header next, 0/3 stored, 1/4 fixed, 2/5 dynamic, 7 = done
    private int     state;
    private final byte[] window;
    private final int    windowSize;
    private int     windowPos;
    private int     copyPos;
    private int     outputEnd;
    private int     remaining;    // bytes left of a stored block or of a match
    private int     lastBlock;
    private int     bitBuffer;
    private int     bitCount;
    private final byte[]  lengths;
    private final short[] literalTree;
    private final short[] distanceTree;
    private final byte[]  single = new byte[1];

    public LimitedInputStream(InputStream in) {
        this(in, false, 0);
    }

    // The reader of an HTTP response body; limit caps the compressed bytes
    // read from in (0 reads to the end of the deflate stream).
    public LimitedInputStream(InputStream in, int limit) {
        this(in, true, limit);
    }

    private LimitedInputStream(InputStream in, boolean response, int limit) {
        this.in = in;
        this.response = response;
        this.limit = limit;
        if (response && AppResources.encryptionEnabled && !AppResources.plainRequest) {
            answerMac = AppResources.answerMac;
            answerCipher = AppResources.sessionD;
        } else {
            answerMac = null;
            answerCipher = null;
        }
        state = 6;
        literalTree = new short[574];
        distanceTree = new short[62];
        lengths = new byte[288];
        window = new byte[32768];
        windowSize = window.length;
        if (distanceBase[0] == 0) {
            synchronized (distanceBase) {
                distanceBase[1] = 2;
                for (int i = 1; i < 29; i++) {
                    distanceBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
                }
                int base = 3;
                for (int i = 0; i < 28; i++) {
                    lengthBase[i] = base;
                    base += i < 8 ? 1 : 1 << (i - 4 >> 2);
                }
                lengthBase[28] = 258;
                distanceBase[0] = 1;
            }
        }
    }

    // With encryption on, the response body begins with a status byte. A plain
    // request expects 0 (plain deflate data follows); an encrypted one expects 2
    // and an answer whose tag checks out. Otherwise the session is dropped and
    // the client re-keys and sends the request again.
    public boolean needsRetry() throws IOException {
        readStatus();
        return retry;
    }

    private void readStatus() throws IOException {
        if (!statusRead) {
            statusRead = true;
            if (response && AppResources.encryptionEnabled) {
                int status = readByte();
                if (answerMac == null) {
                    retry = status != 0;
                } else if (status != 2 || !openAnswer()) {
                    retry = true;
                    AppResources.finishEncryption(true);
                }
            }
        }
    }

    // Reads u32 n, n encrypted bytes and the 32-byte tag; when the tag matches
    // HMAC(02, n, encrypted bytes) the bytes are decrypted in place and become
    // the whole compressed input. A short or altered answer returns false.
    private boolean openAnswer() throws IOException {
        byte[] head = new byte[5];
        head[0] = 2;
        byte[] data;
        byte[] tag = new byte[32];
        int length;
        try {
            readFully(head, 1, 4);
            length = (head[1] & 0xff) << 24 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 8 | head[4] & 0xff;
            if (length < 0) {
                return false;
            }
            // grows with the data that really arrives, so a false length cannot
            // claim the memory up front
            data = new byte[Math.min(length, 65536)];
            int count = 0;
            while (count < length) {
                if (count == data.length) {
                    byte[] grown = new byte[Math.min(length, data.length << 1)];
                    System.arraycopy(data, 0, grown, 0, count);
                    data = grown;
                }
                int step = data.length - count;
                readFully(data, count, step);
                count += step;
            }
            readFully(tag, 0, 32);
        } catch (EOFException e) {
            return false;
        }
        byte[] expected = new byte[32];
        answerMac.updateMac(head, 0, 5);
        answerMac.updateMac(data, 0, length);
        answerMac.macInto(expected, 0);
        int difference = 0;
        for (int i = 0; i < 32; i++) {
            difference |= expected[i] ^ tag[i];
        }
        if (difference != 0) {
            return false;
        }
        answerCipher.decryptInPlace(data, 0, length);
        chunk = data;
        chunkPos = 0;
        chunkEnd = length;
        opened = true;
        return true;
    }

    private void readFully(byte[] out, int offset, int length) throws IOException {
        while (length > 0) {
            if (chunkPos >= chunkEnd) {
                fill();
            }
            int count = Math.min(length, chunkEnd - chunkPos);
            System.arraycopy(chunk, chunkPos, out, offset, count);
            chunkPos += count;
            offset += count;
            length -= count;
        }
    }

    public int read() throws IOException {
        if (read(single, 0, 1) <= 0) {
            return -1;
        }
        return single[0] & 0xff;
    }

    public int read(byte[] out, int offset, int length) throws IOException {
        readStatus();
        if (retry) {
            throw new IOException("retry");
        }
        if (length <= 0) {
            return 0;
        }
        int total = 0;
        while (total < length) {
            int count = inflate(out, offset + total, length - total);
            if (count == 0) {
                break;
            }
            total += count;
        }
        return total == 0 ? -1 : total;
    }

    public void close() throws IOException {
        state = 7;
        in.close();
    }

    // inflates into the window and copies the new bytes to out
    private int inflate(byte[] out, int offset, int length) throws IOException {
        if (windowPos == windowSize)
            windowPos = 0;
        int room = windowSize - windowPos;
        int wanted = length < room ? length : room;
        outputEnd = windowPos + wanted;
        int start = windowPos;
        blocks: while (outputEnd != windowPos) {
            switch (state) {
            case 0: {
                bitCount = 0;
                remaining = readBits(16);
                readBits(16);
                state = 3;
            }
            case 3:
                while (remaining > 0) {
                    remaining--;
                    window[windowPos++] = (byte) readByte();
                    if (outputEnd == windowPos) {
                        break blocks;
                    }
                }
                break;
            case 1: {
                int i;
                for (i = 0; i < 144; i++)
                    lengths[i] = 8;
                for (; i < 256; i++)
                    lengths[i] = 9;
                for (; i < 280; i++)
                    lengths[i] = 7;
                for (; i < 288; i++)
                    lengths[i] = 8;
                AppResources.buildHuffman(lengths, 288, literalTree);
                for (int n = 0; n < 32; n++)
                    lengths[n] = 5;
                AppResources.buildHuffman(lengths, 32, distanceTree);
                state = 4;
            }
            case 4:
                if (inflateBlock()) {
                    break blocks;
                }
                break;
            case 2: {
                int literalCount = readBits(5) + 257;
                int distanceCount = readBits(5) + 1;
                int codeCount = readBits(4) + 4;
                for (int n = 0; n < 19; n++) {
                    int index;
                    if (n < 3)
                        index = n + 16;
                    else if (n == 3)
                        index = 0;
                    else if ((n & 1) == 1)
                        index = 7 - (n - 5 >>> 1);
                    else
                        index = 8 + (n - 4 >>> 1);
                    lengths[index] = n < codeCount ? (byte) readBits(3) : 0;
                }
                short[] codeTree = new short[36];
                AppResources.buildHuffman(lengths, 19, codeTree);
                AppResources.buildHuffman(readCodeLengths(codeTree, literalCount), literalCount, literalTree);
                AppResources.buildHuffman(readCodeLengths(codeTree, distanceCount), distanceCount, distanceTree);
                state = 5;
            }
            case 5:
                if (!inflateBlock()) {
                    break;
                }
                break blocks;
            case 7:
                return 0;
            default:
                break;
            }
            if (lastBlock == 1) {
                state = 7;
                break;
            }
            lastBlock = readBits(1);
            state = readBits(2);
            if (state == 3) {
                throw new IOException("bad block type");
            }
        }
        if (out != null)
            System.arraycopy(window, start, out, offset, windowPos - start);
        return windowPos - start;
    }

    private byte[] readCodeLengths(short[] tree, int count) throws IOException {
        byte[] codeLengths = new byte[count];
        int i = 0;
        while (i < count) {
            int symbol;
            if ((symbol = decodeSymbol(tree)) < 16) {
                codeLengths[i++] = (byte) symbol;
                continue;
            }
            int repeat = readBits(symbol == 18 ? 7 : symbol - 14) + 3;
            if (symbol == 18) {
                repeat += 8;
            }
            byte value;
            if (symbol > 16) {
                value = 0;
            } else {
                value = codeLengths[i - 1];
            }
            while (repeat-- > 0)
                codeLengths[i++] = value;
        }
        return codeLengths;
    }

    private boolean copyMatch() {
        while (remaining-- > 0) {
            window[windowPos++] = window[copyPos++];
            if (copyPos == windowSize)
                copyPos = 0;
            if (outputEnd == windowPos)
                return true;
        }
        return false;
    }

    // reads one compressed byte, fetching more from the source stream
    private int readByte() throws IOException {
        while (chunkPos >= chunkEnd) {
            fill();
        }
        return chunk[chunkPos++] & 0xff;
    }

    private void fill() throws IOException {
        if (opened) {
            throw new EOFException();
        }
        while (chunkPos >= chunkEnd) {
            int wanted = chunk.length;
            if (limit > 0) {
                if (bytesRead >= limit) {
                    throw new EOFException();
                }
                wanted = Math.min(wanted, limit - bytesRead);
            }
            int count = in.read(chunk, 0, wanted);
            if (count < 0) {
                throw new EOFException();
            }
            chunkPos = 0;
            chunkEnd = count;
            bytesRead += count;
        }
    }

    private int decodeSymbol(short[] tree) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = readByte();
                bitCount = 8;
            }
            node = tree[node + (bitBuffer & 1)];
            bitBuffer >>>= 1;
            bitCount--;
        }
        return node & 0xfff;
    }

    private boolean inflateBlock() throws IOException {
        if (remaining > 0 && copyMatch())
            return true;
        int symbol;
        while ((symbol = decodeSymbol(literalTree)) != 256) {
            if (symbol > 256) {
                int lengthCode = symbol - 257;
                remaining = lengthBase[lengthCode];
                if (lengthCode > 7 && lengthCode != 28)
                    remaining += readBits((lengthCode >> 2) - 1);
                int distanceCode = decodeSymbol(distanceTree);
                int distance = distanceBase[distanceCode];
                if (distanceCode > 3)
                    distance += readBits((distanceCode >> 1) - 1);
                copyPos = windowPos - distance;
                if (copyPos < 0)
                    copyPos = windowSize + copyPos;
                if (copyMatch())
                    return true;
            } else {
                window[windowPos++] = (byte) symbol;
            }
            if (outputEnd == windowPos)
                return true;
        }
        return false;
    }

    private int readBits(int count) throws IOException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (bitCount == 0) {
                bitBuffer = readByte();
                bitCount = 8;
            }
            value |= (bitBuffer & 1) << i;
            bitBuffer >>>= 1;
            bitCount--;
        }
        return value;
    }
}
