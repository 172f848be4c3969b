/*
 * Builds one browser page as a stream of tagged layout records and lays it out into per-line and
 * per-item tables. For a remote page, run calls openConnection. That method packs the request
 * headers as key=value pairs, posts them (optionally encrypted) over HTTP or a socket, and returns
 * a parser over the answer, which handleResponse passes to loadPage. Local pages such as menus,
 * bookmarks, settings, info and message pages are written by load through the small write helpers
 * into itemsBuffer. buildResponse wraps that buffer in the same parser type, so both paths share
 * loadPage and processElement. Layout state lives in shared fields: currentLine, lineWidth, the
 * item, line, group and image arrays, and pageData, which the offset lookups read once
 * updateLayout has published it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Loads one page, either from the server or built locally, and lays it out
// into an encoded item buffer.

public final class PageRequest implements Runnable {

    // ── Page data & streams ──────────────────────────────────────────────────
    public DataOutputStream   out;
    /**
     * Decoded images by image index. loadRecordImage fills it lazily and trimCache thins it. It is
     * sized from the page header and grows in steps of ten while the page is parsed.
     */
    public Image[]            images;
    /**
     * Form controls in page order. The encoded buffer refers to each one only by its position,
     * written as a short after the control's tag.
     */
    public PageItem[]         pageItems;
    /**
     * Set by tag 38 together with pageFields 7 to 12; page 77 lists the extra details only when
     * this is above zero.
     */
    public int                infoLevel;
    /**
     * Anchor names in the order tag 65 meets them; anchorIndex holds the line of each at the same
     * position, which findAnchor relies on.
     */
    public String[]           anchorNames;
    public int                spareCount;
    private PageItem          activeItem;   // input item waiting for its size
    /**
     * The encoded page as last published by updateLayout. getLinkUrl, getByteAt, findItemForLabel
     * and loadRecordImage read it, and most of them return -1 or null while it is null.
     */
    public byte[]             pageData;
    /**
     * Command for the left soft key, set by the local page builders or by tag 64 from the server;
     * loadedKind is the other key's command.
     */
    public Command            leftKind;
    public int                bgColor;
    /**
     * Line of the last tag 36; updateLayout makes it the view's target row when the view's flags
     * equal focusMarked.
     */
    public int                markedLine;
    /**
     * Expected wait taken from tag 48 before the page header, as that value times ten; getProgress
     * eases its progress value towards it.
     */
    public int                waitTime;
    /**
     * Bottom of the last line, that is itemYPositions[currentLine], kept current by updateLayout
     * and setVisible.
     */
    public int                totalHeight;
    /**
     * Size announced in the answer header; it is the progress maximum while downloading (stage 6)
     * and the size shown on page 77.
     */
    public int                contentLength;
    /**
     * Horizontal start of each line, set by newLine from the group indent and the alignment of the
     * last font used on the line.
     */
    public int[]              lineXOffsets;
    /**
     * Raw bytes from tag 88, four per pixel of a 12 by 12 icon, which getImage blends with the
     * title gradient.
     */
    private byte[]            backgroundBytes;
    public BrowserScreen      screen;
    /**
     * Time of the last layout publish; loadPage republishes at most every 500 ms while the answer
     * streams in.
     */
    private long              lastRepaintTime;
    public int                scrollLine;
    public AppResources       response;
    /**
     * Cumulative bottom y of each line, counting only lines of visible groups. findItemAtY and
     * setVisible rely on it never decreasing from line to line.
     */
    public int[]              itemYPositions;
    /**
     * Set once by cancelRequest; the long steps check it and return early, and run turns it into
     * state 10 at the end.
     */
    public boolean            cancelled;
    private HttpConnection    httpConn;
    public InputStream        inputStream;
    /**
     * Wraps the HTTP answer stream and counts the bytes read; getProgress and flushRequest read
     * that count.
     */
    public LimitedInputStream limitedStream;
    private Object            countedAnswer;   // answer stream already added to the traffic counter

    // ── Item / line / group arrays ────────────────────────────────────────────
    public int[]     itemEnds;
    public int[]     dataOffsets;      // buffer offset where each line starts
    private int[]    imageOffsets;
    /**
     * First line of each group; groupEnd holds its last line, which is Integer.MAX_VALUE until tag
     * 41 closes the group.
     */
    public int[]     groupStart;
    /**
     * Last line each selectable item reaches. addItemOffset first sets it to the start line, and
     * the item's closing tag moves it on.
     */
    public int[]     itemLastLines;
    /**
     * Buffer offset of each selectable item. They are ascending in page order, which
     * findItemForLabel's binary search needs.
     */
    public int[]     itemStarts;
    public int[]     itemHeights;      // height of each line
    /**
     * True from a group's opening tag to its tag 41; while set, newLine gives the group's first
     * line no x offset.
     */
    public boolean   inLineGroup;
    /**
     * Item numbers of open links, innermost at linkDepth. It has twenty levels; deeper links still
     * raise linkDepth but are not recorded.
     */
    private int[]    linkStack;
    public boolean[] visibility;       // true if group is expanded
    public int       lineIndent;
    public int[]     anchorIndex;
    /**
     * Visibility each group was given when it opened, kept apart from the expanded flag that
     * setVisible changes.
     */
    public boolean[] groupHidden;
    public int[]     groupEnd;
    /**
     * Index of the most recently opened group, -1 before any. Groups are numbered in opening order
     * and never reused within a page.
     */
    public int       currentGroup = -1;
    /**
     * Lines with content since the last tag 40 opened a group; tag 41 prints it as the count of a
     * collapsible group.
     */
    public int       groupItemCount;
    /**
     * Width used on the current line. newLine resets it to the next line's indent, and newLine
     * does nothing while it is 0.
     */
    public int       lineWidth;
    /**
     * True when the group opened last came from tag 123. Such a group's first line is clipped
     * rather than wrapped, and its closing tag prints an item count.
     */
    public boolean   collapsibleGroup;
    /**
     * Sent as header 120, and it stops loadPage from jumping to the anchor named in the URL.
     */
    public boolean   reload;
    public boolean   telMode;
    /**
     * True for pages built locally. While set, loadPage skips the memory check, the progress
     * states, the periodic republish and the settings save.
     */
    public boolean   replaying;
    public int       groupCount;
    public String    baseUrl;
    /**
     * Number of fonts the page defines itself; built-in font numbers passed to writeText and the
     * font tables are shifted past them.
     */
    private int      fontOffset;
    public boolean   showHeaders;
    public int       maxWidth;
    /**
     * Search-engine records collected from tag 103 until tag 35 makes them the active list.
     */
    private Vector   pendingSearchEngines;
    public boolean   lineHasContent;
    public boolean   lineClipped;
    public int       currentLine;
    /**
     * Growing byte buffer behind out. startPage or allocateLayout replaces it, and releaseImages
     * drops it.
     */
    private ByteBuffer itemsBuffer;
    public int       imageCapacity;
    /**
     * Slot that the next font defined by tag 83 takes.
     */
    private int      nextFontIndex;
    /**
     * Font slot selected last, -1 before any; measureText returns 0 and writeChars sets no line
     * height while it is -1.
     */
    private int      currentFont = -1;
    /**
     * Whether the current font's select tag was already written on this line; newLine clears it so
     * each line states its font again.
     */
    private boolean  fontWritten;
    public int       stage;
    /**
     * Colour of the last tag 68. newLine repeats it at the start of every line, and tag 41 picks
     * the count's font from it.
     */
    private int      textColor = -1;
    /**
     * Alignment of the last font used for text, which newLine applies: 0 left, 1 centred, 2 right.
     */
    private int      alignMode;
    /**
     * Top of linkStack; -1 when no link is open.
     */
    private int      linkDepth;
    /**
     * Number of selectable items recorded so far; the item arrays are filled below this index.
     */
    private int      selectableCount;
    public Image     loadedImage;
    public int[]     itemFirstLines;
    private int      pageItemCount;
    /**
     * Scratch space for encoded words, link URLs and image chunks, 1536 bytes long.
     */
    private byte[]   wordBuffer = new byte[1536];
    public Object[]  pageFields = new Object[14];   // named field store

    // ── Form state ────────────────────────────────────────────────────────────
    private String   formAction;
    private int      formMethod;
    private int      formCount;
    private int      imageCount;
    private int      lastImageIndex;
    /**
     * Value eased by getProgress while the answer is awaited; it stops growing at 1000.
     */
    private int      progress;
    /**
     * Item added last by addItemOffset; a form control's end line and end offset are stored under
     * it.
     */
    private int      lastItem;
    private int      anchorCount;
    /**
     * Line of the anchor named by anchorUrl, -1 until it is met; it becomes the target row when
     * the view's flags equal stateA.
     */
    private int      anchorLine = -1;
    /**
     * Fragment after '#' in the redirect URL, taken by loadPage; getFullUrl appends it when asked
     * for the anchor.
     */
    public String    anchorUrl;

    // ── Page flags ────────────────────────────────────────────────────────────
    public boolean   menuLayout;
    public int       highlightColor;
    public int       focusItem = -1;
    public boolean   dirtyFlag;
    /**
     * With showTail, showSubtitle, showFooter, showOptions and showHeaders, this picks the title
     * and heading of buildMessagePage; the first flag set in that method's if-chain wins.
     */
    public boolean   showInfoPage;
    /**
     * URL named in the answer's header. When non-empty, loadPage moves it into pageFields[0], and
     * getDisplayText prefers it.
     */
    public String    redirectUrl;
    public boolean   localPage;
    public boolean   altFlag;
    public boolean   spanFlag;       // suppresses the page end separator
    public boolean   styleWritten;
    public Command   loadedKind;
    public boolean   inLinkMode;
    public boolean   circular;       // focus wraps around at the ends (menus, option lists)
    public boolean   overlay;        // drawn over the main view without the panel's refill; its rows are dark grey
    public boolean   partial;        // layout still in progress
    public boolean   selectionDisabled; // no selectable items are laid out
    public boolean   smsMode;
    public boolean   showTail;
    public boolean   inlineMode;
    public boolean   showSubtitle;
    public int       cachedIconCount;
    public boolean   showFooter;
    public boolean   showOptions;
    public boolean   showDetail;
    public int       maxLineWidth;
    public int       lineSpacing;
    public boolean   complete;
    /**
     * One byte written into the page header by startPage. Local option lists store the selected
     * entry's index here, and allocateLayout takes it from the answer header.
     */
    public int       pageStyle;
    public boolean   inGroup;
    public int       activeMode;
    public int       headerFlag;     // error category of the last request
    public int       headerValue;    // HTTP response code
    /**
     * True while load fills the icon cache by building three list pages; the list builders then
     * leave this page's flags and soft keys alone.
     */
    private boolean  styleMode;
    private StringBuffer pendingBuffer;   // request headers

    // ── Fonts ─────────────────────────────────────────────────────────────────
    public Font[]    fonts;
    /**
     * Holds the colour passed to setFont for each slot, not a size.
     */
    public int[]     fontSizes;
    /**
     * Alignment of each slot: 1 when setFont saw flag 0x10, 2 for flag 0x20, otherwise 0.
     */
    private int[]    fontStyles;

    /**
     * Sends one request for path to serverUrl and returns a parser over the answer. It returns
     * null when cancelled, when an unexpected throwable hits the connect, or when retries is
     * negative. retries counts further attempts after an I/O failure; fallback is the budget used
     * once when an encrypted answer asks for a repeat, and -1 there throws the shared retry
     * exception. Failures set headerFlag to a category that run turns into a message. Example: a
     * socket proxy with retryExtra gives retries 2, so up to three attempts.
     */
    public final AppResources openConnection(String path, int retries, int fallback, boolean showProgress,
                                             String serverUrl) throws IOException {
        // Encryption is prepared before any connection; a cancel during that step ends the request
        // at once.
        if (!AppResources.plainRequest && AppResources.encryptionEnabled) {
            if (showProgress) {
                setState(12);
            }
            AppResources.prepareEncryption();
            if (cancelled) {
                return null;
            }
        }
        // When prefetch is on and no answer has come yet, the same delayed task is started twice,
        // each start followed by waits of 30000 and 5000 on stateLock.
        if (AppResources.prefetchEnabled && !AppResources.connected && retries >= 0) {
            DelayedTask task;
            AppResources.startThread(task = new DelayedTask(screen, 25));
            AppResources.waitOn(AppResources.stateLock, 30000);
            AppResources.waitOn(AppResources.stateLock, 5000);
            AppResources.startThread(task);
            AppResources.waitOn(AppResources.stateLock, 30000);
            AppResources.waitOn(AppResources.stateLock, 5000);
        }
        // A watchdog task of kind 11 is scheduled after 240000 ms for requests that are neither
        // plain nor carrying upload data; the finally block below cancels it on every exit.
        DelayedTask timeout = new DelayedTask(screen, 11);
        if (!AppResources.plainRequest && getData() == null) {
            timeout.request = this;
            screen.timer.schedule(timeout, 240000L);
        }
        try {
            if (showProgress) {
                setState(1);
            }
            boolean socket = isSocketUrl(serverUrl);
            if (!socket) {
                boolean timeouts = !AppResources.noTimeouts;
                try {
                    // Mode 3 is Connector.READ_WRITE. The third argument asks for timeout
                    // exceptions unless noTimeouts is set. Waiters on stateLock are woken once the
                    // connection exists.
                    httpConn = (HttpConnection) Connector.open(serverUrl, 3, timeouts);
                    AppResources.wakeUp(AppResources.stateLock);
                } catch (SecurityException e) {
                    headerFlag = 1;
                    throw e;
                } catch (ConnectionNotFoundException e) {
                    headerFlag = 2;
                    throw e;
                } catch (InterruptedIOException e) {
                    headerFlag = 16;
                    throw e;
                } catch (IOException e) {
                    headerFlag = 3;
                    throw e;
                } catch (IllegalArgumentException e) {
                    headerFlag = 4;
                    throw e;
                } catch (Throwable e) {
                    headerFlag = 5;
                    return null;
                }
            }
            // Headers are collected afresh. Header 120 below is always added with a non-empty
            // value, so pendingBuffer exists by the time it is read.
            pendingBuffer = null;
            if (!socket) {
                try {
                    httpConn.setRequestMethod("POST");
                } catch (IOException e) {
                    headerFlag = 6;
                    throw e;
                }
            }
            try {
                if (AppResources.sendImageType || !AppResources.imageTypeKnown) {
                    addHeader(107, "image/jpeg");
                }
                if (!socket) {
                    httpConn.setRequestProperty("Content-Type", "application/xml");
                }
                if (reload) {
                    addHeader(120, "1");
                } else {
                    addHeader(120, "0");
                }
                if (AppResources.fitToWidthOff) {
                    addHeader(84, "1");
                }
                if (AppResources.encryptionEnabled) {
                    addHeader(90, "1");
                }
                addHeader(111, String.valueOf(285));
                // The page path is sent under /obml/ after convertUrlEncoding.
                addHeader(117, AppResources.convertUrlEncoding(new StringBuffer().append("/obml/").append(path).toString(),
                        false, true));
                addHeader(113, AppResources.currentLanguage);
                addHeader(118, AppResources.userAgentShort);
                addHeader(105, AppResources.appIdentifier);
                addHeader(115, String.valueOf(AppResources.clientVersion));
                addHeader(71, AppResources.logoName);
                if (AppResources.defaultLogo) {
                    addHeader(72, "1");
                }
                if (AppResources.debugMode) {
                    addHeader(109, "1");
                }
                // Each platform property is sent only when the device reports a non-empty value
                // for it.
                addPropertyHeader(65, "microedition.configuration");
                addPropertyHeader(66, "microedition.profiles");
                addHeader(67, AppResources.platformName);
                addPropertyHeader(68, "microedition.locale");
                addPropertyHeader(69, "microedition.encoding");
                if (AppResources.clientFlags != 0) {
                    addHeader(122, String.valueOf(AppResources.clientFlags));
                }
                // Screen and device facts go in one header as key:value pairs joined by
                // semicolons, for example w:240;h:320;c:65536;m:… and so on through F.
                addHeader(100,
                        new StringBuffer().append("w:").append(((Displayable) screen).getWidth())
                        .append(";h:").append(((Displayable) screen).getHeight()).append(";c:")
                        .append(screen.display.numColors()).append(";m:")
                        .append(AppResources.totalMemory - AppResources.reservedMemory)
                        .append(";i:").append(AppResources.loadImages ? 1 : 2).append(";q:")
                        .append(AppResources.highQuality ? 1 : 0).append(";f:")
                        .append(AppResources.autoFontSize ? 1 : 0).append(";l:")
                        .append(screen.display.numAlphaLevels())
                        .append(";F:").append(AppResources.landscape ? 1 : 0).toString());
                // Header 99 carries settingStrings[1] only for full requests whose retries value
                // is not negative.
                if (!AppResources.plainRequest && retries >= 0) {
                    addHeader(99, AppResources.settingStrings[1]);
                }
                addHeader(104, AppResources.settingStrings[0]);
                addHeader(97, AppResources.settingStrings[2]);
                addHeader(102, baseUrl);
                addHeader(106, getPageUrl());
                addHeader(103, "1");
                addHeader(98, AppResources.appVendor);
                addHeader(121, AppResources.appDescription);
                addHeader(116, String.valueOf(AppResources.networkType));
                addHeader(119,
                        new StringBuffer().append(AppResources.hadResponse ? "1" : "0").append(";")
                        .append(AppResources.connected ? "1" : "0").toString());
                if (AppResources.firstRun) {
                    addHeader(114, "1");
                }
                addHeader(101, "def");
                if (AppResources.uploadEnabled) {
                    addHeader(75, "1");
                }
                if (!AppResources.eulaAccepted) {
                    addHeader(108, "1");
                }
            } catch (IOException e) {
                headerFlag = 7;
                throw e;
            }
            if (cancelled) {
                return null;
            }
            // The header text becomes bytes in the platform's default encoding; upload data, if
            // any, is appended after it.
            StringBuffer buffer = pendingBuffer;
            byte[] bytes = buffer.toString().getBytes();
            pendingBuffer = null;
            byte[] data;
            if ((data = getData()) != null) {
                if (!AppResources.eulaAccepted && AppResources.pendingUpload == null) {
                    // Upload is kept until the licence has been accepted.
                    AppResources.pendingUpload = data;
                    pageFields[13] = null;
                } else {
                    // Upload bytes follow the header bytes in one array; for example 300 header
                    // bytes and 5000 image bytes give a 5300-byte body.
                    byte[] joined = new byte[bytes.length + data.length];
                    System.arraycopy(bytes, 0, joined, 0, bytes.length);
                    System.arraycopy(data, 0, joined, bytes.length, data.length);
                    bytes = joined;
                }
            }
            // Counted as sent traffic before the write, whether or not the write succeeds.
            AppResources.bytesSent += bytes.length;
            if (!socket) {
                try {
                    DataOutputStream stream = httpConn.openDataOutputStream();
                    // With encryption on, the body starts with a 0 byte, then 1 and the encrypted
                    // bytes, or 0 and the plain bytes for a plain request.
                    if (AppResources.encryptionEnabled) {
                        stream.writeByte(0);
                        if (!AppResources.plainRequest) {
                            stream.writeByte(1);
                            OutputStream encrypted;
                            if ((encrypted = AppResources.encryptingStream(stream)) != null) {
                                encrypted.write(bytes);
                            }
                            AppResources.finishEncryption(false);
                        } else {
                            stream.writeByte(0);
                            stream.write(bytes);
                        }
                    } else {
                        stream.write(bytes);
                    }
                    stream.close();
                } catch (Exception e) {
                    headerFlag = 3;
                }
            }
            try {
                if (!socket) {
                    inputStream = httpConn.openInputStream();
                } else {
                    inputStream = new SocketInputStream();
                    ((SocketInputStream) inputStream).send(bytes, serverUrl);
                }
            } catch (InterruptedIOException e) {
                headerFlag = 8;
                flushRequest();
                return null;
            } catch (SecurityException e) {
                headerFlag = 1;
                throw e;
            } catch (IOException e) {
                headerFlag = 3;
                // Other I/O errors release the streams and try again with one attempt fewer,
                // keeping the same fallback.
                if (retries > 0) {
                    flushRequest();
                    return openConnection(path, retries - 1, fallback, showProgress, serverUrl);
                }
                throw e;
            }
            // A negative retries value sends the request and opens the answer, then releases it
            // without reading anything.
            if (retries < 0) {
                flushRequest();
                return null;
            }
            if (!socket) {
                try {
                    // The response code is kept in headerValue for the error text that run builds.
                    headerValue = httpConn.getResponseCode();
                } catch (IOException e) {
                    headerFlag = 9;
                    throw e;
                }
            }
            if (cancelled) {
                return null;
            }
            if (showProgress) {
                setState(2);
            }
            AppResources result;
            try {
                if (!socket) {
                    limitedStream = new LimitedInputStream(inputStream, 0);
                    // An encrypted answer asking for a repeat is retried with the fallback as its
                    // budget. The nested call gets -1 as fallback, so a second such answer throws
                    // the retry exception.
                    if (AppResources.encryptionEnabled && !AppResources.plainRequest && limitedStream.needsRetry()) {
                        flushRequest();
                        if (fallback < 0) {
                            throw BrowserScreen.retryException;
                        }
                        return openConnection(path, fallback, -1, showProgress, serverUrl);
                    }
                    result = new AppResources(limitedStream);
                    // The datagram connection is opened at most once, only on network type 3; a
                    // failure leaves it null and is ignored.
                    if (AppResources.datagramEnabled && AppResources.datagramConnection == null
                            && AppResources.networkType == 3) {
                        Connection connection;
                        try {
                            connection = Connector.open("datagram://:4711");
                            AppResources.datagramConnection = connection;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    result = new AppResources(inputStream);
                }
            } catch (IOException e) {
                headerFlag = 3;
                if (retries > 0) {
                    flushRequest();
                    return openConnection(path, retries - 1, fallback, showProgress, serverUrl);
                }
                throw e;
            }
            // These two flags go out in header 119 on later requests.
            AppResources.connected = true;
            AppResources.hadResponse = true;
            if (cancelled) {
                return null;
            }
            if (showProgress) {
                setState(3);
            }
            // firstRun is cleared only after a full answer, so header 114 keeps being sent until
            // one arrives.
            AppResources.firstRun = false;
            return result;
        } finally {
            // Runs on every exit, including the recursive retries, so no watchdog outlives its
            // request.
            timeout.cancel();
            timeout.request = null;
        }
    }

    private static boolean isSocketUrl(String serverUrl) {
        return serverUrl.startsWith("socket://") || serverUrl.startsWith("ssl://");
    }

    /**
     * Writes a 12 by 12 icon for key. With an icon cache, the image is decoded once per key,
     * falling back to resource 5 for missing data, and the page only refers to it by cache number.
     * Once 100 icons are numbered, or without a cache, the bytes go inline. Example:
     * cachedIconCount 5 gives builtin index 5 - 100, written as 32669, which loadRecordImage maps
     * to iconKeys[5].
     */
    private void writeIcon(String key, byte[] data) throws IOException {
        if (AppResources.imageCache == null || !AppResources.imageCache.containsKey(key)) {
            if (data == null || data.length == 0) {
                data = AppResources.loadResourceBytes(5);
            }
            if (AppResources.imageCache != null) {
                AppResources.imageCache.put(key, Image.createImage(data, 0, data.length));
            }
        }
        if (AppResources.imageCache != null && cachedIconCount < 100) {
            // Cached icons are referenced by index from 32664 upward.
            AppResources.iconKeys[cachedIconCount] = key;
            writeBuiltinImage(cachedIconCount - 100, 12, 12, 0);
            cachedIconCount++;
            return;
        }
        writeImage(data, 12, 12, 0);
    }

    /**
     * Writes tag 75 with the size, index plus 32764, and flags. loadRecordImage maps numbers from
     * 32764 upward to frameImages and from 32664 to the icon cache, so index values from -100 to
     * -1 reach the cache.
     */
    private void writeBuiltinImage(int index, int width, int height, int flags) throws IOException {
        out.write(75);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(32764 + index);
        out.writeByte(flags);
    }

    /**
     * Writes tag 73 with the image bytes inline: width, height, data length, a zero short, flags,
     * then the data itself.
     */
    private void writeImage(byte[] data, int width, int height, int flags) throws IOException {
        out.write(73);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(data.length);
        out.writeShort(0);
        out.writeByte(flags);
        out.write(data);
    }

    /**
     * Rebuilds the two user-agent strings in AppResources and sets up the 13 built-in fonts with
     * no page fonts yet. It stores url, pageUrl and upload data in pageFields 0, 3 and 13, and
     * derives maxWidth from the view's width minus its insets and border. Example: width 240,
     * insets 4 and 4 and border 2 give maxWidth 230.
     */
    public PageRequest(BrowserScreen screen, AppResources response, String url,
                       String baseUrl, String pageUrl, byte[] data, int unused) {
        linkDepth = -1;
        linkStack = new int[20];
        AppResources.userAgent = new StringBuffer().append(AppResources.appName).append("/Pocket Browser hifi")
                .append(AppResources.appVendor.length() > 0 ? " " : "")
                .append(AppResources.appVendor.equals("tmobile-motorola") ? "tmobile-m" : AppResources.appVendor)
                .append(AppResources.appDescription.length() > 0 ? " " : "")
                .append(AppResources.appDescription).append(" v. 3.1.9021, 20070831").toString();
        AppResources.userAgentShort = new StringBuffer().append("Pocket Browser/3.1.9021/hifi/")
                .append(AppResources.appVendor).append("/").append(AppResources.appDescription).toString();
        initFonts(13);
        this.screen = screen;
        this.response = response;
        this.baseUrl = baseUrl;
        this.showDetail = true;
        this.pageFields[0] = url;
        this.pageFields[3] = pageUrl;
        this.pageFields[13] = data;
        this.maxWidth = response.lineWidth - response.topInset - response.bottomInset - AppResources.borderWidth;
    }

    /**
     * Builds or fetches the page named by pageFields[0]. A URL without a command code (-1) runs
     * this object on a new thread at top priority and returns. Any other code selects a local
     * page, written through the helpers and closed by buildResponse, and the result goes to
     * handleResponse as a replay. A builder returning null, as for a submitted form, makes
     * handleResponse cancel. An I/O error while writing ends the call silently.
     */
    public final void load(boolean reload, boolean force) throws Exception {
        this.reload = reload;
        AppResources port = null;
        String text;
        // An empty or missing URL opens the start page; restricted mode also replaces a code-65
        // URL with the configured start page URL.
        if ((text = getUrl()) == null || text.length() == 0) {
            text = AppResources.startPageUrl;
        }
        if (AppResources.restrictedMode && AppResources.commandCode(text) == 65) {
            text = AppResources.startPageUrl;
        }
        int pageId = AppResources.commandCode(text);
        // On first use of the icon cache, the three list pages are built once in style mode only
        // to decode their icons into the cache; their results are dropped.
        if (AppResources.cacheIcons && AppResources.imageCache == null) {
            AppResources.imageCache = new Hashtable<>();
            AppResources.iconKeys = new String[100];
            styleMode = true;
            buildBookmarksPage();
            buildHistoryPage();
            buildSearchEnginesPage();
            styleMode = false;
        }
        // The cache is emptied as a whole once it holds more than 100 images.
        if (AppResources.imageCache != null && AppResources.imageCache.size() > 100) {
            AppResources.imageCache.clear();
        }
        if (pageId == -1) {
            // Remote page: load it on a separate thread.
            Thread thread;
            (thread = new Thread(this)).setPriority(10);
            thread.start();
            return;
        }
        // Local pages count as replays, so loadPage skips the memory check, the progress states
        // and the periodic repaint for them.
        this.replaying = true;
        showDetail = false;
        try {
            if (pageId == 65) {
                // Start page: a goto form, the logo, a form for all engines and one for the chosen
                // engine, the flagged bookmarks and up to three history entries.
                startPage(false);
                writeTitle(AppResources.appName);
                inlineMode = true;
                // Tag 70 opens a form whose action and method processElement reads back; tag 120
                // with type 3 is a text field named q, and 102 closes the form.
                writeByte(70);
                writeUtf("goto:///");
                writeByte(0);
                writeUtf("");
                writeByte(120);
                writeByte(3);
                writeUtf("q");
                writeUtf("");
                writeByte(102);
                writeSeparator(true, 5, 3);
                int fontHeight = AppResources.getFontHeight(BrowserScreen.menuFont, altFlag);
                // The logo is loaded once. It is the stored logo for the current font height
                // (depth above 16 px, lastIndex otherwise). If that fails, the stored logo is
                // forgotten, a default logo is flagged for later requests, and built-in image 70
                // or 71 is used instead.
                if (AppResources.frameImages[0] == null) {
                    Image image = null;
                    if (AppResources.lastIndex != -1) {
                        int record = AppResources.lastIndex;
                        if (fontHeight > 16) {
                            record = AppResources.depth;
                        }
                        if ((image = AppResources.loadRecordImage(record)) == null) {
                            AppResources.depth = -1;
                            AppResources.lastIndex = -1;
                            AppResources.logoName = "yahoo-m";
                            AppResources.defaultLogo = true;
                        }
                    }
                    if (image == null) {
                        int imageId = 71;
                        if (fontHeight > 16) {
                            imageId = 70;
                        }
                        image = AppResources.loadImage(imageId);
                    }
                    AppResources.frameImages[0] = image;
                }
                // Frame image 0 is referenced through builtin index 32764, at least one font
                // height tall so the line is never shorter than its text.
                writeBuiltinImage(0, AppResources.frameImages[0].getWidth(),
                        Math.max(fontHeight, AppResources.frameImages[0].getHeight()), 32);
                writeBreak();
                writeByte(118);
                writeByte(118);
                writeSearchForm(-1, false);
                writeSeparator(true, 5, 4);
                writeSearchForm(AppResources.selectedIndex, true);
                writeByte(118);
                writeByte(86);
                writeBookmarkList(true);
                if (response != null) {
                    int size = response.history.size();
                    // Example: with 7 history entries, entries 0 to 2 are shown.
                    int maxVisible = Math.min(3, size);
                    if (size > 0) {
                        writeByte(118);
                        writeByte(118);
                        writeByte(118);
                        writeHeading(new StringBuffer().append(AppResources.getString(17)).append("...").toString(),
                                AppResources.formatTag(87));
                        for (int bi = 0; bi < maxVisible; bi++) {
                            writeBookmark((Object[]) response.history.elementAt(bi), false, 32, true);
                        }
                        writeBreak();
                    }
                }
                port = buildResponse();
            } else if (pageId == 114) {
                port = buildSearchEnginesPage();
            } else if (pageId == 66) {
                startMenuPage();
                writeMenuItem(81, 42, 49, false);
                writeMenuItem(65, 49, 52, false);
                writeMenuItem(97, 7, 50, false);
                writeMenuItem(87, 17, 53, false);
                if (AppResources.uploadEnabled) {
                    writeMenuItem(117, 146, 95, false);
                }
                writeMenuItem(67, 37, 95, false);
                writeMenuItem(79, 10, 95, false);
                port = buildResponse();
            } else if (pageId == 68) {
                startMenuPage();
                inGroup = true;
                writeMenuItem(101, 47, 32, false);
                int index;
                // The bookmark under the list cursor is found by its offset. The entries for
                // targets 102 and 100 are disabled when none is selected or it has flag 2, and
                // those for 98 and 99 at the first and last position.
                boolean folder = (index = screen.viewer.currentPage.findItemForLabel(screen.viewer.leading)) != -1
                        && hasFlag(AppResources.getPendingItem(index), 2);
                writeMenuItem(102, 16, 32, index == -1 || folder);
                writeMenuItem(100, 15, 32, index == -1 || folder);
                writeMenuItem(98, 31, 32, index == 0 || index == -1);
                writeMenuItem(99, 32, 32, AppResources.pendingList != null
                        && index == AppResources.pendingList.size() - 1 || index == -1);
                port = buildResponse();
            } else if (pageId == 67) {
                startMenuPage();
                if (screen.viewer.hasSelection()) {
                    writeMenuItem(83, 33, 35, false);
                }
                // Entries that need a real remote page appear only when the current page is not a
                // local or special page.
                if (screen.viewer != null && screen.viewer.currentPage != null
                        && !screen.viewer.currentPage.isCurrentPageRoot()) {
                    writeMenuItem(77, 48, 54, screen.viewer.currentPage.isCurrentPageRoot());
                    writeMenuItem(90, 8, 55, false);
                    writeMenuItem(84, 5, 48, false);
                }
                writeMenuItem(73, 9, 56, false);
                writeMenuItem(74, 36, 95, false);
                port = buildResponse();
            } else if (pageId == 121) {
                startMenuPage();
                inGroup = true;
                writeMenuItem(122, 150, 32, false);
                writeMenuItem(48, 151, 32, false);
                writeMenuItem(49, 152, 32, false);
                writeMenuItem(50, 45, 32, false);
                port = buildResponse();
            } else if (pageId == 70) {
                startPage(false);
                dirtyFlag = true;
                writeColor(AppResources.colors[7]);
                writeText(screen.messageTitle, 6);
                writeBreak();
                writeColor(15132390);
                screen.messageText = screen.messageText.trim();
                int lineStart = 0;
                // Splits the message at runs of CR and LF into separate lines. The trim above
                // makes sure the text does not end in a break, so the inner skip loop stops inside
                // the string. Example: a, CR, LF, b gives the lines a and b.
                for (int pos = 0; pos < screen.messageText.length(); pos++) {
                    if (screen.messageText.charAt(pos) == '\n' || screen.messageText.charAt(pos) == '\r') {
                        writeText(screen.messageText.substring(lineStart, pos), 3);
                        writeBreak();
                        for (; screen.messageText.charAt(pos) == '\n' || screen.messageText.charAt(pos) == '\r'; pos++) {
                        }
                        lineStart = pos;
                    }
                }
                writeText(screen.messageText.substring(lineStart), 3);
                writeBreak();
                port = buildResponse();
            } else {
                styleWritten = true;
                if (pageId == 89) {
                    port = buildAboutPage();
                } else if (pageId == 88) {
                    leftKind = BrowserScreen.commands[8];
                    loadedKind = BrowserScreen.commands[4];
                    String number;
                    // The number form posts back a tno field. A value longer than two characters
                    // starts a NavigationTask; either way the view refreshes and null ends this
                    // request.
                    if ((number = BrowserScreen.getParam(getPageUrl(), "tno")) != null) {
                        if (number.length() > 2) {
                            new NavigationTask(screen, AppResources.convertUrlEncoding(number, true, false),
                                    AppResources.getString(103), false).start();
                        }
                        response.refresh(false);
                        port = null;
                    } else {
                        startPage(false);
                        writeTitle(AppResources.getString(102));
                        writeText(AppResources.getString(104), 0);
                        writeByte(70);
                        writeUtf(AppResources.formatTag(88));
                        writeByte(0);
                        writeUtf("");
                        writeBreak();
                        writeText(new StringBuffer().append(AppResources.getString(105)).append(": ").toString(), 2);
                        writeByte(120);
                        writeByte(2);
                        writeUtf("tno");
                        writeUtf("");
                        writeByte(102);
                        writeBreak();
                        port = buildResponse();
                    }
                } else if (pageId == 74) {
                    leftKind = BrowserScreen.commands[17];
                    loadedKind = BrowserScreen.commands[4];
                    localPage = true;
                    startPage(false);
                    writeTitle(AppResources.getString(36));
                    writeLink(AppResources.formatTag(75), AppResources.getString(61));
                    writeBreak();
                    writeLink(AppResources.formatTag(76), AppResources.getString(30));
                    writeBreak();
                    if (AppResources.appContact != null && AppResources.appContact.length() > 0) {
                        writeLink(AppResources.appContact, AppResources.getString(19));
                        writeBreak();
                    }
                    writeLink(AppResources.formatTag(89), AppResources.getString(2));
                    port = buildResponse();
                } else if (pageId == 75) {
                    leftKind = BrowserScreen.commands[17];
                    loadedKind = BrowserScreen.commands[4];
                    startPage(false);
                    writeTitle(AppResources.getString(61));
                    writeRegistrationInfo();
                    port = buildResponse();
                } else if (pageId == 76) {
                    // Key help: drawn as an overlay when built for the dialog view, otherwise as a
                    // normal page with a title and soft keys.
                    boolean active = response == screen.dialogView;
                    inLinkMode = active;
                    spanFlag = active;
                    altFlag = active;
                    overlay = active;
                    startPage(false);
                    if (active) {
                        // the dark grey ground of an overlay, under its white labels
                        writeColor(3092271);
                    } else {
                        leftKind = BrowserScreen.commands[17];
                        loadedKind = BrowserScreen.commands[4];
                        writeTitle(AppResources.getString(30));
                    }
                    if (!active || screen.showNumberShortcuts) {
                        writeShortcut(35, 49, 42, null, active);
                        writeShortcut(35, 50, 7, null, active);
                        writeShortcut(35, 51, 60, null, active);
                        writeShortcut(35, 52, 49, null, active);
                        writeShortcut(35, 53, 17, null, active);
                        writeShortcut(35, 54, 48, null, active);
                        writeShortcut(35, 55, 8, null, active);
                        writeShortcut(35, 56, 9, null, active);
                        writeShortcut(35, 48, 5, null, active);
                        writeShortcut(35, 35, 33, null, active);
                    }
                    writeBreak();
                    if (!active || screen.showStarShortcuts) {
                        writeShortcut(42, 48, 35, null, active);
                        // Flagged bookmarks get star shortcuts numbered from '1'; the n-th flagged
                        // one uses key 48 + n, so the third gets '3'.
                        char count = '\0';
                        for (int mi = 0; mi < AppResources.pendingList.size(); mi++) {
                            Object[] item;
                            if (hasFlag(item = AppResources.getPendingItem(mi), 1)) {
                                String title = (String) item[1];
                                String address = (String) item[0];
                                String label = AppResources.plainText(title != null && title.length() != 0
                                        ? title : address);
                                writeShortcut(42, (char) (48 + ++count), 0, label, active);
                            }
                        }
                        writeShortcut(42, 42, 59, null, active);
                    }
                    writeBreak();
                    port = buildResponse();
                } else if (pageId == 77) {
                    leftKind = BrowserScreen.commands[17];
                    loadedKind = BrowserScreen.commands[4];
                    PageRequest info = response.currentPage;
                    // When the current page is the image list, the info of the page it came from,
                    // kept in infoPage, is shown instead.
                    if (response.currentPage != null && response.currentPage.getDisplayText().startsWith("<imgs>")
                            && AppResources.infoPage != null) {
                        info = AppResources.infoPage;
                    }
                    Object[] itm = info.pageFields;
                    AppResources.infoPage = info;
                    startPage(false);
                    writeTitle(AppResources.getString(48));
                    writeHeading(AppResources.getString(119), null);
                    writeLink(new StringBuffer().append("<imgs>").append(info.getDisplayText()).toString(),
                            AppResources.getString(118));
                    writeHeading(AppResources.getString(73), null);
                    appendTypedLine(AppResources.getString(87), (String) itm[1]);
                    appendTypedLine(AppResources.getString(82), info.getDisplayText());
                    String label = AppResources.getString(74);
                    byte[] icon = (byte[]) itm[2];
                    writeText(new StringBuffer().append(label).append(": ").toString(), 1);
                    if (icon != null) {
                        writeImage(icon, 12, 12, 0);
                    } else {
                        writeText("-", 0);
                    }
                    writeBreak();
                    appendTypedLine(AppResources.getString(75), AppResources.formatBytes(info.contentLength));
                    appendTypedLine(AppResources.getString(76),
                            new StringBuffer().append(itm[5]).append("/").append(itm[6]).toString());
                    writeHeading(AppResources.getString(77), null);
                    // The values 40 and 41 written around each link bracket a group. On page 77
                    // processElement opens group 1 expanded and group 0 collapsed, so the [+] line
                    // shows first and the details stay folded.
                    if (info.infoLevel > 0) {
                        writeYesNo(AppResources.getString(78), true);
                        appendTypedLine(AppResources.getString(53), (String) itm[7]);
                        out.writeChar(40);
                        writeLink("0/togglefold:1,0",
                                new StringBuffer().append("[-] ").append(AppResources.getString(153)).toString());
                        writeBreak();
                        appendTypedLine(AppResources.getString(154), (String) itm[9]);
                        appendTypedLine(AppResources.getString(155), (String) itm[10]);
                        appendTypedLine(AppResources.getString(156), (String) itm[11]);
                        appendTypedLine(AppResources.getString(58), (String) itm[12]);
                        String ext;
                        if ((ext = (String) itm[8]).length() != 0) {
                            writeText(ext, 0);
                            writeBreak();
                        }
                        out.writeChar(41);
                        writeBreak();
                        out.writeChar(40);
                        writeLink("0/togglefold:0,1",
                                new StringBuffer().append("[+] ").append(AppResources.getString(153)).toString());
                        out.writeChar(41);
                        writeBreak();
                    } else {
                        writeYesNo(AppResources.getString(78), false);
                    }
                    port = buildResponse();
                } else if (pageId == 97) {
                    port = buildBookmarksPage();
                } else if (pageId == 90) {
                    // Page 90 offers the current page's own fields to the bookmark editor.
                    port = buildBookmarkEditPage(response.currentPage.pageFields, -1);
                } else if (pageId == 101) {
                    Object[] bookmark = null;
                    if (response.currentPage != null && response.editBookmark != null) {
                        bookmark = response.editBookmark;
                    }
                    port = buildBookmarkEditPage(bookmark, -1);
                } else if (pageId == 102) {
                    // A pageUrl means the editor form was posted back; otherwise the bookmark
                    // under the list cursor is edited at its index.
                    if (getPageUrl() != null) {
                        port = buildBookmarkEditPage((Object[]) null, -1);
                    } else {
                        int index;
                        port = buildBookmarkEditPage(AppResources.getPendingItem(
                                index = response.currentPage.findItemForLabel(response.leading)), index);
                    }
                } else if (pageId == 87) {
                    port = buildHistoryPage();
                } else if (pageId == 73) {
                    port = buildSettingsPage();
                } else if (pageId == 78) {
                    // Replays the saved page's bytes through the normal parser, or cancels when
                    // nothing is saved.
                    port = screen.savedPage != null
                            ? new AppResources(new ByteArrayInputStream(screen.savedPage.getBuffer(), 0,
                            screen.savedPage.getBuffer().length)) : null;
                } else if (pageId == 106) {
                    showInfoPage = true;
                    port = buildMessagePage();
                } else if (pageId == 116) {
                    showTail = true;
                    port = buildMessagePage();
                } else if (pageId == 51) {
                    showHeaders = true;
                    port = buildMessagePage();
                } else if (pageId == 52) {
                    showSubtitle = true;
                    port = buildMessagePage();
                } else if (pageId == 53) {
                    showFooter = true;
                    port = buildMessagePage();
                } else if (pageId == 54) {
                    showOptions = true;
                    port = buildMessagePage();
                } else if (pageId == 104) {
                    telMode = true;
                    leftKind = BrowserScreen.commands[5];
                    loadedKind = BrowserScreen.commands[6];
                    startPage(false);
                    writeTitle(AppResources.appName);
                    // For a tel: URL the number after the colon is shown; substring(0, 4) needs
                    // telUrl to hold at least four characters.
                    if (screen.telUrl.substring(0, 4).equals("tel:")) {
                        writeText(AppResources.formatMessage(81, screen.telUrl.substring(screen.telUrl.indexOf(':') + 1)), 0);
                    } else {
                        writeText(AppResources.getString(88), 0);
                    }
                    writeBreak();
                    port = buildResponse();
                } else if (pageId == 105) {
                    smsMode = true;
                    leftKind = BrowserScreen.commands[5];
                    loadedKind = BrowserScreen.commands[6];
                    startPage(false);
                    writeTitle("SMS");
                    writeHeading("SMS", null);
                    writeText(screen.smsText, 0);
                    writeBreak();
                    port = buildResponse();
                } else if (pageId == 72) {
                    activeMode = 2;
                    inGroup = true;
                    altFlag = true;
                    leftKind = BrowserScreen.commands[10];
                    loadedKind = AppResources.hasAltCommand ? BrowserScreen.commands[11] : BrowserScreen.commands[13];
                    // A blocked registration with encryption shows two fixed texts; with
                    // registration off, the message page in tail form is built instead.
                    if (AppResources.registrationBlocked && AppResources.encryptionEnabled) {
                        leftKind = BrowserScreen.commands[17];
                        loadedKind = BrowserScreen.commands[17];
                        startPage(false);
                        writeTitle(AppResources.appName);
                        writeText(AppResources.getString(141), 0);
                        writeByte(86);
                        writeText(AppResources.getString(142), 0);
                    } else if (!AppResources.registrationEnabled) {
                        showTail = true;
                        buildMessagePage();
                    } else {
                        startPage(false);
                        writeTitle(AppResources.getString(67));
                        if (AppResources.registrationState == 3) {
                            writeText(AppResources.getString(136), 1);
                            writeByte(86);
                        }
                        writeText(AppResources.getString(139), 0);
                        writeByte(86);
                        writeByte(86);
                        writeText(AppResources.getString(140), 12);
                    }
                    port = buildResponse();
                } else if (pageId == 118) {
                    String heading = AppResources.getString(44);
                    PageItem editor = response.activeItem;
                    activeMode = 2;
                    if (editor.multiSelect) {
                        leftKind = BrowserScreen.commands[10];
                    } else {
                        leftKind = BrowserScreen.commands[1];
                    }
                    loadedKind = BrowserScreen.commands[4];
                    pageStyle = 0;
                    // pageStyle takes the index of the first selected option, so the list header
                    // carries it.
                    for (int bi = 0; bi < editor.itemCount; bi++) {
                        if (editor.selected[bi]) {
                            pageStyle = (byte) bi;
                            break;
                        }
                    }
                    localPage = true;
                    menuLayout = true;
                    circular = true;
                    bgColor = 13421772;
                    highlightColor = 0;
                    lineSpacing = 4;
                    startPage(false);
                    writeTitle(heading);
                    for (int ei = 0; ei < editor.itemCount && ei <= 370; ei++) {
                        String name;
                        String label = (name = editor.keys[ei]) != null && name.length() != 0 ? name : "-";
                        if (editor.multiSelect) {
                            writeByte(99);
                            writeShort((short) ei);
                            writeUtf(editor.keys[ei]);
                            writeUtf(editor.values[ei]);
                            writeByte(editor.selected[ei] ? 1 : 0);
                            writeText(label, 0);
                            writeBreak();
                        } else {
                            writeByte(76);
                            writeUtf(new StringBuffer().append("fcb://").append(editor.index).append("/").append(ei)
                                    .toString());
                            writeText(label, 0);
                            writeByte(69);
                            writeBreak();
                        }
                    }
                    port = buildResponse();
                } else if (pageId == 108) {
                    // Resets both traffic counters, saves them and shows the about page with the
                    // new zero values.
                    AppResources.bytesSent = 0L;
                    AppResources.bytesReceived = 0L;
                    AppResources.saveSettings();
                    port = buildAboutPage();
                } else if (pageId == 117) {
                    port = buildPhotoUploadPage();
                } else if (pageId == 80) {
                    activeMode = 2;
                    inGroup = true;
                    altFlag = true;
                    leftKind = BrowserScreen.commands[AppResources.registrationState != 1 ? 10 : 17];
                    loadedKind = BrowserScreen.commands[17];
                    startPage(false);
                    writeTitle(AppResources.getString(67));
                    int enabledServer = -1;
                    if (AppResources.registrationState == 1) {
                        writeByte(86);
                        writeText(AppResources.getString(129), 0);
                        writeBreak();
                        writeText(AppResources.getString(130), 0);
                        writeBreak();
                        writeByte(86);
                        writeBreak();
                        writeByte(86);
                        writeByte(86);
                        writeText(AppResources.formatMessage(131,
                                new StringBuffer().append("").append(AppResources.serverIndex + 1).append("/")
                                .append(AppResources.serverUrls.length).toString()), 12);
                    } else if (AppResources.registrationState == 2) {
                        // The last server whose state is 1 becomes the default proxy. With none,
                        // server 2 is used only if no proxy is set yet.
                        for (int si = 0; si < AppResources.serverStates.length; si++) {
                            if (AppResources.serverStates[si] == 1) {
                                enabledServer = si;
                            }
                        }
                        if (enabledServer > -1) {
                            AppResources.defaultProxyUrl = AppResources.serverUrls[enabledServer];
                            writeByte(86);
                            writeText(AppResources.getString(132), 1);
                            writeBreak();
                            writeByte(86);
                            writeText(AppResources.getString(133), 0);
                            writeByte(86);
                            writeHeading(AppResources.getString(61), null);
                            writeRegistrationInfo();
                        } else {
                            leftKind = BrowserScreen.commands[17];
                            loadedKind = AppResources.hasAltCommand ? BrowserScreen.commands[10] : BrowserScreen.commands[13];
                            if (AppResources.defaultProxyUrl == null || AppResources.defaultProxyUrl.length() == 0) {
                                AppResources.defaultProxyUrl = AppResources.serverUrls[2];
                            }
                            writeByte(86);
                            writeText(AppResources.getString(134), 1);
                            writeBreak();
                            writeByte(86);
                            writeText(AppResources.formatMessage(135, AppResources.appContact), 0);
                        }
                        AppResources.saveSettings();
                    }
                    port = buildResponse();
                }
            }
        } catch (IOException ioe) {
            return;
        }
        // Out of memory while laying out a local page drops this page's tables and the screen's
        // images, cancels and collects.
        try {
            handleResponse(port, replaying);
        } catch (OutOfMemoryError oome) {
            setState(9);
            screen.clearImages();
            releaseImages();
            cancelRequest();
            System.gc();
        }
    }

    /**
     * Shows the settings form or, when the form was posted back (pageFields[3] set), applies its
     * fields. It then saves, refreshes the view and returns null so no page is shown. A checkbox
     * counts as on when its name is present in the query.
     */
    private AppResources buildSettingsPage() throws IOException {
        activeMode = 2;
        leftKind = BrowserScreen.commands[7];
        loadedKind = BrowserScreen.commands[11];
        localPage = true;
        String query;
        if ((query = getPageUrl()) != null) {
            // The settings form was submitted: apply its values.
            String lang;
            // A new language reloads the strings, resets the current page's soft keys and
            // commands, and reloads the bookmarks so that built-in titles follow the language.
            if ((lang = BrowserScreen.getParam(query, "L")) != null && !AppResources.currentLanguage.equals(lang)) {
                AppResources.currentLanguage = lang;
                AppResources.loadStrings();
                response.currentPage.leftKind = BrowserScreen.commands[17];
                response.currentPage.loadedKind = BrowserScreen.commands[17];
                screen.rebuildCommands();
                screen.invalidate();
                AppResources.pendingList = null;
                loadBookmarks();
            }
            AppResources.loadImages = AppResources.containsEntry(query, "I");
            boolean fontChanged = false;
            String fontValue;
            if ((fontValue = BrowserScreen.getParam(query, "F")) != null) {
                int parsed;
                // F=4 selects automatic size. 0, 8 and 16 are taken as the size itself, and
                // anything else falls back to 8. Example: F=16 gives size 16 with auto off, and
                // F=4 gives size 8 with auto on.
                boolean auto = (parsed = Integer.parseInt(fontValue)) == 4;
                int size = 8;
                if (parsed == 0 || parsed == 8 || parsed == 16) {
                    size = parsed;
                }
                if (AppResources.fontSize != size || AppResources.autoFontSize != auto) {
                    fontChanged = true;
                    AppResources.fontSize = size;
                    AppResources.autoFontSize = auto;
                }
            }
            AppResources.fitToWidthOff = !AppResources.containsEntry(query, "a");
            AppResources.historyEnabled = AppResources.containsEntry(query, "2");
            String zone;
            if ((zone = BrowserScreen.getParam(query, "Z")) != null) {
                try {
                    int value = Integer.parseInt(zone);
                    int hour = BrowserScreen.calendar(false, false).get(11);
                    int minute = BrowserScreen.calendar(false, false).get(12);
                    // The value holds the hour in the upper bits and a half-hour flag in bit 0.
                    AppResources.timeZoneHours = (value >> 1) - hour;
                    // The half-hour flag is compared with the local minute. Example at local
                    // 13:40: value 29 (14 with flag 1) gives +1 h and 0 min; value 28 gives 30 min
                    // and 14 - 13 - 1 = 0 h.
                    if ((value & 1) == 0 && minute < 30 || (value & 1) == 1 && minute >= 30) {
                        AppResources.timeZoneMinutes = 0;
                    } else {
                        AppResources.timeZoneMinutes = 30;
                        if (minute >= 30) {
                            AppResources.timeZoneHours--;
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
            AppResources.highQuality = AppResources.containsEntry(query, "H");
            AppResources.autoUpdate = AppResources.containsEntry(query, "A");
            // Landscape is read only after applySettings and the font update have run, and then
            // all settings are saved together.
            AppResources.applySettings();
            screen.updateFonts();
            AppResources.landscape = AppResources.containsEntry(query, "l");
            AppResources.saveSettings();
            screen.relayout();
            // A font change also drops the screen's cached images and the logo so that they are
            // rebuilt at the new size.
            if (fontChanged) {
                screen.clearImages();
                AppResources.frameImages[0] = null;
                response.currentPage.leftKind = BrowserScreen.commands[17];
                response.currentPage.loadedKind = BrowserScreen.commands[17];
                screen.reloadTheme();
                screen.invalidate();
            }
            AppResources.configured = true;
            ((Canvas) screen).repaint();
            response.refresh(false);
            return null;
        }
        startPage(false);
        writeTitle(AppResources.getString(9));
        writeHeading(AppResources.getString(115), null);
        writeByte(86);
        writeLink("sk:select", new StringBuffer().append(AppResources.getString(113)).append("...").toString());
        writeBreak();
        writeByte(86);
        writeByte(70);
        writeUtf(AppResources.formatTag(73));
        writeByte(0);
        writeUtf("");
        writeCheckbox("I", 14, AppResources.loadImages);
        writeByte(86);
        writeCheckbox("H", 83, AppResources.highQuality);
        writeText(AppResources.getString(84), 4);
        writeByte(86);
        writeCheckbox("l", 13, AppResources.landscape);
        writeByte(86);
        writeCheckbox("A", 112, AppResources.autoUpdate);
        // One byte per font size option; 0xff marks an option that is not offered.
        int sizes = 268437508;
        // Without a small font, the first option is marked not offered.
        if (AppResources.noSmallFont) {
            sizes |= 0xff;
        }
        // When small and medium system fonts are equally tall, the top two bytes are set, so the
        // last two options are not offered.
        if (Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
            sizes |= 0xffff0000;
        }
        if (sizes != -63233) {
            writeByte(86);
            writeText(new StringBuffer().append(AppResources.getString(117)).append(": ").toString(), 0);
            writeByte(62);
            writeByte(115);
            writeUtf("F");
            writeByte(0);
            writeShort(4);
            // Options are read from the low byte upward, so option n uses text 108 + n and the
            // size held in byte n. An option is preselected by auto mode (first option) or by
            // matching the stored size.
            for (int option = 0; option < 4; option++) {
                int size = sizes & 0xff;
                sizes >>= 8;
                if (size != 255) {
                    writeByte(111);
                    writeUtf(AppResources.getString(108 + option));
                    writeUtf(String.valueOf(size));
                    if (AppResources.autoFontSize) {
                        writeByte(option == 0 ? 1 : 0);
                    } else {
                        writeByte(AppResources.fontSize == size ? 1 : 0);
                    }
                }
            }
            writeBreak();
        }
        int length;
        // The language choice appears only when more than one language is available.
        if (AppResources.languageList != null && (length = AppResources.languageList.length) > 1) {
            writeByte(86);
            writeText(new StringBuffer().append(AppResources.getString(144)).append(": ").toString(), 0);
            writeByte(62);
            writeByte(115);
            writeUtf("L");
            writeByte(0);
            if (AppResources.languageList != null && AppResources.languageTags != null) {
                writeShort((short) length);
                for (int li = 0; li < length; li++) {
                    writeByte(111);
                    String code = AppResources.languageList[li];
                    writeUtf(AppResources.languageTags[li]);
                    writeUtf(code);
                    writeByte(AppResources.currentLanguage.equals(code) ? 1 : 0);
                }
            } else {
                writeShort(0);
            }
        }
        writeByte(86);
        writeHeading(AppResources.getString(52), null);
        writeByte(86);
        writeLink(AppResources.formatTag(80), new StringBuffer().append(AppResources.getString(67)).append("...").toString());
        writeByte(86);
        writeCheckbox("a", 149, !AppResources.fitToWidthOff);
        writeByte(86);
        writeHeading(AppResources.getString(116), null);
        writeByte(86);
        writeCheckbox("2", 26, AppResources.historyEnabled);
        writeByte(86);
        writeText(new StringBuffer().append(AppResources.getString(85)).append(" ").toString(), 0);
        writeByte(62);
        writeByte(115);
        writeUtf("Z");
        writeByte(0);
        // 48 time-zone options, two per hour with values 2h and 2h + 1, the low bit telling the
        // half hours apart. The entry whose text equals the current time is preselected.
        writeShort(48);
        String now = BrowserScreen.formatHour(-1, false, true, null);
        int minute = BrowserScreen.calendar(false, false).get(12);
        Calendar today = BrowserScreen.calendar(false, false);
        Calendar shifted = BrowserScreen.calendar(true, false);
        for (int half = 0; half < 48; half += 2) {
            String first = BrowserScreen.formatHour(half >> 1, false, false, minute >= 30 ? shifted : today);
            writeByte(111);
            writeUtf(first);
            writeUtf(String.valueOf(half));
            writeByte(first.equals(now) ? 1 : 0);
            String second = BrowserScreen.formatHour(half >> 1, false, false, minute >= 30 ? today : shifted);
            writeByte(111);
            writeUtf(second);
            writeUtf(String.valueOf(half + 1));
            writeByte(second.equals(now) ? 1 : 0);
        }
        writeBreak();
        writeByte(102);
        writeBreak();
        return buildResponse();
    }

    /**
     * Shows the bookmark editor for bookmark, or stores the posted form. index is the list
     * position being edited, -1 for a new bookmark, and is sent back as hidden field i. On submit,
     * i replaces that position; without i, the record is appended unless findByName finds its URL
     * already listed. The icon passes between the two calls in AppResources.pendingIcon.
     */
    private AppResources buildBookmarkEditPage(Object[] bookmark, int index) throws IOException {
        activeMode = 2;
        this.inGroup = true;
        leftKind = BrowserScreen.commands[7];
        loadedKind = BrowserScreen.commands[11];
        String query;
        if ((query = getPageUrl()) != null) {
            // The edit form was submitted: store the bookmark.
            String indexValue = BrowserScreen.getParam(query, "i");
            String titleValue = BrowserScreen.getParam(query, "t");
            String urlValue = BrowserScreen.getParam(query, "u");
            boolean flagged = AppResources.containsEntry(query, "f");
            if (urlValue != null) {
                String title;
                if (titleValue != null && titleValue.length() != 0) {
                    title = AppResources.convertUrlEncoding(titleValue, true, false);
                } else {
                    // An empty title falls back to text 107.
                    title = AppResources.getString(107);
                }
                String address = AppResources.convertUrlEncoding(urlValue, true, false);
                Object[] record;
                (record = new Object[4])[0] = address;
                record[1] = title;
                record[2] = AppResources.pendingIcon;
                // Bit 1 of the flag byte marks a bookmark for the start page, as hasFlag tests it.
                record[3] = new Byte(flagged ? (byte) 1 : (byte) 0);
                AppResources.pendingIcon = null;
                if (indexValue != null) {
                    int position = Integer.parseInt(indexValue);
                    if (AppResources.pendingList != null) {
                        // Example: i = 5 on a list of 3 grows it to 6 entries, leaving positions 3
                        // and 4 null.
                        if (position + 1 > AppResources.pendingList.size()) {
                            AppResources.pendingList.setSize(position + 1);
                        }
                        AppResources.pendingList.setElementAt(record, position);
                        BrowserScreen.saveBookmarks();
                    }
                } else {
                    if (AppResources.pendingList != null && record != null
                            && AppResources.findByName((String) record[0], AppResources.pendingList, 1) == -1) {
                        AppResources.pendingList.addElement(record);
                        BrowserScreen.saveBookmarks();
                    }
                }
            }
            response.refresh(false);
            return null;
        }
        startPage(false);
        writeTitle(AppResources.getString(86));
        String title = bookmark != null && bookmark[1] != null ? (String) bookmark[1] : "";
        String address = bookmark != null && bookmark[0] != null ? AppResources.stripPathPrefix((String) bookmark[0]) : "www.";
        byte[] icon = bookmark != null && bookmark[2] != null ? (byte[]) bookmark[2] : null;
        // The start-page flag is only shown as set when an existing bookmark is edited.
        boolean flagged = bookmark != null && bookmark[3] != null && index != -1 ? hasFlag(bookmark, 1) : false;
        writeHeading(AppResources.getString(87), null);
        writeByte(70);
        writeUtf(AppResources.formatTag(101));
        writeByte(0);
        writeUtf("");
        if (index != -1) {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(index));
        }
        writeByte(120);
        writeByte(0);
        writeUtf("t");
        writeUtf(title);
        // Only ordinary URLs without a command code get an editable address field; a command URL
        // is carried as hidden field u.
        if (AppResources.commandCode(address) == -1) {
            writeHeading(AppResources.getString(82), null);
            writeByte(120);
            writeByte(0);
        } else {
            writeByte(104);
        }
        writeUtf("u");
        writeUtf(address);
        if (!AppResources.restrictedMode) {
            writeBreak();
            writeByte(86);
            writeText(new StringBuffer().append(AppResources.getString(89)).append(": ").toString(), 1);
            writeByte(99);
            writeShort(0);
            writeUtf("f");
            writeUtf("1");
            writeByte(flagged ? 1 : 0);
            writeByte(102);
            writeBreak();
            // Devices without pointer input get an extra help line below the checkbox.
            if (!((Canvas) screen).hasPointerEvents()) {
                writeByte(86);
                writeText(AppResources.getString(25), 4);
                writeBreak();
            }
            writeByte(86);
        }
        // The icon is held here until the form comes back, where the submit branch takes it into
        // the new record.
        AppResources.pendingIcon = icon;
        return buildResponse();
    }

    /**
     * Emits the select tag for currentFont once per line: tag 89 with one byte for slots up to
     * 255, tag 121 with a short above that.
     */
    private void writePendingFont() throws IOException {
        if (currentFont != -1 && !fontWritten) {
            if (currentFont <= 255) {
                out.write(89);
                out.writeByte(currentFont);
            } else {
                out.write(121);
                out.writeShort(currentFont);
            }
            fontWritten = true;
        }
    }

    /**
     * Query or path of a posted form (pageFields[3]); when it is non-null, the local builders
     * treat the request as a submission.
     */
    public final String getPageUrl() {
        return (String) pageFields[3];
    }

    /**
     * Records the request stage and notifies the view. Stages 6, 8, 9 and 10 clear
     * AppResources.configured when pageFields[4] is set.
     */
    private void setState(int s) {
        if (getTitle() != null && (s == 10 || s == 8 || s == 6 || s == 9)) {
            AppResources.configured = false;
        }
        this.stage = s;
        if (this.response != null) {
            this.response.onRequest(this);
        }
    }

    /**
     * Builds the 12 by 12 page icon from tag 88's bytes, once. Each pixel takes four bytes, and
     * each of its three channels is blend of the first byte, that channel's byte and the same
     * channel of the title gradient row behind it. Rows are centred in the title: base =
     * (titleHeight - 12) / 2, so a 20-pixel title uses gradient rows 4 to 15. Any failure leaves
     * loadedImage null and returns it.
     */
    public final Image getImage() {
        if (loadedImage == null && backgroundBytes != null) {
            Image image;
            try {
                int[] col = new int[144];
                int row = 0;
                int base = screen.titleHeight - 12 >> 1;
                int bpos = 0;
                while (bpos < 144) {
                    int c = screen.gradient[base + bpos / 12];
                    col[bpos] = AppResources.blend(backgroundBytes[row] & 0xff, backgroundBytes[row + 1] & 0xff, c >> 16 & 0xff) << 16
                            | AppResources.blend(backgroundBytes[row] & 0xff, backgroundBytes[row + 2] & 0xff, c >> 8 & 0xff) << 8
                            | AppResources.blend(backgroundBytes[row] & 0xff, backgroundBytes[row + 3] & 0xff, c & 0xff);
                    bpos++;
                    row += 4;
                }
                image = Image.createRGBImage(col, 12, 12, false);
            } catch (Throwable error) {
                return loadedImage;
            }
            loadedImage = image;
        }
        return loadedImage;
    }

    /**
     * Writes text in built-in font slot font, shifted by fontOffset, as tag 89, the font number,
     * tag 84 and the UTF string. null is written as an empty string. Strings over 512 chars are
     * split; for example, 1200 chars go out as 512, 512 and 176.
     */
    private void writeText(String text, int font) throws IOException {
        if (text == null) {
            text = "";
        }
        for (; text.length() > 512; text = text.substring(512)) {
            writeText(text.substring(0, 512), font);
        }
        out.write(89);
        out.write(font + fontOffset);
        out.write(84);
        out.writeUTF(text);
    }

    /**
     * Width of the chars in the current font, or 0 while no font is selected.
     */
    private int measureText(char[] chars, int start, int count) {
        if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
            return AppResources.measureChars(fonts[currentFont], chars, start, count, altFlag);
        }
        return 0;
    }

    /**
     * Lines outside every group are visible; otherwise the expanded flag of the outermost group
     * containing the line decides.
     */
    public final boolean isVisible(int line) {
        int group;
        if ((group = groupIndexOf(line)) == -1) {
            return true;
        }
        return visibility[group];
    }

    /**
     * For pages with more than ten images, drops half of the decoded ones, starting a quarter of
     * the array past the last image used and wrapping round. Example: 20 images, last used 3,
     * clears 8 to 17; last used 17 puts the centre at 22, past the end, so 0 to 9 are cleared.
     */
    public final void trimCache() {
        if (images != null && images.length > 10) {
            int centre;
            int start = (centre = lastImageIndex + (images.length >> 1 >> 1)) < images.length ? centre : 0;
            for (int i = start; i < start + (images.length >> 1); i++) {
                images[i % images.length] = null;
            }
        }
    }

    /**
     * Tests a bit of the Byte in slot 3 of a bookmark record. History records hold a String there,
     * so only bookmark records may be passed.
     */
    public static boolean hasFlag(Object[] rec, int flag) {
        if ((((Byte) rec[3]).byteValue() & flag) != 0) {
            return true;
        }
        return false;
    }

    public final String getTitle() {
        return (String) pageFields[4];
    }

    /**
     * Cancels once; later calls do nothing. Stages 1 to 3 mean a connection is in use, so its
     * streams are released as well.
     */
    public final void cancelRequest() {
        if (!cancelled) {
            cancelled = true;
            int previous = stage;
            setState(10);
            if (previous == 2 || previous == 1 || previous == 3) {
                flushRequest();
            }
        }
    }

    public final String getUrl() {
        return (String) pageFields[0];
    }

    /**
     * Bookmark list page. Outside style mode, it also stores the current remote page's fields as
     * the record that page 101 offers for adding.
     */
    private AppResources buildBookmarksPage() throws IOException {
        if (!styleMode) {
            lineSpacing = 1;
            localPage = true;
            if (response.currentPage != null && !response.currentPage.isCurrentPageRoot()) {
                response.editBookmark = response.currentPage.pageFields;
            } else {
                response.editBookmark = null;
            }
            leftKind = BrowserScreen.commands[2];
            loadedKind = BrowserScreen.commands[4];
        }
        startPage(false);
        writeTitle(AppResources.getString(7));
        writeBookmarkList(false);
        return buildResponse();
    }

    /**
     * Redirect URL if one was given, else the request URL, with the path prefix stripped.
     */
    private String getDisplayText() {
        return AppResources.stripPathPrefix(redirectUrl != null && redirectUrl.length() > 0 ? redirectUrl : getUrl());
    }

    public final byte[] getData() {
        return (byte[]) pageFields[13];
    }

    /**
     * Builds the URL with or without its fragment and appends pageUrl with exactly one slash
     * between them. Example: a/b#x without anchor and page q=1 gives a/b/q=1; with anchor and
     * anchorUrl set, a URL without '#' gets #anchor added first.
     */
    public final String getFullUrl(boolean withAnchor) {
        String url = getUrl();
        if (!withAnchor && url != null && url.indexOf(35) != -1) {
            url = url.substring(0, url.indexOf(35));
        }
        if (withAnchor && anchorUrl != null && url != null && url.indexOf(35) == -1) {
            url = new StringBuffer().append(url).append("#").append(anchorUrl).toString();
        }
        String page = getPageUrl();
        if (url != null && page != null) {
            if (!url.endsWith("/") && !page.startsWith("/")) {
                url = new StringBuffer().append(url).append("/").toString();
            }
            return new StringBuffer().append(url).append(page).toString();
        }
        return url;
    }

    /**
     * Appends (page/pages) from slots 5 and 6 when the page has more than one part.
     */
    public final String getPageTitle(boolean withPage) {
        String title = (String) pageFields[1];
        if (withPage && pageFields[6] != null && ((Short) pageFields[6]).shortValue() > 1 && pageFields[1] != null) {
            return new StringBuffer().append(title).append(" (").append(pageFields[5]).append("/").append(pageFields[6])
                    .append(")").toString();
        }
        return title;
    }

    /**
     * Counts the answer's bytes once, then hands the input stream, counting stream and connection
     * to a task of kind 20 started on its own thread. It is called from several paths (cancel,
     * retries and the end of handleResponse), so countedAnswer keeps a stream from being counted
     * twice.
     */
    public final void flushRequest() {
        // The bytes of the answer count once as received traffic (about page).
        Object answer = inputStream instanceof SocketInputStream ? inputStream : limitedStream;
        if (answer != null && answer != countedAnswer) {
            countedAnswer = answer;
            AppResources.bytesReceived += answer instanceof SocketInputStream
                    ? ((SocketInputStream) answer).bytesRead : ((LimitedInputStream) answer).bytesRead;
        }
        DelayedTask task;
        (task = new DelayedTask(screen, 20)).resources.addElement(inputStream);
        task.resources.addElement(limitedStream);
        task.resources.addElement(httpConn);
        AppResources.startThread(task);
    }

    /**
     * Only ordinary remote pages may be reloaded, and only after the licence has been accepted.
     */
    public final boolean isReloadable() {
        if (!isCurrentPageRoot() && AppResources.eulaAccepted) {
            return true;
        }
        return false;
    }

    /**
     * True for any page that is not an ordinary remote page: replays, command URLs, URLs or titles
     * with one of the listed special prefixes, and pages whose slot 5 holds -1.
     */
    public final boolean isCurrentPageRoot() {
        String url = AppResources.stripPathPrefix(getUrl());
        String title = getTitle();
        String fb = url == null ? "" : url;
        String fKind = title == null ? "" : title;
        if (!replaying && AppResources.commandCode(redirectUrl) == -1 && AppResources.commandCode(fb) == -1
                && !fb.startsWith("se:") && !fb.startsWith("sk:")
                && !fb.startsWith("<imgs>") && !fb.startsWith("eula:") && !fb.startsWith("pu:")
                && !fb.startsWith("feed:") && !fKind.startsWith("se:") && !fKind.startsWith("sk:")
                && !fKind.startsWith("<imgs>")
                && !fKind.startsWith("eula:") && !fKind.startsWith("pu:") && !fKind.startsWith("feed:")
                && (pageFields == null || pageFields[5] == null || ((Short) pageFields[5]).shortValue() != -1)) {
            return false;
        }
        return true;
    }

    /**
     * Stages 3 and 5 use a fixed scale of 4375 for the eased wait value; stage 6 uses the
     * announced content length; other stages report 0.
     */
    public final int getProgressMax() {
        if (stage != 3 && stage != 5) {
            if (stage == 6) {
                return contentLength;
            }
            return 0;
        }
        return 4375;
    }

    /**
     * While waiting, progress moves a fifth of the way towards waitTime and then 4 more until
     * 1000, and 250 is added. Example: waitTime 2000 gives 654, then 977, on the first two calls.
     */
    public final int getProgress() {
        if (stage != 3 && stage != 5) {
            if (stage == 6) {
                if (inputStream instanceof SocketInputStream) {
                    return ((SocketInputStream) inputStream).bytesRead;
                }
                if (limitedStream != null) {
                    return limitedStream.bytesRead;
                }
                return 0;
            }
            return 0;
        }
        // While waiting, the progress creeps towards the expected value.
        if (progress < waitTime) {
            progress += (waitTime - progress) / 5;
        }
        if (progress < 1000) {
            progress += 4;
        }
        return Math.min(progress, 1000) + 250;
    }

    /**
     * Lays out resp into this page and shows it. null cancels. Out of memory is rethrown after a
     * collection; any other error shows text 63 and then either reruns run (I/O errors whose
     * message names one particular platform) or cancels. flushRequest runs in every case.
     */
    public final void handleResponse(AppResources resp, boolean replay) {
        this.replaying = replay;
        try {
            if (resp == null) {
                cancelRequest();
                return;
            }
            loadPage(resp);
            if (cancelled) {
                return;
            }
            response.showPage();
        } catch (Throwable error) {
            if (error instanceof OutOfMemoryError) {
                System.gc();
                throw (OutOfMemoryError) error;
            }
            if (error instanceof IOException && error.getMessage() != null
                    && error.getMessage().indexOf("SymbianOS") != -1) {
                screen.showError(AppResources.getString(63));
                run();
            } else {
                screen.showError(AppResources.getString(63));
                cancelRequest();
            }
        } finally {
            flushRequest();
        }
    }

    /**
     * Thread body for remote pages: sends the request through openConnection and lays out the
     * answer. Exceptions are turned into messages by headerFlag: category 1 on the start page
     * closes the application, 8 shows nothing, and most others add (error: flag.code.pos), where
     * pos is the index of ':' in the proxy URL.
     */
    public final void run() {
        if (cancelled) {
            setState(10);
            return;
        }
        try {
            try {
                String url = getUrl();
                if (!AppResources.eulaAccepted) {
                    activeMode = 2;
                }
                AppResources.plainRequest = false;
                String server = AppResources.defaultProxyUrl;
                int retryCount = 0;
                // A socket proxy and the retryExtra setting each add one attempt; the same count
                // is used as the fallback budget.
                if (AppResources.defaultProxyUrl.startsWith("socket")) {
                    retryCount++;
                }
                if (AppResources.retryExtra) {
                    retryCount++;
                }
                handleResponse(openConnection(url, retryCount, retryCount, true, server), false);
            } catch (Exception exception) {
                if (!cancelled) {
                    String errorMsg = new StringBuffer().append("(error: ").append(headerFlag).append(".")
                            .append(headerValue).append(".").append(AppResources.defaultProxyUrl.indexOf(":")).append(")")
                            .toString();
                    switch (headerFlag) {
                        case 0:
                            // Category 0 shows a message only for the encrypted-answer retry
                            // exception.
                            if (exception == BrowserScreen.retryException && AppResources.encryptionEnabled) {
                                screen.showError(AppResources.getString(143));
                            }
                            break;
                        case 1:
                            if (!getUrl().equals(AppResources.startPageUrl)) {
                                screen.showError(AppResources.getString(39));
                                break;
                            }
                            AppResources.exiting = true;
                            screen.midlet.destroyApp(false);
                            ((MIDlet) screen.midlet).notifyDestroyed();
                            break;
                        case 2:
                            screen.showError(new StringBuffer().append(AppResources.getString(64)).append(" ")
                                    .append(errorMsg).toString());
                            break;
                        case 8:
                            break;
                        case 15:
                            screen.showError(new StringBuffer().append(AppResources.getString(65)).append(" ")
                                    .append(errorMsg).toString());
                            break;
                        default:
                            if (AppResources.restrictedMode && AppResources.configured) {
                                screen.showError(new StringBuffer().append(AppResources.getString(122)).append(" ")
                                        .append(errorMsg).toString());
                                break;
                            }
                            screen.showError(new StringBuffer()
                                    .append(AppResources.formatMessage(100,
                                    new StringBuffer().append(AppResources.getString(37)).append(" > ")
                                    .append(AppResources.getString(9)).toString()))
                                    .append(" (Error: t").append(240).append(")").toString());
                            break;
                    }
                    cancelRequest();
                }
            } catch (Throwable error) {
                // Anything that is not an Exception cancels too; out of memory also marks stage 9
                // and purges screen caches.
                cancelRequest();
                if (error instanceof OutOfMemoryError) {
                    setState(9);
                    screen.purgeCaches(1);
                }
                ((Canvas) screen).repaint();
            } finally {
                if (cancelled) {
                    setState(10);
                }
            }
        } catch (Throwable t) {
            // sneakyThrow passes any throwable on unchanged without declaring it.
            throw sneakyThrow(t);
        }
    }

    private void writeSearchForm(int engine, boolean hidden) throws IOException {
        writeByte(70);
        writeUtf(new StringBuffer().append("search:///").append(engine).toString());
        writeByte(0);
        writeUtf("");
        if (hidden) {
            writeByte(62);
        }
        writeByte(120);
        writeByte(0);
        writeUtf("q");
        writeUtf("");
        if (engine != -1) {
            writeByte(37);
            writeUtf("q");
            writeUtf("");
        }
        writeByte(102);
    }

    /**
     * Ends the page with tag 81 and returns a parser over the bytes written so far, the same type
     * openConnection returns.
     */
    private AppResources buildResponse() throws IOException {
        writeByte(81);
        return new AppResources(new ByteArrayInputStream(itemsBuffer.getBuffer(), 0, itemsBuffer.size()));
    }

    /**
     * Starts a new buffer and writes the page header the parser reads before the first element.
     * mode true uses fixed small sizes for menus. Otherwise the sizes are 30 items and 20 inputs,
     * the bookmark count for the bookmark page (97), and 25 inputs for settings (73).
     */
    private void startPage(boolean mode) throws IOException {
        itemsBuffer = new ByteBuffer(AppResources.bufferSize(6000));
        out = new DataOutputStream(itemsBuffer);
        out.write(285);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);
        if (mode) {
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(20);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(20);
        } else {
            int items = 30;
            int inputs = 20;
            if (AppResources.commandCode(getUrl()) == 97 && AppResources.pendingList != null) {
                items = AppResources.pendingList.size();
            }
            if (AppResources.commandCode(getUrl()) == 73) {
                inputs = 25;
            }
            out.writeShort(items);
            out.writeShort(5);
            out.writeShort(inputs);
            out.writeShort(items);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(400);
        }
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.write(pageStyle);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(0);
    }

    private void writeShort(int value) throws IOException {
        out.writeShort(value);
    }

    /**
     * Heading: paragraph space, a line break, the text (as a link in font 8 when url is given,
     * else in font 1), then a thin separator.
     */
    private void writeHeading(String text, String url) throws IOException {
        writeByte(86);
        writeBreak();
        if (url != null) {
            writeByte(160);
            writeByte(76);
            writeUtf(url);
            writeText(text, 8);
            writeByte(69);
        } else {
            writeText(text, 1);
        }
        writeSeparator(false, 0, 2);
    }

    private void writeColor(int color) throws IOException {
        out.write(68);
        out.writeInt(color);
    }

    private void writeByte(int value) throws IOException {
        out.write(value);
    }

    private void writeUtf(String text) throws IOException {
        out.writeUTF(text);
    }

    /**
     * Link: tag 76, the URL, the label in font 7 and end tag 69; processElement turns it into one
     * selectable item.
     */
    private void writeLink(String url, String label) throws IOException {
        writeByte(76);
        writeUtf(url);
        writeText(label, 7);
        writeByte(69);
    }

    private void writeBreak() throws IOException {
        writeByte(66);
    }

    /**
     * Tag 122 reserves width pixels on the line; processElement adds them to lineWidth.
     */
    private void writeSpace(int width) throws IOException {
        writeByte(122);
        out.writeShort(width);
    }

    /**
     * Tag 43 followed by the text; loadPage stores text read in title mode as pageFields[1]
     * instead of laying it out.
     */
    private void writeTitle(String text) throws IOException {
        writeByte(43);
        out.write(84);
        out.writeUTF(text);
    }

    /**
     * Writes one bookmark row: icon, key byte key + 192, and a link labelled with the title (or
     * URL) cut to maxWidth minus 28 pixels for icon and gaps. markCached adds a line when the
     * screen has the page cached, and withPage appends (page/pages). Example: maxWidth 230 leaves
     * 202 px for the label.
     */
    private void writeBookmark(Object[] bookmark, boolean markCached, int key, boolean withPage) throws IOException {
        String url = (String) bookmark[0];
        String title = (String) bookmark[1];
        if (url != null && title != null) {
            if (withPage && bookmark[5] != null && ((Short) bookmark[5]).shortValue() > 1) {
                title = new StringBuffer().append(title).append(" (").append(bookmark[5]).append("/").append(bookmark[6])
                        .append(")").toString();
            }
            writeSpace(1);
            writeIcon(url, (byte[]) bookmark[2]);
            writeSpace(4);
            int font = 7;
            writeByte(key + 128 + 64);
            writeByte(76);
            writeUtf(url);
            writeText(AppResources.truncate(fonts[font + fontOffset],
                    AppResources.plainText(title.length() == 0 ? url : title), maxWidth - 12 - 12 - 4, false, null), font);
            writeByte(69);
            writeBreak();
            if (markCached && screen.findCached(url, url) != null) {
                writeText(AppResources.getString(159), 4);
                writeBreak();
            }
        }
    }

    /**
     * One line of key help; a non-zero textId replaces label. Compact rows show the key in font 10
     * and cut the label to the view width minus that key text; full rows show prefix, key: label.
     */
    private void writeShortcut(int prefix, int key, int textId, String label, boolean compact) throws IOException {
        if (textId != 0) {
            label = AppResources.getString(textId);
        }
        if (compact) {
            writeText(new StringBuffer().append((char) key).append(" ").toString(), 10);
        } else {
            writeText(new StringBuffer().append((char) prefix).append(", ").append((char) key).append(": ").toString(), 3);
        }
        writeText(compact ? AppResources.truncate(fonts[9 + fontOffset], label,
                response.lineWidth - AppResources.borderWidth - response.bottomInset - response.topInset
                - fonts[10 + fontOffset].stringWidth(new StringBuffer().append((char) key).append(" ").toString()),
                altFlag, null)
                : label, compact ? 9 : 0);
        writeBreak();
    }

    private void writeRegistrationInfo() throws IOException {
        writeText(new StringBuffer().append(AppResources.getString(68)).append(" ").append(AppResources.getString(69)).toString(), 0);
        writeByte(86);
        writeText(AppResources.getString(55), 0);
        writeByte(86);
        writeText(AppResources.formatMessage(66, AppResources.appContact), 0);
    }

    /**
     * Writes all bookmarks or, with startPageOnly, a heading, the built-in start entry on key '0'
     * and only bookmarks with flag 1. Flagged bookmarks get keys '1' to '9' in order and key 32
     * after that. URLs starting with feed:start// get a fresh time stamp on every build.
     */
    private void writeBookmarkList(boolean startPageOnly) throws IOException {
        if (startPageOnly) {
            writeHeading(new StringBuffer().append(AppResources.getString(7)).append("...").toString(),
                    AppResources.formatTag(97));
        }
        writeBreak();
        int shortcut = 0;
        if (startPageOnly) {
            AppResources.startBookmark[0] = new StringBuffer().append("feed:start//").append(System.currentTimeMillis())
                    .toString();
            AppResources.startBookmark[1] = AppResources.getString(35);
            writeBookmark(AppResources.startBookmark, false, 48, false);
        }
        for (int mi = 0; mi < AppResources.pendingList.size(); mi++) {
            Object[] item;
            boolean flagged = hasFlag(item = AppResources.getPendingItem(mi), 1);
            if (((String) item[0]).startsWith("feed:start//")) {
                item[0] = new StringBuffer().append("feed:start//").append(System.currentTimeMillis()).toString();
            }
            if (!startPageOnly || startPageOnly && flagged) {
                writeBookmark(item, false, flagged && shortcut < 9 ? (int) (char) (49 + shortcut) : 32, false);
                if (flagged) {
                    shortcut++;
                }
            }
        }
    }

    /**
     * Menu row: key byte key + 128, then a link to the target's tag URL unless disabled (target 65
     * links to the start page URL). The text is in font 2, or font 5 when disabled, and target 67
     * also gets two small images.
     */
    private void writeMenuItem(int target, int textId, int key, boolean disabled) throws IOException {
        writeByte(key + 128);
        if (!disabled) {
            String url;
            if (target == 65) {
                url = AppResources.startPageUrl;
            } else {
                url = AppResources.formatTag(target);
            }
            writeByte(76);
            writeUtf(url);
        }
        writeText(AppResources.getString(textId), disabled ? 5 : 2);
        if (target == 67) {
            writeImage(AppResources.loadResourceBytes(3), 4, 7, 20);
            writeImage(AppResources.loadResourceBytes(4), 4, 7, 24);
        }
        if (!disabled) {
            writeByte(69);
        }
        writeBreak();
    }

    /**
     * History page listing every history entry with a cached-page note; outside style mode it also
     * sets the view's flags to indentSize.
     */
    private AppResources buildHistoryPage() throws IOException {
        activeMode = 2;
        if (!styleMode) {
            leftKind = BrowserScreen.commands[0];
            loadedKind = BrowserScreen.commands[4];
            localPage = true;
            response.flags = AppResources.indentSize;
        }
        startPage(false);
        writeTitle(AppResources.getString(17));
        if (response != null) {
            int size = response.history.size();
            for (int i = 0; i < size; i++) {
                writeBookmark((Object[]) response.history.elementAt(i), true, 32, true);
            }
        }
        return buildResponse();
    }

    /**
     * Message page whose title and heading depend on the first set show flag.
     */
    private AppResources buildMessagePage() throws IOException {
        activeMode = 2;
        leftKind = BrowserScreen.commands[5];
        loadedKind = BrowserScreen.commands[6];
        startPage(false);
        if (showHeaders) {
            writeTitle(AppResources.getString(150));
            writeHeading(AppResources.getString(57), null);
        } else if (showInfoPage) {
            writeTitle(AppResources.getString(27));
            writeHeading(AppResources.getString(28), null);
        } else if (showTail) {
            altFlag = true;
            writeTitle(AppResources.getString(160));
            writeHeading(AppResources.getString(161), null);
        } else if (showSubtitle) {
            writeTitle(AppResources.getString(151));
            writeHeading(AppResources.getString(157), null);
        } else if (showFooter) {
            writeTitle(AppResources.getString(152));
            writeHeading(AppResources.getString(158), null);
        } else if (showOptions) {
            writeTitle(AppResources.getString(45));
            writeHeading(AppResources.getString(162), null);
        }
        writeBreak();
        return buildResponse();
    }

    /**
     * Common setup for menu pages: fixed-size header, wrap-around focus, menu colours, 4 px line
     * spacing and a default text colour.
     */
    private void startMenuPage() throws IOException {
        startPage(true);
        activeMode = 2;
        menuLayout = true;
        circular = true;
        altFlag = true;
        spanFlag = true;
        bgColor = AppResources.colors[1];
        highlightColor = AppResources.colors[9];
        lineSpacing = 4;
        inLinkMode = true;
        localPage = true;
        writeColor(15132390);
    }

    /**
     * Drops the buffer and every layout table so their memory can be reclaimed; selection is
     * disabled because the item lookups would fail. loadPage calls it between allocation attempts.
     */
    public final void releaseImages() {
        itemsBuffer = null;
        out = null;
        itemEnds = null;
        itemFirstLines = null;
        itemLastLines = null;
        anchorNames = null;
        anchorIndex = null;
        pageItems = null;
        images = null;
        imageOffsets = null;
        dataOffsets = null;
        itemHeights = null;
        itemYPositions = null;
        visibility = null;
        groupHidden = null;
        selectionDisabled = true;
        System.gc();
    }

    private AppResources buildSearchEnginesPage() throws IOException {
        if (!styleMode) {
            pageStyle = (byte) AppResources.selectedIndex;
            leftKind = BrowserScreen.commands[1];
            loadedKind = BrowserScreen.commands[4];
            menuLayout = true;
            circular = true;
            localPage = true;
            bgColor = 13421772;
            highlightColor = 0;
            lineSpacing = 4;
        }
        startPage(false);
        writeTitle(AppResources.getString(44));
        for (int i = 0; i < AppResources.searchEngines.size(); i++) {
            writeByte(76);
            String url = new StringBuffer().append("setsrh:///").append(i).toString();
            writeUtf(url);
            writeSpace(1);
            writeIcon(url, (byte[]) AppResources.getSearchEngineField(i, 2));
            writeSpace(5);
            writeText((String) AppResources.getSearchEngineField(i, 1), 0);
            writeByte(69);
            writeBreak();
        }
        writeBreak();
        writeByte(86);
        writeLink("se:", AppResources.getString(114));
        return buildResponse();
    }

    private AppResources buildAboutPage() throws IOException {
        activeMode = 2;
        leftKind = BrowserScreen.commands[17];
        loadedKind = BrowserScreen.commands[4];
        startPage(false);
        writeTitle(AppResources.getString(2));
        writeBreak();
        writeBreak();
        writeByte(86);
        // Splits the user agent around the MIDlet-Version property: up to three characters past
        // its start, then a comma, then the rest after one more character.
        int indexOf = AppResources.userAgent.indexOf(((MIDlet) screen.midlet).getAppProperty("MIDlet-Version"));
        String version = AppResources.userAgent.substring(0, indexOf + 3);
        writeText(new StringBuffer().append(version).append(", ").append(AppResources.userAgent.substring(indexOf + 4))
                .toString(), 0);
        writeBreak();
        writeByte(86);
        writeText("Copyright (c) 2005-2007 ", 0);
        writeLink("http://www.browser.example/", "Example Software ");
        writeText(". All rights reserved.", 0);
        writeBreak();
        writeByte(86);
        writeLink("server:license", AppResources.getString(121));
        writeByte(86);
        writeText(new StringBuffer().append(AppResources.getString(98)).append(" ").toString(), 1);
        writeText(AppResources.formatBytes(AppResources.bytesReceived), 0);
        writeBreak();
        writeText(new StringBuffer().append(AppResources.getString(99)).append(" ").toString(), 1);
        writeText(AppResources.formatBytes(AppResources.bytesSent), 0);
        writeBreak();
        writeLink(AppResources.formatTag(108), new StringBuffer().append("[").append(AppResources.getString(20)).append("]")
                .toString());
        writeBreak();
        // Debug mode also shows the proxy URL.
        if (AppResources.debugMode) {
            appendTypedLine("P", AppResources.defaultProxyUrl);
        }
        return buildResponse();
    }

    /**
     * Photo upload page. The first call without a photo starts the camera capture. Once data
     * exists, non-PNG data starts a task of kind 23 and shows a wait line, while PNG data is
     * decoded straight into frameImages[2]. The size line then shows the byte count and, if known,
     * width x height.
     */
    private AppResources buildPhotoUploadPage() throws IOException {
        activeMode = 2;
        screen.refreshNeeded = true;
        leftKind = BrowserScreen.commands[10];
        loadedKind = BrowserScreen.commands[11];
        startPage(false);
        if (screen.photo == null) {
            screen.photo = new ImageLoader(screen, new PageItem(85, "photo", "", "pu:", 0, 0, 0));
        }
        if (screen.photo.data == null && BrowserScreen.camera != null) {
            writeTitle(AppResources.getString(125));
            Canvas canvas = screen;
            try {
                canvas.repaint();
                screen.photo.capture();
            } catch (Exception e) {
                screen.photo.close();
                screen.photo = null;
                response.refresh(false);
                screen.showError(e.getMessage());
                return null;
            }
        } else {
            writeTitle(AppResources.getString(126));
            if (AppResources.frameImages[2] == null && AppResources.photoTask == null) {
                // Only PNG data (first byte 0x89) can be previewed directly.
                if (screen.photo.data == null || screen.photo.data[0] != -119) {
                    AppResources.photoTask = new DelayedTask(screen, 23);
                    AppResources.startThread(AppResources.photoTask);
                    writeByte(86);
                    writeText(AppResources.getString(128), 0);
                    return buildResponse();
                }
                byte[] data = screen.photo.data;
                try {
                    AppResources.frameImages[2] = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                }
            }
            if (AppResources.frameImages[2] != null) {
                writeBuiltinImage(2, AppResources.frameImages[2].getWidth(), AppResources.frameImages[2].getHeight(), 1);
            } else {
                writeByte(86);
                writeText(new StringBuffer().append("[").append(AppResources.getString(127)).append("]").toString(), 12);
                writeByte(86);
            }
            writeText(new StringBuffer().append(AppResources.formatBytes((long) screen.photo.data.length))
                    .append(screen.photo.width != 0
                    ? new StringBuffer().append(", ").append(screen.photo.width).append("x").append(screen.photo.height)
                    .toString() : "").toString(), 12);
            writeBreak();
            AppResources.photoTask = null;
        }
        writeBreak();
        return buildResponse();
    }

    /**
     * Opens the pending form with tag 70, its action and method, or closes an open form with tag
     * 102; closing clears formAction.
     */
    private void writeForm(boolean open) throws IOException {
        if (open && formAction != null) {
            out.write(70);
            out.writeUTF(formAction);
            out.write(formMethod);
            return;
        }
        if (!open && formAction != null) {
            out.write(102);
            formAction = null;
        }
    }

    /**
     * Records a new selectable item at offset on the current line, growing the four item arrays by
     * ten when they are full. Its last line starts equal to its first and is moved on later.
     */
    private void addItemOffset(int offset) {
        if (selectableCount >= itemStarts.length) {
            itemStarts = AppResources.copyArray(itemStarts, itemStarts.length + 10);
            itemFirstLines = AppResources.copyArray(itemFirstLines, itemFirstLines.length + 10);
            itemLastLines = AppResources.copyArray(itemLastLines, itemLastLines.length + 10);
            itemEnds = AppResources.copyArray(itemEnds, itemEnds.length + 10);
        }
        itemStarts[selectableCount] = offset;
        itemFirstLines[selectableCount] = currentLine;
        itemLastLines[selectableCount] = currentLine;
        lastItem = selectableCount;
        selectableCount = (short) (selectableCount + 1);
    }

    /**
     * First line of an item, or -1 for a negative number or one above selectableCount.
     */
    public final int getItemFirstLine(int item) {
        if (item <= selectableCount && item >= 0) {
            return itemFirstLines[item];
        }
        return -1;
    }

    /**
     * Feeds a synthetic tag 86 through processElement, giving a 5-pixel spacer line at the start
     * and at the end of a page.
     */
    private void writeResponseEnd(AppResources lcFor) throws IOException {
        lcFor.tag = 86;
        lcFor.titleMode = false;
        processElement(lcFor);
    }

    /**
     * Checkbox control named name with value 1, checked as given, followed by its label and a
     * break.
     */
    private void writeCheckbox(String name, int textId, boolean checked) throws IOException {
        writeByte(99);
        writeShort(0);
        writeUtf(name);
        writeUtf("1");
        writeByte(checked ? 1 : 0);
        writeText(AppResources.getString(textId), 0);
        writeBreak();
    }

    /**
     * Starts a new line when an image would overflow or is larger than 38 px in either direction,
     * and returns whether it is large; after a large image the caller ends the line too. Example:
     * 40 by 20 is large and stands alone.
     */
    private boolean fitImage(int height, int width) throws IOException {
        boolean large = height > 38 || width > 38;
        if (lineWidth + width > maxWidth || large) {
            newLine();
        }
        return large;
    }

    /**
     * Line of the first anchor with this name, or -1 for an empty name or an unknown anchor.
     */
    public final int findAnchor(String anchor) {
        int res = -1;
        if (anchor != null && anchor.length() > 0 && anchorNames != null && anchorIndex != null) {
            for (int i = 0; i < anchorNames.length; i++) {
                if (anchor.equals(anchorNames[i])) {
                    return anchorIndex[i];
                }
            }
            return res;
        }
        return res;
    }

    /**
     * Blank one-pixel lines (tag 118) before and after a three-line rule, each line in its own
     * colour; the colour is reset afterwards.
     */
    private void writeSeparator(boolean raised, int before, int after) throws IOException {
        for (int i = 0; i < before; i++) {
            writeByte(118);
        }
        if (raised) {
            writeBreak();
            writeColor(14606046);
            writeByte(118);
            writeBreak();
            writeColor(9737364);
            writeByte(118);
            writeBreak();
            writeColor(15658734);
            writeByte(118);
        } else {
            writeBreak();
            writeColor(11842740);
            writeByte(118);
            writeBreak();
            writeColor(14606046);
            writeByte(118);
            writeBreak();
            writeColor(15658734);
            writeByte(118);
        }
        writeColor(16777215);
        for (int i = 0; i < after; i++) {
            writeByte(118);
        }
    }

    /**
     * Creates count font slots and fills the 13 built-in ones from fontOffset upward; setFont
     * gives each a colour, a bold flag and an alignment.
     */
    private void initFonts(int count) {
        fontSizes = new int[count];
        fontStyles = new int[count];
        fonts = new Font[count];
        setFont(0, 0, 0 + fontOffset);
        setFont(2, 0, 1 + fontOffset);
        setFont(0, 0, 2 + fontOffset);
        setFont(2, 0, 3 + fontOffset);
        setFont(0, 8421504, 4 + fontOffset);
        setFont(0, 10066329, 5 + fontOffset);
        setFont(2, 16777215, 6 + fontOffset);
        setFont(0, 18858, 7 + fontOffset);
        setFont(2, 18858, 8 + fontOffset);
        setFont(0, 16777215, 9 + fontOffset);
        setFont(2, 16711680, 10 + fontOffset);
        setFont(2, 56576, 11 + fontOffset);
        setFont(18, 0, 12 + fontOffset);
    }

    /**
     * Reads an answer into this page. It skips preamble tags up to 50 or 51, applies the header
     * (redirect, anchor, size), allocates the layout tables and then feeds every element to
     * processElement until the stream ends. Title text, themes, logos and refresh requests are
     * handled inline. The layout is published every 500 ms and once more at the end, when the
     * stage becomes 8.
     */
    public final void loadPage(AppResources lcFor) throws IOException {
        boolean headerDone = false;
        while (!headerDone) {
            lcFor.next();
            switch (lcFor.tag) {
                case 48:
                    // waitTime becomes ten times the value from tag 48; getProgress eases towards
                    // it.
                    waitTime = lcFor.width * 10;
                    break;
                case 50:
                case 51:
                    headerDone = true;
                    break;
                default:
                    break;
            }
            if (cancelled) {
                return;
            }
        }
        lcFor.readHeader();
        redirectUrl = lcFor.title;
        if (redirectUrl != null && redirectUrl.length() > 0) {
            // A redirect keeps the old URL in slot 4, makes the redirect the page URL and drops
            // the form path.
            pageFields[4] = pageFields[0];
            pageFields[0] = redirectUrl;
            pageFields[3] = null;
        }
        setState(5);
        if (lcFor.bufferPos == 0) {
            showDetail = false;
        }
        String redirect = redirectUrl;
        int indexOf;
        // The part after '#' in the redirect names the anchor to jump to, unless it is empty.
        if (redirect != null && (indexOf = redirect.indexOf(35)) != -1 && redirect.length() > indexOf + 1) {
            anchorUrl = redirect.substring(indexOf + 1);
        }
        contentLength = lcFor.width;
        if (!replaying) {
            // Frees screen memory towards four times the size hinted in the header before
            // allocating.
            ensureMemory(lcFor.recordId << 2);
        }
        if (!replaying) {
            setState(6);
        }
        int attempts = 3;
        boolean allocated = false;
        partial = true;
        // Up to four allocation attempts; after each failure the tables are dropped and screen
        // caches are purged at levels 0, 1, 2 and 3.
        for (int i = 0; i <= attempts && !(allocated = allocateLayout(lcFor)); i++) {
            releaseImages();
            screen.purgeCaches(i);
        }
        if (!allocated) {
            throw new OutOfMemoryError();
        }
        ((Canvas) screen).repaint();
        lastRepaintTime = System.currentTimeMillis();
        // The opening spacer is left out for span pages and message pages.
        if (!spanFlag && !dirtyFlag) {
            writeResponseEnd(lcFor);
        }
        while (lcFor.streamOpen) {
            try {
                lcFor.next();
            } catch (IOException e) {
                if (!cancelled) {
                    if (e instanceof EOFException) {
                        screen.showError(AppResources.getString(40));
                        break;
                    }
                    screen.showError(AppResources.getString(41));
                }
                break;
            } catch (OutOfMemoryError e) {
                // Out of memory during a read marks stage 9 and keeps reading.
                setState(9);
                continue;
            }
            if (cancelled) {
                return;
            }
            if (lcFor.titleMode && lcFor.tag == 84) {
                pageFields[1] = new String(lcFor.charScratch, 0, lcFor.charCount);
                continue;
            }
            if (lcFor.tag == 110) {
                readTheme(lcFor.dataIn);
                continue;
            }
            if (lcFor.tag == 119) {
                readLogo(lcFor.dataIn);
                continue;
            }
            if (lcFor.tag == 126) {
                screen.refreshNeeded = true;
                response.titleMode = true;
                response.refresh(false);
                continue;
            }
            if (lcFor.tag == 0) {
                continue;
            }
            try {
                processElement(lcFor);
            } catch (OutOfMemoryError e) {
                screen.purgeCaches(0);
                setState(9);
                break;
            }
            // Live pages republish the layout at most every 500 ms so the view can paint the part
            // read so far.
            if (System.currentTimeMillis() - lastRepaintTime > 500 && !replaying) {
                updateLayout();
                lastRepaintTime = System.currentTimeMillis();
            }
        }
        if (!spanFlag) {
            writeResponseEnd(lcFor);
        }
        updateLayout();
        // Closing offset after the last line, so the byte range of the last line is known.
        dataOffsets[currentLine + 1] = itemsBuffer.size();
        partial = false;
        setState(8);
        if (!replaying) {
            AppResources.saveSettings();
        }
    }

    /**
     * Label in bold font 1, then the value in font 0, then a break.
     */
    private void appendTypedLine(String label, String value) throws IOException {
        writeText(new StringBuffer().append(label).append(": ").toString(), 1);
        writeText(value, 0);
        writeBreak();
    }

    private void writeYesNo(String label, boolean yes) throws IOException {
        appendTypedLine(label, yes ? AppResources.getString(11) : AppResources.getString(12));
    }

    /**
     * Recomputes the bottom y of each line, adding only visible lines, and publishes the buffer as
     * pageData. Example: heights 10, 12 (hidden) and 8 give 10, 10 and 18. The view's target row
     * is set from markedLine or anchorLine, depending on its flags.
     */
    private void updateLayout() {
        int sum = 0;
        for (int line = 0; line <= currentLine; line++) {
            if (isVisible(line)) {
                sum += itemHeights[line];
            }
            itemYPositions[line] = sum;
        }
        totalHeight = itemYPositions[currentLine];
        pageData = itemsBuffer.getBuffer();
        selectionDisabled = selectableCount == 0;
        if (response != null && response.flags == AppResources.focusMarked) {
            response.targetRow = markedLine;
        } else if (response != null && response.flags == AppResources.stateA) {
            response.targetRow = anchorLine;
        }
        ((Canvas) screen).repaint();
        lastRepaintTime = System.currentTimeMillis();
    }

    public final int getItemLastLine(int item) {
        if (item <= selectableCount && item >= 0) {
            return itemLastLines[item];
        }
        return -1;
    }

    /**
     * Reads a theme record (name, version, length-prefixed bytes), stores the bytes in the record
     * store and applies the theme to the screen. A failed store shows text 147; any other error
     * resets protocolState to -1.
     */
    private void readTheme(DataInput input) {
        try {
            String name = input.readUTF();
            byte version = input.readByte();
            int length;
            byte[] valueBytes = new byte[length = input.readUnsignedShort()];
            input.readFully(valueBytes, 0, length);
            AppResources.protocolState = AppResources.storeRecord(AppResources.protocolState, valueBytes, "b", false);
            if (AppResources.protocolState == -1) {
                screen.showError(AppResources.getString(147));
                return;
            }
            AppResources.themeName = name;
            AppResources.cacheVersion = version;
            AppResources.saveSettings();
            screen.reloadTheme();
            screen.updateColors();
            ((Canvas) screen).repaint();
            screen.invalidate();
        } catch (Throwable e) {
            AppResources.protocolState = -1;
        }
    }

    /**
     * Collects, then asks the screen to release memory one level at a time while less than amount
     * is free and the last release reported success.
     */
    public final void ensureMemory(int amount) {
        System.gc();
        long free = Runtime.getRuntime().freeMemory();
        for (boolean released = true; released && free < amount;
             released = screen.releaseMemory(1), free = Runtime.getRuntime().freeMemory()) {
        }
    }

    /**
     * Reads a logo record: name, version, the large image and then the small one, each
     * length-prefixed and stored in its own record (depth and lastIndex). If either store fails,
     * the default logo is used and both record numbers are reset.
     */
    private static void readLogo(DataInput input) {
        try {
            String name = input.readUTF();
            byte version = input.readByte();
            int length;
            byte[] valueBytes = new byte[length = input.readUnsignedShort()];
            input.readFully(valueBytes, 0, length);
            AppResources.depth = AppResources.storeRecord(AppResources.depth, valueBytes, "b", false);
            int smallLength;
            if ((smallLength = input.readUnsignedShort()) > valueBytes.length) {
                // The small image reuses the first buffer when it fits.
                valueBytes = new byte[smallLength];
            }
            input.readFully(valueBytes, 0, smallLength);
            AppResources.lastIndex = AppResources.storeRecord(AppResources.lastIndex, valueBytes, "b", false);
            if (AppResources.lastIndex == -1 || AppResources.depth == -1) {
                throw new Exception();
            }
            AppResources.logoName = name;
            AppResources.logoVersion = version;
            AppResources.saveSettings();
            AppResources.defaultLogo = false;
            // Clearing frame image 0 makes the start page load the new logo on its next build.
            AppResources.frameImages[0] = null;
        } catch (Throwable e) {
            AppResources.defaultLogo = true;
            AppResources.lastIndex = -1;
            AppResources.depth = -1;
        }
    }

    /**
     * Allocates the buffer and every table at the sizes the answer header gives, and sets
     * fontOffset to the page's own font count. Returns false on out of memory so loadPage can free
     * memory and try again.
     */
    private boolean allocateLayout(AppResources lcFor) {
        boolean allocated = false;
        if (lcFor != null) {
            try {
                itemsBuffer = new ByteBuffer(AppResources.bufferSize(lcFor.recordId));
                out = new DataOutputStream(itemsBuffer);
                int items = lcFor.recordType + lcFor.writtenCount;
                itemStarts = new int[items];
                itemEnds = new int[items];
                itemFirstLines = new int[items];
                itemLastLines = new int[items];
                pageStyle = lcFor.textWidth;
                pageItems = new PageItem[lcFor.writtenCount];
                imageCapacity = lcFor.endIndex;
                images = new Image[imageCapacity];
                imageOffsets = new int[imageCapacity];
                anchorNames = new String[lcFor.lineCount];
                anchorIndex = new int[lcFor.lineCount];
                dataOffsets = new int[lcFor.topInset];
                itemHeights = new int[lcFor.topInset];
                lineXOffsets = new int[lcFor.topInset];
                itemYPositions = new int[lcFor.topInset];
                groupCount = lcFor.viewSize;
                visibility = new boolean[groupCount];
                groupHidden = new boolean[groupCount];
                for (int i = 0; i < groupCount; i++) {
                    visibility[i] = false;
                    groupHidden[i] = false;
                }
                groupStart = new int[groupCount];
                groupEnd = new int[groupCount];
                pageFields[5] = new Short((short) lcFor.lineWidth);
                pageFields[6] = new Short((short) lcFor.itemCount);
                fontOffset = lcFor.bottomInset;
                // Page fonts take slots 0 to bottomInset - 1 and the built-in ones follow; tag 83
                // fills page slots from 0, or from 13 when the page defines none.
                initFonts(lcFor.bottomInset + 13);
                if (lcFor.bottomInset > 0) {
                    nextFontIndex = 0;
                } else {
                    nextFontIndex = 13;
                }
                dataOffsets[0] = itemsBuffer.size();
            } catch (OutOfMemoryError e) {
                return false;
            }
            textColor = 16777215;
            allocated = true;
        }
        return allocated;
    }

    /**
     * Lays out one element: it copies or rewrites its tag into the buffer and updates the line,
     * item, group and anchor tables. Control tags change page state or AppResources. Groups open
     * and form controls are placed after the switch. The tag is kept as lastElement so the next
     * element can see it.
     */
    private void processElement(AppResources lcFor) throws IOException {
        boolean wrap = true;
        // Below 15000 free bytes, a replay gets one collection per URL; otherwise ensureMemory
        // frees screen memory until 15000 bytes are free or nothing more can be released.
        if (!AppResources.ignoreMemory && Runtime.getRuntime().freeMemory() < 15000 && response != null) {
            String url;
            if ((url = getUrl()) == null) {
                url = "";
            }
            if (replaying && !url.equals(AppResources.lowMemoryUrl)) {
                AppResources.lowMemoryUrl = url;
                System.gc();
            } else {
                ensureMemory(15000);
            }
        }
        if (itemsBuffer != null && out != null && lcFor != null) {
            // Every element read in title mode is preceded by tag 43 in the buffer.
            if (lcFor.titleMode) {
                out.write(43);
            }
            int formFlags = 0;
            boolean openGroup = false;
            boolean formElement = false;
            switch (lcFor.tag) {
                case 35: {
                    // Tag 35 makes the collected records the active engine list, even an empty
                    // one. An empty list sets the selection to -2, and the list is saved, the icon
                    // cache cleared and the view refreshed.
                    if (pendingSearchEngines == null) {
                        pendingSearchEngines = new Vector<>();
                    }
                    AppResources.searchEngines = pendingSearchEngines;
                    if (AppResources.searchEngines.size() == 0) {
                        AppResources.selectedIndex = -2;
                        AppResources.saveSettings();
                    }
                    pendingSearchEngines = null;
                    saveRecords("se", AppResources.searchEngines);
                    if (AppResources.imageCache != null) {
                        AppResources.imageCache.clear();
                    }
                    response.refresh(false);
                    break;
                }
                case 36:
                    markedLine = currentLine;
                    break;
                // Form controls; they are laid out after the switch.
                case 37:
                case 85:
                case 99:
                case 104:
                case 105:
                case 114:
                case 115:
                case 117:
                    formElement = true;
                    break;
                case 38:
                    // Six info strings for page 77, stored in pageFields 7 to 12.
                    infoLevel = lcFor.dataIn.readByte();
                    pageFields[7] = lcFor.dataIn.readUTF();
                    pageFields[8] = lcFor.dataIn.readUTF();
                    pageFields[9] = lcFor.dataIn.readUTF();
                    pageFields[10] = lcFor.dataIn.readUTF();
                    pageFields[11] = lcFor.dataIn.readUTF();
                    pageFields[12] = lcFor.dataIn.readUTF();
                    break;
                case 40:
                    openGroup = true;
                    break;
                case 41:
                    // Ends the group. For a collapsible group, its content count is written as a
                    // text run with a measured width.
                    if (currentGroup >= 0 && currentGroup < groupEnd.length) {
                        groupEnd[currentGroup] = currentLine;
                    }
                    if (collapsibleGroup) {
                        String count = new StringBuffer().append(" [").append(groupItemCount).append("]").toString();
                        out.write(89);
                        // On a dark row ground the count is drawn in white, otherwise in black.
                        if ((textColor & 0xff0000) < 8388608 && (textColor & 0xff00) < 32768) {
                            out.write(6 + fontOffset);
                        } else {
                            out.write(1 + fontOffset);
                        }
                        out.write(84);
                        out.writeShort(measureText(count.toCharArray(), 0, count.length()));
                        out.writeUTF(count);
                    }
                    inLineGroup = false;
                    break;
                case 42:
                    // Licence accepted. On a page opened for it, a held upload is sent to pu: for
                    // one eula URL; otherwise the page reloads its redirect target as a normal
                    // page.
                    AppResources.eulaAccepted = true;
                    if (!replaying && activeMode == 2) {
                        if (getUrl().endsWith("eula:2d5mgdfk") && AppResources.pendingUpload != null) {
                            response.open("pu:", false, true, "", "", false, AppResources.pendingUpload);
                            AppResources.pendingUpload = null;
                        } else {
                            activeMode = 0;
                            pageFields[4] = redirectUrl;
                            pageFields[0] = redirectUrl;
                            pageFields[3] = null;
                            response.reload(false);
                        }
                    }
                    break;
                case 64: {
                    Command command;
                    // height selects the command; width 1 assigns it to loadedKind, any other
                    // width to the left key. Case 3 also stores the number for the call page.
                    switch (lcFor.height) {
                        case 1:
                            command = BrowserScreen.commands[7];
                            break;
                        case 2:
                            command = BrowserScreen.commands[11];
                            break;
                        case 3:
                            command = BrowserScreen.commands[5];
                            this.telMode = true;
                            screen.telUrl = lcFor.name;
                            break;
                        case 4:
                            command = BrowserScreen.commands[6];
                            break;
                        default:
                            command = BrowserScreen.commands[17];
                            break;
                    }
                    if (lcFor.width == 1) {
                        loadedKind = command;
                        break;
                    }
                    leftKind = command;
                    break;
                }
                case 65:
                    // Anchors beyond the header's count are ignored.
                    if (anchorCount >= anchorIndex.length || anchorCount >= anchorNames.length) {
                        break;
                    }
                    anchorIndex[anchorCount] = currentLine;
                    anchorNames[anchorCount] = lcFor.label;
                    // The anchor named by the URL fragment becomes the jump target unless this is
                    // a reload; the view's flags switch from blockDepth to stateA.
                    if (lcFor.label != null && response != null && lcFor.label.equals(anchorUrl) && !reload) {
                        anchorLine = currentLine;
                        if (response.flags == AppResources.blockDepth) {
                            response.flags = AppResources.stateA;
                        }
                    }
                    anchorCount = (short) (anchorCount + 1);
                    break;
                case 66:
                    out.write(66);
                    newLine();
                    break;
                case 68:
                    out.write(68);
                    out.writeInt(lcFor.width);
                    textColor = lcFor.width;
                    break;
                case 69:
                    out.write(69);
                    // Closes the innermost tracked link: its end line and end offset are recorded.
                    if (linkDepth >= 0 && linkDepth < linkStack.length) {
                        itemLastLines[linkStack[linkDepth]] = currentLine;
                        // When the link ends on an empty line, its last line is the one before.
                        if (lineWidth == 0) {
                            itemLastLines[linkStack[linkDepth]]--;
                        }
                        itemEnds[linkStack[linkDepth]] = itemsBuffer.size();
                        linkDepth--;
                    }
                    break;
                case 70:
                    // Stores action and method and writes the form opening at once through
                    // writeForm.
                    formAction = lcFor.name;
                    formMethod = lcFor.width;
                    formCount++;
                    writeForm(true);
                    break;
                case 71:
                case 103: {
                    // The record is read in full even for tag 71, which is not kept; only tag 103
                    // records are collected as search engines.
                    byte[] icon = new byte[lcFor.dataIn.readUnsignedShort()];
                    lcFor.dataIn.readFully(icon);
                    String url = lcFor.dataIn.readUTF();
                    String title = lcFor.dataIn.readUTF();
                    Object[] record;
                    (record = new Object[4])[2] = icon;
                    record[1] = title;
                    record[0] = url;
                    if (lcFor.tag == 103) {
                        if (pendingSearchEngines == null) {
                            pendingSearchEngines = new Vector<>();
                        }
                        pendingSearchEngines.addElement(record);
                    }
                    break;
                }
                case 73:
                case 74: {
                    int height = lcFor.height;
                    int width = lcFor.width;
                    try {
                        boolean large = fitImage(height, width);
                        boolean first = lineWidth == 0 && linkDepth < 0;
                        // A pending input control from tag 105 takes this image's size and ends
                        // here.
                        if (activeItem != null) {
                            activeItem.fixedWidth = lcFor.width;
                            activeItem.fixedHeight = lcFor.height;
                            itemLastLines[activeItem.selectedIndex] = currentLine;
                            itemEnds[activeItem.selectedIndex] = itemsBuffer.size();
                            activeItem = null;
                        }
                        if (lcFor.tag == 73) {
                            byte flags = 0;
                            // On pages with a command URL, an extra flags byte is read from the
                            // stream and merged into the written flags.
                            if (AppResources.commandCode(getUrl()) != -1) {
                                flags |= lcFor.dataIn.readByte();
                            }
                            if (imageCount >= images.length || imageCount >= imageOffsets.length) {
                                imageCapacity += 10;
                                Image[] grown = new Image[imageCapacity];
                                System.arraycopy(images, 0, grown, 0, images.length);
                                images = grown;
                                imageOffsets = AppResources.copyArray(imageOffsets, imageCapacity);
                            }
                            imageOffsets[imageCount] = itemsBuffer.size();
                            if (!lcFor.titleMode) {
                                out.write(73);
                                out.writeShort(lcFor.width);
                                out.writeShort(lcFor.height);
                                out.writeShort(imageCount);
                                // Bit 1 marks a large image and bit 2 the first element on its
                                // line.
                                out.write((large ? 1 : 0) | (first ? 2 : 0) | flags);
                                // A zero-length name follows the header, and then the data size;
                                // loadRecordImage reads both to find the data.
                                AppResources.writeShort((short) 0, wordBuffer, 0);
                                out.write(wordBuffer, 0, 2);
                                out.writeInt(lcFor.size);
                            }
                            if (lcFor.titleMode) {
                                // The title image becomes the page icon.
                                byte[] icon = new byte[lcFor.size];
                                lcFor.dataIn.readFully(icon);
                                pageFields[2] = icon;
                                imageCount++;
                                return;
                            }
                            int read;
                            // Image data is copied in chunks of up to 1536 bytes.
                            for (int left = lcFor.size; left > 0; left -= read) {
                                read = lcFor.dataIn.read(wordBuffer, 0, Math.min(left, wordBuffer.length));
                                out.write(wordBuffer, 0, read);
                            }
                            imageCount++;
                        } else {
                            out.write(74);
                            out.writeShort(lcFor.width);
                            out.writeShort(lcFor.height);
                        }
                        setLineHeight((short) lcFor.height);
                        // The first element of a line outside a link has the view's topInset taken
                        // off its width.
                        lineWidth += lcFor.width - (first ? response.topInset : 0);
                        if (large) {
                            newLine();
                        }
                    } catch (Throwable error) {
                        // Any failure drops this image; out of memory also asks the screen to
                        // release one level of memory.
                        if (error instanceof OutOfMemoryError) {
                            screen.releaseMemory(1);
                        }
                    }
                    break;
                }
                case 75: {
                    byte flags = 0;
                    if (AppResources.commandCode(getUrl()) != -1) {
                        flags = lcFor.dataIn.readByte();
                    }
                    boolean large = fitImage(lcFor.height, lcFor.width);
                    out.write(75);
                    out.writeShort(lcFor.width);
                    out.writeShort(lcFor.height);
                    out.writeShort(lcFor.size);
                    boolean first = lineWidth == 0 && linkDepth < 0;
                    setLineHeight((short) lcFor.height);
                    // Built-in images add a 4 px gap, except the first on a line. Example: a 12 px
                    // icon mid-line adds 16.
                    lineWidth += lcFor.width + 4 + (first ? -4 : 0);
                    out.write((large ? 1 : 0) | (first ? 2 : 0) | flags);
                    if (large) {
                        newLine();
                    }
                    break;
                }
                case 76:
                case 80:
                case 87:
                case 90:
                case 94:
                case 109: {
                    // Opens a link: its item number is pushed on linkStack so tag 69 can close it.
                    linkDepth++;
                    if (linkDepth >= 0 && linkDepth < linkStack.length) {
                        linkStack[linkDepth] = selectableCount;
                    }
                    addItemOffset(itemsBuffer.size());
                    out.write(lcFor.tag);
                    int length;
                    // The URL in charScratch is written as UTF-8 after a two-byte length, the
                    // layout getLinkUrl reads back.
                    AppResources.writeShort((short) (length = AppResources.encodeUtf8(lcFor.charScratch, 0, lcFor.charCount,
                            wordBuffer, 2, false)), wordBuffer, 0);
                    out.write(wordBuffer, 0, length + 2);
                    break;
                }
                case 77:
                    screen.handleCommand(1, lcFor.name, lcFor.label);
                    break;
                case 81:
                    out.write(81);
                    break;
                case 82:
                    // Tag 82 gets its own 3 px line holding a four-byte value.
                    newLine();
                    out.write(82);
                    out.writeInt(lcFor.width);
                    lineWidth++;
                    setLineHeight(3);
                    newLine();
                    break;
                case 83:
                    // Defines a page font in the next slot and selects it; writeChars writes the
                    // select tag lazily.
                    setFont(lcFor.fontFlags, lcFor.fontColor, nextFontIndex);
                    currentFont = nextFontIndex;
                    fontWritten = false;
                    nextFontIndex++;
                    break;
                case 84:
                    writeChars(lcFor.tag, lcFor.charScratch, 0, lcFor.charCount, true, wrap);
                    break;
                case 86:
                    // Tag 86 is a 5 px spacer line; the extra pixel of width keeps newLine from
                    // treating the line as empty.
                    newLine();
                    lineWidth++;
                    setLineHeight(5);
                    newLine();
                    break;
                case 88: {
                    byte[] bytes = new byte[lcFor.size];
                    lcFor.dataIn.readFully(bytes);
                    backgroundBytes = bytes;
                    break;
                }
                case 89:
                case 121:
                    // Selects a font by slot; slots outside the table are ignored.
                    if (lcFor.size >= 0 && lcFor.size < fonts.length) {
                        currentFont = lcFor.size;
                        fontWritten = false;
                    }
                    break;
                case 102:
                    writeForm(false);
                    break;
                case 107: {
                    int index = lcFor.width;
                    String value = lcFor.name;
                    // Stores a server-sent setting string if it changed; strings 0 and 1 are saved
                    // at once.
                    if (index < 0 || index >= AppResources.settingStrings.length) {
                        break;
                    }
                    if (AppResources.settingStrings[index] != null && AppResources.settingStrings[index].equals(value)) {
                        break;
                    }
                    AppResources.settingStrings[index] = value;
                    if (index < 2) {
                        AppResources.saveSettings();
                    }
                    break;
                }
                case 111:
                    // Adds an option to the control created last, if there is one.
                    if (pageItemCount > 0 && pageItemCount <= pageItems.length && pageItems[pageItemCount - 1] != null) {
                        pageItems[pageItemCount - 1].addValue(lcFor.name, lcFor.label, lcFor.selected);
                    }
                    break;
                case 112:
                    formFlags = 65536;
                    formElement = true;
                    break;
                case 118:
                    lineWidth++;
                    setLineHeight(1);
                    newLine();
                    break;
                case 120:
                    // Text field type 0 to 3 becomes form flags 0, 2, 3 or 4.
                    switch (lcFor.width) {
                        case 0:
                            formFlags = 0;
                            break;
                        case 1:
                            formFlags = 2;
                            break;
                        case 2:
                            formFlags = 3;
                            break;
                        case 3:
                            formFlags = 4;
                            break;
                        default:
                            break;
                    }
                    formElement = true;
                    break;
                case 122:
                    lineWidth += lcFor.width;
                    writeSpace(lcFor.width);
                    break;
                case 123:
                    // A header that follows the end of the current group starts on a new line.
                    // Room for a count like " [mmmm]" is reserved in font slot 1.
                    if (currentGroup >= 0 && currentLine == groupEnd[currentGroup]) {
                        if (lineWidth < 1) {
                            lineWidth = 1;
                        }
                        newLine();
                    }
                    lineWidth += AppResources.measureChars(fonts[fontOffset + 1], " [mmmm]".toCharArray(), 0, 7, altFlag);
                    openGroup = true;
                    break;
                default:
                    // Any other tag is copied unchanged.
                    out.write(lcFor.tag);
                    break;
            }
            if (openGroup) {
                // With no group slot left, the element is dropped.
                if (currentGroup + 1 >= groupStart.length || currentGroup + 1 >= groupEnd.length
                        || currentGroup + 1 >= visibility.length || currentGroup + 1 >= groupHidden.length) {
                    AppResources.lastElement = lcFor.tag;
                    return;
                }
                currentGroup++;
                groupStart[currentGroup] = currentLine;
                groupEnd[currentGroup] = Integer.MAX_VALUE;
                // A tag-123 group starts expanded, and so does group 1 on page 77; every other
                // group starts collapsed.
                groupHidden[currentGroup] = visibility[currentGroup] = lcFor.tag == 123
                        || AppResources.commandCode(getUrl()) == 77 && currentGroup == 1;
                collapsibleGroup = lcFor.tag == 123;
                inLineGroup = true;
                if (lcFor.tag == 40) {
                    groupItemCount = 0;
                }
                // Six pixels of indent for the group's lines.
                lineWidth += 6;
            } else if (formElement) {
                if (lcFor.tag == 85 && !AppResources.uploadEnabled) {
                    return;
                }
                // Text fields, selects and uploads start a new line unless the previous element
                // was 62 or 60.
                if ((lcFor.tag == 120 || lcFor.tag == 115 || lcFor.tag == 85) && AppResources.lastElement != 62
                        && AppResources.lastElement != 60) {
                    newLine();
                }
                // The label width is added when it fits on the line; otherwise the line is broken
                // first.
                if ((lcFor.tag == 120 || lcFor.tag == 117) && AppResources.lastElement != 62) {
                    Font font;
                    int labelWidth = (font = AppResources.boldFont) != null && lcFor.label != null
                            ? font.stringWidth(lcFor.label) : 0;
                    if (lineWidth + labelWidth <= maxWidth) {
                        lineWidth += labelWidth;
                    } else {
                        newLine();
                    }
                }
                // After tag 62 with more than half the width left, the control gets the rest of
                // the line, otherwise the full width. Example: maxWidth 200 and lineWidth 60 give
                // 140.
                int remaining = maxWidth - lineWidth;
                int available = AppResources.lastElement == 62 && remaining > maxWidth >> 1 ? remaining : maxWidth;
                PageItem item;
                if (lcFor.tag != 99 && lcFor.tag != 114) {
                    if (lcFor.tag == 115) {
                        item = new PageItem(lcFor.tag, lcFor.name, lcFor.label, formAction, formCount, available,
                                lcFor.selected, lcFor.width);
                    } else {
                        item = new PageItem(lcFor.tag, lcFor.name, lcFor.label, formAction, formCount, available,
                                formFlags);
                    }
                } else {
                    item = new PageItem(lcFor.tag, lcFor.name, lcFor.label, formAction, lcFor.selected, formCount,
                            available, (short) lcFor.width);
                }
                item.readOnly = lcFor.readOnly;
                // A control that does not fit after other content moves to a new line.
                if (lineWidth + item.getItemWidth(false) > maxWidth && lineWidth > 0) {
                    newLine();
                }
                if (lcFor.tag == 105) {
                    activeItem = item;
                }
                // Hidden fields (104) are not selectable and get no item entry.
                if (item.type != 104) {
                    item.selectedIndex = selectableCount;
                    addItemOffset(itemsBuffer.size());
                }
                if (this.pageItemCount >= pageItems.length) {
                    PageItem[] grown = new PageItem[pageItems.length + 10];
                    System.arraycopy(pageItems, 0, grown, 0, pageItems.length);
                    pageItems = grown;
                }
                pageItems[this.pageItemCount] = item;
                item.index = this.pageItemCount;
                // The buffer holds only the tag and the control's index into pageItems.
                out.write(lcFor.tag);
                out.writeShort(this.pageItemCount);
                this.pageItemCount++;
                setLineHeight(item.getItemHeight());
                lineWidth += item.getItemWidth(false);
                // Text fields take a line of their own unless the page is in inline mode.
                if (lcFor.tag == 120 && !inlineMode) {
                    newLine();
                }
                if (item.type != 104) {
                    itemLastLines[lastItem] = currentLine;
                    itemEnds[lastItem] = itemsBuffer.size();
                }
                if (lcFor.tag != 104) {
                    lineHasContent = true;
                }
            }
            // Kept for the next element's line-break and width decisions.
            AppResources.lastElement = lcFor.tag;
        }
    }

    /**
     * Fills slot index. It uses the proportional face (64) at the configured size. Flag 2 makes
     * the font bold unless bold is off; flag 0x10 centres the text and 0x20 aligns it right. The
     * colour is stored in fontSizes.
     */
    private void setFont(int flags, int rgb, int index) {
        fontSizes[index] = rgb;
        int style = 0;
        if ((flags & 2) != 0 && !AppResources.noBold) {
            style |= 1;
        }
        fontStyles[index] = 0;
        if ((flags & 0x10) != 0) {
            fontStyles[index] = 1;
        } else if ((flags & 0x20) != 0) {
            fontStyles[index] = 2;
        }
        fonts[index] = Font.getFont(64, style, AppResources.fontSize);
    }

    /**
     * Expands or collapses the group containing line and shifts the line positions to match.
     * Example: lines of 10 px with group 1 to 2: collapsing turns 10, 20, 30, 40, 50 into 10, 10,
     * 10, 20, 30.
     */
    public final void setVisible(int line, boolean show) {
        int group;
        if ((group = groupIndexOf(line)) == -1) {
            return;
        }
        if (visibility[group] == show) {
            return;
        }
        visibility[group] = show;
        int end = groupEnd[group];
        int delta = 0;
        // Heights within the group are summed into delta, and every later line is moved by the
        // final delta.
        for (int i = groupStart[group]; i <= currentLine; i++) {
            if (i <= end) {
                delta += show ? itemHeights[i] : -itemHeights[i];
            }
            itemYPositions[i] += delta;
        }
        totalHeight = itemYPositions[currentLine];
        // After collapsing, if what lies below the top visible line is shorter than one column,
        // the view scrolls to show the end, or to 0 when the whole page fits; scrollX holds a
        // negative offset.
        if (!show) {
            int top = findItemAtY(response.scrollX);
            int below;
            if ((below = itemYPositions[currentLine] - itemYPositions[top]) < response.columnWidth) {
                if (totalHeight > response.columnWidth) {
                    response.scrollX = response.columnWidth - totalHeight;
                } else {
                    response.scrollX = 0;
                }
            }
        }
        ((Canvas) screen).repaint();
    }

    /**
     * URL of the link whose tag sits at offset, or null when no link tag starts there. It reads
     * the two-byte length at offset + 1 and the UTF-8 bytes from offset + 3.
     */
    public final String getLinkUrl(int offset) {
        if (pageData != null && offset >= 0 && offset < pageData.length && (pageData[offset] == 76
                || pageData[offset] == 87 || pageData[offset] == 94 || pageData[offset] == 80
                || pageData[offset] == 109 || pageData[offset] == 90)) {
            int length = AppResources.readShort(pageData, offset + 1);
            String url;
            // Own chars: the painter decodes the page's texts into charBuffer without the lock.
            char[] chars = new char[length];
            synchronized (AppResources.charBuffer) {
                int count = AppResources.decodeUtf8(pageData, offset + 3, length, chars, 0);
                url = new String(chars, 0, count);
            }
            return url;
        }
        return null;
    }

    /**
     * Decodes every image of the page through loadRecordImage.
     */
    public final void loadAllImages() {
        for (int i = 0; i < imageCount; i++) {
            loadRecordImage(i);
        }
    }

    /**
     * Item whose recorded start equals offset, found by binary search over the ascending item
     * starts; -1 when no item starts exactly there.
     */
    public final int findItemForLabel(int offset) {
        if (pageData != null && offset >= 0 && offset <= pageData.length) {
            int[] starts = this.itemStarts;
            int high = this.selectableCount;
            int low = -1;
            while (high - low > 1) {
                int mid = high + low >>> 1;
                if (starts[mid] > offset) {
                    high = mid;
                    continue;
                }
                low = mid;
            }
            if (low != -1 && starts[low] == offset) {
                return low;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the first matching group in opening order, so an outer group is found before the
     * groups nested in it.
     */
    private int groupIndexOf(int line) {
        for (int i = 0; i <= currentGroup; i++) {
            if (line >= groupStart[i] && line <= groupEnd[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Image for a number written in the buffer. Numbers from 32764 are frame images, from 32664
     * cached icons, and lower ones images of this page, decoded on demand from pageData. Decoding
     * is retried after releasing pages and again after clearing the screen's images; out of memory
     * trims the cache and returns null.
     */
    public final Image loadRecordImage(int index) {
        lastImageIndex = index;
        if (index >= 32764) {
            return AppResources.frameImages[index - 32764];
        }
        if (index >= 32664) {
            String key = AppResources.iconKeys[index - 32664];
            return (Image) AppResources.imageCache.get(key);
        }
        if (index >= 0 && index < imageCapacity) {
            if (images == null) {
                images = new Image[imageCapacity];
            }
            if (images[index] != null) {
                return images[index];
            }
            try {
                // The data begins after the 8-byte image header, the two-byte name length, the
                // name and the four-byte size. Example: with an empty name, the data starts 14
                // bytes past the tag.
                int nameLength = AppResources.readShort(pageData, imageOffsets[index] + 1 + 7);
                int lengthPos = this.imageOffsets[index] + 1 + 7 + 2 + nameLength;
                int length = AppResources.readInt(pageData, lengthPos);
                int start;
                if ((start = this.imageOffsets[index] + 1 + 7 + 2 + nameLength + 4) < 0 || length < 1
                        || start + length >= pageData.length) {
                    return null;
                }
                images[index] = DelayedTask.createImage(pageData, start, length);
                if (images[index] == null || images[index].getHeight() == 0) {
                    screen.releasePages(null, true);
                    images = new Image[imageCapacity];
                    System.gc();
                    images[index] = DelayedTask.createImage(pageData, start, length);
                    if (images[index] == null || images[index].getHeight() == 0) {
                        screen.clearImages();
                        images[index] = DelayedTask.createImage(pageData, start, length);
                    }
                }
            } catch (Throwable error) {
                if (error instanceof OutOfMemoryError) {
                    trimCache();
                    screen.releasePages(this, true);
                    screen.releaseMemory(5);
                }
                return null;
            }
            return images[index];
        }
        return null;
    }

    /**
     * Closes the current line: it updates the widest width, adds line spacing, sets the x offset
     * from alignment and group indent, and starts the next line with its recorded offset. It also
     * restates the font and the colour at the line's start. An empty line (width 0) is not closed.
     */
    private void newLine() throws IOException {
        if (lineWidth == 0) {
            return;
        }
        int indent = 0;
        int nextIndent = 0;
        int start = currentGroup >= 0 ? groupStart[currentGroup] : Integer.MAX_VALUE;
        int end = currentGroup >= 0 ? groupEnd[currentGroup] : -1;
        // Lines after a group's first line, up to its end, are indented 6 px.
        if (currentLine > start && currentLine <= end && start != end) {
            indent = 6;
            nextIndent = 6;
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        fontWritten = false;
        itemHeights[currentLine] += lineSpacing;
        if (!inLineGroup || currentLine > start) {
            switch (alignMode) {
                case 0:
                    lineXOffsets[currentLine] = indent;
                    break;
                case 1:
                    // Centring uses the space left after the indent. Example: maxWidth 200, width
                    // 120 and indent 6 give (74 >> 1) + 6 = 43.
                    lineXOffsets[currentLine] = (short) (maxWidth - lineWidth - indent >> 1) + indent;
                    break;
                case 2:
                    lineXOffsets[currentLine] = (short) (maxWidth - lineWidth);
                    break;
                default:
                    break;
            }
        }
        lineIndent = nextIndent;
        lineWidth = lineIndent;
        if (currentGroup > 0 && currentLine == groupStart[currentGroup] && collapsibleGroup) {
            // A collapsible group's first line makes the enclosing group's first line exactly as
            // tall as itself.
            itemHeights[groupStart[currentGroup - 1]] += itemHeights[currentLine] - itemHeights[groupStart[currentGroup - 1]];
        }
        currentLine++;
        dataOffsets[currentLine] = itemsBuffer.size();
        if (lineHasContent) {
            groupItemCount++;
        }
        lineHasContent = false;
        lineClipped = false;
        writePendingFont();
        if (out != null) {
            out.write(68);
            out.writeInt(textColor);
        }
    }

    /**
     * Lays out count chars of one text run. Words are measured one by one and the run is cut where
     * the line is full; a word wider than any line is split. The fitted part is written as tag,
     * width, byte count and UTF-8 bytes, and the rest recurses onto the next line. The first line
     * of a collapsible group is clipped instead.
     */
    private void writeChars(int tag, char[] chars, int start, int count, boolean flushFont, boolean wrap)
            throws IOException {
        // The header line of a collapsible group is clipped instead of wrapped.
        boolean clip = collapsibleGroup && inLineGroup && currentLine == groupStart[currentGroup];
        if (lineClipped) {
            return;
        }
        // A space at the start of a line is dropped.
        if (lineWidth == lineIndent && chars[start] == ' ') {
            start++;
            count--;
        }
        int width = -lineWidth;
        int fitted;
        if (wrap) {
            int total = count;
            int pos = start;
            int left = total;
            if (lineWidth < maxWidth) {
                fitted = total;
                while (left > 0) {
                    int word;
                    // A word carries its leading space and ends after a hyphen, so hyphenated
                    // words can break there.
                    for (word = chars[pos] == ' ' ? 1 : 0; word < left && chars[pos + word] != ' '; word++) {
                        if (chars[pos + word] == '-') {
                            word++;
                            break;
                        }
                    }
                    int wordWidth = measureText(chars, pos, word);
                    lineWidth += wordWidth;
                    if (lineWidth > maxWidth) {
                        if (lineIndent + wordWidth > maxWidth) {
                            // The word does not fit on any line: split it.
                            lineWidth -= wordWidth;
                            // The split point is first estimated in proportion to the width, then
                            // moved up and down until it fits. Example: maxWidth 100 and a 30-char
                            // word 150 px wide start at 30 * 66 / 100 = 19 chars.
                            int split = word * (maxWidth * 100 / wordWidth) / 100;
                            int splitWidth = measureText(chars, pos, split);
                            while (lineWidth + splitWidth < maxWidth) {
                                splitWidth += measureText(chars, pos + split, 1);
                                split++;
                            }
                            for (; lineWidth + splitWidth > maxWidth; splitWidth -= measureText(chars, pos + split, 1)) {
                                split--;
                            }
                            lineWidth += splitWidth;
                            fitted = total - left + split;
                            break;
                        }
                        lineWidth -= wordWidth;
                        fitted = total - left;
                        break;
                    }
                    left -= word;
                    pos += word;
                }
            } else {
                fitted = 0;
            }
        } else {
            fitted = count;
            width = measureText(chars, start, count);
            lineWidth += width;
        }
        if (fitted > 0) {
            lineHasContent = true;
        }
        int lineEnd = width + lineWidth;
        // Nothing fitted: a clipped group header stops here, any other run moves to a new line and
        // tries again.
        if (fitted == 0) {
            if (clip) {
                lineClipped = true;
                return;
            }
            newLine();
        } else {
            if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
                // The line becomes as tall as the font, and its alignment follows that font.
                setLineHeight(AppResources.getFontHeight(fonts[currentFont], altFlag));
                alignMode = fontStyles[currentFont];
            }
            if (flushFont) {
                writePendingFont();
            }
            out.write(tag);
            int byteCount = AppResources.encodeUtf8(chars, start, fitted, wordBuffer, 4, false);
            int textWidth;
            AppResources.writeShort((short) (textWidth = measureText(chars, start, fitted)), wordBuffer, 0);
            AppResources.writeShort((short) byteCount, wordBuffer, 2);
            out.write(wordBuffer, 0, byteCount + 4);
            start += fitted;
        }
        if (fitted < count && !clip) {
            writeChars(tag, chars, start, count - fitted, false, wrap);
        }
    }

    /**
     * Appends key as one character, then '=', the value and a NUL; null or empty values are
     * skipped. Example: key 120 with value 1 adds four characters.
     */
    private void addHeader(int key, String value) {
        if (value != null && value.length() != 0) {
            if (pendingBuffer == null) {
                pendingBuffer = new StringBuffer();
            }
            pendingBuffer.append((char) key).append('=').append(value).append('\0');
        }
    }

    /**
     * Sends a system property under key, only when it has a non-empty value.
     */
    private void addPropertyHeader(int key, String property) {
        if (property == null) {
            return;
        }
        String value;
        if ((value = AppResources.getSystemProperty(property)) != null && value.length() != 0) {
            addHeader(key, value);
        }
    }

    /**
     * A line is as tall as the tallest element placed on it.
     */
    private void setLineHeight(int height) {
        itemHeights[currentLine] = Math.max(itemHeights[currentLine], (short) height);
    }

    public final int findItemAtY(int y) {
        int target = Math.abs(y);
        int top = 0;
        for (int line = 0; line <= currentLine; line++) {
            int bottom = itemYPositions[line];
            if (target >= top && target <= bottom) {
                return line;
            }
            top = bottom;
        }
        return -1;
    }

    /**
     * Start of the first item after offset on a visible line; with wrapAround, a miss searches
     * again from offset 0.
     */
    public final int findNextVisibleItem(int offset, boolean wrapAround) {
        if (itemEnds == null) {
            return -1;
        }
        for (int i = 0; i < selectableCount; i++) {
            int itemOffset;
            if ((itemOffset = itemStarts[i]) > offset && isVisible(lineAtOffset(itemOffset))) {
                return itemOffset;
            }
        }
        if (wrapAround) {
            return findNextVisibleItem(0, false);
        }
        return -1;
    }

    /**
     * Start of the last item before offset on a visible line; with wrapAround, a miss searches
     * back from the end of the page.
     */
    public final int findPrevVisibleItem(int offset, boolean wrapAround) {
        for (int i = selectableCount - 1; i >= 0; i--) {
            int itemOffset;
            if ((itemOffset = itemStarts[i]) < offset && isVisible(lineAtOffset(itemOffset))) {
                return itemOffset;
            }
        }
        if (wrapAround && pageData != null) {
            return findPrevVisibleItem(pageData.length, false);
        }
        return -1;
    }

    /**
     * Byte at offset in the published page, or -1 outside it.
     */
    public final int getByteAt(int offset) {
        if (pageData != null && offset >= 0 && offset < pageData.length) {
            return pageData[offset];
        }
        return -1;
    }

    public final int lineAtOffset(int offset) {
        int low = 0;
        int high = this.currentLine;
        while (high - low > 1) {
            int mid = high + low >>> 1;
            if (dataOffsets[mid] < offset) {
                low = mid;
                continue;
            }
            high = mid;
        }
        if (dataOffsets[high] < offset) {
            return high;
        }
        return low;
    }

    /**
     * Reads a list from record store storeName, or from resource resource when fromStore is false.
     * History records (h1) get 14 slots with a string in slot 3; eurls records are plain strings;
     * others get a flag Byte. Store records begin with the index byte saveRecords wrote. An I/O
     * error returns what was read so far; an empty store returns null.
     */
    public static Vector loadRecords(boolean fromStore, String storeName, int resource) {
        Vector vector = null;
        DataInputStream dataStream = null;
        boolean history = false;
        Vector records = null;
        try {
            int count;
            if (fromStore) {
                count = (records = AppResources.readRecords(storeName)).size();
                if (count == 0) {
                    return null;
                }
                history = storeName.equals("h1");
            } else {
                count = (dataStream = AppResources.openResource(resource)).readUnsignedByte();
            }
            vector = new Vector<>(count);
            for (int i = 0; i < count; i++) {
                if (fromStore) {
                    dataStream = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                }
                if (fromStore && storeName.equals("eurls")) {
                    vector.addElement(dataStream.readUTF());
                } else {
                    if (fromStore) {
                        dataStream.read();
                    }
                    Object[] record;
                    (record = new Object[history ? 14 : 4])[0] = dataStream.readUTF();
                    record[1] = dataStream.readUTF();
                    byte[] data = new byte[dataStream.readShort()];
                    dataStream.readFully(data);
                    record[2] = data;
                    if (history) {
                        record[3] = dataStream.readUTF();
                    } else {
                        record[3] = new Byte(dataStream.readByte());
                    }
                    // Two built-in entries are kept only when their feature is on, and they get
                    // their titles in the current language.
                    if (record[0].equals("o:X")) {
                        if (AppResources.messagingEnabled) {
                            record[1] = AppResources.getString(102);
                            vector.addElement(record);
                        }
                    } else if (record[0].equals("o:u")) {
                        if (AppResources.uploadEnabled) {
                            record[1] = AppResources.getString(146);
                            vector.addElement(record);
                        }
                    } else {
                        vector.addElement(record);
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            AppResources.closeQuietly(dataStream);
        }
        return vector;
    }

    /**
     * Loads the bookmarks. On first use, the built-in list is taken and a start entry with flag 2
     * is put first. Otherwise built-in entries with command URLs missing from the stored list are
     * added once, and the list is saved. Search engines come from the store, or from the built-in
     * list when none are stored.
     */
    public static void loadBookmarks() {
        AppResources.pendingList = loadRecords(true, "b1", 0);
        if (AppResources.pendingList == null) {
            AppResources.pendingList = loadRecords(false, null, 66);
            Object[] start;
            (start = new Object[4])[0] = new StringBuffer().append("feed:start//").append(System.currentTimeMillis())
                    .toString();
            start[1] = AppResources.getString(35);
            start[2] = AppResources.loadResourceBytes(9);
            start[3] = new Byte((byte) 2);
            AppResources.pendingList.insertElementAt(start, 0);
        } else if (!AppResources.bookmarksMerged) {
            // Add built-in bookmarks that the stored list does not have yet.
            Vector defaults = loadRecords(false, null, 66);
            for (int i = 0; i < defaults.size(); i++) {
                Object[] item;
                if (AppResources.commandCode((String) (item = (Object[]) defaults.elementAt(i))[0]) != -1) {
                    boolean found = false;
                    for (int j = 0; j < AppResources.pendingList.size(); j++) {
                        if (((Object[]) AppResources.pendingList.elementAt(j))[0].equals(item[0])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        AppResources.pendingList.addElement(item);
                    }
                }
            }
            BrowserScreen.saveBookmarks();
        }
        AppResources.bookmarksMerged = true;
        AppResources.searchEngines = loadRecords(true, "se", 0);
        if (AppResources.searchEngines == null) {
            AppResources.searchEngines = loadRecords(false, null, 67);
        }
    }

    /**
     * Writes every element of vector as one record: a string for eurls, otherwise the index byte,
     * URL, title (URL if null), icon with length, and slot 3 as string, byte or empty string. A
     * failed write or an I/O error purges caches and retries once. Returns whether the last write
     * succeeded.
     */
    public static boolean saveRecords(String storeName, Vector vector) {
        boolean saved = false;
        if (storeName != null && vector != null) {
            boolean retry = false;
            Vector data = new Vector<>(vector.size());
            for (int attempt = 0; retry ? attempt < 2 : attempt < 1; attempt++) {
                int i = 0;
                data.removeAllElements();
                try {
                    for (; i < vector.size(); i++) {
                        ByteBuffer buffer = new ByteBuffer();
                        DataOutputStream stream = new DataOutputStream(buffer);
                        if (storeName.equals("eurls")) {
                            stream.writeUTF((String) vector.elementAt(i));
                        } else {
                            Object[] record = (Object[]) vector.elementAt(i);
                            stream.write(i);
                            stream.writeUTF((String) record[0]);
                            stream.writeUTF((String) record[1] != null ? (String) record[1] : (String) record[0]);
                            byte[] icon;
                            if ((icon = (byte[]) record[2]) == null) {
                                stream.writeShort(0);
                            } else {
                                stream.writeShort(icon.length);
                                stream.write(icon);
                            }
                            if (record[3] == null) {
                                stream.writeUTF("");
                            } else if (record[3] instanceof String) {
                                stream.writeUTF((String) record[3]);
                            } else {
                                stream.writeByte(((Byte) record[3]).byteValue());
                            }
                        }
                        data.addElement(buffer.getBuffer());
                    }
                    if (!(saved = AppResources.writeRecords(storeName, null, data))) {
                        retry = true;
                        AppResources.screen.purgeCaches(1);
                    }
                } catch (IOException e) {
                    retry = true;
                }
            }
            return saved;
        }
        return saved;
    }

    /**
     * Rethrows any throwable through an unchecked generic cast, so checked ones pass without being
     * declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
