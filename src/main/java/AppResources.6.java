/*
 * Holds app-wide state in static fields, and gives each instance two jobs: painting one line of a
 * parsed page, and computing a SHA-256 digest. drawTokens walks a line's token bytes in pg.data
 * and draws text, images, placeholder frames, rules and embedded items. As it goes it records tap
 * regions through markRegion and keeps a stack of span offsets in lineOffsets. Hashing runs
 * resetDigest, then updateDigest any number of times, then finishDigest, which writes 32 bytes and
 * resets; compressBlock runs whenever 16 words are buffered. The two jobs share fields:
 * lineOffsets is both the span stack and the message schedule, and contentWidth, leftPadding,
 * rightPadding, columnWidth, frameW and frameH hold hash state words, so hashing on an instance
 * changes its layout values.
 */
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppResources {
    public static long startTime;
    public static String statusText;
    public static long lastUpdate;
    public static BrowserScreen browser;
    public static long lastActivity;
    public PageItem pageSource;
    public long requestTime;
    public long responseTime;
    public static long totalBytes;
    public static Object lock;
    public static DataOutputStream output;
    public static boolean initialized;
    private static int[] indexTable;
    public PageRequest lastPage;
    public static long elapsedTime;
    /**
     * Used two ways: as a stack of text offsets indexed by offsetIndex while drawing, and as the
     * 64-word message schedule while hashing, so it needs at least 64 entries.
     */
    public int[] lineOffsets;
    public static int counter;
    public static int mode;
    public static String[] labels;
    public static String[] values;
    public static byte[] scratch;
    public static boolean dirty;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean fullScreen;
    public static boolean isLandscape;
    public static int[] colors;
    public static int colorScheme;
    public static String title;
    public Object[] cache;
    public static boolean fontCacheEnabled;
    /**
     * Read one entry per round by compressBlock, with rd running from 0 to 63, so it must hold 64
     * constants.
     */
    public static int[] roundConstants;
    public static Vector queue;
    public static int baselineNormal;
    public static int boldPaddingTop;
    public static final int[] lookupValues;
    public static byte[] buffer;
    /**
     * Scratch space that decodeChars fills for every text token; it must be long enough for the
     * longest decoded run.
     */
    public static char[] charBuffer;
    private static AppResources instance;
    public int scrollX;
    /**
     * Top of the span stack in lineOffsets; -1 means empty, and drawTokens clamps it back to -1
     * after every token.
     */
    public int offsetIndex;
    public int hash2;
    public int byteCount;
    public int focusRow;
    public int bufferPos;
    public int rightPadding;
    public int leftPadding;
    public int frameW;
    public int frameH;
    public int hash0;
    public int contentWidth;
    public int columnWidth;
    /**
     * True while the token being drawn lies inside the active span or item; several token cases
     * clear it once they have used it.
     */
    public boolean chunked;
    public boolean compressed;
    public int leading;
    public boolean showBorder;
    public byte[] buffer2;
    public Segment[] segments;
    public BrowserScreen screen;
    public PageRequest page;
    public static int borderWidth;
    public int originX;
    public int dragEnd;
    public int activeIndex;
    public boolean busy;
    public static Font altFont;

    /**
     * Draws the tokens (text, images, items, rules) of one line.
     *  g, idx, x0, y0 - graphics context, line index and start position
     *  selected       - selection pass: only highlights are drawn
     *  kbd            - keyboard focus mode (draw focus box)
     * Interactive regions are recorded through markRegion() for touch hit-testing.
     */
    private void drawTokens(Graphics g, int idx, int x0, int y0, boolean selected, boolean kbd) {
        PageRequest pg = page;
        // Drawing needs the token bytes and the line starts; without either, the line is skipped
        // silently.
        if (pg == null || pg.data == null || pg.lineStarts == null) return;

        // Cancel delayed task if the current item changed
        if (screen.pendingTask != null && screen.pendingTask.row != leading) {
            // leading identifies the focused row, so a pending alt-text task for another row is
            // cancelled and taskActive cleared, and no stale popup is shown.
            screen.pendingTask.cancel();
            screen.pendingTask = null;
            screen.taskActive = false;
        }

        int lineX = x0;
        int style = -1;
        int pos = pg.lineStarts[idx];
        // Only the normal pass on a non-plain page clears the row to white first; the selection
        // pass draws over what is already there.
        if (!selected && !pg.plainText) {
            paintRow(16777215, g, x0, y0, idx);
        }

        // Content starts after the left padding plus this line's own indent.
        int xPos = x0 + (leftPadding + pg.indents[idx]);

        // Each iteration reads one token char and then its operands; every case must skip exactly
        // its operand bytes, so that pos lands on the next token. The loop stops at lineStarts[idx
        // + 1], so lineStarts needs one entry past the last line.
        do {
            char tok = (char) pg.data[pos];
            pos++; // advance past token byte
            // Is this token inside the active span / item?
            boolean isActive = false;
            // On item pages the active item covers a range of lines; otherwise the active span is
            // a byte range in pg.data, compared with pos, which already points past the token
            // byte.
            if (activeIndex >= 0) {
                if (pg.hasItems) {
                    isActive = idx >= pg.itemStarts[activeIndex] && idx <= pg.itemEnds[activeIndex];
                } else {
                    isActive = activeIndex < page.spanStarts.length && pos >= page.spanStarts[activeIndex] && pos <= page.spanEnds[activeIndex];
                }
            }
            if (isActive) {
                compressed = true;
                chunked = true;
            } else {
                chunked = false;
            }

            switch (tok) {
            case '%':
            case 'U':
            case 'c':
            case 'i':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':
            {
                // All item tokens carry a 2-byte index into pg.items; an active item on an item
                // page first gets its row background repainted from pg.stream.
                if (pg.hasItems && chunked) {
                    paintRow(pg.stream, g, xPos - leftPadding, y0, idx);
                }
                int ic = readShort(pg.data, pos); pos += 2;
                PageItem pi = pg.items[ic];

                // '%' items are shifted one pixel to the right.
                if (tok == '%') {
                    xPos++;
                }

                // The selection pass draws only a focus box, and only under keyboard focus; an 'i'
                // item sets busy instead, so the image token that follows draws the box.
                if (selected) {
                    if (chunked && kbd) {
                        if (tok == 'i') {
                            busy = true;
                        } else {
                            drawInsetBorder(g, xPos + 2, y0 + 2 + pi.yOffset, pi.widthOf(true) - 4, pi.heightOf() - 4, 0);
                        }
                    }
                } else {
                    pi.draw(g, xPos, y0, pg.itemHeights[idx]);
                }

                // Pushes the text offset of the item's selected span. It is popped after
                // markRegion, or, for 'i', later by the image or placeholder token that picks up
                // pageSource.
                lineOffsets[++offsetIndex] = pg.spanStarts[pi.selectedIndex];

                // An input item is tracked by the image token that follows
                if (tok == 'i') {
                    pageSource = pi;
                    break;
                }
                // The region uses the unselected width, and xPos advances by the same amount, so
                // the next token starts right after the item.
                markRegion(xPos, y0, pi.widthOf(false), pg.itemHeights[idx], selected);
                offsetIndex--;
                xPos += pi.widthOf(false);
                chunked = false;
                break;
            }
            case 'D': // Background color
            {
                if (!selected && !pg.plainText) {
                    paintRow(readInt(pg.data, pos), g, originX, y0, idx);
                }
                pos += 4;
                break;
            }
            case 'E': // End of span
                chunked = false;
                offsetIndex--;
                break;
            case 'F':
                // 'F' carries a 2-byte length, that many payload bytes, and one further byte; all
                // of them are skipped without drawing.
                pos += readShort(pg.data, pos) + 2 + 1;
                break;
            case 'I': // Image tokens
            case 'K':
            {
                // Two 2-byte fields are skipped unread; a 2-byte image id and one flag byte
                // follow.
                readShort(pg.data, pos); pos += 2;
                readShort(pg.data, pos); pos += 2;
                int mapId = readShort(pg.data, pos); pos += 2;
                byte alignAlways = pg.data[pos]; pos++;
                // Only 'I' carries alt text (2-byte length plus bytes) followed by a 4-byte
                // length-prefixed block; both are skipped so that pos reaches the next token.
                if (tok == 'I') {
                    int altLen = readShort(pg.data, pos); pos += 2;
                    int next = pos + altLen;
                    int pLen = readInt(pg.data, next);
                    next += 4;
                    pos = next + pLen;
                }
                Image img = pg.loadRecordImage(mapId);
                // A missing image draws nothing, records no region and does not advance xPos.
                if (img == null) {
                    break;
                }
                // Flag bit 1 centres the image within rightPadding: with rightPadding 200 and a
                // 50-pixel image, xPos becomes lineX + 75. Bit 2 instead moves it back by
                // leftPadding.
                if ((alignAlways & 1) != 0) {
                    xPos = lineX + (rightPadding - img.getWidth() >> 1);
                } else if ((alignAlways & 2) != 0) {
                    xPos -= leftPadding;
                }
                // Bit 4 hides the image while the token is active and bit 8 hides it while
                // inactive; bit 4 wins when both are set.
                if ((alignAlways & 4) != 0 ? chunked : (alignAlways & 8) != 0 && !chunked) {
                    break;
                }
                // Bit 16 right-aligns the image to contentWidth and bit 32 pins it at the left
                // padding, overriding the position chosen above.
                if ((alignAlways & 16) != 0) {
                    xPos = lineX + contentWidth - img.getWidth();
                } else if ((alignAlways & 32) != 0) {
                    xPos = lineX + leftPadding;
                }
                // Centres the image vertically in the line: a 30-pixel line and a 20-pixel image
                // give imgY = y0 + 5.
                int imgY = y0 + (pg.itemHeights[idx] - img.getHeight() >> 1);
                if (selected && !pg.hasItems) {
                    // The focus box is drawn when the image is active under keyboard focus, or
                    // when a preceding 'i' item set busy; busy is consumed here.
                    if (chunked && kbd || kbd && busy) {
                        drawInsetBorder(g, xPos - 1, imgY - 1, img.getWidth() + 2, img.getHeight() + 2, getIndentWidth());
                        busy = false;
                        // Show the alt text after a delay
                        if (screen.pendingTask == null && pg.getByteAt(leading) == 90) {
                            screen.pendingTask = new DelayedTask(screen, 13);
                            screen.pendingTask.row = leading;
                            screen.taskActive = true;
                            screen.timer.schedule(screen.pendingTask, 2500);
                        }
                        // The popup shows only once the scheduled task has set taskActive and no
                        // page load is in progress.
                        if (screen.taskActive && !screen.loading && pg.getByteAt(leading) == 90) {
                            try {
                                String alt = getText(120);
                                String altName = pg.getNameAt(leading);
                                // The name is cut at its first NUL character; if it has none,
                                // indexOf returns -1 and substring throws, and the catch below
                                // swallows that or any other failure, so the image stays drawn
                                // without a popup.
                                String altP = altName.substring(0, altName.indexOf(0));
                                // The box is as wide as the wider of its two text lines.
                                int maxw = stringWidth(altFont, alt, true);
                                int altWidth2;
                                if ((altWidth2 = stringWidth(altFont, altP, true)) > maxw) {
                                    maxw = altWidth2;
                                }
                                // The box's right edge lines up with the image's right edge, and
                                // its two text lines end at the image's bottom.
                                int altX = xPos + img.getWidth() - maxw;
                                int altY = imgY + img.getHeight() - (fontHeight(altFont, true) << 1);
                                // Centre point between the box's left edge and the image's right
                                // edge: altX 40, xPos 60 and width 30 give (40 + 60 + 30) >> 1 =
                                // 65.
                                int altCX = altX + xPos + img.getWidth() >> 1;
                                int altCBuf = g.getColor();
                                int altBack = colors[35];
                                int altFore = colors[36];
                                // Equal configured colours would make the text invisible, so white
                                // background with black text is used instead.
                                if (altBack == altFore) {
                                    altBack = 16777215;
                                    altFore = 0;
                                }
                                fillRect(g, altX, altY, maxw + 1, (fontHeight(altFont, true) << 1) + 1, altBack);
                                g.setColor(altFore);
                                drawStyledText(g, altFont, alt, altCX, altY, 17, 11277844, true, true);
                                drawStyledText(g, altFont, altP, altCX, altY + fontHeight(altFont, true), 17, 11277844, true, false);
                                // Restores the caller's colour so later tokens are unaffected.
                                g.setColor(altCBuf);
                            } catch (Throwable tObj) {
                            }
                        }
                    }
                } else if (img != null) {
                    g.drawImage(img, xPos, imgY, 20); // Anchor top+left
                }
                // If an 'i' item came before this image, the region takes the item's size and the
                // item's stacked offset is popped; otherwise a non-item page records the image's
                // own bounds.
                if (pageSource != null) {
                    chunked = false;
                    markRegion(xPos, imgY, pageSource.widthOf(false), pageSource.heightOf(), selected);
                    offsetIndex--;
                    pageSource = null;
                } else if (!pg.hasItems) {
                    markRegion(xPos, imgY, img.getWidth(), img.getHeight(), selected);
                }
                xPos += img.getWidth();
                break;
            }
            case 'J': // Image placeholder frame
            {
                int pw = readShort(pg.data, pos); pos += 2;
                int ph = readShort(pg.data, pos); pos += 2;
                // Large placeholders are centered
                if (pw > 38 || ph > 38) {
                    // Large frames are centred within rightPadding: with rightPadding 200 and pw
                    // 60, xPos becomes lineX + 70.
                    xPos = lineX + (rightPadding - pw >> 1);
                }
                g.setColor(colors[25]);
                g.drawRect(xPos, y0, pw - 1, ph - 1);
                // Same focus rule as for images, sized to the frame plus one pixel on each side.
                if (selected && !pg.hasItems && (chunked && kbd || kbd && busy)) {
                    drawInsetBorder(g, xPos - 1, y0 - 1, pw + 2, ph + 2, getIndentWidth());
                    busy = false;
                }
                if (pageSource != null) {
                    chunked = false;
                    markRegion(xPos, y0, pageSource.widthOf(false), pageSource.heightOf(), selected);
                    offsetIndex--;
                    pageSource = null;
                } else if (!pg.hasItems) {
                    markRegion(xPos, y0, pw, ph, selected);
                }
                xPos += pw;
                break;
            }
            case 'L':
            case 'P':
            case 'W':
            case 'Z':
            case '^':
            case 'm':
            {
                // Pushes this token's own offset (pos - 1) as the span start that later tokens
                // refer to.
                lineOffsets[++offsetIndex] = pos - 1;
                if (pg.hasItems) {
                    // Total height of the lines belonging to this item
                    int itemIdx = pg.findItemForLabel(pos - 1);
                    int hOffset = 0;
                    if (itemIdx >= 0) {
                        // Adds up the heights from the item's first line to its last, so the tap
                        // region covers the whole item although only this line is drawn; if no
                        // item matches, the height stays 0.
                        for (int i2 = pg.itemStarts[itemIdx]; i2 <= pg.itemEnds[itemIdx]; i2++) {
                            hOffset += pg.itemHeights[i2];
                        }
                    }
                    markRegion(xPos - leftPadding, y0, contentWidth, hOffset, selected);
                    if (chunked) {
                        // Plain-text pages shade the active item with a two-colour fill from
                        // colors 7 and 8, narrowed by the border; other pages repaint the row with
                        // pg.stream.
                        if (pg.plainText) {
                            int shadowW = contentWidth;
                            if (showBorder) {
                                shadowW -= borderWidth;
                            }
                            fillTwoTone(g, xPos - leftPadding, y0, shadowW, hOffset, colors[7], colors[8]);
                        } else {
                            paintRow(pg.stream, g, xPos - leftPadding, y0, idx);
                        }
                    }
                }
                // Skips the label's 2-byte length and its payload.
                pos += readShort(pg.data, pos) + 2;
                break;
            }
            case 'R': // Rule token
            {
                int rc = readInt(pg.data, pos); pos += 4;
                g.setColor(rc);
                // The rule runs to contentWidth minus 2, or also minus the border when showBorder
                // is set, one pixel below the top of the line.
                g.drawLine(xPos, y0 + 1, showBorder ? contentWidth - borderWidth - 2 : contentWidth - 2, y0 + 1);
                break;
            }
            case 'T': // Text token
            {
                // textWidth is the width stored in the stream; txtLen counts encoded bytes, which
                // can differ from the char count tLen that decodeChars returns.
                int textWidth = readShort(pg.data, pos); pos += 2;
                int txtLen = readShort(pg.data, pos); pos += 2;
                int tLen = decodeChars(pg.data, pos, txtLen, charBuffer, 0);
                int tStart = 0;
                pos += txtLen;
                // With no style set yet, or no font for it, the bytes are skipped and nothing is
                // drawn or recorded, and xPos stays put.
                if (style != -1 && pg.fonts != null && pg.fonts[style] != null) {
                    g.setFont(pg.fonts[style]);
                    g.setColor(pg.fontColors[style]);
                    int fh = fontHeight(pg.fonts[style], pg.nativeFonts);
                    // A stored width of 255 or more is not used; the width is measured from the
                    // decoded chars instead.
                    if (textWidth >= 255) {
                        textWidth = measureChars(pg.fonts[style], charBuffer, 0, tLen, pg.nativeFonts);
                    }
                    // Vertical centring: a line height of 20 and font height of 14 give textY = y0
                    // + 3.
                    int textY = y0 + (pg.itemHeights[idx] - fh >> 1);
                    // Draw only in the pass matching the selection state
                    if (selected == chunked && !kbd || pg.hasItems) {
                        // Non-item pages draw inactive text in the normal pass and active text in
                        // the selection pass, never under keyboard focus; item pages draw text in
                        // both passes. dragEnd is saved because the highlight changes it and the
                        // glyph cache reads it as the background colour.
                        int onClick = dragEnd;
                        if (chunked) {
                            if (!pg.hasItems) {
                                // The highlight background is colors[11] when the byte at leading
                                // is 80, otherwise colors[10], and the text then uses colors[12];
                                // the box extends one pixel past the text on each side.
                                if (pg.getByteAt(leading) == 80) {
                                    dragEnd = colors[11];
                                    fillRect(g, xPos - 1, textY, textWidth + 2, fh, colors[11]);
                                    g.setColor(colors[12]);
                                } else {
                                    dragEnd = colors[10];
                                    fillRect(g, xPos - 1, textY, textWidth + 2, fh, colors[10]);
                                    g.setColor(colors[12]);
                                }
                            } else {
                                if (!pg.plainText) {
                                    paintRow(pg.stream, g, xPos - leftPadding, textY, idx);
                                }
                                g.setColor(pg.selectColor);
                            }
                        }
                        if (fontCacheEnabled && !pg.nativeFonts) {
                            // Draw glyph by glyph with the cached font
                            AppResources glyphs = BrowserScreen.forFont(pg.fonts[style]);
                            // Cached glyphs are used when enabled and the page does not use native
                            // fonts; each drawChar returns the advance that is added to charX.
                            int tEnd = tStart + tLen;
                            glyphs.setColors(g.getColor(), dragEnd);
                            int charX = xPos;
                            for (int k = tStart; k < tEnd; k++) {
                                charX += glyphs.drawChar(g, charBuffer[k], charX, textY);
                            }
                        } else if (isLandscape) {
                            // Landscape draws a String built from the chars, while portrait draws
                            // the chars directly; both add a baseline offset that depends on
                            // whether the font is the system font.
                            g.drawString(new String(charBuffer, tStart, tLen), xPos, textY + (pg.fonts[style] == BrowserScreen.systemFont ? boldPaddingTop : baselineNormal), 20);
                        } else {
                            g.drawChars(charBuffer, tStart, tLen, xPos, textY + (pg.fonts[style] == BrowserScreen.systemFont ? boldPaddingTop : baselineNormal), 20);
                        }
                        if (chunked) {
                            dragEnd = onClick;
                        }
                    }
                    // Only non-item pages record a tap region for each text run.
                    if (!pg.hasItems) {
                        markRegion(xPos, textY, textWidth, fh, selected);
                    }
                    xPos += textWidth;
                }
                break;
            }
            case 'Y': // One-byte style index
                // The mask keeps the style byte unsigned, so a stored 200 stays 200 rather than
                // -56.
                style = pg.data[pos] & 0xff;
                pos++;
                break;
            case 'h':
                // 'h' carries a 2-byte operand that is skipped.
                pos += 2;
                break;
            case 'y': // Two-byte style index
                style = readShort(pg.data, pos);
                pos += 2;
                break;
            case 'z': // Horizontal advance
                xPos += readShort(pg.data, pos);
                pos += 2;
                break;
            default:
                break;
            }

            // Keeps the pops in the 'E', item and image cases from taking the stack below empty
            // when they outnumber pushes on this line.
            if (offsetIndex < -1) offsetIndex = -1;
        } while (pg != null && pg.lineStarts != null && pos < pg.lineStarts[idx + 1]);
    }

    /** Loads a big-endian word into the message schedule; compresses when 16 words are buffered */
    private void loadWord(byte[] bArr, int off) {
        // Packs four bytes big-endian into word focusRow: 0x01, 0x02, 0x03, 0x04 become
        // 0x01020304.
        lineOffsets[focusRow++] = ((bArr[off] & 0xFF) << 24) | ((bArr[off + 1] & 0xFF) << 16) | ((bArr[off + 2] & 0xFF) << 8) | (bArr[off + 3] & 0xFF);
        // Sixteen words form one 64-byte block; compressBlock then clears the words and resets
        // focusRow to 0.
        if (focusRow == 16) compressBlock();
    }

    /** Resets the digest to the SHA-256 initial state */
    private void resetDigest() {
        byteCount = 0;
        bufferPos = 0;
        // Clears the partial-word buffer and every schedule word, so a new message starts from
        // zeros.
        for (int i = 0; i < buffer2.length; i++) buffer2[i] = 0;
        focusRow = 0;
        for (int i = 0; i < lineOffsets.length; i++) lineOffsets[i] = 0;
        // The eight state words live in layout-named fields, so this overwrites contentWidth,
        // leftPadding, rightPadding, columnWidth, frameW and frameH, which drawing also reads.
        hash0 = 1779033703;
        frameH = -1150833019;
        hash2 = 1013904242;
        columnWidth = -1521486534;
        contentWidth = 1359893119;
        frameW = -1694144372;
        leftPadding = 528734635;
        rightPadding = 1541459225;
    }

    /** Core hash block processing — 64-round SHA-256 compression on 16-word buffer */
    private void compressBlock() {
        // Expand the message schedule
        for (int i = 16; i <= 63; i++) {
            // Each new word mixes words i-2, i-15, i-7 and i-16 using rotations and shifts; words
            // 16 to 63 are rebuilt for every block, so only 0 to 15 need clearing.
            int w2 = lineOffsets[i - 2];
            int w15 = lineOffsets[i - 15];
            lineOffsets[i] = ((w2 >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) + lineOffsets[i - 7]
                    + ((w15 >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3) + lineOffsets[i - 16];
        }

        // Init working variables with current hash state
        int a = hash0, b = frameH, c = hash2, d = columnWidth;
        // The working values start from the current state, and are added back into it after the 64
        // rounds.
        int e = contentWidth, f = frameW, g = leftPadding, h = rightPadding;

        // 64 rounds, 8 per batch
        int rd = 0;
        // Each iteration runs eight rounds. New values go into temporaries instead of shifting
        // a..h every round, so after the eighth round a..h again hold the state in order; rd grows
        // by 8 per iteration and reaches 64.
        for (int bi = 0; bi < 8; bi++) {
            // The round value adds h, the choose term of e, f and g, round constant rd and
            // schedule word rd; d plus it becomes the next e, and it plus the majority term
            // becomes the next a.
            int s0 = h + (sigma1Choose(e, f, g) + roundConstants[rd] + lineOffsets[rd++]);
            int e1 = d + s0;
            int a1 = s0 + sigma0Majority(a, b, c);
            int s1 = g + (sigma1Choose(e1, e, f) + roundConstants[rd] + lineOffsets[rd++]);
            int e2 = c + s1;
            int a2 = s1 + sigma0Majority(a1, a, b);
            int s2 = f + (sigma1Choose(e2, e1, e) + roundConstants[rd] + lineOffsets[rd++]);
            int e3 = b + s2;
            int a3 = s2 + sigma0Majority(a2, a1, a);
            int s3 = e + (sigma1Choose(e3, e2, e1) + roundConstants[rd] + lineOffsets[rd++]);
            int e4 = a + s3;
            int a4 = s3 + sigma0Majority(a3, a2, a1);
            int s4 = e1 + (sigma1Choose(e4, e3, e2) + roundConstants[rd] + lineOffsets[rd++]);
            h = a1 + s4;
            d = s4 + sigma0Majority(a4, a3, a2);
            int s5 = e2 + (sigma1Choose(h, e4, e3) + roundConstants[rd] + lineOffsets[rd++]);
            g = a2 + s5;
            c = s5 + sigma0Majority(d, a4, a3);
            int s6 = e3 + (sigma1Choose(g, h, e4) + roundConstants[rd] + lineOffsets[rd++]);
            f = a3 + s6;
            b = s6 + sigma0Majority(c, d, a4);
            int s7 = e4 + (sigma1Choose(f, g, h) + roundConstants[rd] + lineOffsets[rd++]);
            e = a4 + s7;
            a = s7 + sigma0Majority(b, c, d);
        }

        // Int overflow makes these additions modulo 2^32.
        hash0 += a; frameH += b; hash2 += c; columnWidth += d;
        contentWidth += e; frameW += f; leftPadding += g; rightPadding += h;
        // Clears the first 16 words, so the next block and the length word written by finishDigest
        // start from zeros.
        focusRow = 0;
        for (int j = 0; j < 16; j++) lineOffsets[j] = 0;
    }

    /** Returns the text offset at the top of the visible area, or -1 */
    private int findCurrentIndex() {
        // Without a laid-out page there is no position to report.
        if (page == null || page.lineStarts == null) return -1;
        int li = page.findItemAtY(scrollX);
        if (li < page.lineStarts.length && li >= 0) {
            // If the found line's position minus its height lies above -scrollX, the next line is
            // used instead; the result is -1 if that runs past the last line.
            if (page.itemYPositions[li] - page.itemHeights[li] < -scrollX) {
                if (++li >= page.lineStarts.length) return -1; // Find next visible
            }
            int lastIdx = page.lineStarts[li];
            // Maps the offset just before that line's start through offsetForLine, bounded by
            // totalChars.
            li = page.offsetForLine(lastIdx - 1, page.totalChars);
            return li;
        }
        return -1;
    }

    /** Paint a row background in the given color */
    private void paintRow(int drawColor, Graphics g, int x, int y, int i) {
        // The width is contentWidth less the border, and the height is the line height cut off at
        // the bottom of the clip, so a row never paints below the clip area.
        int w = contentWidth;
        if (showBorder) w -= borderWidth;
        int h = Math.min(page.itemHeights[i], g.getClipY() + g.getClipHeight() - y);
        // Records this colour as the current background, which the text case later hands to the
        // glyph cache.
        dragEnd = drawColor;
        fillRect(g, x, y, w, h, drawColor);
    }

    /** Feed input bytes into the hash block buffer; hash blocks when buffer fills */
    private void updateDigest(byte[] input, int offset, int length) {
        // Fill partial buffer first
        while (bufferPos != 0 && length > 0) {
            // First finishes any partly filled word, one byte at a time.
            writeByte2(input[offset]);
            offset++;
            length--;
        }

        // Process full words
        while (length > buffer2.length) {
            // While more bytes remain than buffer2 holds, chunks go to loadWord directly and
            // byteCount is advanced here for them.
            loadWord(input, offset);
            offset += buffer2.length;
            length -= buffer2.length;
            byteCount += buffer2.length;
        }

        // Leftover bytes into buffer
        while (length > 0) {
            // Leftover bytes wait in the buffer until more input arrives or finishDigest completes
            // the word.
            writeByte2(input[offset]);
            offset++;
            length--;
        }
    }

    /** Pads the message, writes the 32-byte digest to output and resets the state */
    private void finishDigest(byte[] output, int offset) {
        // The bit length is an int, so inputs of 2^29 bytes or more wrap modulo 2^32; only this
        // low word is stored.
        int totalBits = byteCount << 3;
        // -128 is the byte 0x80, the single 1 bit that starts the padding.
        writeByte2(-128);
        // Zero bytes complete the current word; the loop ends only once writeByte2 brings
        // bufferPos back to zero.
        while (bufferPos != 0) {
            writeByte2(0);
        }
        // No room left for the length word: compress first
        if (focusRow > 14) compressBlock();
        // Bit count in the last word
        lineOffsets[15] = totalBits;
        // Word 14 stays zero from the cleared schedule, so the 64-bit length field holds totalBits
        // in its low half. With 15 words filled after padding, one block is compressed first and a
        // second carries only the length; with 13 filled, one block is enough.
        compressBlock();
        // Finalize into output array
        writeIntBigEndian(hash0, output, offset);
        writeIntBigEndian(frameH, output, offset + 4);
        writeIntBigEndian(hash2, output, offset + 8);
        writeIntBigEndian(columnWidth, output, offset + 12);
        writeIntBigEndian(contentWidth, output, offset + 16);
        writeIntBigEndian(frameW, output, offset + 20);
        writeIntBigEndian(leftPadding, output, offset + 24);
        writeIntBigEndian(rightPadding, output, offset + 28);
        // Resetting leaves the instance ready for the next message straight away.
        resetDigest();
    }
}
