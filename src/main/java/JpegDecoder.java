/*
 * Decodes sequential JPEG data, fed in pieces, into packed 0xRRGGBB pixels, either at full size or
 * shrunk by a power of two. decode is a resumable state machine. It scans markers and loads
 * Huffman tables, quantisation tables, the restart interval, the frame header and the scan header,
 * then decodes 8x8 blocks through idctBlock into per-component sample buffers. convertColors turns
 * those samples into pixels in outputPixels. When a call runs short of bytes it returns how many
 * were left unconsumed, and the position within the image stays in the instance fields. The colour
 * and order tables are static and shared by every instance.
 */
import java.io.DataInputStream;

public final class JpegDecoder {
    /**
     * Values of state. decode switches on them and resumes from the stored one on each call.
     */
    private static final int STATE_HEADER = 0;
    private static final int STATE_MARKERS = 1;
    private static final int STATE_SOF = 2;
    private static final int STATE_FRAME_COMPONENTS = 3;
    private static final int STATE_DECODE = 4;
    private static final int STATE_RESTART = 5;
    private static final int STATE_EOI = 6;
    /**
     * PROCESS_INCOMPLETE has the same value (-2) that receiveBits returns when the buffered bits
     * run out, so a short block flows straight into the incomplete path.
     */
    private static final int PROCESS_SUCCESS = 0;
    private static final int PROCESS_INCOMPLETE = -2;

    /**
     * Frame and scan component counts are clamped to this, which matches the three-slot
     * per-component arrays.
     */
    private static final int MAX_COMPONENTS = 3;

    /**
     * Has 768 entries and every lookup adds 256, so a computed sample from -256 up to 511 still
     * lands inside the array.
     */
    private static short[] rangeLimit;
    private static short[] crToRed;
    private static short[] cbToBlue;
    /**
     * Entry i gives the position read for natural-order index i, both for quantisation entries in
     * the DQT segment and for coefficients in idctBlock.
     */
    public static int[] zigzagOrder;
    /**
     * Each quantisation entry is multiplied by the matching entry here when the table is loaded,
     * so idctBlock needs no extra scaling step.
     */
    public static int[] dequantScales;
    // Progress of the current decode: pixels in the output and pixels written so far.
    public static int outputLength;
    public static int outputPos;

    /**
     * Window into the caller's array for the current call. inputPos and inputRemaining advance
     * together as bytes are consumed.
     */
    public byte[] input;
    public int inputPos;
    public int inputRemaining;
    public int state;

    /**
     * Bytes of a segment body still to skip. It carries over to the next call when the body runs
     * past the end of this buffer.
     */
    private int skipBytes;
    /**
     * Bytes left in the SOF or SOS segment being parsed, counted down as fields are read.
     */
    private int segmentLength;

    private int frameComponentCount;
    /**
     * Component identifiers from the frame header, matched against the selectors in each scan
     * header to fill scanOrder.
     */
    private int[] componentIds = new int[3];
    public int[] hSampling = new int[3];
    public int[] vSampling = new int[3];
    public int maxHSampling;
    public int maxVSampling;
    /**
     * Frame width rounded up to a whole number of MCUs, which initScan uses to count MCUs per row.
     * It is only set for frames with more than one component.
     */
    private int paddedWidth;
    public int paddedHeight;
    /**
     * Per component, the number of 8-pixel blocks across the component's subsampled width.
     */
    public int[] blocksPerLine = new int[3];
    public int scanComponentCount;
    /**
     * Maps a scan position to a frame component index, so per-component arrays are indexed through
     * it during decoding.
     */
    public int[] scanOrder = new int[3];

    public int scanComponentIndex;
    public int mcuBlockIndex;
    public int restartCounter;
    /**
     * Number of MCUs between restart markers. A value of 0 turns restart handling off.
     */
    public int restartInterval;
    /**
     * Counts down the blocks left in the current MCU row, not whole MCUs. blocksPerMcu is the
     * number of blocks that make up one MCU.
     */
    public int mcusRemaining;
    public int blocksPerMcu;
    /**
     * Index of the MCU row being decoded in the current scan. convertColors uses it to find the
     * output rows.
     */
    public int rowIndex;

    public int frameWidth;
    public int frameHeight;
    /**
     * Indexed by table id: 0 to 3 for DC tables and 4 to 7 for AC tables, as DHT assigns them.
     * Each entry is the 512-byte fast table.
     */
    public byte[][] huffmanLookup;
    /**
     * Two slots per component: slot c*2 holds its DC table id and slot c*2+1 holds its AC table
     * id, which is 4 or more.
     */
    public int[] huffmanTableIds;
    /**
     * Per table and per code length minus one, the largest code of that length, or -1 when there
     * is none.
     */
    public int[][] huffmanMaxCodes;
    /**
     * Per table and per code length minus one, the first code of that length. decodeHuffmanSlow
     * subtracts it from the code it has read.
     */
    public int[][] huffmanValOffsets;
    public byte[][] huffmanValues;
    /**
     * Bits are kept aligned to the top of the int. bitCount says how many of the high bits are
     * valid.
     */
    public int bitBuffer;
    public int[][] quantTables;
    public int bitCount;
    /**
     * Last DC value decoded for each component. Each block's DC difference is added to it.
     */
    public short[] dcPredictors;
    private int[] quantTableIds;
    /**
     * Blocks decoded for each component in the current MCU row. The decode state splits this count
     * into an MCU number and a block index within the MCU.
     */
    public int[] blockCounters;
    /**
     * Output width and height are the frame's shifted right by this. With 0, the image is decoded
     * row by row into outputPixels; otherwise it is decoded MCU by MCU and point-sampled.
     */
    public int scaleShift;
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Per table and per code length minus one, the index in huffmanValues of the first symbol of
     * that length.
     */
    public short[][] huffmanCodes;
    /**
     * Sample bytes for each component. At full size a buffer holds one MCU row; when scaled it
     * holds a single MCU.
     */
    public byte[][] componentData;
    /**
     * Only used when scaling: holds the RGB pixels of one MCU, (maxHSampling*8) wide, before they
     * are sampled into outputPixels.
     */
    public int[] coefficients;
    /**
     * Packed 0xRRGGBB pixels, scaledWidth by scaledHeight, row-major.
     */
    public int[] outputPixels;
    /**
     * Pixels per row written by the last convertColors call: the frame width, or the width of one
     * MCU.
     */
    public int rowLength;
    /**
     * Frame pixel offset of the top-left of the MCU just converted. -1 means it has not been
     * recorded yet.
     */
    public int outputOffset;

    /**
     * Feeds length bytes from data at offset. shift selects downscaling, and headerOnly stops at
     * the frame header to return (width << 16) | height. On running short it returns the count of
     * unconsumed bytes at the point where it stopped, which can be 0. For a block or a whole
     * segment that is not yet complete, that point is the start of the block or the marker,
     * because position and bit state are left or rolled back there.
     */
    public final int decode(byte[] data, int offset, int length, int shift, boolean headerOnly) {
        int result = PROCESS_SUCCESS;
        input = data;
        inputPos = offset;
        inputRemaining = length;
        scaleShift = shift;

        boolean done = false;
        while (!done) {
            // Finishes a skip left by an earlier segment. For example, skipBytes 100 with 40 bytes
            // available leaves skipBytes 60 and returns 0, so the next call goes on skipping.
            if (skipBytes > 0) {
                if (skipBytes >= inputRemaining) {
                    skipBytes -= inputRemaining;
                    return PROCESS_SUCCESS;
                }
                inputPos += skipBytes;
                inputRemaining -= skipBytes;
                skipBytes = 0;
            }

            switch (state) {
                // The first two bytes, the start-of-image marker, are passed over without being
                // checked.
                case STATE_HEADER:
                    if (inputRemaining < 2) {
                        return inputRemaining;
                    }
                    inputPos += 2;
                    inputRemaining -= 2;
                    state = STATE_MARKERS;
                    break;

                case STATE_MARKERS:
                case STATE_SOF:
                    if (inputRemaining < 2) {
                        return inputRemaining;
                    }
                    // Ends as soon as a case sets skipBytes or moves to another state, so the
                    // outer loop can handle the skip or the new state first.
                    while (inputRemaining >= 2 && !done && skipBytes == 0 && (state == STATE_MARKERS || state == STATE_SOF)) {
                        // Any byte other than 0xFF is dropped one at a time while searching for
                        // the next marker.
                        if ((input[inputPos] & 0xFF) != 0xFF) {
                            inputPos++;
                            inputRemaining--;
                            continue;
                        }
                        switch (input[inputPos + 1] & 0xFF) {
                            // Only one byte is consumed, so the second 0xFF of a fill pair is
                            // examined again as a possible marker start.
                            case 0x00:  // Stuffed byte
                            case 0xFF:  // Fill byte
                                inputPos++;
                                inputRemaining--;
                                break;

                            case 0xC0:  // SOF0 - Baseline DCT
                            case 0xC1:  // SOF1 - Extended sequential DCT
                                // Ten bytes are needed: marker 2, length 2, precision 1, height 2,
                                // width 2 and component count 1. After the 4-byte advance, height
                                // sits at +1..+2, width at +3..+4 and the count at +5.
                                if (inputRemaining < 4) {
                                    return inputRemaining;
                                }
                                segmentLength = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                if (inputRemaining < 10) {
                                    return inputRemaining;
                                }
                                inputPos += 4;
                                inputRemaining -= 4;
                                segmentLength -= 2;
                                frameHeight = ((input[inputPos + 1] & 0xFF) << 8) | (input[inputPos + 2] & 0xFF);
                                frameWidth = ((input[inputPos + 3] & 0xFF) << 8) | (input[inputPos + 4] & 0xFF);
                                // For 640x480 this returns 0x028001E0. Resetting state to
                                // STATE_HEADER makes a later call start again from the first two
                                // bytes of the data it is given.
                                if (headerOnly) {
                                    state = STATE_HEADER;
                                    return (frameWidth << 16) | frameHeight;
                                }
                                // With shift 1, a 640x480 frame gives a 320x240 output array.
                                scaledWidth = frameWidth >> scaleShift;
                                scaledHeight = frameHeight >> scaleShift;
                                outputPixels = new int[scaledWidth * scaledHeight];
                                outputLength = outputPixels.length;
                                outputPos = 0;
                                frameComponentCount = Math.min(input[inputPos + 5] & 0xFF, MAX_COMPONENTS);
                                // Until a scan header names tables, every component uses DC table
                                // 0 and AC table 4.
                                for (int c = 0; c < MAX_COMPONENTS; c++) {
                                    huffmanTableIds[c * 2] = 0;
                                    huffmanTableIds[c * 2 + 1] = 4;
                                }
                                // Clears the bit buffer as well as the DC predictors.
                                // segmentLength is then left at 3 bytes per component; for
                                // example, length 17 becomes 15 and then 9 for three components.
                                resetDcPredictors();
                                inputPos += 6;
                                inputRemaining -= 6;
                                segmentLength -= 6;
                                state = STATE_FRAME_COMPONENTS;
                                break;

                            case 0xC4:  // DHT - Define Huffman Tables
                                {
                                    int dhtResult = PROCESS_SUCCESS;
                                    if (inputRemaining < 4) {
                                        dhtResult = PROCESS_INCOMPLETE;
                                    } else {
                                        int tableLength = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                        // The whole segment must be present, the 2 marker bytes
                                        // included. Otherwise the position is left on the marker
                                        // and the remaining count is returned, so the segment is
                                        // parsed again from its start.
                                        if (inputRemaining < tableLength + 2) {
                                            dhtResult = PROCESS_INCOMPLETE;
                                        } else {
                                            tableLength -= 2;
                                            inputPos += 4;
                                            inputRemaining -= 4;
                                            while (tableLength > 0) {
                                                // The class bit 0x10 is moved to bit 2, so DC tables
                                                // land at 0 to 3 and AC tables at 4 to 7. For
                                                // example, 0x11 gives 1 | 4 = 5.
                                                int tableIndex = (input[inputPos] & 0x0F)
                                                        | ((input[inputPos] & 0x10) >> 2);
                                                inputPos++;
                                                inputRemaining--;
                                                tableLength--;
                                                int codeLength = 0;
                                                short[] counts = new short[16];
                                                int codeCount = 0;
                                                // Sixteen counts follow: the number of codes of each
                                                // length from 1 to 16. codeCount is their total.
                                                for (int i = 0; i < 16; i++) {
                                                    counts[i] = (short) (input[inputPos + i] & 0xFF);
                                                    codeCount += counts[i];
                                                }

                                                // The extra slot keeps a 0 after the last length,
                                                // which stops the code-assignment loop below.
                                                int[] codeLengths = new int[codeCount + 1];
                                                int[] codes = new int[codeCount];
                                                for (int i = 0; i < 16; i++) {
                                                    int count = 1;
                                                    while (count <= counts[i]) {
                                                        codeLengths[codeLength] = i + 1;
                                                        count++;
                                                        codeLength++;
                                                    }
                                                }
                                                codeLengths[codeLength] = 0;
                                                int totalSymbols = codeLength;
                                                // Assigns canonical codes. Codes of equal length are
                                                // consecutive, and each step to a longer length
                                                // shifts the code left once. With one 2-bit code and
                                                // two 3-bit codes, the result is 0, then 1<<1 = 2
                                                // and 3, i.e. 00, 010 and 011.
                                                int k = 0;
                                                int code = 0;
                                                int li = codeLengths[0];
                                                while (codeLengths[k] != 0) {
                                                    while (codeLengths[k] == li) {
                                                        codes[k] = code;
                                                        k++;
                                                        code++;
                                                    }
                                                    if (codeLengths[k] != 0) {
                                                        while (codeLengths[k] != li) {
                                                            li++;
                                                            code <<= 1;
                                                        }
                                                    }
                                                }

                                                // For the example above, length index 1 gets first
                                                // symbol 0, first code 0 and largest code 0, and
                                                // length index 2 gets first symbol 1, first code 2
                                                // and largest code 3. Lengths with no codes keep 0
                                                // for the first two values.
                                                huffmanValOffsets[tableIndex] = new int[16];
                                                huffmanMaxCodes[tableIndex] = new int[16];
                                                huffmanCodes[tableIndex] = new short[16];
                                                int p = 0;
                                                for (int i = 0; i < 16; i++) {
                                                    if (counts[i] == 0) {
                                                        huffmanMaxCodes[tableIndex][i] = -1;
                                                    } else {
                                                        huffmanCodes[tableIndex][i] = (short) p;
                                                        huffmanValOffsets[tableIndex][i] = codes[p];
                                                        p += counts[i] - 1;
                                                        huffmanMaxCodes[tableIndex][i] = codes[p];
                                                        p++;
                                                    }
                                                }
                                                inputPos += 16;
                                                inputRemaining -= 16;
                                                tableLength -= 16;
                                                // Symbol bytes follow the counts in code order, one
                                                // per code.
                                                huffmanValues[tableIndex] = new byte[totalSymbols];
                                                for (int i = 0; i < totalSymbols; i++) {
                                                    huffmanValues[tableIndex][i] = input[inputPos + i];
                                                }
                                                inputPos += totalSymbols;
                                                inputRemaining -= totalSymbols;
                                                tableLength -= totalSymbols;
                                                // First 256 entries: code length for each 8-bit prefix (9 = longer code),
                                                // last 256 entries: the decoded symbol.
                                                huffmanLookup[tableIndex] = new byte[512];
                                                // The value 9 marks a prefix that starts a code
                                                // longer than 8 bits, and it sends decodeHuffman to
                                                // the bit-by-bit path.
                                                for (int i = 0; i < 256; i++) {
                                                    huffmanLookup[tableIndex][i] = 9;
                                                }
                                                int bits = 0;
                                                int code0 = 0;
                                                // Each code of length i up to 8 fills 2^(8-i)
                                                // entries: every 8-bit prefix that begins with it.
                                                // Code 010 of length 3 gives code0 = 2 << 5 = 64,
                                                // filling entries 64 to 95. bits walks the symbols
                                                // in order because shorter codes come first.
                                                for (int i = 1; i <= 8; i++) {
                                                    int n = 0;
                                                    while (n < counts[i - 1]) {
                                                        code0 = codes[bits] << 8 - i;
                                                        for (int j = 0; j < (1 << (8 - i)); j++) {
                                                            huffmanLookup[tableIndex][code0 + j] = (byte) i;
                                                            huffmanLookup[tableIndex][256 + code0 + j] = huffmanValues[tableIndex][bits];
                                                        }
                                                        bits++;
                                                        n++;
                                                    }
                                                }
                                            }
                                            dhtResult = PROCESS_SUCCESS;
                                        }
                                    }
                                    if (dhtResult != 0) {
                                        return (dhtResult == PROCESS_INCOMPLETE) ? inputRemaining : dhtResult;
                                    }
                                    break;
                                }

                            case 0xDB:  // DQT - Define Quantization Table
                                {
                                    int dqtResult = PROCESS_SUCCESS;
                                    if (inputRemaining < 4) {
                                        dqtResult = PROCESS_INCOMPLETE;
                                    } else {
                                        int tableLength = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                        // As for DHT, the whole segment must be present or the
                                        // call returns with the position still on the marker.
                                        if (inputRemaining < tableLength + 2) {
                                            dqtResult = PROCESS_INCOMPLETE;
                                        } else {
                                            inputPos += 4;
                                            inputRemaining -= 4;
                                            tableLength -= 2;
                                            while (tableLength > 0) {
                                                // A nonzero high nibble means each entry takes two
                                                // bytes. Only the low two bits pick the table, so
                                                // ids 0 to 3 are written.
                                                boolean is16Bit = (input[inputPos] & 0xF0) != 0;
                                                int tableId = input[inputPos] & 0x03;
                                                inputPos++;
                                                inputRemaining--;
                                                tableLength--;
                                                quantTables[tableId] = new int[64];
                                                if (is16Bit) {
                                                    for (int i = 0; i < 64; i++) {
                                                        int zigzag = zigzagOrder[i];
                                                        // Entry i reads the big-endian pair at
                                                        // 2*zigzagOrder[i]. The 8-bit branch below reads the
                                                        // single byte at zigzagOrder[i].
                                                        quantTables[tableId][i] = (((input[inputPos + (zigzag << 1)] & 0xFF) << 8)
                                                                | (input[inputPos + (zigzag << 1) + 1] & 0xFF))
                                                                * dequantScales[i];
                                                    }
                                                    inputPos += 128;
                                                    inputRemaining -= 128;
                                                    tableLength -= 128;
                                                } else {
                                                    for (int i = 0; i < 64; i++) {
                                                        int zigzag = zigzagOrder[i];
                                                        quantTables[tableId][i] = (input[inputPos + zigzag] & 0xFF)
                                                                * dequantScales[i];
                                                    }
                                                    inputPos += 64;
                                                    inputRemaining -= 64;
                                                    tableLength -= 64;
                                                }
                                            }
                                            dqtResult = PROCESS_SUCCESS;
                                        }
                                    }
                                    if (dqtResult != 0) {
                                        return (dqtResult == PROCESS_INCOMPLETE) ? inputRemaining : dqtResult;
                                    }
                                    break;
                                }

                            case 0xDD:  // DRI - Define Restart Interval
                                if (inputRemaining < 4) {
                                    return inputRemaining;
                                }
                                // The segment length is kept in skipBytes. After the 6 bytes are
                                // consumed, subtracting 4 for the length field and the interval
                                // leaves only extra body bytes to skip; for example, length 4
                                // leaves 0.
                                skipBytes = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                if (inputRemaining < 6) {
                                    return inputRemaining;
                                }
                                restartInterval = ((input[inputPos + 4] & 0xFF) << 8) | (input[inputPos + 5] & 0xFF);
                                restartCounter = 0;
                                inputPos += 6;
                                inputRemaining -= 6;
                                skipBytes -= 4;
                                break;

                            case 0xDA:  // SOS - Start of Scan
                                if (inputRemaining < 4) {
                                    return inputRemaining;
                                }
                                segmentLength = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                // The whole scan header must be present before any of it is used.
                                if (inputRemaining < segmentLength + 2) {
                                    return inputRemaining;
                                }
                                // After the 5-byte advance, segmentLength minus 3 accounts for the
                                // length field and the count byte. Each component then takes 2
                                // bytes: a selector and a table byte.
                                scanComponentCount = Math.min(input[inputPos + 4] & 0xFF, MAX_COMPONENTS);
                                inputPos += 5;
                                inputRemaining -= 5;
                                segmentLength -= 3;
                                for (int c = 0; c < scanComponentCount; c++) {
                                    int componentId = input[inputPos] & 0xFF;
                                    // Defaults to the scan position itself when no frame component
                                    // carries the selector.
                                    scanOrder[c] = c;
                                    for (int i = 0; i < frameComponentCount; i++) {
                                        if (componentId == componentIds[i]) {
                                            scanOrder[c] = i;
                                            // Setting i to the count ends the search at the first
                                            // matching identifier.
                                            i = frameComponentCount;
                                        }
                                    }
                                    int huffmanTables = input[inputPos + 1] & 0xFF;
                                    // The high nibble picks the DC table and the low nibble the AC
                                    // table, offset by 4. For example, 0x11 gives DC 1 and AC 5.
                                    huffmanTableIds[scanOrder[c] * 2] = (huffmanTables >> 4) & 0x03;
                                    huffmanTableIds[scanOrder[c] * 2 + 1] = 4 + (huffmanTables & 0x03);
                                    inputPos += 2;
                                    inputRemaining -= 2;
                                    segmentLength -= 2;
                                }
                                // A new scan starts with zeroed predictors, an empty bit buffer
                                // and zeroed block and row counters. initScan relies on
                                // scanComponentCount and scanOrder being set above.
                                resetDcPredictors();
                                restartCounter = 0;
                                scanComponentIndex = 0;
                                mcuBlockIndex = 0;
                                rowIndex = 0;
                                initScan();
                                // Skips whatever header bytes follow the component list. For
                                // length 12 with three components, 12 - 3 - 6 leaves 3.
                                inputPos += segmentLength;
                                inputRemaining -= segmentLength;
                                state = STATE_DECODE;
                                break;

                            case 0xD9:  // EOI - End of Image
                                // The next pass of the outer loop reaches STATE_EOI and returns
                                // PROCESS_SUCCESS.
                                inputPos += 2;
                                inputRemaining -= 2;
                                state = STATE_EOI;
                                break;

                            default:
                                if (inputRemaining < 4) {
                                    return inputRemaining;
                                }
                                // Any other marker is treated as a segment with a length. After
                                // marker and length are consumed, length minus 2 bytes remain to
                                // skip.
                                skipBytes = ((input[inputPos + 2] & 0xFF) << 8) | (input[inputPos + 3] & 0xFF);
                                inputPos += 4;
                                inputRemaining -= 4;
                                skipBytes -= 2;
                                break;
                        }
                    }
                    break;

                case STATE_FRAME_COMPONENTS:
                    // Component specifications of the frame header
                    if (inputRemaining < frameComponentCount * 3) {
                        return inputRemaining;
                    }
                    // Needs all 3 bytes per component at once, so a short buffer returns before
                    // any component is stored.
                    for (int c = 0; c < frameComponentCount; c++) {
                        componentIds[c] = input[inputPos] & 0xFF;
                        // The high nibble is the horizontal sampling factor and the low nibble the
                        // vertical one. maxHSampling and maxVSampling keep the largest of each.
                        int sampling = input[inputPos + 1] & 0xFF;
                        int v = sampling & 0x0F;
                        int h = sampling >>> 4;
                        if (h > maxHSampling) {
                            maxHSampling = h;
                        }
                        if (v > maxVSampling) {
                            maxVSampling = v;
                        }
                        hSampling[c] = h;
                        vSampling[c] = v;
                        quantTableIds[c] = input[inputPos + 2] & 0x03;
                        inputPos += 3;
                        inputRemaining -= 3;
                        segmentLength -= 3;
                    }
                    // Bytes of the frame header beyond the component list are skipped through
                    // skipBytes.
                    if (segmentLength > 0) {
                        skipBytes = segmentLength;
                    }
                    for (int c = 0; c < frameComponentCount; c++) {
                        // Component width in samples is the frame width scaled by h/maxH and
                        // rounded up, then rounded up to whole blocks. For width 100 with h=1 and
                        // maxH=2: (100+1)/2 = 50, and (50+7)>>3 = 7 blocks. Luma gets 13.
                        blocksPerLine[c] = ((frameWidth * hSampling[c] + maxHSampling - 1) / maxHSampling + 7) >> 3;
                        if (scaleShift == 0) {
                            // At full size the buffer holds one MCU row of this component: v block
                            // rows of blocksPerLine blocks, 64 bytes each.
                            componentData[c] = new byte[64 * blocksPerLine[c] * vSampling[c]];
                        } else {
                            // When scaling, the buffer holds only the h by v blocks of a single
                            // MCU.
                            componentData[c] = new byte[64 * vSampling[c] * hSampling[c]];
                        }
                    }
                    rowIndex = 0;
                    if (frameComponentCount > 1) {
                        // Width rounded up to whole MCUs: with width 100 and maxH 2, 16 *
                        // ((100+15)/16) = 112.
                        paddedWidth = (maxHSampling << 3) * ((frameWidth + 8 * maxHSampling - 1) / (maxHSampling << 3));
                        paddedHeight = (maxVSampling << 3) * ((frameHeight + 8 * maxVSampling - 1) / (maxVSampling << 3));
                    }
                    state = STATE_SOF;
                    break;

                case STATE_DECODE:
                    {
                        short[] block = new short[64];
                        // Room for one MCU of pixels: (maxH*8) * (maxV*8) = (maxH*maxV) << 6.
                        if (scaleShift != 0 && coefficients == null) {
                            coefficients = new int[(maxHSampling * maxVSampling) << 6];
                        }
                        boolean blockDecoded = false;
                        // Decodes block after block until the data runs short, the scan ends, or a
                        // restart interval is reached.
                        while (!blockDecoded) {
                            int comp = scanOrder[scanComponentIndex];
                            for (int i = 0; i < 64; i++) {
                                block[i] = 0;
                            }
                            int decodeResult = PROCESS_SUCCESS;
                            // Input position and bit state are saved before each block. A block
                            // that runs out of data is rolled back as a whole, so the next call
                            // decodes it again from its first byte.
                            int inputSize = inputRemaining;
                            int saveBuffer = bitBuffer;
                            int saveBits = bitCount;
                            // The DC symbol is a size s, and the next s bits, sign-extended by
                            // extend, are the difference added to the component's predictor.
                            int s = decodeHuffman(huffmanTableIds[comp * 2]);
                            if (s < 0) {
                                inputPos -= inputSize - inputRemaining;
                                inputRemaining = inputSize;
                                bitBuffer = saveBuffer;
                                bitCount = saveBits;
                                decodeResult = s;
                            } else {
                                int r = receiveBits(s);
                                if (r < 0) {
                                    inputPos -= inputSize - inputRemaining;
                                    inputRemaining = inputSize;
                                    bitBuffer = saveBuffer;
                                    bitCount = saveBits;
                                    decodeResult = r;
                                } else {
                                    block[0] = (short) (extend(s, r) + dcPredictors[comp]);
                                    int acTable = huffmanTableIds[comp * 2 + 1];
                                    int k = 1;
                                    // Each AC symbol packs a run of zeros in its high nibble and
                                    // the size of the next nonzero value in its low nibble.
                                    while (k < 64) {
                                        s = decodeHuffman(acTable);
                                        if (s < 0) {
                                            inputPos -= inputSize - inputRemaining;
                                            inputRemaining = inputSize;
                                            bitBuffer = saveBuffer;
                                            bitCount = saveBits;
                                            decodeResult = s;
                                            break;
                                        }
                                        r = s >> 4;
                                        s &= 0x0F;
                                        if (s != 0) {
                                            int bits = receiveBits(s);
                                            if (bits < 0) {
                                                inputPos -= inputSize - inputRemaining;
                                                inputRemaining = inputSize;
                                                bitBuffer = saveBuffer;
                                                bitCount = saveBits;
                                                decodeResult = bits;
                                                break;
                                            }
                                            // k is clamped to 63, so a run that overshoots writes
                                            // the last coefficient instead of going past the
                                            // block.
                                            k += r;
                                            if (k >= 64) {
                                                k = 63;
                                            }
                                            block[k] = (short) extend(s, bits);
                                        } else {
                                            // Size 0 with run 15 moves on 16 positions (15 here
                                            // plus the k++ below). Any other size-0 symbol ends
                                            // the block.
                                            if (r == 0xF) {
                                                k += r;
                                            } else {
                                                break;
                                            }
                                        }
                                        k++;
                                    }
                                    // The predictor becomes this block's DC value, the difference
                                    // already added, for the component's next block.
                                    dcPredictors[comp] = block[0];
                                }
                            }
                            // A nonzero result can only come from running out of bits. The call
                            // then ends, and its remaining count is worked out after the rollback
                            // above.
                            if (decodeResult != 0) {
                                blockDecoded = true;
                                done = true;
                                result = decodeResult;
                            } else {
                                // Splits the running block count into an MCU number and a block
                                // position within the MCU. With h=2, v=2 and count 6, mcuX=1 and
                                // mcuY=2, so columnStart = 2*1 + 0 = 2 and the block row is 1.
                                int mcuX = blockCounters[comp] / (hSampling[comp] * vSampling[comp]);
                                int mcuY = blockCounters[comp] % (hSampling[comp] * vSampling[comp]);
                                int columnStart;
                                // Blocks whose column lies past the component's width are decoded
                                // but not stored.
                                if ((columnStart = hSampling[comp] * mcuX + mcuY % hSampling[comp]) < blocksPerLine[comp]) {
                                    if (scaleShift == 0) {
                                        // Offset is columnStart*8 plus blockRow*8 rows of
                                        // blocksPerLine*8 bytes. With blocksPerLine 13 and the
                                        // example above, (2 + 104) << 3 = 848, which is row 8 at
                                        // stride 104, column 16.
                                        int blockOffset = (columnStart + (((mcuY / hSampling[comp]) * blocksPerLine[comp]) << 3)) << 3;
                                        idctBlock(comp, block, componentData[comp], blockOffset, blocksPerLine[comp] << 3);
                                    } else {
                                        // In the single-MCU buffer, h*8 bytes wide, offset =
                                        // blockRow*h*64 + blockCol*8. With h=2 and mcuY=3, that is
                                        // 128 + 8 = 136, row 8 column 8.
                                        int blockOffset = (((mcuY / hSampling[comp]) * (hSampling[comp] << 6)) + ((mcuY % hSampling[comp]) << 3));
                                        idctBlock(comp, block, componentData[comp], blockOffset, hSampling[comp] << 3);
                                    }
                                }
                                blockCounters[comp]++;
                                // Counting down blocks and testing divisibility finds the end of
                                // each MCU. With 6 blocks per MCU and 42 in the row, 42 becomes 36
                                // after the first MCU.
                                mcusRemaining--;
                                if (mcusRemaining % blocksPerMcu == 0 && scaleShift != 0) {
                                    // Copy the finished MCU into the downscaled output
                                    convertColors(true);
                                    // convertColors(true) has placed the MCU's pixels in
                                    // coefficients and recorded its frame offset. That offset is
                                    // mapped to output coordinates by shifting.
                                    int xPos = outputOffset % frameWidth;
                                    int yPos = outputOffset / frameWidth;
                                    xPos >>= scaleShift;
                                    yPos >>= scaleShift;
                                    int outOffset = yPos * scaledWidth + xPos;
                                    int inOffset = 0;
                                    // Point-samples the MCU, taking every 2^shift-th pixel of
                                    // every 2^shift-th row. With shift 1 and maxH 2, inOffset
                                    // steps 32, which is two 16-pixel rows.
                                    for (int row = 0; row < (maxVSampling << 3) >> scaleShift; row++) {
                                        // Rows past the scaled height are dropped, and rowLength
                                        // limits the columns at the right edge.
                                        if (row + yPos >= scaledHeight) {
                                            break;
                                        }
                                        for (int col = 0; col < rowLength >> scaleShift; col++) {
                                            outputPixels[outOffset + col] = coefficients[inOffset + (col << scaleShift)];
                                            outputPos++;
                                        }
                                        outOffset += scaledWidth;
                                        inOffset += ((maxHSampling << 3) << scaleShift);
                                    }
                                    // Cleared so the next MCU's conversion records its own origin.
                                    outputOffset = -1;
                                }
                                if (mcusRemaining == 0) {
                                    // At full size, a finished MCU row is converted in one pass,
                                    // straight into outputPixels.
                                    if (scaleShift == 0) {
                                        convertColors(false);
                                        outputPos += (frameWidth * (maxVSampling << 3));
                                    }
                                    rowIndex++;
                                    // Interleaved scans end after paddedHeight/(maxV*8) MCU rows.
                                    // Single-component scans end after the component's height in
                                    // blocks: for height 75 with v=1 and maxV=2, (75+1)/2 = 38,
                                    // and (38+7)>>3 = 5 rows.
                                    if ((scanComponentCount > 1 && rowIndex >= paddedHeight / ((maxVSampling << 3)))
                                            || (scanComponentCount == 1 && rowIndex >= (((vSampling[comp] * frameHeight) + maxVSampling - 1) / maxVSampling + 7) >> 3)) {
                                        blockDecoded = true;
                                        state = STATE_SOF;
                                        break;
                                    }
                                    // Re-arms the block counters for the next MCU row.
                                    initScan();
                                }
                                mcuBlockIndex++;
                                // In an interleaved scan, decoding moves to the next component
                                // after its h*v blocks. In a single-component scan the index wraps
                                // after every block, so restartCounter counts blocks.
                                if (mcuBlockIndex >= hSampling[comp] * vSampling[comp] || scanComponentCount == 1) {
                                    mcuBlockIndex = 0;
                                    scanComponentIndex++;
                                    if (scanComponentIndex >= scanComponentCount) {
                                        scanComponentIndex = 0;
                                        restartCounter++;
                                    }
                                }
                                // When the interval is reached, predictors and buffered bits are
                                // cleared and STATE_RESTART looks for the RSTn marker.
                                if (restartCounter == restartInterval && restartInterval > 0) {
                                    restartCounter = 0;
                                    resetDcPredictors();
                                    blockDecoded = true;
                                    state = STATE_RESTART;
                                }
                            }
                        }
                        break;
                    }

                case STATE_RESTART:
                    // Data bytes and stuffed 0xFF00 pairs are skipped. RST0 to RST7 (0xD0 to 0xD7)
                    // are consumed and decoding resumes. Any other marker is left in place for the
                    // marker loop.
                    while (state == STATE_RESTART) {
                        if (inputRemaining < 2) {
                            return inputRemaining;
                        }
                        if ((input[inputPos] & 0xFF) != 0xFF || input[inputPos + 1] == 0) {
                            inputPos++;
                            inputRemaining--;
                        } else if ((input[inputPos + 1] & 0xFF) < 0xD0 || (input[inputPos + 1] & 0xFF) > 0xD7) {
                            state = STATE_SOF;
                        } else {
                            state = STATE_DECODE;
                            inputPos += 2;
                            inputRemaining -= 2;
                        }
                    }
                    break;

                case STATE_EOI:
                    return PROCESS_SUCCESS;
            }
        }
        // Turns the out-of-bits code into the byte count left after rolling back to the start of
        // the unfinished block.
        if (result == PROCESS_INCOMPLETE) {
            return inputRemaining;
        }
        return result;
    }

    /**
     * Sets how many blocks make up one MCU row and zeros the block counters of the components in
     * the scan.
     */
    private void initScan() {
        // A single-component scan treats each block as an MCU, so the row length is the
        // component's width in blocks, computed as for blocksPerLine.
        if (scanComponentCount == 1) {
            int comp = scanOrder[scanComponentIndex];
            mcusRemaining = (((hSampling[comp] * frameWidth) + maxHSampling - 1) / maxHSampling + 7) >> 3;
            blockCounters[scanOrder[scanComponentIndex]] = 0;
            blocksPerMcu = 1;
        } else {
            mcusRemaining = 0;
            for (int c = 0; c < scanComponentCount; c++) {
                mcusRemaining += hSampling[scanOrder[c]] * vSampling[scanOrder[c]];
                blockCounters[scanOrder[c]] = 0;
            }
            blocksPerMcu = mcusRemaining;
            mcusRemaining *= (paddedWidth / ((maxHSampling << 3)));
        }
    }

    /**
     * Appends whole bytes below the valid bits until more than 24 bits are held or the input ends.
     */
    private void fillBitBuffer() {
        while (bitCount <= 24 && inputRemaining > 0) {
            int value;
            if ((value = input[inputPos] & 0xFF) == 255) {
                // 0xFF followed by 0x00 gives the byte 0xFF, with the zero dropped. 0xFF before
                // anything else, or at the end of the buffer, stops filling without consuming it,
                // so the bits never run into a marker.
                if (inputRemaining < 2 || input[inputPos + 1] != 0) {
                    return;
                }
                inputPos++;
                inputRemaining--;
            }
            inputPos++;
            inputRemaining--;
            // With bitCount 5, the byte shifts left by 19 and fills bits 26 to 19, directly under
            // the five valid top bits.
            bitBuffer |= (value << (24 - bitCount));
            bitCount += 8;
        }
    }

    /**
     * Turns an unsigned value of length bits into its signed form. Values below 2^(length-1) are
     * negative: length 3, value 2 gives 2 - 8 + 1 = -5, and value 5 stays 5.
     */
    private static int extend(int length, int value) {
        // For length 0, 1 << -1 is Integer.MIN_VALUE in Java, so the test fails and the 0 from
        // receiveBits comes back unchanged.
        if (value < (1 << (length - 1))) {
            return value + (-1 << length) + 1;
        }
        return value;
    }

    private void resetDcPredictors() {
        for (int c = 0; c < 3; c++) {
            dcPredictors[c] = 0;
        }
        // Buffered bits are dropped too, so after a restart marker or new scan the bit reader
        // starts on the next byte.
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Drops the low 8 bits of a and the low 3 of b before multiplying, which gives about a*b/2048.
     * For example, fixMul(4096, 2896) = 16 * 362 = 5792.
     */
    private static int fixMul(int a, int b) {
        return (a >> 8) * (b >> 3);
    }

    /**
     * Per-instance arrays get their fixed sizes here. The shared static tables are loaded only by
     * the first instance.
     */
    public JpegDecoder() {
        blockCounters = new int[3];
        componentData = new byte[3][];
        huffmanTableIds = new int[6];
        huffmanMaxCodes = new int[16][];
        huffmanValOffsets = new int[16][];
        huffmanCodes = new short[16][];
        huffmanValues = new byte[16][];
        huffmanLookup = new byte[16][];
        dcPredictors = new short[3];
        quantTableIds = new int[3];
        quantTables = new int[4][];
        outputOffset = -1;
        loadTables();
        for (int i = 0; i < 3; i++) {
            componentData[i] = null;
            huffmanMaxCodes[i] = null;
            huffmanValOffsets[i] = null;
            huffmanCodes[i] = null;
            huffmanValues[i] = null;
            huffmanLookup[i] = null;
        }
    }

    private void loadTables() {
        // rangeLimit doubles as the flag for the tables having been loaded. It is assigned before
        // reading, so a failed read is not retried by later instances.
        if (rangeLimit != null) {
            return;
        }
        DataInputStream stream = null;
        try {
            stream = AppResources.openResource(1);
            rangeLimit = new short[768];
            crToRed = new short[256];
            cbToBlue = new short[256];
            zigzagOrder = new int[64];
            dequantScales = new int[64];
            // Tables are stored delta-encoded
            short prev = 0;
            // Each value is the running sum of big-endian shorts, kept in 16 bits; stored 5, 1, 1
            // gives 5, 6, 7. The tables follow in this order: 768 range entries, 256 Cr, 256 Cb,
            // 64 order and 64 scale entries.
            for (int i = 0; i < 768; i++) {
                rangeLimit[i] = prev += stream.readShort();
            }
            prev = 0;
            for (int i = 0; i < 256; i++) {
                crToRed[i] = prev += stream.readShort();
            }
            prev = 0;
            for (int i = 0; i < 256; i++) {
                cbToBlue[i] = prev += stream.readShort();
            }
            prev = 0;
            for (int i = 0; i < 64; i++) {
                zigzagOrder[i] = prev += stream.readShort();
            }
            prev = 0;
            for (int i = 0; i < 64; i++) {
                dequantScales[i] = prev += stream.readShort();
            }
        } catch (Throwable error) {
            // Tables stay as far as they were read
        } finally {
            AppResources.closeQuietly(stream);
        }
    }

    /**
     * Converts component samples to packed RGB. With false it writes one MCU row into outputPixels
     * at its frame rows. With true it writes one MCU into coefficients and records its frame
     * offset in outputOffset.
     */
    private void convertColors(boolean storeCoeffs) {
        int rows = maxVSampling << 3;
        int baseRow = rows * rowIndex;
        int[] start = new int[3];
        int[] step = new int[3];
        int[] fracA = new int[3];
        int[] fracB = new int[3];

        if (frameComponentCount == 3 || frameComponentCount == 1) {
            start[0] = 0;
            // Sample rows advance in 11-bit fixed point by v/maxV per output row. With v=1 and
            // maxV=2 the step is 1024, so each sample row serves two output rows. fracB does the
            // same across a row.
            step[0] = (vSampling[0] << 11) / maxVSampling;
            fracB[0] = (hSampling[0] << 11) / maxHSampling;

            start[1] = 0;
            step[1] = (vSampling[1] << 11) / maxVSampling;
            fracB[1] = (hSampling[1] << 11) / maxHSampling;

            start[2] = 0;
            step[2] = (vSampling[2] << 11) / maxVSampling;
            fracB[2] = (hSampling[2] << 11) / maxHSampling;
        }

        // An MCU is maxH*8 wide, except the last one in a row, which covers frameWidth % (maxH*8).
        // For width 100 and MCU width 16, that is 4, and it is a full 16 when the division is
        // exact.
        if (!storeCoeffs) {
            rowLength = frameWidth;
        } else {
            rowLength = mcusRemaining == 0 ? frameWidth % (maxHSampling << 3) : (maxHSampling << 3);
            if (rowLength == 0) {
                rowLength = (maxHSampling << 3);
            }
        }

        int[] dest = storeCoeffs ? coefficients : outputPixels;
        for (int row = 0; row < rows; row++) {
            // Rows past the frame's height are skipped. Only frames with one or three components
            // are converted.
            if (baseRow + row < frameHeight && (frameComponentCount == 3 || frameComponentCount == 1)) {
                int destPos = (baseRow + row) * frameWidth;
                if (storeCoeffs) {
                    // The MCU's x position is the padded component-0 width minus (MCUs left + 1)
                    // MCU widths. At width 100 in 4:2:0, 112 - 7*16 = 0 for the first MCU and 112
                    // - 16 = 96 for the last.
                    int scanWidth = (((blocksPerLine[0] + hSampling[0] - 1) / hSampling[0] * hSampling[0]) << 3);
                    int alignedWidth = (((mcusRemaining / blocksPerMcu + 1) * (maxHSampling << 3)));
                    destPos += scanWidth - alignedWidth;
                    // Only the first converted row records the offset, so it marks the MCU's
                    // top-left pixel.
                    if (outputOffset == -1) {
                        outputOffset = destPos;
                    }
                    // Within coefficients, each MCU row starts at row * (maxH*8).
                    destPos = (row * (maxHSampling << 3));
                }

                // Start index of this output row's sample row in each component buffer: the sample
                // row times the buffer width, which is h*8 for one MCU or blocksPerLine*8 for a
                // row.
                int yPos = (start[0] >> 11) * ((storeCoeffs ? (hSampling[0] << 3) : (blocksPerLine[0] << 3)));
                start[0] += step[0];
                fracA[0] = 0;
                int cbPos = (start[1] >> 11) * ((storeCoeffs ? (hSampling[1] << 3) : (blocksPerLine[1] << 3)));
                start[1] += step[1];
                fracA[1] = 0;
                int crPos = (start[2] >> 11) * ((storeCoeffs ? (hSampling[2] << 3) : (blocksPerLine[2] << 3)));
                start[2] += step[2];
                fracA[2] = 0;

                // A single component is grey: each sample gives the three colours.
                if (frameComponentCount == 1) {
                    for (int col = 0; col < rowLength; col++) {
                        // Multiplying by 0x10101 copies the sample into red, green and blue; 0x80
                        // gives 0x808080.
                        dest[destPos++] = (componentData[0][yPos + col] & 0xFF) * 0x10101;
                    }
                    continue;
                }
                // There are three paths: a 2,1,1 horizontal layout shares chroma between pixel
                // pairs, all-1 factors map samples one to one, and any other layout steps indices
                // in fixed point.
                if (hSampling[0] != 2 || hSampling[1] != 1 || hSampling[2] != 1) {
                    if (hSampling[0] == 1 && hSampling[1] == 1 && hSampling[2] == 1) {
                        for (int col = 0; col < rowLength; col++) {
                            int y = componentData[0][yPos + col] & 0xFF;
                            int cb = componentData[1][cbPos + col] & 0xFF;
                            int cr = componentData[2][crPos + col] & 0xFF;
                            short crVal = crToRed[cr];
                            short cbVal = cbToBlue[cb];

                            cr -= 128;
                            cb -= 128;

                            // Red and blue add a table value to y. Green subtracts a weighted sum
                            // of the centred chroma, rounded by +1024 and shifted by 11. Each
                            // result is looked up through rangeLimit at +256.
                            int gCorrection = (705 * cb + 1463 * cr + 1024) >> 11;
                            short r = rangeLimit[y + crVal + 256];
                            short g = rangeLimit[y - gCorrection + 256];
                            short b = rangeLimit[y + cbVal + 256];
                            dest[destPos++] = (r << 16) | (g << 8) | b;
                        }
                    } else {
                        for (int col = 0; col < rowLength; col++) {
                            // The index advances by fracB/2048 per pixel; with h=1 and maxH=4,
                            // fracB is 512 and the index steps every fourth pixel.
                            int yIdx = fracA[0] >> 11;
                            fracA[0] += fracB[0];
                            int y = componentData[0][yPos + yIdx] & 0xFF;

                            int cbIdx = fracA[1] >> 11;
                            fracA[1] += fracB[1];
                            int cb = componentData[1][cbPos + cbIdx] & 0xFF;

                            int crIdx = fracA[2] >> 11;
                            fracA[2] += fracB[2];
                            int cr = componentData[2][crPos + crIdx] & 0xFF;

                            short crVal = crToRed[cr];
                            short cbVal = cbToBlue[cb];

                            cr -= 128;
                            cb -= 128;

                            int gCorrection = (705 * cb + 1463 * cr + 1024) >> 11;
                            short r = rangeLimit[y + crVal + 256];
                            short g = rangeLimit[y - gCorrection + 256];
                            short b = rangeLimit[y + cbVal + 256];
                            dest[destPos++] = (r << 16) | (g << 8) | b;
                        }
                    }
                    continue;
                }

                // Each chroma pair serves two luma samples, so its table values and green term are
                // computed once and used for both pixels.
                for (int col = 0; col < rowLength >> 1; col++) {
                    int y = componentData[0][yPos + (col << 1)] & 0xFF;
                    int cb = componentData[1][cbPos + col] & 0xFF;
                    int cr = componentData[2][crPos + col] & 0xFF;
                    short crVal = crToRed[cr];
                    short cbVal = cbToBlue[cb];

                    cr -= 128;
                    cb -= 128;

                    int gCorrection = (705 * cb + 1463 * cr + 1024) >> 11;
                    short r = rangeLimit[y + crVal + 256];
                    short g = rangeLimit[y - gCorrection + 256];
                    short b = rangeLimit[y + cbVal + 256];
                    dest[destPos++] = (r << 16) | (g << 8) | b;

                    // The second pixel of the pair reuses crVal, cbVal and gCorrection from the
                    // first.
                    y = componentData[0][yPos + (col << 1) + 1] & 0xFF;
                    r = rangeLimit[y + crVal + 256];
                    g = rangeLimit[y - gCorrection + 256];
                    b = rangeLimit[y + cbVal + 256];
                    dest[destPos++] = (r << 16) | (g << 8) | b;
                }

                // With an odd width, the paired loop covers one column short at the row's end.
                // Width 101 gives 100 pixels, and column 100 is added here using chroma index 50.
                if ((frameWidth & 1) != 0 && mcusRemaining == 0) {
                    int col = storeCoeffs ? rowLength : frameWidth;
                    int y = componentData[0][yPos + col - 1] & 0xFF;
                    int cb = componentData[1][cbPos + (col - 1 >> 1)] & 0xFF;
                    int cr = componentData[2][crPos + (col - 1 >> 1)] & 0xFF;
                    short b = rangeLimit[y + cbToBlue[cb] + 256];

                    cr -= 128;
                    cb -= 128;

                    short g = rangeLimit[y - ((705 * cb + 1463 * cr + 1024) >> 11) + 256];
                    // Adding 128 restores the raw Cr value to index crToRed, after the centring
                    // above.
                    short r = rangeLimit[y + crToRed[cr + 128] + 256];
                    dest[destPos++] = (r << 16) | (g << 8) | b;
                }
            }
        }
    }

    /**
     * Returns the next n bits, most significant first, as a non-negative value. With the top bits
     * 101 and n=3, it returns 5. It returns -2 without consuming anything when the buffer cannot
     * supply n bits.
     */
    private int receiveBits(int n) {
        if (n == 0) {
            return 0;
        }
        if (bitCount < n) {
            fillBitBuffer();
            if (bitCount < n) {
                return -2;
            }
        }
        // Unsigned shift, so a set top bit does not make the value negative.
        int value = bitBuffer >>> (32 - n);
        bitBuffer <<= n;
        bitCount -= n;
        return value;
    }

    /**
     * Returns the decoded symbol byte, or a negative value when bits run out.
     */
    private int decodeHuffman(int tableId) {
        if (bitCount < 8) {
            fillBitBuffer();
            if (bitCount < 8) {
                return decodeHuffmanSlow(tableId, 1);
            }
        }
        // The top 8 bits index the fast table. An entry of 8 or less is the code's length, and
        // only that many bits are consumed.
        int index = bitBuffer >>> 24;
        byte s;
        // An entry of 9 means the code is longer than 8 bits. The slow path then starts by reading
        // 9 bits.
        if ((s = huffmanLookup[tableId][index]) <= 8) {
            bitBuffer <<= s;
            bitCount -= s;
            return huffmanLookup[tableId][256 + index] & 0xFF;
        }
        // With fewer than 8 bits available, because of a marker or the end of the buffer, the
        // first branch decodes bit by bit from 1 bit instead.
        return decodeHuffmanSlow(tableId, 9);
    }

    /**
     * Reads length bits, then adds one bit at a time while the value exceeds the largest code of
     * its length. The result indexes the symbols through the first symbol and first code of that
     * length. For codes 00, 010 and 011, the bits 011 stop at length 3 with index 1 + (3 - 2) = 2.
     */
    private int decodeHuffmanSlow(int tableId, int length) {
        int bit;
        int code = length - 1;
        if ((bit = receiveBits(length)) < 0) {
            return bit;
        }
        // code is the current length minus one. length is reused below to hold each newly read
        // bit.
        while (code < 16 && bit > huffmanMaxCodes[tableId][code]) {
            code++;
            if ((length = receiveBits(1)) < 0) {
                return length;
            }
            bit = bit << 1 | length;
        }
        // No match within 16 bits yields symbol 0.
        if (code >= 16) {
            return 0;
        }
        short start;
        // The symbol index is the first symbol of the length plus the distance of the code from
        // that length's first code.
        int index = (start = huffmanCodes[tableId][code]) + (bit - huffmanValOffsets[tableId][code]);
        if (index < 0 || index >= huffmanValues[tableId].length) {
            return 0;
        }
        return huffmanValues[tableId][index] & 0xFF;
    }

    /**
     * Dequantises one block and runs a two-pass fixed-point inverse transform. It writes 8 rows of
     * 8 sample bytes at offset, stepping rowStride between rows.
     */
    private void idctBlock(int componentId, short[] coeffs, byte[] output, int offset, int rowStride) {
        int[] block = new int[64];
        // Reads coefficients into natural order through zigzagOrder. DC terms are always
        // dequantised; the rest of a row is dequantised and combined only when some entry is
        // nonzero.
        for (int k = 0; k < 64; k += 8) {
            block[k] = coeffs[zigzagOrder[k]] * quantTables[quantTableIds[componentId]][k];
            block[k + 1] = coeffs[zigzagOrder[k + 1]];
            block[k + 2] = coeffs[zigzagOrder[k + 2]];
            block[k + 3] = coeffs[zigzagOrder[k + 3]];
            block[k + 4] = coeffs[zigzagOrder[k + 4]];
            block[k + 5] = coeffs[zigzagOrder[k + 5]];
            block[k + 6] = coeffs[zigzagOrder[k + 6]];
            block[k + 7] = coeffs[zigzagOrder[k + 7]];
            // A row whose seven AC terms are all zero keeps them as zeros and skips the butterfly.
            if (block[k + 1] != 0 || block[k + 2] != 0 || block[k + 3] != 0 || block[k + 4] != 0 || block[k + 5] != 0 || block[k + 6] != 0 || block[k + 7] != 0) {
                block[k + 1] *= quantTables[quantTableIds[componentId]][k + 1];
                block[k + 2] *= quantTables[quantTableIds[componentId]][k + 2];
                block[k + 3] *= quantTables[quantTableIds[componentId]][k + 3];
                block[k + 4] *= quantTables[quantTableIds[componentId]][k + 4];
                block[k + 5] *= quantTables[quantTableIds[componentId]][k + 5];
                block[k + 6] *= quantTables[quantTableIds[componentId]][k + 6];
                block[k + 7] *= quantTables[quantTableIds[componentId]][k + 7];
                int v4 = block[k + 1] + block[k + 7];
                int v5 = block[k + 3] + block[k + 5];
                int v6 = block[k + 1] - block[k + 7];
                block[k + 1] = block[k + 4];
                block[k + 4] = block[k + 5] - block[k + 3];
                block[k + 3] = block[k + 2] + block[k + 6];
                block[k + 2] = block[k + 2] - block[k + 6];
                block[k + 5] = v4 - v5;
                block[k + 6] = v6;
                block[k + 7] = v4 + v5;
            }
        }
        // Column butterflies over rows 1 to 7 are likewise skipped for a column whose entries
        // there are all zero.
        for (int k = 0; k < 8; k++) {
            if (block[k + 8] != 0 || block[k + 16] != 0 || block[k + 24] != 0 || block[k + 32] != 0 || block[k + 40] != 0 || block[k + 48] != 0 || block[k + 56] != 0) {
                int v4 = block[k + 8] + block[k + 56];
                int v5 = block[k + 24] + block[k + 40];
                int v6 = block[k + 8] - block[k + 56];
                block[k + 8] = block[k + 32];
                block[k + 32] = block[k + 40] - block[k + 24];
                block[k + 24] = block[k + 16] + block[k + 48];
                block[k + 16] = block[k + 16] - block[k + 48];
                block[k + 40] = v4 - v5;
                block[k + 48] = v6;
                block[k + 56] = v4 + v5;
            }
        }
        // Scales the combined terms with fixMul, which multiplies by about b/2048; the entries
        // shifted left are doubled instead. Pairs that share tmp reuse one product for both
        // outputs.
        int tmp = fixMul(block[4] + block[6], 1567);
        block[2] = fixMul(block[2], 2896);
        block[4] = -fixMul(block[4], 2217) - tmp;
        block[5] = fixMul(block[5], 2896);
        block[6] = fixMul(block[6], 5352) - tmp;
        tmp = fixMul(block[12] + block[14], 1567);
        block[10] = fixMul(block[10], 2896);
        block[12] = -fixMul(block[12], 2217) - tmp;
        block[13] = fixMul(block[13], 2896);
        block[14] = fixMul(block[14], 5352) - tmp;
        tmp = fixMul(block[28] + block[30], 1567);
        block[26] = fixMul(block[26], 2896);
        block[28] = -fixMul(block[28], 2217) - tmp;
        block[29] = fixMul(block[29], 2896);
        block[30] = fixMul(block[30], 5352) - tmp;
        tmp = fixMul(block[60] + block[62], 1567);
        block[58] = fixMul(block[58], 2896);
        block[60] = -fixMul(block[60], 2217) - tmp;
        block[61] = fixMul(block[61], 2896);
        block[62] = fixMul(block[62], 5352) - tmp;
        tmp = fixMul(block[20] + block[22], 2217);
        block[16] = fixMul(block[16], 2896);
        block[17] = fixMul(block[17], 2896);
        block[18] = block[18] << 1;
        block[19] = fixMul(block[19], 2896);
        block[20] = -fixMul(block[20], 3135) - tmp;
        block[21] = block[21] << 1;
        block[22] = fixMul(block[22], 7568) - tmp;
        block[23] = fixMul(block[23], 2896);
        tmp = fixMul(block[44] + block[46], 2217);
        block[40] = fixMul(block[40], 2896);
        block[41] = fixMul(block[41], 2896);
        block[42] = block[42] << 1;
        block[43] = fixMul(block[43], 2896);
        block[44] = -fixMul(block[44], 3135) - tmp;
        block[45] = block[45] << 1;
        block[46] = fixMul(block[46], 7568) - tmp;
        block[47] = fixMul(block[47], 2896);
        tmp = block[32];
        block[32] = -fixMul(tmp, 3784) - fixMul(block[48], 1567);
        block[48] = -fixMul(tmp, 1567) + fixMul(block[48], 3784);
        // When entries 33 to 39 are all zero, the same formulas are used with those terms dropped,
        // saving the multiplies by zero.
        if (block[33] == 0 && block[34] == 0 && block[35] == 0 && block[36] == 0 && block[37] == 0 && block[38] == 0 && block[39] == 0) {
            block[33] = -fixMul(block[49], 1567);
            block[49] = fixMul(block[49], 3784);
            block[34] = -fixMul(block[50], 2217);
            block[50] = fixMul(block[50], 5352);
            block[35] = -fixMul(block[51], 1567);
            block[51] = fixMul(block[51], 3784);
            block[37] = -fixMul(block[53], 2217);
            block[53] = fixMul(block[53], 5352);
            block[39] = -fixMul(block[55], 1567);
            block[55] = fixMul(block[55], 3784);
            int v4 = fixMul(-block[54] + block[52], 2896);
            int v5 = fixMul(-block[54] - block[52], 2896);
            int v6 = block[54] << 1;
            int v7 = -block[52] << 1;
            block[36] = v4 + v6;
            block[38] = v5 - v7;
            block[52] = v5 + v7;
            block[54] = -v4 + v6;
        } else {
            // The general case mixes each entry of row 4 with the matching entry of row 6, in
            // pairs.
            tmp = block[33];
            block[33] = -fixMul(tmp, 3784) - fixMul(block[49], 1567);
            block[49] = -fixMul(tmp, 1567) + fixMul(block[49], 3784);
            tmp = block[34];
            block[34] = -fixMul(tmp, 5352) - fixMul(block[50], 2217);
            block[50] = -fixMul(tmp, 2217) + fixMul(block[50], 5352);
            tmp = block[35];
            block[35] = -fixMul(tmp, 3784) - fixMul(block[51], 1567);
            block[51] = -fixMul(tmp, 1567) + fixMul(block[51], 3784);
            tmp = block[37];
            block[37] = -fixMul(tmp, 5352) - fixMul(block[53], 2217);
            block[53] = -fixMul(tmp, 2217) + fixMul(block[53], 5352);
            tmp = block[39];
            block[39] = -fixMul(tmp, 3784) - fixMul(block[55], 1567);
            block[55] = -fixMul(tmp, 1567) + fixMul(block[55], 3784);
            int v4 = block[36] - block[54];
            int v5 = block[38] + block[52];
            int v6 = fixMul(v4 + v5, 2896);
            int v7 = fixMul(v4 - v5, 2896);
            int v8 = block[36] + block[54] << 1;
            int v9 = block[38] - block[52] << 1;
            block[36] = v6 + v8;
            block[38] = v7 - v9;
            block[52] = v7 + v9;
            block[54] = -v6 + v8;
        }
        // Final row pass: combines the scaled terms into eight outputs per row, each symmetric
        // pair formed from a sum and a difference.
        for (int k = 0; k < 64; k += 8) {
            tmp = block[k + 7];
            int v2 = block[k + 6] - block[k + 7];
            int v4 = v2 - block[k + 5];
            int v5 = v2;
            int v3 = block[k + 0] - block[k + 1];
            int v6 = block[k + 2] - block[k + 3];
            int v7 = v3 + v6;
            int v8 = v3 - v6;
            int v9 = block[k + 0] + block[k + 1];
            int v10 = v9 + block[k + 3];
            int v11 = v9 - block[k + 3];
            int v12 = block[k + 4] - v4;
            block[k + 0] = v10 + tmp;
            block[k + 1] = v7 + v5;
            block[k + 2] = v8 - v4;
            block[k + 3] = v11 - v12;
            block[k + 4] = v11 + v12;
            block[k + 5] = v8 + v4;
            block[k + 6] = v7 - v5;
            block[k + 7] = v10 - tmp;
        }
        // The same combination down each column completes the two-dimensional transform.
        for (int k = 0; k < 8; k++) {
            tmp = block[k + 56];
            int v2 = block[k + 48] - block[k + 56];
            int v4 = v2 - block[k + 40];
            int v5 = v2;
            int v3 = block[k + 0] - block[k + 8];
            int v6 = block[k + 16] - block[k + 24];
            int v7 = v3 + v6;
            int v8 = v3 - v6;
            int v9 = block[k + 0] + block[k + 8];
            int v10 = v9 + block[k + 24];
            int v11 = v9 - block[k + 24];
            int v12 = block[k + 32] - v4;
            block[k + 0] = v10 + tmp;
            block[k + 8] = v7 + v5;
            block[k + 16] = v8 - v4;
            block[k + 24] = v11 - v12;
            block[k + 32] = v11 + v12;
            block[k + 40] = v8 + v4;
            block[k + 48] = v7 - v5;
            block[k + 56] = v10 - tmp;
        }
        // Rounds by +1024 and shifts by 11, adds 128 and the 256 table offset, and writes each
        // row. A value of 4096 gives 5120 >> 11 = 2, so rangeLimit[386] is read.
        int src = 0;
        while (src < 64) {
            output[offset] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 1] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 2] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 3] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 4] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 5] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 6] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            output[offset + 7] = (byte) rangeLimit[((block[src++] + 1024) >> 11) + 128 + 256];
            offset += rowStride;
        }
    }
}
