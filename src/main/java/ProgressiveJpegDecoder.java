/*
 * Decodes a sequential JPEG byte stream into packed 0xRRGGBB pixels, optionally shrunk by a power
 * of two. decode() runs a state machine in phase: 0 skips the start-of-image marker, 1 and 2
 * search for markers and read frame, table and scan headers, 3 reads frame component specs, 4
 * decodes entropy-coded blocks, 5 looks for a restart marker, and 6 ends decoding. Frame geometry,
 * tables and positions persist in fields between calls, so a call that runs short of input can
 * return the count of unused bytes and a later call can resume. Bits flow through fillBitBuffer,
 * readBits and decodeSymbol into a coefficient block. inverseDct writes that block into a
 * component buffer, and emitBlocks converts the buffers to RGB. loadTables must fill the static
 * tables before any colour conversion, inverse transform or quantization table setup.
 */
import java.io.DataInputStream;

public final class ProgressiveJpegDecoder {
    /**
     * Current state of decode's state machine. It starts at 0; 6 is terminal, and decode returns 0
     * as soon as it sees it.
     */
    public int phase;
    /**
     * Count of completed MCU cycles, incremented each time scanComponent wraps to 0; when it
     * reaches a positive restartInterval, phase 4 hands over to phase 5.
     */
    public int restartsDone;
    /**
     * Bytes of an ignored segment still to discard; it survives across decode calls, so a segment
     * longer than one call's input is consumed over several calls.
     */
    private int skipRemaining;
    /**
     * Bytes left in the frame or scan header being parsed, counted down as fields are read; any
     * remainder is skipped afterwards.
     */
    private int segmentLength;
    public int width;
    public int height;
    /**
     * Component count from the frame header. It bounds each scan's componentCount and selects the
     * one-sample or three-sample path in emitBlocks.
     */
    private int scanComponents;
    /**
     * Components in the current scan; 1 means one block per MCU with its own row count, more means
     * interleaved MCUs sized from the sampling factors.
     */
    public int componentCount;
    /**
     * Frame component identifiers, matched against the ids in each scan header to find the frame
     * index of a scan component.
     */
    private int[] componentIds;
    /**
     * Two slots per frame component: entry 2i is the DC Huffman table slot and entry 2i+1 the AC
     * slot, which is 4 or higher.
     */
    public int[] huffTableIds;
    public int[] verticalFactors;
    public int[] horizontalFactors;
    public int maxVertical;
    public int maxHorizontal;
    /**
     * Width rounded up to whole MCU columns, set only for frames with more than one component; for
     * example, width 100 with maxHorizontal 2 gives 16-pixel MCUs and 112.
     */
    private int paddedWidth;
    public int paddedHeight;
    /**
     * 8x8 blocks per line for each component, from the width scaled by that component's horizontal
     * factor, rounded up. For example, width 100, factor 1 and maxHorizontal 2 give (100 + 1) / 2
     * = 50 samples, then (50 + 7) >> 3 = 7 blocks.
     */
    public int[] blocksPerLineComp;
    /**
     * Frame component index for each scan position, filled from the scan header.
     */
    public int[] scanComponentIndex;
    public int scanComponent;
    public int blockInMcu;
    public int restartInterval;
    /**
     * Blocks decoded per component in the current MCU row; initScan resets it, and the block loop
     * derives each block's MCU column and position from it.
     */
    public int[] blocksDone;
    /**
     * Blocks left in the current MCU row rather than whole MCUs; it reaches 0 at the end of a row,
     * and a multiple of blocksPerMcu marks the end of one MCU.
     */
    public int mcusRemaining;
    public int blocksPerMcu;
    public int rowsDecoded;
    /**
     * Index in the full-size image of the current MCU's top-left pixel, set by emitBlocks(true)
     * and reset to -1 by decode after copying, so -1 means none is recorded.
     */
    public int outputOffset;
    public int copyWidth;
    /**
     * Output image, scaledWidth * scaledHeight packed 0xRRGGBB values, allocated when the frame
     * header is read.
     */
    public int[] pixels;
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Power-of-two reduction from decode's argument; 0 means full size, and a value s keeps every
     * 2^s-th pixel in each direction.
     */
    public int scaleShift;
    /**
     * When scaling, holds the RGB values of one MCU (maxVertical * maxHorizontal * 64 entries, 8 *
     * maxHorizontal per row) before they are subsampled into pixels.
     */
    public int[] coefBuffer;
    /**
     * Pending entropy bits, left-aligned so the next bit to read is bit 31.
     */
    public int bitBuffer;
    public int bitCount;
    public byte[] inputBuffer;
    public int pos;
    public int available;
    /**
     * Per table slot and code length (index 0 is length 1): the first canonical code, the largest
     * code (-1 if the length has no codes) and the index of its first symbol in huffValues.
     */
    public int[][] firstCodes;
    public int[][] maxCodes;
    public short[][] valueOffsets;
    public byte[][] huffValues;
    /**
     * Per table slot, 512 bytes: entries 0-255 hold the length of the code that prefixes an 8-bit
     * peek (9 if none of 8 bits or fewer does), and entries 256-511 hold that code's symbol.
     */
    public byte[][] huffLookup;
    /**
     * Per component sample buffer: a whole MCU row of blocks at full size, or a single MCU when
     * scaling.
     */
    public byte[][] componentData;
    /**
     * Last decoded DC value per component; each block's DC difference is added to it.
     */
    public short[] dcPredictions;
    private int[] quantTableIds;
    /**
     * Dequantization tables multiplied by aanScaleFactors. Entry i multiplies
     * coefficients[zigzagOrder[i]] in inverseDct, which matches how the table is read.
     */
    public int[][] quantTables;
    private static short[] crToRedTable;
    private static short[] cbToBlueTable;
    /**
     * Indexed with an offset of 256, so sums from -256 up to 511 are valid indexes.
     */
    private static short[] clampTable;
    public static int[] zigzagOrder;
    public static int[] aanScaleFactors;

    /**
     * Allocates fixed-size state for up to three components, sixteen Huffman slots and four
     * quantization tables, then makes sure the shared static tables are loaded.
     */
    public ProgressiveJpegDecoder() {
        componentIds = new int[3];
        huffTableIds = new int[6];
        verticalFactors = new int[3];
        horizontalFactors = new int[3];
        blocksPerLineComp = new int[3];
        scanComponentIndex = new int[3];
        blocksDone = new int[3];
        firstCodes = new int[16][];
        maxCodes = new int[16][];
        valueOffsets = new short[16][];
        huffValues = new byte[16][];
        huffLookup = new byte[16][];
        componentData = new byte[3][];
        dcPredictions = new short[3];
        quantTableIds = new int[3];
        quantTables = new int[4][];
        // -1 marks that no MCU origin has been recorded yet for emitBlocks.
        outputOffset = -1;
        loadTables();
        for (int i = 0; i < 3; ++i) {
            componentData[i] = null;
            maxCodes[i] = null;
            firstCodes[i] = null;
            valueOffsets[i] = null;
            huffValues[i] = null;
            huffLookup[i] = null;
        }
    }

    /**
     * Turns a magnitude category and its raw bits into a signed value. If the top bit of the
     * size-bit field is clear, the value is negative: size 3 with bits 2 (010) gives 2 - 8 + 1 =
     * -5, while bits 6 stays 6. For size 0, 1 << -1 is Integer.MIN_VALUE, so bits 0 is returned
     * unchanged.
     */
    private static int extend(final int size, final int bits) {
        return (bits < 1 << size - 1) ? (bits + (-1 << size) + 1) : bits;
    }

    /**
     * Returns the next count bits, most significant first, as a non-negative int. It returns -2
     * when even a refilled buffer cannot supply them, so callers treat any negative result as
     * short input.
     */
    private int readBits(final int count) {
        if (count == 0) {
            return 0;
        }
        if (this.bitCount < count) {
            this.fillBitBuffer();
            if (this.bitCount < count) {
                return -2;
            }
        }
        // An unsigned shift takes the top count bits; for count 3 this is bitBuffer >>> 29.
        final int bits = this.bitBuffer >>> 32 - count;
        this.bitBuffer <<= count;
        this.bitCount -= count;
        return bits;
    }

    /**
     * Decodes one Huffman symbol from the given slot. A table lookup on the next 8 bits handles
     * codes of up to 8 bits. Longer codes, or a buffer holding fewer than 8 bits at the end of the
     * data, go through decodeSlowSymbol. The result is 0-255, or negative on short input.
     */
    private int decodeSymbol(final int table) {
        if (this.bitCount < 8) {
            this.fillBitBuffer();
            if (this.bitCount < 8) {
                return this.decodeSlowSymbol(table, 1);
            }
        }
        // Peeks at the next 8 bits without consuming them; only the matched code's length is
        // removed below.
        final int peek = this.bitBuffer >>> 24;
        final byte length;
        // the first 256 entries hold code lengths, the next 256 the decoded symbols
        if ((length = this.huffLookup[table][peek]) <= 8) {
            this.bitBuffer <<= length;
            this.bitCount -= length;
            return this.huffLookup[table][256 + peek] & 0xFF;
        }
        // A length of 9 means no code of 8 bits or fewer matches this prefix, so the bit-by-bit
        // search can start at 9 bits.
        return this.decodeSlowSymbol(table, 9);
    }

    /**
     * Clears DC predictions and drops buffered bits. It runs at frame start, at scan start and
     * after each restart interval, so no stale bits or prediction cross those boundaries.
     */
    private void resetState() {
        for (int i = 0; i < 3; ++i) {
            this.dcPredictions[i] = 0;
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /**
     * Sets the block counters for a new MCU row. A single-component scan has one block per MCU and
     * a row as wide as that component's block count. An interleaved scan sums vertical times
     * horizontal factors over its components and multiplies by the MCU columns in paddedWidth. For
     * example, 2x2 luma plus two 1x1 chroma gives 6 blocks, and 112 / 16 = 7 columns gives 42.
     */
    private void initScan() {
        if (this.componentCount == 1) {
            final int component = this.scanComponentIndex[this.scanComponent];
            this.mcusRemaining = (this.horizontalFactors[component] * this.width + this.maxHorizontal - 1) / this.maxHorizontal + 7 >> 3;
            this.blocksDone[this.scanComponentIndex[this.scanComponent]] = 0;
            this.blocksPerMcu = 1;
            return;
        }
        this.mcusRemaining = 0;
        for (int i = 0; i < this.componentCount; ++i) {
            this.mcusRemaining += this.verticalFactors[this.scanComponentIndex[i]] * this.horizontalFactors[this.scanComponentIndex[i]];
            this.blocksDone[this.scanComponentIndex[i]] = 0;
        }
        this.blocksPerMcu = this.mcusRemaining;
        // paddedWidth is set only for frames with more than one component, which is the only case
        // in which a scan can have more than one.
        this.mcusRemaining *= this.paddedWidth / (8 * this.maxHorizontal);
    }

    /**
     * Converts the sample buffers to RGB. With scaled false it writes the whole MCU row band into
     * pixels. With scaled true it writes the single current MCU into coefBuffer and records its
     * image origin in outputOffset. Rows at or below height are skipped. Frames with other than 1
     * or 3 components leave the target untouched.
     */
    private void emitBlocks(final boolean scaled) {
        final int bandHeight = 8 * this.maxVertical;
        final int firstRow = bandHeight * this.rowsDecoded;
        final int[] rowPosition = new int[3];
        final int[] rowStep = new int[3];
        final int[] columnPosition = new int[3];
        final int[] columnStep = new int[3];
        if (this.scanComponents == 3 || this.scanComponents == 1) {
            rowPosition[0] = 0;
            // Row steps use 11 fractional bits: a component at the maximum vertical factor gets
            // 2048, one source row per output row, while factor 1 of 2 gets 1024, so each source
            // row serves two output rows.
            rowStep[0] = (this.verticalFactors[0] << 11) / this.maxVertical;
            columnStep[0] = (this.horizontalFactors[0] << 11) / this.maxHorizontal;
            rowPosition[1] = 0;
            rowStep[1] = (this.verticalFactors[1] << 11) / this.maxVertical;
            columnStep[1] = (this.horizontalFactors[1] << 11) / this.maxHorizontal;
            rowPosition[2] = 0;
            rowStep[2] = (this.verticalFactors[2] << 11) / this.maxVertical;
            columnStep[2] = (this.horizontalFactors[2] << 11) / this.maxHorizontal;
        }
        // Unscaled output covers the full width. Scaled output covers one MCU, and the last MCU of
        // a row (mcusRemaining already 0) covers only the remainder: width 100 with 16-pixel MCUs
        // gives 4, and a remainder of 0 is raised back to 16.
        if (!scaled) {
            this.copyWidth = this.width;
        } else {
            this.copyWidth = ((this.mcusRemaining == 0) ? (this.width % (this.maxHorizontal << 3)) : (this.maxHorizontal << 3));
            if (this.copyWidth == 0) {
                this.copyWidth = this.maxHorizontal << 3;
            }
        }
        final int[] target = scaled ? this.coefBuffer : this.pixels;
        // Walks each pixel row of the band; firstRow is the band's top row in the full image.
        for (int row = 0; row < bandHeight; ++row) {
            if (firstRow + row < this.height) {
                if (this.scanComponents == 3 || this.scanComponents == 1) {
                    int dst = (firstRow + row) * this.width;
                    if (scaled) {
                        // Adds the x of the current MCU: the padded luma row width minus the
                        // pixels from this MCU's start to the row end. For example, 14 blocks give
                        // 112; after the first of seven 6-block MCUs, 36 / 6 + 1 = 7 MCUs remain,
                        // and 112 - 7 * 16 = 0.
                        dst += ((this.blocksPerLineComp[0] + this.horizontalFactors[0] - 1) / this.horizontalFactors[0] * this.horizontalFactors[0] << 3) - ((this.mcusRemaining / this.blocksPerMcu + 1) * this.maxHorizontal << 3);
                        // Only the first row that lies inside the image records the origin; decode
                        // reads it after the call and resets it to -1.
                        if (this.outputOffset == -1) {
                            this.outputOffset = dst;
                        }
                        // Within coefBuffer, each band row starts 8 * maxHorizontal entries after
                        // the previous one.
                        dst = (row * this.maxHorizontal << 3);
                    }
                    // Source row is rowPosition >> 11, multiplied by the buffer's row width: one
                    // MCU's width for that component when scaling, or its whole padded line
                    // otherwise.
                    final int yOffset = (rowPosition[0] >> 11) * (scaled ? (this.horizontalFactors[0] << 3) : (this.blocksPerLineComp[0] << 3));
                    rowPosition[0] += rowStep[0];
                    columnPosition[0] = 0;
                    final int cbOffset = (rowPosition[1] >> 11) * (scaled ? (this.horizontalFactors[1] << 3) : (this.blocksPerLineComp[1] << 3));
                    rowPosition[1] += rowStep[1];
                    columnPosition[1] = 0;
                    final int crOffset = (rowPosition[2] >> 11) * (scaled ? (this.horizontalFactors[2] << 3) : (this.blocksPerLineComp[2] << 3));
                    rowPosition[2] += rowStep[2];
                    columnPosition[2] = 0;
                    // a single component is grey: each sample gives the three colours
                    if (this.scanComponents == 1) {
                        for (int j = 0; j < this.copyWidth; ++j) {
                            // Multiplying by 0x10101 copies the byte into all three colour bytes,
                            // so sample 0x80 becomes 0x808080.
                            target[dst++] = (this.componentData[0][yOffset + j] & 0xFF) * 0x10101;
                        }
                    }
                    // only 2x1 horizontally subsampled chroma is converted
                    if (this.horizontalFactors[0] == 2 && this.horizontalFactors[1] == 1 && this.horizontalFactors[2] == 1) {
                        // Each pass produces two pixels that share one chroma pair, so only the
                        // luma sample changes between them.
                        for (int j = 0; j < this.copyWidth >> 1; ++j) {
                            final int luma = this.componentData[0][yOffset + (j << 1)] & 0xFF;
                            int cb = this.componentData[1][cbOffset + j] & 0xFF;
                            int cr = this.componentData[2][crOffset + j] & 0xFF;
                            // The chroma tables are indexed by the raw 0-255 byte, so they are
                            // read before the values are centred on zero.
                            final short redDelta = crToRedTable[cr];
                            final short blueDelta = cbToBlueTable[cb];
                            cb -= 128;
                            cr -= 128;
                            // Fixed-point with 11 fractional bits; adding 1024 rounds to the
                            // nearest integer before the shift.
                            final int greenDelta = 705 * cb + 1463 * cr + 1024 >> 11;
                            // Adding 256 moves the possibly negative sum into clampTable's index
                            // range.
                            final short red = clampTable[luma + redDelta + 256];
                            final short green = clampTable[luma - greenDelta + 256];
                            final short blue = clampTable[luma + blueDelta + 256];
                            target[dst++] = (red << 16 | green << 8 | blue);
                            final int luma2 = this.componentData[0][yOffset + (j << 1) + 1] & 0xFF;
                            final short red2 = clampTable[luma2 + redDelta + 256];
                            final short green2 = clampTable[luma2 - greenDelta + 256];
                            final short blue2 = clampTable[luma2 + blueDelta + 256];
                            target[dst++] = (red2 << 16 | green2 << 8 | blue2);
                        }
                        // With an odd width, the pair loop stops one pixel short on the last MCU
                        // of a row: width 101 gives 50 pairs covering pixels 0-99, so pixel 100 is
                        // converted here alone.
                        if ((this.width & 0x1) != 0x0 && this.mcusRemaining == 0) {
                            final int lineWidth = scaled ? this.copyWidth : this.width;
                            final int luma = this.componentData[0][yOffset + lineWidth - 1] & 0xFF;
                            int cb = this.componentData[1][cbOffset + (lineWidth - 1 >> 1)] & 0xFF;
                            int cr = this.componentData[2][crOffset + (lineWidth - 1 >> 1)] & 0xFF;
                            final short blue = clampTable[luma + cbToBlueTable[cb] + 256];
                            cb -= 128;
                            cr -= 128;
                            final short green = clampTable[luma - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
                            // cr was centred above, so 128 is added back to get the raw table
                            // index.
                            target[dst] = (clampTable[luma + crToRedTable[cr + 128] + 256] << 16 | green << 8 | blue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical Huffman decoding one bit at a time. It reads length bits, then appends a bit while
     * the code exceeds maxCodes for the current length; empty lengths hold -1, so they always
     * extend. For example, with two 2-bit codes (maxCodes[1] = 1), bit 0 exceeds -1, so another
     * bit is read; code 01 = 1 does not exceed 1 and maps to index 0 + 1 - 0 = 1. It returns 0
     * when nothing matches within 16 bits or the index is out of range, and a negative value on
     * short input.
     */
    private int decodeSlowSymbol(final int table, final int length) {
        // bitLength is zero-based, so it is the index into the per-length tables for a code of
        // length bits.
        int bitLength = length - 1;
        int code;
        if ((code = this.readBits(length)) < 0) {
            return code;
        }
        while (bitLength < 16 && code > this.maxCodes[table][bitLength]) {
            ++bitLength;
            int bit;
            if ((bit = this.readBits(1)) < 0) {
                return bit;
            }
            code = (code << 1 | bit);
        }
        if (bitLength >= 16) {
            return 0;
        }
        final int index = this.valueOffsets[table][bitLength] + (code - this.firstCodes[table][bitLength]);
        if (index < 0 || index >= this.huffValues[table].length) {
            return 0;
        }
        return this.huffValues[table][index] & 0xFF;
    }

    /**
     * Appends whole bytes below the pending bits while at least 8 bits of room remain (bitCount of
     * 24 or less). With bitCount 5, for example, a byte shifted left by 19 fills bits 26 to 19.
     * The fill also stops when the input ends or a 0xFF is the last byte, leaving a marker in
     * place for the phase 2 or phase 5 scan.
     */
    private void fillBitBuffer() {
        while (this.bitCount <= 24 && this.available > 0) {
            int value;
            if ((value = (this.inputBuffer[this.pos] & 0xFF)) == 255) {
                // a stuffed 0xFF 0x00 yields one 0xFF data byte, any other marker stops the fill
                if (this.available < 2 || this.inputBuffer[this.pos + 1] != 0) {
                    return;
                }
                ++this.pos;
                --this.available;
            }
            ++this.pos;
            --this.available;
            this.bitBuffer |= value << 24 - this.bitCount;
            this.bitCount += 8;
        }
    }

    /**
     * Multiplies by factor / 256, dropping the value's low 8 bits first: 1000 with factor 362
     * gives 3 * 362 = 1086.
     */
    private static int fixedMultiply(final int value, final int factor) {
        return (value >> 8) * factor;
    }

    /**
     * Dequantizes one block and runs a two-pass separable transform: columns into block, then rows
     * straight into output bytes. offset is the block's top-left sample and stride is the distance
     * between its rows. Results carry 11 fractional bits, are rounded, shifted up by 128 and
     * mapped through clampTable.
     */
    private void inverseDct(final int component, final short[] coefficients, final byte[] output, int offset, final int stride) {
        final int[] block = new int[64];
        final int[] quant = this.quantTables[this.quantTableIds[component]];
        for (int col = 0; col < 8; ++col) {
            // If a column has no nonzero entries below its first, every output in that column
            // equals the dequantized first entry, so the butterflies are skipped.
            if (coefficients[zigzagOrder[col + 8]] == 0 && coefficients[zigzagOrder[col + 16]] == 0 && coefficients[zigzagOrder[col + 24]] == 0
                    && coefficients[zigzagOrder[col + 32]] == 0 && coefficients[zigzagOrder[col + 40]] == 0
                    && coefficients[zigzagOrder[col + 48]] == 0 && coefficients[zigzagOrder[col + 56]] == 0) {
                final int dc = coefficients[zigzagOrder[col]] * quant[col];
                block[col] = dc;
                block[col + 8] = dc;
                block[col + 16] = dc;
                block[col + 24] = dc;
                block[col + 32] = dc;
                block[col + 40] = dc;
                block[col + 48] = dc;
                block[col + 56] = dc;
                continue;
            }
            block[col] = coefficients[zigzagOrder[col]] * quant[col];
            block[col + 8] = coefficients[zigzagOrder[col + 8]] * quant[col + 8];
            block[col + 16] = coefficients[zigzagOrder[col + 16]] * quant[col + 16];
            block[col + 24] = coefficients[zigzagOrder[col + 24]] * quant[col + 24];
            block[col + 32] = coefficients[zigzagOrder[col + 32]] * quant[col + 32];
            block[col + 40] = coefficients[zigzagOrder[col + 40]] * quant[col + 40];
            block[col + 48] = coefficients[zigzagOrder[col + 48]] * quant[col + 48];
            block[col + 56] = coefficients[zigzagOrder[col + 56]] * quant[col + 56];
            // Even part: inputs 0, 2, 4 and 6 are combined into even0-even3, using sums and
            // differences plus one fixed-point rotation.
            final int x0 = block[col];
            final int x4 = block[col + 32];
            final int diff26 = block[col + 16] - block[col + 48];
            final int sum26 = block[col + 16] + block[col + 48];
            final int diff04 = x0 - x4;
            final int rotated26 = fixedMultiply(diff26, 362) - sum26;
            final int even1 = diff04 - rotated26;
            final int even2 = diff04 + rotated26;
            final int sum04 = x0 + x4;
            final int even3 = sum04 - sum26;
            final int even0 = sum04 + sum26;
            // Odd part: inputs 1, 3, 5 and 7 are combined into odd0-odd3; each result below pairs
            // one even term with one odd term, added or subtracted.
            final int diff53 = block[col + 40] - block[col + 24];
            final int sum17 = block[col + 8] + block[col + 56];
            final int sum35 = block[col + 24] + block[col + 40];
            final int odd0 = sum17 + sum35;
            final int odd11 = fixedMultiply(sum17 - sum35, 362);
            final int diff17 = block[col + 8] - block[col + 56];
            final int z5 = fixedMultiply(diff53 + diff17, 196);
            final int odd10 = fixedMultiply(-diff53, 277) - z5;
            final int odd1 = fixedMultiply(diff17, 669) - z5 - odd0;
            final int odd2 = odd1 - odd11;
            final int odd3 = odd10 - odd2;
            block[col] = even0 + odd0;
            block[col + 8] = even2 + odd1;
            block[col + 16] = even1 - odd2;
            block[col + 24] = even3 - odd3;
            block[col + 32] = even3 + odd3;
            block[col + 40] = even1 + odd2;
            block[col + 48] = even2 - odd1;
            block[col + 56] = even0 - odd0;
        }
        // Row pass over the column results, eight entries per row, writing one output row per
        // iteration.
        for (int row = 0; row < 64; row += 8) {
            // A row whose only nonzero entry is the first yields eight equal samples.
            if (block[row + 1] == 0 && block[row + 2] == 0 && block[row + 3] == 0 && block[row + 4] == 0 && block[row + 5] == 0 && block[row + 6] == 0 && block[row + 7] == 0) {
                // (x + 1024) >> 11 rounds away the 11 fractional bits, 128 re-centres the sample
                // and 256 is the clampTable offset: a zero entry reads index 384.
                final byte value = (byte) clampTable[(block[row] + 1024 >> 11) + 128 + 256];
                output[offset] = value;
                output[offset + 1] = value;
                output[offset + 2] = value;
                output[offset + 3] = value;
                output[offset + 4] = value;
                output[offset + 5] = value;
                output[offset + 6] = value;
                output[offset + 7] = value;
            } else {
                final int x0 = block[row];
                final int x4 = block[row + 4];
                final int diff26 = block[row + 2] - block[row + 6];
                final int sum26 = block[row + 2] + block[row + 6];
                final int diff04 = x0 - x4;
                final int rotated26 = fixedMultiply(diff26, 362) - sum26;
                final int even1 = diff04 - rotated26;
                final int even2 = diff04 + rotated26;
                final int sum04 = x0 + x4;
                final int even3 = sum04 - sum26;
                final int even0 = sum04 + sum26;
                final int diff53 = block[row + 5] - block[row + 3];
                final int sum17 = block[row + 1] + block[row + 7];
                final int sum35 = block[row + 3] + block[row + 5];
                final int odd0 = sum17 + sum35;
                final int odd11 = fixedMultiply(sum17 - sum35, 362);
                final int diff17 = block[row + 1] - block[row + 7];
                final int z5 = fixedMultiply(diff53 + diff17, 196);
                final int odd10 = fixedMultiply(-diff53, 277) - z5;
                final int odd1 = fixedMultiply(diff17, 669) - z5 - odd0;
                final int odd2 = odd1 - odd11;
                final int odd3 = odd10 - odd2;
                output[offset] = (byte) clampTable[(even0 + odd0 + 1024 >> 11) + 128 + 256];
                output[offset + 1] = (byte) clampTable[(even2 + odd1 + 1024 >> 11) + 128 + 256];
                output[offset + 2] = (byte) clampTable[(even1 - odd2 + 1024 >> 11) + 128 + 256];
                output[offset + 3] = (byte) clampTable[(even3 - odd3 + 1024 >> 11) + 128 + 256];
                output[offset + 4] = (byte) clampTable[(even3 + odd3 + 1024 >> 11) + 128 + 256];
                output[offset + 5] = (byte) clampTable[(even1 + odd2 + 1024 >> 11) + 128 + 256];
                output[offset + 6] = (byte) clampTable[(even2 - odd1 + 1024 >> 11) + 128 + 256];
                output[offset + 7] = (byte) clampTable[(even0 - odd0 + 1024 >> 11) + 128 + 256];
            }
            // Moves output to the same column of the next sample row.
            offset += stride;
        }
    }

    /**
     * Fills the static tables from resource 1 once per class, under the class lock so concurrent
     * constructors do not load twice. Each table is a run of big-endian shorts holding
     * differences, rebuilt here by a running sum. On any failure the stream is closed and the
     * method returns.
     */
    private static synchronized void loadTables() {
        // clampTable doubles as the loaded flag; later calls skip loading once it is set.
        if (ProgressiveJpegDecoder.clampTable == null) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = AppResources.openResource(1);
                ProgressiveJpegDecoder.clampTable = new short[768];
                ProgressiveJpegDecoder.crToRedTable = new short[256];
                ProgressiveJpegDecoder.cbToBlueTable = new short[256];
                ProgressiveJpegDecoder.zigzagOrder = new int[64];
                ProgressiveJpegDecoder.aanScaleFactors = new int[64];
                // every table is stored delta-encoded
                short value = 0;
                for (int i = 0; i < 768; ++i) {
                    // Running sum in short arithmetic: deltas 5, 3, -2 give 5, 8, 6.
                    value += dataInputStream.readShort();
                    ProgressiveJpegDecoder.clampTable[i] = value;
                }
                value = 0;
                for (int i = 0; i < 256; ++i) {
                    value += dataInputStream.readShort();
                    ProgressiveJpegDecoder.crToRedTable[i] = value;
                }
                value = 0;
                for (int i = 0; i < 256; ++i) {
                    value += dataInputStream.readShort();
                    ProgressiveJpegDecoder.cbToBlueTable[i] = value;
                }
                value = 0;
                for (int i = 0; i < 64; ++i) {
                    value += dataInputStream.readShort();
                    ProgressiveJpegDecoder.zigzagOrder[i] = value;
                }
                value = 0;
                for (int i = 0; i < 64; ++i) {
                    value += dataInputStream.readShort();
                    ProgressiveJpegDecoder.aanScaleFactors[i] = value;
                }
            } catch (Throwable e) {
                // The stream is closed on both the failure path and the success path below.
                AppResources.closeQuietly(dataInputStream);
                return;
            }
            AppResources.closeQuietly(dataInputStream);
        }
    }

    /**
     * Consumes available bytes of inputBuffer from pos. With sizeOnly true it returns width << 16
     * | height as soon as a frame header is read: 640 by 480 gives 0x028001E0. Otherwise it
     * returns the count of unconsumed bytes when input runs short, and 0 when skipping uses all
     * input or decoding is in phase 6. Before the short-input return, phase 4 rolls back to the
     * start of the unfinished block and table segments wait whole at their marker.
     */
    public final int decode(final byte[] inputBuffer, final int pos, final int available, final int scaleShift, final boolean sizeOnly) {
        this.inputBuffer = inputBuffer;
        this.pos = pos;
        this.available = available;
        this.scaleShift = scaleShift;
        int status = 0;
    parse:
        while (status == 0) {
            // Finishes a pending segment skip first; if the skip reaches past this input, the
            // remainder is carried to the next call.
            while (this.skipRemaining > 0) {
                if (this.skipRemaining >= this.available) {
                    this.skipRemaining -= this.available;
                    return 0;
                }
                this.pos += this.skipRemaining;
                this.available -= this.skipRemaining;
                this.skipRemaining = 0;
            }
            switch (this.phase) {
                // Skips the two start-of-image bytes without checking them.
                case 0: {
                    if (this.available < 2) {
                        return this.available;
                    }
                    this.pos += 2;
                    this.available -= 2;
                    this.phase = 1;
                    continue;
                }
                case 1:
                case 2: {
                    if (this.available < 2) {
                        return this.available;
                    }
                    // Scans byte by byte for a marker. The loop stops when a handler sets a skip
                    // or a nonzero status, or when fewer than 2 bytes remain.
                    while (this.available >= 2 && status == 0 && this.skipRemaining == 0) {
                        // A handler that moved to phase 3, 4 or 6 hands control back to the outer
                        // switch.
                        if (this.phase != 1 && this.phase != 2) {
                            continue parse;
                        }
                        if ((this.inputBuffer[this.pos] & 0xFF) != 0xFF) {
                            ++this.pos;
                            --this.available;
                        } else {
                            switch (this.inputBuffer[this.pos + 1] & 0xFF) {
                                // A stuffed 0xFF 0x00 or a fill 0xFF advances only one byte, so
                                // the next byte is tested again.
                                case 0:
                                case 255: {
                                    ++this.pos;
                                    --this.available;
                                    continue;
                                }
                                case 217: {
                                    // end of image
                                    this.pos += 2;
                                    this.available -= 2;
                                    this.phase = 6;
                                    continue;
                                }
                                // Standard baseline and extended sequential frame markers. After
                                // the 4-byte marker and length, the segment holds precision,
                                // height, width (two bytes each, big-endian) and the component
                                // count.
                                case 192:
                                case 193: {
                                    // start of frame
                                    if (this.available < 4) {
                                        return this.available;
                                    }
                                    this.segmentLength = ((this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF));
                                    if (this.available < 10) {
                                        return this.available;
                                    }
                                    this.pos += 4;
                                    this.available -= 4;
                                    this.segmentLength -= 2;
                                    this.width = ((this.inputBuffer[this.pos + 3] & 0xFF) << 8 | (this.inputBuffer[this.pos + 4] & 0xFF));
                                    this.height = ((this.inputBuffer[this.pos + 1] & 0xFF) << 8 | (this.inputBuffer[this.pos + 2] & 0xFF));
                                    // phase returns to 0 so that a later call starts again from
                                    // the beginning of the file.
                                    if (sizeOnly) {
                                        this.phase = 0;
                                        return this.width << 16 | this.height;
                                    }
                                    // Scaled size rounds down: width 100 with shift 1 gives 50.
                                    this.scaledWidth = this.width >> this.scaleShift;
                                    this.scaledHeight = this.height >> this.scaleShift;
                                    final int frameComponents = this.inputBuffer[this.pos + 5] & 0xFF;
                                    // The long product keeps a huge scaled area from overflowing
                                    // before the array size check.
                                    if (this.width == 0 || frameComponents < 1 || frameComponents > this.componentIds.length
                                            || (long) this.scaledWidth * this.scaledHeight > Integer.MAX_VALUE) {
                                        this.phase = 6;
                                        continue parse;
                                    }
                                    this.pixels = new int[this.scaledWidth * this.scaledHeight];
                                    this.scanComponents = (this.inputBuffer[this.pos + 5] & 0xFF);
                                    // Every component gets DC slot 0 and AC slot 4 until a scan
                                    // header assigns its own tables.
                                    for (int i = 0; i < 3; ++i) {
                                        this.huffTableIds[i << 1] = 0;
                                        this.huffTableIds[(i << 1) + 1] = 4;
                                    }
                                    this.resetState();
                                    // Passes precision, height, width and count; segmentLength now
                                    // counts only the component-spec bytes that phase 3 reads.
                                    this.pos += 6;
                                    this.available -= 6;
                                    this.segmentLength -= 6;
                                    this.phase = 3;
                                    continue;
                                }
                                case 221: {
                                    // restart interval
                                    if (this.available < 4) {
                                        return this.available;
                                    }
                                    // The segment length is kept as a skip count; after
                                    // subtracting the 4 bytes of length and interval read here,
                                    // the skip covers any extra bytes (0 for a 4-byte segment).
                                    this.skipRemaining = ((this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF));
                                    if (this.available < 6) {
                                        return this.available;
                                    }
                                    this.restartInterval = ((this.inputBuffer[this.pos + 4] & 0xFF) << 8 | (this.inputBuffer[this.pos + 5] & 0xFF));
                                    this.restartsDone = 0;
                                    this.pos += 6;
                                    this.available -= 6;
                                    this.skipRemaining -= 4;
                                    continue;
                                }
                                case 196: {
                                    // Huffman tables; AC tables are stored at index 4 and up
                                    if (this.available < 4) {
                                        status = -2;
                                        continue;
                                    }
                                    // The whole segment must be present before parsing. Otherwise
                                    // status -2 ends both loops with pos still at the marker, and
                                    // decode returns available so the segment can be parsed whole
                                    // later.
                                    int remaining = (this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF);
                                    if (this.available < remaining + 2) {
                                        status = -2;
                                        continue;
                                    }
                                    remaining -= 2;
                                    this.pos += 4;
                                    this.available -= 4;
                                    while (remaining > 0) {
                                        // Low nibble is the table id and the class bit 0x10
                                        // becomes 4, so AC tables land in slots 4 and up: byte
                                        // 0x11 maps to 1 | 4 = 5.
                                        final int table = this.inputBuffer[this.pos] & 0xF | (this.inputBuffer[this.pos] & 0x10) >> 2;
                                        ++this.pos;
                                        --this.available;
                                        --remaining;
                                        if (remaining < 16) {
                                            this.phase = 6;
                                            continue parse;
                                        }
                                        int symbolCount = 0;
                                        final short[] counts = new short[16];
                                        int total = 0;
                                        // The 16 counts give how many codes have each length from
                                        // 1 to 16 bits.
                                        for (int length = 0; length < 16; ++length) {
                                            counts[length] = (short) (this.inputBuffer[this.pos + length] & 0xFF);
                                            total += counts[length];
                                        }
                                        if (total > remaining - 16) {
                                            this.phase = 6;
                                            continue parse;
                                        }
                                        // One extra entry holds a 0 sentinel that ends the
                                        // code-generation loop.
                                        final int[] codeLengths = new int[total + 1];
                                        final int[] codes = new int[total];
                                        for (int length = 0; length < 16; ++length) {
                                            for (int k = 1; k <= counts[length]; ++k, ++symbolCount) {
                                                codeLengths[symbolCount] = length + 1;
                                            }
                                        }
                                        codeLengths[symbolCount] = 0;
                                        // Canonical code assignment: codes of one length are
                                        // consecutive, and moving to a longer length shifts the
                                        // next code left once per extra bit. For example, lengths
                                        // 2, 2 and 3 give 00, 01 and then 2 << 1 = 100. With no
                                        // codes the sentinel ends the loop immediately.
                                        int index = 0;
                                        int code = 0;
                                        int size = codeLengths[0];
                                        while (codeLengths[index] != 0) {
                                            for (; codeLengths[index] == size; ++index) {
                                                codes[index] = code;
                                                ++code;
                                            }
                                            if (codeLengths[index] != 0) {
                                                for (; codeLengths[index] != size; ++size) {
                                                    code <<= 1;
                                                }
                                            }
                                        }
                                        this.firstCodes[table] = new int[16];
                                        this.maxCodes[table] = new int[16];
                                        this.valueOffsets[table] = new short[16];
                                        int valueIndex = 0;
                                        int bitLength = 0;
                                        // For each length in use, records the first code, the last
                                        // code and where its symbols start in huffValues; unused
                                        // lengths get maxCodes -1.
                                        while (bitLength < 16) {
                                            if (counts[bitLength] == 0) {
                                                this.maxCodes[table][bitLength] = -1;
                                                ++bitLength;
                                            } else {
                                                this.valueOffsets[table][bitLength] = (short) valueIndex;
                                                this.firstCodes[table][bitLength] = codes[valueIndex];
                                                valueIndex += counts[bitLength] - 1;
                                                this.maxCodes[table][bitLength] = codes[valueIndex];
                                                ++valueIndex;
                                                ++bitLength;
                                            }
                                        }
                                        this.pos += 16;
                                        this.available -= 16;
                                        remaining -= 16;
                                        this.huffValues[table] = new byte[symbolCount];
                                        for (int i = 0; i < symbolCount; ++i) {
                                            this.huffValues[table][i] = this.inputBuffer[this.pos + i];
                                        }
                                        this.pos += symbolCount;
                                        this.available -= symbolCount;
                                        remaining -= symbolCount;
                                        // Every code of 8 bits or fewer fills all 2^(8 - bits)
                                        // peek values that begin with it: code 01 of length 2
                                        // covers 0x40 to 0x7F with length 2 and its symbol.
                                        this.huffLookup[table] = new byte[512];
                                        for (int i = 0; i < 256; ++i) {
                                            this.huffLookup[table][i] = 9;
                                        }
                                        int symbol = 0;
                                        for (int bits = 1; bits <= 8; ++bits) {
                                            for (int k = 0; k < counts[bits - 1]; ++k) {
                                                // A code too large for its bit length means the
                                                // counts are inconsistent, so decoding ends.
                                                if (codes[symbol] >= 1 << bits) {
                                                    this.phase = 6;
                                                    continue parse;
                                                }
                                                final int prefix = codes[symbol] << 8 - bits;
                                                for (int fill = 0; fill < 1 << 8 - bits; ++fill) {
                                                    this.huffLookup[table][prefix | fill] = (byte) bits;
                                                    this.huffLookup[table][256 + (prefix | fill)] = this.huffValues[table][symbol];
                                                }
                                                ++symbol;
                                            }
                                        }
                                    }
                                    // Reaching here means the whole segment was parsed, so marker
                                    // scanning continues.
                                    status = 0;
                                    continue;
                                }
                                // Standard start-of-scan marker. The full header must be present;
                                // byte 4 is the component count, followed by two bytes per
                                // component and three further bytes that are skipped.
                                case 218: {
                                    // start of scan
                                    if (this.available < 4) {
                                        return this.available;
                                    }
                                    this.segmentLength = ((this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF));
                                    if (this.available < this.segmentLength + 2) {
                                        return this.available;
                                    }
                                    if (this.segmentLength < 3) {
                                        this.phase = 6;
                                        continue parse;
                                    }
                                    this.componentCount = (this.inputBuffer[this.pos + 4] & 0xFF);
                                    if (this.componentCount < 1 || this.componentCount > this.scanComponents
                                            || this.segmentLength < 3 + 2 * this.componentCount) {
                                        this.phase = 6;
                                        continue parse;
                                    }
                                    this.pos += 5;
                                    this.available -= 5;
                                    this.segmentLength -= 3;
                                    // Maps each scan component id to its frame index, falling back
                                    // to the scan position when no id matches.
                                    for (int i = 0; i < this.componentCount; ++i) {
                                        final int componentId = this.inputBuffer[this.pos] & 0xFF;
                                        this.scanComponentIndex[i] = i;
                                        for (int j = 0; j < this.scanComponents; ++j) {
                                            if (componentId == this.componentIds[j]) {
                                                this.scanComponentIndex[i] = j;
                                                // Setting j to the limit ends the inner search at
                                                // the first match.
                                                j = this.scanComponents;
                                            }
                                        }
                                        final int tableIds = this.inputBuffer[this.pos + 1] & 0xFF;
                                        final int dcTable = tableIds >> 4;
                                        // AC slots are offset by 4 to match where the table
                                        // segment stores AC tables: byte 0x01 selects DC slot 0
                                        // and AC slot 5.
                                        final int acTable = 4 + (tableIds & 0xF);
                                        // Both Huffman tables and the component's quantization
                                        // table must already exist before any block is decoded.
                                        if (acTable >= this.huffLookup.length || this.huffLookup[dcTable] == null || this.huffLookup[acTable] == null
                                                || this.quantTables[this.quantTableIds[this.scanComponentIndex[i]]] == null) {
                                            this.phase = 6;
                                            continue parse;
                                        }
                                        this.huffTableIds[this.scanComponentIndex[i] << 1] = dcTable;
                                        this.huffTableIds[(this.scanComponentIndex[i] << 1) + 1] = acTable;
                                        this.pos += 2;
                                        this.available -= 2;
                                        this.segmentLength -= 2;
                                    }
                                    // Each scan starts with zero predictions, an empty bit buffer
                                    // and fresh block counters.
                                    this.resetState();
                                    this.blockInMcu = 0;
                                    this.scanComponent = 0;
                                    this.restartsDone = 0;
                                    this.rowsDecoded = 0;
                                    this.initScan();
                                    // Skips the bytes after the component list, normally the three
                                    // trailing header bytes.
                                    this.pos += this.segmentLength;
                                    this.available -= this.segmentLength;
                                    this.phase = 4;
                                    continue;
                                }
                                case 219: {
                                    // quantization tables, 8 or 16 bit precision
                                    if (this.available < 4) {
                                        status = -2;
                                        continue;
                                    }
                                    int remaining = (this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF);
                                    if (this.available < remaining + 2) {
                                        status = -2;
                                        continue;
                                    }
                                    this.pos += 4;
                                    this.available -= 4;
                                    remaining -= 2;
                                    while (remaining > 0) {
                                        final int precision = this.inputBuffer[this.pos] & 0xF0;
                                        // Gives 1 for any nonzero precision nibble and 0 for zero:
                                        // 0x10 makes -precision negative, so its sign bit shifts
                                        // down to 1.
                                        final int wide = (precision | -precision) >>> 31;
                                        final int table = this.inputBuffer[this.pos] & 0xF;
                                        ++this.pos;
                                        --this.available;
                                        --remaining;
                                        // A 16-bit table needs 128 bytes and an 8-bit table 64; a
                                        // shorter remainder or a slot past the fourth ends
                                        // decoding.
                                        if (table >= this.quantTables.length || remaining < ((wide != 0) ? 128 : 64)) {
                                            this.phase = 6;
                                            continue parse;
                                        }
                                        this.quantTables[table] = new int[64];
                                        if (wide != 0) {
                                            for (int i = 0; i < 64; ++i) {
                                                final int index = ProgressiveJpegDecoder.zigzagOrder[i];
                                                // Reads the entry at zigzagOrder[i] as a big-endian
                                                // pair and scales it, so entry i lines up with
                                                // coefficients[zigzagOrder[i]] in inverseDct.
                                                this.quantTables[table][i] = ((this.inputBuffer[this.pos + (index << 1)] & 0xFF) << 8 | (this.inputBuffer[this.pos + (index << 1) + 1] & 0xFF)) * ProgressiveJpegDecoder.aanScaleFactors[i];
                                            }
                                            this.pos += 128;
                                            this.available -= 128;
                                            remaining -= 128;
                                        } else {
                                            for (int i = 0; i < 64; ++i) {
                                                final int index = ProgressiveJpegDecoder.zigzagOrder[i];
                                                this.quantTables[table][i] = (this.inputBuffer[this.pos + index] & 0xFF) * ProgressiveJpegDecoder.aanScaleFactors[i];
                                            }
                                            this.pos += 64;
                                            this.available -= 64;
                                            remaining -= 64;
                                        }
                                    }
                                    status = 0;
                                    continue;
                                }
                                // Any other segment is skipped by its length minus the two length
                                // bytes: a length of 16 skips 14 bytes after the marker and
                                // length.
                                default: {
                                    if (this.available < 4) {
                                        return this.available;
                                    }
                                    this.skipRemaining = ((this.inputBuffer[this.pos + 2] & 0xFF) << 8 | (this.inputBuffer[this.pos + 3] & 0xFF));
                                    this.pos += 4;
                                    this.available -= 4;
                                    this.skipRemaining -= 2;
                                    continue;
                                }
                            }
                        }
                    }
                    continue;
                }
                // Each component has three bytes: id, sampling factors (horizontal in the high
                // nibble, vertical in the low) and quantization slot. Factors must be 1-4 and the
                // slot below 4.
                case 3: {
                    // frame component specifications
                    if (this.available < this.scanComponents * 3) {
                        return this.available;
                    }
                    for (int i = 0; i < this.scanComponents; ++i) {
                        this.componentIds[i] = (this.inputBuffer[this.pos] & 0xFF);
                        final int factors = this.inputBuffer[this.pos + 1] & 0xFF;
                        final int vertical = factors & 0xF;
                        final int horizontal;
                        horizontal = factors >>> 4;
                        if (horizontal < 1 || horizontal > 4 || vertical < 1 || vertical > 4
                                || (this.inputBuffer[this.pos + 2] & 0xFF) >= this.quantTables.length) {
                            this.phase = 6;
                            continue parse;
                        }
                        // The maxima start from their field values and only grow, so they hold the
                        // largest factors of all components read.
                        if (horizontal > this.maxHorizontal) {
                            this.maxHorizontal = horizontal;
                        }
                        if (vertical > this.maxVertical) {
                            this.maxVertical = vertical;
                        }
                        this.horizontalFactors[i] = horizontal;
                        this.verticalFactors[i] = vertical;
                        this.quantTableIds[i] = (this.inputBuffer[this.pos + 2] & 0xFF);
                        this.pos += 3;
                        this.available -= 3;
                        this.segmentLength -= 3;
                    }
                    // Leftover bytes of the frame header are discarded through the skip counter
                    // before marker scanning resumes.
                    if (this.segmentLength > 0) {
                        this.skipRemaining = this.segmentLength;
                    }
                    // Full-size decoding buffers a whole MCU row per component (64 bytes per
                    // block, across the line and down the vertical factor). Scaled decoding
                    // buffers one MCU only, since it is converted as soon as it completes.
                    for (int i = 0; i < this.scanComponents; ++i) {
                        this.blocksPerLineComp[i] = (this.width * this.horizontalFactors[i] + this.maxHorizontal - 1) / this.maxHorizontal + 7 >> 3;
                        if (this.scaleShift == 0) {
                            this.componentData[i] = new byte[64 * this.blocksPerLineComp[i] * this.verticalFactors[i]];
                        } else {
                            this.componentData[i] = new byte[64 * this.verticalFactors[i] * this.horizontalFactors[i]];
                        }
                    }
                    this.rowsDecoded = 0;
                    if (this.scanComponents > 1) {
                        // Rounds both dimensions up to whole MCUs; paddedHeight / (8 *
                        // maxVertical) is the MCU row count that ends an interleaved scan.
                        this.paddedWidth = 8 * this.maxHorizontal * ((this.width + 8 * this.maxHorizontal - 1) / (8 * this.maxHorizontal));
                        this.paddedHeight = 8 * this.maxVertical * ((this.height + 8 * this.maxVertical - 1) / (8 * this.maxVertical));
                    }
                    // Goes back to marker scanning for tables and the scan header.
                    this.phase = 2;
                    continue;
                }
                case 4: {
                    // entropy-coded data
                    final short[] coefficients = new short[64];
                    // coefBuffer is allocated once and reused for every MCU while scaling.
                    if (this.scaleShift != 0 && this.coefBuffer == null) {
                        this.coefBuffer = new int[this.maxVertical * this.maxHorizontal << 6];
                    }
                    do {
                        final int component = this.scanComponentIndex[this.scanComponent];
                        for (int i = 0; i < 64; ++i) {
                            coefficients[i] = 0;
                        }
                        // on a short read the position and bit state are rolled back to the block start
                        final int savedAvailable = this.available;
                        final int savedBitBuffer = this.bitBuffer;
                        final int savedBitCount = this.bitCount;
                        int blockStatus;
                    decodeBlock:
                        {
                            final int dcSize;
                            if ((dcSize = this.decodeSymbol(this.huffTableIds[component << 1])) < 0) {
                                this.pos -= savedAvailable - this.available;
                                this.available = savedAvailable;
                                this.bitBuffer = savedBitBuffer;
                                this.bitCount = savedBitCount;
                                blockStatus = dcSize;
                            } else {
                                final int dcBits;
                                if ((dcBits = this.readBits(dcSize)) >= 0) {
                                    // The DC value is a difference from the component's previous
                                    // block, read as a size symbol and then that many bits.
                                    coefficients[0] = (short) (extend(dcSize, dcBits) + this.dcPredictions[component]);
                                    final int acTable = this.huffTableIds[(component << 1) + 1];
                                    int index = 1;
                                    while (index < 64) {
                                        final int symbol;
                                        if ((symbol = this.decodeSymbol(acTable)) < 0) {
                                            this.pos -= savedAvailable - this.available;
                                            this.available = savedAvailable;
                                            this.bitBuffer = savedBitBuffer;
                                            this.bitCount = savedBitCount;
                                            blockStatus = symbol;
                                            break decodeBlock;
                                        }
                                        // High nibble is the run of zero coefficients to skip and
                                        // low nibble the bit size of the next value: 0x21 skips
                                        // two zeros and reads one bit.
                                        final int size = symbol & 0xF;
                                        final int run = symbol >> 4;
                                        if (size != 0) {
                                            final int bits;
                                            if ((bits = this.readBits(size)) < 0) {
                                                this.pos -= savedAvailable - this.available;
                                                this.available = savedAvailable;
                                                this.bitBuffer = savedBitBuffer;
                                                this.bitCount = savedBitCount;
                                                blockStatus = bits;
                                                break decodeBlock;
                                            }
                                            // Clamping to 63 keeps a run past the end of the block
                                            // inside the array.
                                            if ((index += run) >= 64) {
                                                index = 63;
                                            }
                                            coefficients[index] = (short) extend(size, bits);
                                            ++index;
                                            continue;
                                        }
                                        // A zero-size symbol either skips 16 zeros (run 15) or
                                        // ends the block, leaving the rest zero.
                                        if (run != 15) {
                                            break;
                                        }
                                        index += run;
                                        ++index;
                                    }
                                    // The prediction is stored only after the block decodes
                                    // completely, so a rolled-back block leaves it unchanged.
                                    this.dcPredictions[component] = coefficients[0];
                                    blockStatus = 0;
                                } else {
                                    this.pos -= savedAvailable - this.available;
                                    this.available = savedAvailable;
                                    this.bitBuffer = savedBitBuffer;
                                    this.bitCount = savedBitCount;
                                    blockStatus = dcBits;
                                }
                            }
                        }
                        if (blockStatus != 0) {
                            status = blockStatus;
                            continue parse;
                        }
                        // Splits the component's block count into an MCU column and a position
                        // inside the MCU: with 2x2 luma, block 5 is MCU 1, position 1, so block
                        // column 2 * 1 + 1 = 3, block row 0.
                        final int mcuColumn = this.blocksDone[component] / (this.verticalFactors[component] * this.horizontalFactors[component]);
                        final int blockIndex = this.blocksDone[component] % (this.verticalFactors[component] * this.horizontalFactors[component]);
                        final int blockColumn;
                        // Padding blocks beyond the component's line width are decoded but not
                        // stored.
                        if ((blockColumn = this.horizontalFactors[component] * mcuColumn + blockIndex % this.horizontalFactors[component]) < this.blocksPerLineComp[component]) {
                            if (this.scaleShift == 0) {
                                // Row stride is blocksPerLine * 8 samples. With 13 blocks per
                                // line, block row 1 and column 3: (3 + 1 * 13 * 8) * 8 = 856,
                                // which is row 8 (8 * 104) plus column 24.
                                final int offset = blockColumn + (blockIndex / this.horizontalFactors[component] * this.blocksPerLineComp[component] << 3) << 3;
                                this.inverseDct(component, coefficients, this.componentData[component], offset, this.blocksPerLineComp[component] << 3);
                            } else {
                                // Inside a one-MCU buffer, a row is horizontalFactor * 8 samples
                                // wide: block row r starts at r * h * 64 and block column c adds c
                                // * 8.
                                final int offset = blockIndex / this.horizontalFactors[component] * (this.horizontalFactors[component] << 6) + (blockIndex % this.horizontalFactors[component] << 3);
                                this.inverseDct(component, coefficients, this.componentData[component], offset, this.horizontalFactors[component] << 3);
                            }
                        }
                        ++this.blocksDone[component];
                        --this.mcusRemaining;
                        // When scaling, each completed MCU (remaining blocks a multiple of
                        // blocksPerMcu) is converted to RGB and subsampled into pixels at once.
                        if (this.mcusRemaining % this.blocksPerMcu == 0 && this.scaleShift != 0) {
                            this.emitBlocks(true);
                            // Splits the recorded origin into image coordinates and scales them:
                            // offset 3216 at width 100 is x 16, y 32, which shift 1 maps to 8, 16.
                            final int x = this.outputOffset % this.width;
                            final int y = this.outputOffset / this.width;
                            final int scaledX = x >> this.scaleShift;
                            final int scaledY = y >> this.scaleShift;
                            int dst = scaledY * this.scaledWidth + scaledX;
                            int src = 0;
                            for (int row = 0; row < this.maxVertical << 3 >> this.scaleShift && row + scaledY < this.scaledHeight; ++row) {
                                for (int col = 0; col < this.copyWidth >> this.scaleShift && scaledX + col < this.scaledWidth; ++col) {
                                    // Takes every 2^scaleShift-th pixel along the row; src then
                                    // advances 2^scaleShift coefBuffer rows per output row.
                                    this.pixels[dst + col] = this.coefBuffer[src + (col << this.scaleShift)];
                                }
                                dst += this.scaledWidth;
                                src += this.maxHorizontal << 3 << this.scaleShift;
                            }
                            this.outputOffset = -1;
                        }
                        // The end of an MCU row: at full size the whole band is converted now, and
                        // the next row is either set up or the scan ends.
                        if (this.mcusRemaining == 0) {
                            if (this.scaleShift == 0) {
                                this.emitBlocks(false);
                            }
                            ++this.rowsDecoded;
                            // An interleaved scan ends after all padded MCU rows (112 / 16 = 7 for
                            // a padded height of 112 with maxVertical 2); a single-component scan
                            // ends after that component's rows of blocks.
                            if (this.componentCount > 1 && this.rowsDecoded >= this.paddedHeight / (8 * this.maxVertical)) {
                                this.phase = 2;
                                status = 0;
                                continue parse;
                            }
                            if (this.componentCount == 1 && this.rowsDecoded >= (this.verticalFactors[component] * this.height + this.maxVertical - 1) / this.maxVertical + 7 >> 3) {
                                this.phase = 2;
                                status = 0;
                                continue parse;
                            }
                            this.initScan();
                        }
                        ++this.blockInMcu;
                        // A scan component moves on after its horizontal-by-vertical blocks, or
                        // after every block in a single-component scan; one full cycle counts as
                        // one MCU toward the restart interval.
                        if (this.blockInMcu >= this.verticalFactors[component] * this.horizontalFactors[component] || this.componentCount == 1) {
                            this.blockInMcu = 0;
                            ++this.scanComponent;
                            if (this.scanComponent >= this.componentCount) {
                                this.scanComponent = 0;
                                ++this.restartsDone;
                            }
                        }
                    } while (this.restartsDone != this.restartInterval || this.restartInterval <= 0);
                    // A restart clears predictions and bits, then phase 5 looks for the restart
                    // marker.
                    this.restartsDone = 0;
                    this.resetState();
                    this.phase = 5;
                    status = 0;
                    continue;
                }
                // Skips bytes until a marker appears. A restart marker (0xD0-0xD7, 208-215)
                // resumes block decoding after it; any other marker is left in place for phase 2.
                case 5: {
                    // look for a restart marker after a restart interval
                    while (this.phase == 5) {
                        if (this.available < 2) {
                            return this.available;
                        }
                        if ((this.inputBuffer[this.pos] & 0xFF) == 0xFF && this.inputBuffer[this.pos + 1] != 0) {
                            if ((this.inputBuffer[this.pos + 1] & 0xFF) < 208 || (this.inputBuffer[this.pos + 1] & 0xFF) > 215) {
                                this.phase = 2;
                                break;
                            }
                            this.phase = 4;
                            this.pos += 2;
                            this.available -= 2;
                            break;
                        }
                        else {
                            ++this.pos;
                            --this.available;
                        }
                    }
                    continue;
                }
                // Terminal phase, reached at end of image or on invalid data; nothing more is
                // consumed.
                case 6: {
                    return 0;
                }
                default: {
                    continue;
                }
            }
        }
        // -2 signals short input, reported as the count of bytes not yet consumed.
        if (status == -2) {
            return this.available;
        }
        return status;
    }
}
