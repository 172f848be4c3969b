/*
 * Handles request events for one page panel, scrolls its content and paints the visible items, a
 * scroll bar, group brackets and a selection overlay. onRequest acts on the request's kind: it
 * switches in the current request, or resizes and places the panel from the request's content size
 * and URL command code, then asks parent to lay out and repaint. The panel's rectangle is
 * leftPadding and dragStart for its origin, colCount for its width and columnWidth for its height.
 * scrollX is the content offset, kept between columnWidth minus contentHeight and 0. paint saves
 * the thumb geometry in thumbHeight and pageCount, and scrollBy later reads them to decide whether
 * the focused row is dropped.
 */
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Scrollable page panel: reacts to request events, scrolls and paints the page items
public final class AppResources {
    public static long startTime;
    public static String appVendor;
    public static long bytesSent;
    public static BrowserScreen screen;
    public static long elapsed;
    public long lastTick;
    public long timestamp;
    public PageRequest headItem;
    public static Object lock;
    public static DataOutputStream logStream;
    public static boolean ackPending;
    private static int[] colorTable;
    public PageRequest currentRequest;
    public static long flushTime;
    public static int bufferPos;
    public static int[] colorTable2;
    public static int interlaced;
    public static int stateB;
    public static int stateC;
    public static int stateD;
    public static int protocolState;
    public static int columnCount;
    public static boolean compressed;
    public static boolean fullScreen;
    public static String[] hints;
    public static byte[] buffer;
    public static String[] cookieNames;
    public static boolean paused;
    public static int fontSize;
    public static boolean touchMode;
    public static boolean initialized;
    public static int lineHeight;
    public static boolean landscape;
    public static boolean lowMemory;
    public static boolean fullScreen2;
    public static int[] colors;
    public static int keyCode;
    public static int keyState;
    public static int imageCount;
    public static byte[] data;
    public static String currentLocale;
    /**
     * Thumb offset inside the track from the last paint; scrollBy adds headerHeight to it to get
     * the thumb's screen top.
     */
    public int pageCount;
    public static int cursorIndex;
    public char[] chars;
    public int hoverIndex;
    /**
     * Content offset, 0 at the top and negative when scrolled down; paint clamps it to no less
     * than columnWidth minus contentHeight.
     */
    public int scrollX;
    public int clickIndex;
    public int thumbHeight;
    public int focusRow;
    public int targetRow;
    public int flags;
    public int hash6;
    /**
     * frameH and hash0 keep the scrollX and leading values of the last full paint, so an unchanged
     * frame can be skipped.
     */
    public int frameW;
    public int frameH;
    public int hash0;
    public int colCount;
    public int columnWidth;
    public int flingLimit;
    /**
     * When true, the next paint refills the panel background before drawing items; paint always
     * clears it.
     */
    public boolean hasMarker;
    public boolean dragging;
    public boolean highlighted;
    public int leading;
    public boolean isDraggingBar;
    public static String appUrl;
    public static String appName;
    public BrowserScreen parent;
    public PageRequest currentPage;
    public static int keyUp;
    public static int keyDown;
    public Vector completedRequests;
    public boolean active;
    public static int blockDepth;
    public static int stateA;
    public static int indentSize;
    public static int listBlockType;
    public static int borderWidth;
    public int leftPadding;
    public int dragStart;
    public int activeIndex;
    public boolean selectionCleared;
    /**
     * True when the last paint covered the whole panel and scroll state has not changed since, so
     * item drawing can be skipped.
     */
    public boolean cachedPaint;

    /**
     * Kinds 1 and 12 fall through to the shared clear, flush and repaint at the end; any kind not
     * listed returns without repainting.
     */
    public final synchronized void onRequest(PageRequest req) {
        if (req == null)
            return;
        switch (req.kind) {
            case 1:
                lastTick = System.currentTimeMillis();
                break;
            case 5:
                if (!req.quiet)
                    parent.goNext();
                // Adopts currentRequest as the shown page and resets scroll to the top, with
                // leading -1 meaning no anchor.
                currentPage = currentRequest;
                updateHistory(false);
                leading = -1;
                scrollX = 0;
                // Reloaded requests finish in the kind 8 branch instead, so finishLoad runs once
                // per load.
                if (!req.quiet && !req.reloaded)
                    parent.finishLoad();
                return;
            case 8:
                // The bounds check keeps selectedIndex a valid itemTypes index; the link is opened
                // only when flag 1 is not set on it.
                if (commandCode(req.getUrl()) == 118 && req.itemTypes != null && req.selectedIndex > -1
                        && req.selectedIndex < req.itemTypes.length) {
                    int link = req.itemTypes[req.selectedIndex];
                    if (!hasFlag(link, 1))
                        openLink(req.linkTarget(link));
                }
                // Content that fits the panel leaves unused space, so the background must be
                // refilled.
                if (req.contentHeight <= columnWidth)
                    hasMarker = true;
                // Hover follows the selection only when no anchor is set or the anchor is still
                // the current index.
                if (req.selectedIndex != 0 && (leading == -1 || leading == findCurrentIndex()))
                    hoverIndex = req.selectedIndex;
                switch (commandCode(req.getUrl())) {
                    case 66:
                    case 68:
                    case 121:
                        // Example: parent height 320, footer 20, contentHeight 500 gives
                        // columnWidth min(500, 296) = 296 and dragStart 320 - 296 - 2 - 20 = 2.
                        // The width gains borderWidth only when a scroll bar will be drawn, and is
                        // capped at the parent width minus 2.
                        columnWidth = Math.min(req.contentHeight, parent.getHeight() - 4 - parent.footerHeight);
                        dragStart = parent.getHeight() - columnWidth - 2 - parent.footerHeight;
                        colCount = req.contentWidth + hash6 + frameW;
                        if (req.contentHeight > columnWidth)
                            colCount += borderWidth;
                        colCount = Math.min(colCount, parent.getWidth() - 2);
                        leftPadding = 0;
                        hasMarker = false;
                        req.renderAllImages();
                        break;
                    case 67:
                        columnWidth = Math.min(req.contentHeight, parent.getHeight() - 4 - parent.footerHeight);
                        // Bottom sits 14 px above the main panel's bottom, but not below the
                        // footer and not above y 2. Example: main dragStart 2, height 296, own
                        // height 100 gives min(184, 198) = 184.
                        dragStart = Math.min(parent.mainPanel.dragStart + parent.mainPanel.columnWidth - 14 - columnWidth,
                                parent.getHeight() - columnWidth - 2 - parent.footerHeight);
                        dragStart = Math.max(dragStart, 2);
                        colCount = req.contentWidth + hash6 + frameW;
                        if (req.contentHeight > columnWidth)
                            colCount += borderWidth;
                        colCount = Math.min(colCount, parent.getWidth() - 4);
                        // Keeps the panel between x 2 and 10 px short of the right edge; max runs
                        // last, so 2 wins when the panel is too wide.
                        leftPadding = Math.min(leftPadding, parent.getWidth() - colCount - 10);
                        leftPadding = Math.max(leftPadding, 2);
                        hasMarker = true;
                        break;
                    case 70:
                    case 76:
                        // Only the parent's focus owner is centred, with a width of at least 64;
                        // example: parent width 240, colCount 100 gives leftPadding 70.
                        if (this == parent.focusOwner) {
                            colCount = Math.max(64, req.contentWidth + hash6 + frameW);
                            columnWidth = Math.min(req.contentHeight, parent.getHeight() - (parent.headerHeight + parent.footerHeight) - 10);
                            leftPadding = (parent.getWidth() - colCount) >> 1;
                            dragStart = (parent.getHeight() - columnWidth) >> 1;
                            hasMarker = true;
                        }
                        break;
                    default:
                        break;
                }
                parent.clearLayout();
                if (!req.quiet && req.reloaded) {
                    parent.finishLoad();
                }
                parent.repaint();
                return;
            case 9:
                parent.showMessage(getString(62));
                return;
            case 10:
                parent.clearLayout();
                hasMarker = true;
                parent.refresh();
                parent.repaint();
                return;
            case 12:
                break;
            default:
                return;
        }
        parent.clearLayout();
        parent.flushBuffer();
        parent.repaint();
    }

    /**
     * Any direction other than keyUp scrolls down; dist is a pixel count. Returns true only when
     * scrollX actually changed.
     */
    private boolean scrollBy(int direction, int dist, boolean force) {
        int oldScrollIndex = scrollX;
        active = false;
        hoverIndex = -2;
        if (currentPage != null) {
            int pageHeight;
            // Early returns skip the focus and dragging reset below.
            if ((pageHeight = currentPage.contentHeight) < columnWidth && scrollX == 0)
                return false;
            // key up reveals items above, key down reveals items below
            if (direction == keyUp) {
                if (scrollX == 0)
                    return false;
                // Example: scrollX -30, dist 50 gives min(20, 0) = 0, so up scrolling stops at the
                // top.
                scrollX = Math.min(scrollX + dist, 0);
            } else {
                if (scrollX == columnWidth - pageHeight)
                    return false;
                // Example: columnWidth 296, contentHeight 500, scrollX -150: dist 40 gives 486 <
                // 500, so scrollX becomes -190; dist 60 gives 506, so it snaps to the bottom at
                // -204.
                if (Math.abs(scrollX) + columnWidth + dist < pageHeight) {
                    scrollX -= dist;
                } else {
                    scrollX = columnWidth - pageHeight;
                }
            }
        }
        if (focusRow >= 0) {
            int thumbTop = parent.headerHeight + pageCount;
            // The focused row is dropped when it lies below the thumb top while scrolling up, or
            // above the thumb bottom while scrolling down.
            if ((focusRow > thumbTop && direction == keyUp)
                    || (focusRow < thumbTop + thumbHeight && direction == keyDown)) {
                focusRow = -1;
                parent.clearSelection();
                selectionCleared = true;
            }
        }
        dragging = false;
        if (force) {
            parent.refresh();
        }
        if (oldScrollIndex != scrollX) {
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g) {
        // While parent animates, the panel x follows parent.targetX, shifted one full width left
        // unless rtl.
        if (parent.animating) {
            hasMarker = true;
            leftPadding = parent.targetX;
            if (!parent.rtl) {
                leftPadding -= parent.getWidth();
            }
        }

        // The caller's clip is saved so that finally can restore it on every exit path.
        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        final int x2 = x + width;
        final int y2 = y + height;

        PageRequest pr = currentPage;
        final int slY = leftPadding;
        try {
            // Intersection of the caller's clip with the panel rectangle; an empty intersection
            // means nothing to draw.
            int left = Math.max(x, slY);
            int top = Math.max(dragStart, y);
            int right = Math.min(x2, colCount + leftPadding);
            int bottom = Math.min(y2, columnWidth + dragStart);

            if (left >= right || top >= bottom) {
                return;  // paint area has no intersection with allocated space
            }
            g.setClip(left, top, right - left, bottom - top);

            // An overlay page skips the background refill.
            if ((currentPage != null && g != null && hasMarker && !currentPage.overlay)
                    || (currentPage == null && g != null && hasMarker)) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();

                // The clip is widened to the whole panel for the fill and then narrowed back to
                // the intersection.
                g.setClip(leftPadding, dragStart, colCount, columnWidth);
                int color = g.getColor();
                drawInsetBorder(g, leftPadding, dragStart, colCount, columnWidth, 16777215);
                g.setColor(color);
                g.setClip(cx, cy, cw, ch);
                cachedPaint = false;
            }
            hasMarker = false;

            // A pending jump to targetRow runs only when that row's position is within the
            // scrollable range; the row is expanded if hidden, then its top is placed at the panel
            // top.
            if (active && targetRow > 1 && pr != null && pr.contentHeight > columnWidth
                    && pr.contentHeight - columnWidth > pr.itemYPositions[targetRow]
                    && flags == stateA) {
                if (!pr.isVisible(targetRow)) {
                    pr.setExpanded(targetRow, true);
                }
                scrollX = -pr.itemYPositions[targetRow - 1];
                active = false;
                flags = blockDepth;
                targetRow = -1;
                leading = -1;
                hoverIndex = -2;
            } else if (active && !compressed && flags == indentSize && pr != null && pr.blockType == listBlockType
                    && (columnWidth - pr.contentHeight <= flingLimit || -flingLimit <= columnWidth)
                    && pr.itemTypes != null) {
                // reached top of page
                scrollX = Math.min(0, Math.max(columnWidth - pr.contentHeight, flingLimit));
                active = false;
                flags = blockDepth;
            }

            if (!parent.hideScrollbar) {
                if (currentPage != null && currentPage.contentHeight > columnWidth && currentPage.contentHeight > 0) {
                    isDraggingBar = true;
                    int c = g.getColor();
                    int clipLeft = g.getClipX();
                    int clipTop = g.getClipY();
                    int rh = columnWidth;
                    // The bar occupies the rightmost borderWidth pixels of the panel, but never
                    // starts left of the clip.
                    int rx = Math.max(clipLeft, colCount + leftPadding - borderWidth);
                    int ry = Math.max(clipTop, dragStart);
                    int track = rh - 2;
                    // thumb size and position in 1/1024 fixed point
                    int thumb = Math.max((1024 * rh / currentPage.contentHeight * track >> 10) + 3,
                            parent.hasPointerMotionEvents() ? columnWidth >> 3 : 0);
                    int position;
                    // At the bottom the thumb is pinned to the track end, track - thumb + 1, here
                    // 119.
                    if (Math.abs(scrollX) + columnWidth >= currentPage.contentHeight) {
                        position = track - thumb + 1;
                    } else {
                        // Example: scrollX -100 gives 102400 / 204 = 501, then 501 * 120 >> 10 =
                        // 58, capped at 119.
                        position = Math.min(1024 * Math.abs(scrollX) / (currentPage.contentHeight - rh) * (rh - thumb) >> 10,
                                track - thumb + 1);
                    }
                    g.setColor(colors[16]);
                    g.drawLine(rx, ry, rx, ry + rh - 1);
                    g.drawLine(rx + borderWidth - 1, ry, rx + borderWidth - 1, ry + rh - 1);

                    int[] shades = {0, 0, 0, 0};
                    shades[0] = colors[21];
                    shades[1] = colors[22];
                    shades[2] = colors[23];
                    shades[3] = colors[24];
                    for (int k = 0; k < 4; k++) {
                        g.setColor(shades[k]);
                        g.drawLine(rx + 1 + k, ry, rx + 1 + k, ry + rh - 1);
                    }
                    // Fills the rest of the track in the last shade, which is still the current
                    // colour.
                    drawInsetBorder(g, rx + 1 + 4, ry, borderWidth - 6, rh, g.getColor());

                    // the thumb itself
                    int thumbLeft = rx + 1;
                    int thumbTop = position + dragStart;
                    int thumbRight = thumbLeft + borderWidth - 3;
                    // The thumb is drawn at least 4 px tall, whatever the computed size.
                    int thumbBottom = position + dragStart + Math.max(thumb, 4);
                    g.setColor(colors[16]);
                    g.drawLine(thumbLeft - 1, thumbTop, thumbRight + 1, thumbTop);
                    g.drawLine(thumbLeft - 1, thumbBottom, thumbRight + 1, thumbBottom);
                    g.setColor(colors[17]);
                    g.drawLine(thumbLeft, thumbTop + 1, thumbLeft, thumbBottom - 1);
                    g.drawLine(thumbLeft, thumbTop + 1, thumbRight, thumbTop + 1);
                    g.setColor(colors[18]);
                    g.drawLine(thumbLeft + 1, thumbBottom - 1, thumbRight, thumbBottom - 1);
                    g.drawLine(thumbRight, thumbBottom - 1, thumbRight, thumbTop + 2);
                    drawInsetBorder(g, thumbLeft + 1, thumbTop + 2, thumbRight - thumbLeft - 1, thumbBottom - thumbTop - 3, colors[19]);
                    g.setColor(colors[20]);
                    g.drawLine(thumbRight - 1, thumbTop + 3, thumbRight - 1, thumbBottom - 2);
                    // restore the color
                    g.setColor(c);
                    // Saved so that scrollBy can test the focused row against this thumb.
                    thumbHeight = thumb;
                    pageCount = position;
                } else {
                    isDraggingBar = false;
                }
            }

            // determine if this page can be re-painted from cache
            if (pr != null && (pr.quiet || pr.partial)) {
                cachedPaint = false;
            } else if (!fullScreen2 && cachedPaint && frameH == scrollX && hash0 == leading) {
                cachedPaint = true;
            } else {
                cachedPaint = false;
            }

            PageRequest page = currentPage;
            highlighted = false;
            // The return still runs finally, so the clip is restored.
            if (page == null || page.items == null || page.itemHeights == null || page.itemYPositions == null
                    || g == null || page.itemIndex <= 0 || cachedPaint) {
                return;
            }

            int xa = g.getClipX();
            int ya = g.getClipY();
            int wa = g.getClipWidth();
            int ha = g.getClipHeight();
            if (page.contentHeight > columnWidth) {
                int barX = colCount - borderWidth;
                // keep the items out of the scroll bar
                if (xa + wa >= barX && ya + ha >= 0 && barX + borderWidth >= xa && columnWidth >= ya) {
                    wa = leftPadding + colCount - xa - borderWidth;
                }
                scrollX = Math.min(0, Math.max(scrollX, columnWidth - page.contentHeight));
            }

            // find the first and last items to be drawn
            int firstItem = page.findItemAtY(scrollX - (ya - dragStart));
            int lastFound = page.findItemAtY(scrollX - (ya - dragStart) - ha);
            int lastItem = lastFound;
            if (firstItem == -1) {
                return;
            }
            if (lastItem == -1) {
                lastItem = page.itemIndex;
            }
            // itemYPositions holds each item's bottom edge, so the previous item's entry gives
            // firstItem's top.
            int rowStart = scrollX;
            if (firstItem > 0) {
                rowStart += page.itemYPositions[firstItem - 1];
            }
            completedRequests.removeAllElements();
            clickIndex = -1;
            if (page.blockType == listBlockType) {
                followCurrentLink();
            }
            g.setClip(xa, ya, wa, ha);
            int y1 = rowStart + dragStart;
            // Hidden items take no vertical space.
            for (int i = firstItem; i <= lastItem; i++) {
                if (page.isVisible(i)) {
                    drawItem(g, i, leftPadding, y1, false, false);
                    y1 += page.itemHeights[i];
                }
            }
            // The space below the last item down to the clip bottom is filled.
            if (y1 < ha + ya) {
                drawInsetBorder(g, 0, y1, colCount, ha + ya - y1, 16777215);
            }
            // Once the items overrun the panel height, the scroll state is recorded; caching is
            // switched on only when parent is not animating.
            if (y1 > columnWidth) {
                if (!parent.animating) {
                    cachedPaint = true;
                }
                frameH = scrollX;
                hash0 = leading;
            }

            // group markers at the left edge
            int groupLast = lastFound >= 0 ? lastFound : lastItem;
            for (int i = 0; i < page.activeMode; i++) {
                // A group is bracketed when it is flagged, not hidden, its indices are in range
                // and its span overlaps the drawn items.
                if (page.chars[i] && !page.hidden[i] && page.groupStarts[i] >= 0
                        && page.groupStarts[i] < page.itemHeights.length
                        && page.groupEnds[i] < page.itemHeights.length
                        && (page.groupStarts[i] >= firstItem && page.groupStarts[i] <= groupLast
                        || page.groupEnds[i] >= firstItem && page.groupEnds[i] <= groupLast
                        || page.groupStarts[i] <= firstItem && page.groupEnds[i] >= groupLast)) {
                    // Each bracket is a 2 px bar at x 1 with 4 px ticks at both ends, running from
                    // the top of the item after groupStarts to the bottom of groupEnds.
                    final int startY = scrollX + dragStart + page.itemYPositions[page.groupStarts[i] + 1]
                            - page.itemHeights[page.groupStarts[i] + 1];
                    final int endY = scrollX + dragStart + page.itemYPositions[page.groupEnds[i]];
                    drawInsetBorder(g, 1, startY + 2, 2, endY - startY - 2, 0);
                    drawInsetBorder(g, 1, startY + 1, 4, 2, 0);
                    drawInsetBorder(g, 1, endY - 1, 4, 2, 0);
                }
            }

            if (page.selectionDisabled || activeIndex == -1) {
                return;
            }
            // The selection range is clipped to the drawn items.
            int selFirst = Math.max(firstItem, page.selectionStart[activeIndex]);
            int selLast = Math.min(lastItem, page.selectionEnd[activeIndex]);
            int selY = scrollX + dragStart;
            if (selFirst > 0) {
                selY += page.itemYPositions[selFirst - 1];
            }
            int y3 = selY;
            // The selected items are drawn in two passes, first with the last flag true and then
            // false, at the same positions.
            for (int i = selFirst; i <= selLast; i++) {
                if (page.isVisible(i)) {
                    drawItem(g, i, leftPadding, y3, true, true);
                    y3 += page.itemHeights[i];
                }
            }
            y3 = selY;
            for (int i = selFirst; i <= selLast; i++) {
                if (page.isVisible(i)) {
                    drawItem(g, i, leftPadding, y3, true, false);
                    y3 += page.itemHeights[i];
                }
            }
        } catch (Throwable t) {
            // Other throwables end the paint silently; OutOfMemoryError is rethrown as a fresh
            // instance.
            if (t instanceof OutOfMemoryError) {
                throw new OutOfMemoryError();
            }
        } finally {
            g.setClip(x, y, width, height);
        }
    }
}
