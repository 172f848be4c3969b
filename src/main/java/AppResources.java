/*
 * Holds the application's global state in static fields, sets their defaults in a static
 * initializer, and keeps a stored settings record named "s". saveSettings serializes the settings
 * into one version-9 binary record, and loadSettings reads the same fields back in exactly the
 * same order, so the two methods must always change together. A block of digest and key material
 * is written and read only when encryptionEnabled is set. Digest updates go through the shared
 * keyDigest instance, which the static initializer creates before any method can run. The
 * remaining methods probe image support, build two optional font caches, resize or crop images
 * through RGB arrays, and wrap platform calls for system and application properties.
 *
 * Static helpers for the rest of the app: locale-aware string loading and image loading from
 * bundled resource files split into indexed sections, persistence in MIDP record stores, UTF-8 and
 * percent encoding, big-endian byte access, and a heap-size probe. Resource readers pick a file
 * from bit 6 of a section index, and readSectionLength positions the stream at that section.
 * Loaded strings, language lists, config flags and the memory estimate live in public static
 * fields that other screens read directly. getString loads the string table lazily on first use,
 * so currentLanguage and languageCode must be set before it runs.
 *
 * Turns key presses into focus movement, scrolling and link or form actions on a laid-out page,
 * alongside a large set of static fields shared across the application. handleKey is the entry
 * point. While the screen is busy, it first offers digit, star and hash shortcuts. Otherwise, keys
 * 1 and 6 go through moveFocus, which asks findLinkIndex for the next link and then gives it focus
 * or scrolls. Keys 2 and 5 scroll, and key 8 acts on the focused item according to its kind byte.
 * Most methods share leading (the focused item's offset, -1 for none), scrollX (0 at the top,
 * negative further down) and columnWidth, the height of the visible area.
 *
 * Handles request events for one page panel, scrolls its content and paints the visible items, a
 * scroll bar, group brackets and a selection overlay. onRequest acts on the request's kind: it
 * switches in the current request, or resizes and places the panel from the request's content size
 * and URL command code, then asks screen to lay out and repaint. The panel's rectangle is
 * leftPadding and dragStart for its origin, colCount for its width and columnWidth for its height.
 * scrollX is the content offset, kept between columnWidth minus contentHeight and 0. paint saves
 * the thumb geometry in thumbHeight and thumbOffset, and scrollBy later reads them to decide whether
 * the focused row is dropped.
 *
 * Holds app-wide state in static fields, and gives each instance two jobs: painting one line of a
 * parsed page, and computing a SHA-256 digest. drawTokens walks a line's token bytes in pg.pageData
 * and draws text, images, placeholder frames, rules and embedded items. As it goes it records tap
 * regions through recordClick and keeps a stack of span offsets in lineOffsets. Hashing runs
 * resetDigest, then updateDigest any number of times, then finishDigest, which writes 32 bytes and
 * resets; compressBlock runs whenever 16 words are buffered. The two jobs share fields:
 * lineOffsets is both the span stack and the message schedule, and contentWidth, leftPadding,
 * rightPadding, columnWidth, frameW and frameH hold hash state words, so hashing on an instance
 * changes its layout values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static fields carry application-wide settings and flags, while instance fields describe one
 * object; the class also creates instances of itself for keyDigest, scratchState and the two
 * font caches.
 *
 * Instance fields describe one page view, while the static fields hold settings and state that
 * every view and the screen read and write.
 *
 * Scrollable page panel: reacts to request events, scrolls and paints the page items.
 */
public final class AppResources
{
    public static long startTime;
    public static String currentUrl;
    public static Hashtable resourceTable;
    /**
     * Saved by saveSettings and restored by loadSettings, but only inside the encryptionEnabled
     * block.
     */
    public static long keySeed;
    public static BrowserScreen screen;
    public static long lastRequestTime;
    public long createdTime;
    public long updatedTime;
    public static Object stateLock;
    public static DataOutputStream logStream;
    public static BufferOutputStream sharedBuffer;
    /**
     * When false, the RGB path of cropImage clears the alpha byte of every pixel that is not fully
     * opaque.
     */
    public static boolean fullAlphaSupported;
    public static int[] colorTable;
    public static Object imageLock;
    /**
     * Saved as a short word count followed by four bytes per word; it starts empty, so a fresh
     * save writes a zero count.
     */
    private static int[] colorTable2;
    public static Object[] slotObjects;
    public static boolean proxyEnabled;
    public static long lastFlushTime;
    /**
     * Name of the server theme stored in record protocolState of store "b" (tag 'n'), with its
     * version in cacheVersion; saved with the settings.
     */
    public static String themeName;
    public int[] itemOffsets;
    public static Graphics graphics;
    public static int pollInterval;
    /**
     * The default search engine: index into searchEngines, -2 while none is chosen.
     */
    public static int selectedIndex;
    public static int[] sizeTable;
    public static int retryDelay;
    public int itemCount;
    public static int lastChunk;
    /**
     * Record ids in store "b" of the small (lastIndex) and large (depth) logo, and of the theme
     * (protocolState); -1 when none is stored.
     */
    public static int lastIndex;
    public static int pageWidth;
    public static int focusIndex;
    public static int pendingIndex;
    public static int depth;
    public static int margin;
    public static String[] connectionTypes;
    public static String[] serverUrls;
    /**
     * When true, cropImage passes the region and transform straight to Image.createImage and skips
     * the RGB copy.
     */
    public static boolean nativeRegionSupported;
    public static boolean soundEnabled;
    public static boolean touchSupported;
    public static boolean debugMode;
    public static boolean sessionActive;
    public static boolean pauseRequested;
    public static int keyCode;
    public static boolean initialized;
    public static boolean ackPending;
    public static String[] menuLabels;
    public static byte[] responseData;
    public static String[] historyUrls;
    public static boolean loading;
    public static boolean cancelled;
    public static boolean redrawNeeded;
    public static int colorDepth;
    public static boolean landscape;
    public static boolean fullRedraw;
    public static boolean keyRepeat;
    public static boolean scrolling;
    public boolean dragging;
    public static int blockSize;
    public static int protocolState;
    public static boolean smallScreen;
    public static boolean largeScreen;
    public static boolean hasPointer;
    public static boolean hasKeypad;
    public static boolean softKeysSwapped;
    public static boolean useCanvasFullScreen;
    public static boolean repaintOnShow;
    public static boolean serviceRepaints;
    public static boolean useThreads;
    public static boolean lowMemory;
    public static boolean compactLayout;
    public static boolean showStatusBar;
    public static boolean showScrollBar;
    public static boolean showTitle;
    public static boolean rightToLeft;
    public static boolean useSystemFont;
    public static boolean boldLinks;
    public static boolean underlineLinks;
    public static boolean highlightFocus;
    public static boolean wrapText;
    /**
     * Set by probeImageSupport: true only when stock image 8 loads and is exactly one pixel wide.
     */
    public static boolean imageProbed;
    public static boolean cacheImages;
    public static boolean showImages;
    public static boolean animateLoading;
    public static boolean vibrateOnLoad;
    public static boolean useBacklight;
    public static boolean autoRotate;
    public static boolean probeDisabled;
    public static boolean saveSession;
    /**
     * When set, a single press of key 2 or 5 scrolls a page with scrollPage, while held or
     * unpinned presses go through scrollBy.
     */
    public static boolean pinned;
    public static boolean mobileView;
    public static boolean fullScreen;
    public static boolean trusted;
    public static boolean textOnly;
    public static int[] keyMap;
    /**
     * Created lazily by initFontCaches with the argument false; alternateCache is built the same
     * way with true.
     */
    public static AppResources normalCache;
    public static AppResources alternateCache;
    public static Image splashImage;
    public static String defaultProxyUrl;
    public String title;
    public AppResources next;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean inputActive;
    public static int scrollOffset;
    public static int savedScrollX;
    public static int savedScrollY;
    public static String statusMessage;
    public static int encoding;
    public static int cacheVersion;
    public static boolean bookmarksOn;
    public static boolean firstStart;
    public static boolean keyboardEnabled;
    public static boolean privacyMode;
    /**
     * Slot 1 receives the first string of the settings record, or a 64-character string from an
     * older layout, and slot 0 receives the second transport string; slot 2 is never touched in
     * this class.
     */
    public static final String[] settingStrings;
    public static byte[] cache2;
    public Vector children;
    public static String[] searchNames;
    public static String[] searchUrls;
    public static String homePage;
    /**
     * Decides whether the digest and key block is written and read in the settings record, and
     * whether a failed load calls resetSettings.
     */
    public static boolean encryptionEnabled;
    public static String currentLocale;
    public static boolean reconnectNeeded;
    public static boolean autoDownload;
    public static boolean exitRequested;
    /**
     * Settings page "remember visited pages": visited pages are added to the history.
     */
    public static boolean historyEnabled;
    public static boolean historyChanged;
    public Object[] attachments;
    /**
     * Name of the logo sent to the server (request 'G'), the built-in one until tag 'w' stores one.
     */
    public static String logoName;
    /**
     * Gates initFontCaches; loadSettings forces it to false when fullScreen is set, and an
     * OutOfMemoryError while building the caches also clears it.
     */
    public static boolean fontCacheEnabled;
    /**
     * Written into the settings record; a stored value that differs makes loadSettings stop before
     * reading the remaining fields.
     */
    public static final int clientVersion;
    public static int historyLimit;
    public static int bookmarkLimit;
    public static AppResources currentEntry;
    public static String lastSearch;
    public static boolean reconnecting;
    public static boolean offlineMode;
    public static boolean sslEnabled;
    public static boolean replayed;
    public static AppResources previousPage;
    public static AppResources nextPage;
    public static AppResources startPage;
    /**
     * Filled once by the static initializer from a hex literal; the 256 passed to toIntArray is a
     * byte count, matching how loadSettings passes byte lengths to the same method.
     * Read one entry per round by compressBlock, with rd running from 0 to 63, so it must hold 64
     * constants.
     */
    public static int[] roundConstants;
    public static Vector pendingRequests;
    public byte[] data;
    /**
     * Uses the same stored layout as colorTable2: a short word count, then four bytes for each
     * word.
     */
    private static int[] ivWords;
    public static Vector downloadQueue;
    public int type;
    public static int maxCacheSize;
    public static int screenWidth;
    public static int screenHeight;
    public int contentWidth;
    public static int contentHeight;
    public static int lineHeight;
    public static int scrollStep;
    /**
     * Shared digest state: saveSettings finalizes it into 32 bytes and feeds those bytes back in,
     * while loadSettings and writeByte2 only feed bytes into it.
     */
    public static AppResources keyDigest;
    /**
     * Written into the settings record right after the digest; nothing in this class assigns it.
     */
    private static int nonce;
    public static boolean cipherReady;
    /**
     * Built from 160 hex-decoded bytes.
     */
    public static final int[] serverKey;
    /**
     * Saved with a one-byte length, so its length must stay below 256 for the record to read back
     * in step.
     */
    public static byte[] extraBytes;
    public static char[] textBuffer;
    public char[] chars;
    public static byte[] digestBuffer;
    private static AppResources scratchState;
    private static int instanceCount;
    public static int activeCount;
    public int posX;
    public int posY;
    public int itemWidth;
    public int itemHeight;
    public int offset;
    public int length;
    public int color;
    public int bgColor;
    public int fontStyle;
    public int align;
    public int indent;
    public int lineCount;
    public int firstLine;
    public int lastLine;
    public int maxWidth;
    public int minWidth;
    public int linkIndex;
    public int formIndex;
    public boolean closed;
    public DataInputStream input;
    public InputStream rawInput;
    public boolean eof;
    public boolean compressed;
    public int bytesRead;
    public int bytesTotal;
    public int chunkSize;
    public int chunkIndex;
    public int status;
    public String contentType;
    public String charset;
    public boolean secure;
    public static byte[] sessionData;
    public boolean finished;
    public static boolean networkBusy;
    public static String platformName;
    public static String platformVersion;
    public static int[] paletteColors;
    public static String lastError;
    public byte[] header;
    public byte[] body;
    public byte[] trailer;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static Image[] icons;
    public static int iconSize;
    public static int zoomLevel;
    public Vector links;
    public Vector images;
    public boolean visible;
    public static int modeNone;
    public static int modeText;
    public static int modeImage;
    public static int modeForm;
    public static int modeLink;
    public static int modeTable;
    public static int modeFull;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean expanded;
    public boolean selected;
    public boolean focused;
    public boolean dirty;
    public AppResources parent;
    public static Image[] frameImages;
    public static boolean imagesLoaded;
    public static String searchQuery;
    public static String referrer;
    public static String pendingUrl;
    public static byte[] cookieData;
    /**
     * Scratch space that decodeUtf8 fills for every text token; it must be long enough for the
     * longest decoded run.
     */
    public static char[] charBuffer;
    public static Connection connection;
    public static int[] stats;
    public static int[] counters;
    // Traffic of the about page (108), saved with the settings.
    public static long bytesSent;
    public static long bytesReceived;
    public static int requestCount;
    public static int errorCount;
    public static int redirectCount;
    public static Graphics offscreenGraphics;
    public static boolean keyPressed;
    public static boolean keyReleased;
    public static boolean pointerPressed;
    public static String clipboardText;
    public static String lastInput;
    public static int shortValue;
    public static Font defaultFont;
    public static int[] emptyInts;
    /**
     * The reset in handleKey clears this array at every index of emptyInts, so it must be at
     * least as long as that array.
     */
    public static boolean[] emptyFlags = new boolean[0];
    public static Font boldFont;

    static {
        // Defaults are assigned in the order written here; class initialization finishes before
        // any static method runs, so keyDigest and the tables exist before settings are saved or
        // loaded.
        emptyInts = new int[0];
        frameImages = new Image[3];
        sizeTable = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
        focusIndex = -1;
        slotObjects = new Object[14];
        imageLock = new Object();
        counters = new int[29];
        stats = new int[30];
        maxCacheSize = 2112;
        charBuffer = new char[512];
        pendingUrl = "";
        stateLock = new Object();
        firstStart = true;
        roundConstants = toIntArray(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
                0, 256);
        zoomLevel = 1;
        modeText = 1;
        modeImage = 2;
        modeForm = 3;
        modeFull = 6;
        serverUrls = new String[]{"socket://proxy.example:1080", "socket://203.0.113.9:1080",
                "http://proxy.example:80/proxy.example",
                "http://203.0.113.9:80/proxy.example"};
        connectionTypes = new String[]{"Socket", "HTTP"};
        pollInterval = 400;
        retryDelay = 1000;
        lastIndex = -1;
        depth = -1;
        pendingIndex = -1;
        margin = 8;
        selectedIndex = -2;
        savedScrollX = -1;
        savedScrollY = -1;
        protocolState = -1;
        themeName = "classic3";
        settingStrings = new String[3];
        currentLocale = "";
        blockSize = 256;
        keyboardEnabled = true;
        historyEnabled = true;
        logoName = "yahoo-m";
        proxyEnabled = true;
        // Takes the third entry of serverUrls, so this line must stay after the serverUrls
        // assignment, and the array must keep at least three entries.
        defaultProxyUrl = serverUrls[2];
        lastChunk = -1;
        // substring(4) drops the first four characters "3.1.", leaving "9021", which parses to
        // 9021.
        clientVersion = Integer.parseInt("3.1.9021".substring(4));
        keyDigest = new AppResources(0, 0, 0);
        cipherReady = true;
        extraBytes = new byte[0];
        colorTable2 = new int[0];
        ivWords = new int[0];
        cache2 = new byte[16];
        digestBuffer = new byte[32];
        scratchState = new AppResources(0, 0);
        sharedBuffer = new BufferOutputStream();
        // the "key" system property, when set, replaces the built-in key
        serverKey = toIntArray(hexToBytes(getSystemProperty("key") != null ? getSystemProperty("key")
                : "7428f510161c2459fa5804444d8078ccac175960744a9f88cbacc30ed65f14557a62e2601944a34d8a9bdd5689e4ab7a904b32c61bef12c5aff0e8b805264474adb0c992976789ffad4657739cdce9c2bb4edb5e81c5c002d012e71d6e510b6f415f6240e95203b4f89873deb0abda012672fe88a884e2b8833bec6202621d8f91ae5962d9ea7f8e2a6abac5313527332bb7ddf95f57fd509683c367cfe53e15"),
                0, 160);

        // defaults of the fields shared with PageRequest, PageItem and the page views
        settingStrings[0] = "";
        settingStrings[1] = "";
        settingStrings[2] = "";
        appName = "";
        appIdentifier = "";
        appVendor = "";
        appContact = "";
        appDescription = "";
        startOption = "";
        languageCode = "de";
        currentLanguage = "";
        startPageUrl = formatTag(65);
        defaultLogo = true;
        loadImages = true;
        cacheIcons = true;
        firstRun = true;
        registrationEnabled = true;
        serverStates = new int[serverUrls.length];
        searchEngines = new Vector();
        pendingList = new Vector();
        Object[] start = new Object[4];
        start[3] = new Byte((byte) 0);
        startBookmark = start;
        long heap = Runtime.getRuntime().totalMemory();
        totalMemory = heap;
        reservedMemory = heap - Runtime.getRuntime().freeMemory();
        // key directions and focus modes of the page views
        keyUp = Canvas.UP;
        keyDown = Canvas.DOWN;
        maxDepth = 3;
        blockDepth = 0;
        stateA = 1;
        indentSize = 2;
        focusMarked = 3;
        icons = new Image[4];
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        altFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // default theme: 7-9 menu and highlight, 10-12 focused links, 16-24 scroll bar,
        // 25 image frames, 35-36 alt text
        colors = new int[]{0, 16777215, 255, 8421504, 10066329, 13421772, 15132390, 4157365, 2841246, 2052495,
                13162736, 15784136, 0, 0, 0, 0, 6710886, 16777215, 8421504, 11584734, 9479358, 14737632,
                15395562, 15921906, 16316664, 10066329, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16777184, 0, 0, 0, 0};
    }

    /**
     * Builds the whole settings record in memory and stores it under "s" with writeRecord; the
     * field order here is the format loadSettings expects, beginning with version byte 9.
     */
    public static void saveSettings()
    {
        // Once set to 1, er raises the loop bound from one pass to two.
        int er = 0;

        // a failed write is retried once
        for (int n = 0; er != 0 ? n < 2 : n < 1; n++) {
            // A fresh buffer on each pass means a retry rebuilds the record from the current field
            // values. Trace: the first pass fails, so er becomes 1 and n becomes 1; the bound n <
            // 2 then allows one more pass, and a second failure ends the loop at n = 2.
            BufferOutputStream vos = new BufferOutputStream();
            try {
                DataOutputStream dos;
                dos = new DataOutputStream(vos);
                // Version byte: loadSettings reads this layout only for 9, treats lower values as
                // an older layout, and ignores higher ones.
                dos.writeByte(9);
                dos.writeUTF(settingStrings[1]);
                dos.writeUTF(defaultProxyUrl);
                dos.writeBoolean(highQuality);
                // Fifteen reserved zero bytes; loadSettings skips exactly 15 bytes here.
                dos.write(new byte[15]);
                dos.writeInt(clientVersion);
                dos.writeBoolean(autoDownload);
                dos.writeBoolean(debugMode);
                dos.writeBoolean(pinned);
                dos.writeBoolean(historyEnabled);
                dos.writeBoolean(landscape);
                dos.writeBoolean(loadImages);
                dos.writeBoolean(reconnecting);
                dos.writeInt(timeZoneHours);
                dos.writeInt(timeZoneMinutes);
                dos.writeInt(lastIndex);
                dos.writeInt(depth);
                dos.writeLong(bytesSent);
                dos.writeLong(bytesReceived);
                dos.writeUTF(currentLocale);
                dos.writeUTF(settingStrings[0]);
                dos.writeUTF(logoName == null ? "" : logoName);
                dos.writeInt(lastChunk);
                dos.writeInt(fontSize);
                dos.writeBoolean(fontCacheEnabled);
                dos.writeByte(colorDepth);
                dos.writeInt(selectedIndex);
                dos.writeInt(savedScrollY);
                dos.writeByte(encoding);
                dos.writeInt(protocolState);
                dos.writeUTF(themeName == null ? "" : themeName);
                dos.writeInt(cacheVersion);
                dos.writeByte(BrowserScreen.displayMode);
                dos.writeBoolean(keyboardEnabled);
                // Placeholder value that loadSettings reads and discards.
                dos.writeBoolean(false);
                dos.writeShort(shortValue);
                dos.writeInt(pageWidth);
                dos.writeBoolean(sessionActive);
                dos.writeBoolean(autoUpdate);
                // With the flag set, the digest is finalized into rda and the same 32 bytes are
                // fed back into keyDigest, so the state keeps running after the save; these 32
                // bytes plus the 4-byte nonce form the 36 bytes loadSettings reads as one block.
                // Without the flag, 62 zero bytes are written instead, which loadSettings consumes
                // as 57 skipped bytes, a zero length byte and two zero short counts: 57 + 1 + 2 +
                // 2 = 62.
                if (encryptionEnabled) {
                    byte [] rda = new byte [32];
                    keyDigest.finishDigest(rda, 0);
                    keyDigest.updateDigest(rda, 0, 32);
                    dos.write(rda);
                    dos.writeInt(nonce);
                    dos.writeBoolean(cipherReady);
                    dos.writeLong(keySeed);
                    dos.write(cache2);
                    // A single byte holds the length.
                    dos.writeByte(extraBytes.length);
                    dos.write(extraBytes);
                    // writeShort stores the word count and intsToBytes adds four bytes per word;
                    // loadSettings shifts the count left by 2 to get the byte length.
                    dos.writeShort(ivWords.length);
                    dos.write(intsToBytes(ivWords));
                    dos.writeShort(colorTable2.length);
                    dos.write(intsToBytes(colorTable2));
                } else
                    dos.write(new byte[62]);
                dos.writeBoolean(autoFontSize);
                dos.writeBoolean(bookmarksMerged);
                dos.writeBoolean(fitToWidthOff);
            } catch (IOException caught) {
            }
            // The catch above is empty, so the record is still stored with whatever was written
            // before an IOException. A false result from writeRecord counts as a failure: the
            // screen gets storage error 1, two log events are recorded, and er enables the retry.
            // A second failure repeats these calls once more.
            if (!writeRecords("s", vos.toByteArray(), null)) {
                er = 1;
                screen.handleStorageError(1);
                deleteStore("eurls");
                deleteStore("h1");
            }
        }
    }

    /**
     * Reads the first "s" record and restores fields in the order saveSettings wrote them; any
     * exception, including an empty record list or a record shorter than expected, lands in the
     * catch.
     */
    public static final void loadSettings()
    {
        try {
            Vector v = readRecords("s");
            // firstElement throws on an empty Vector, and the Throwable catch absorbs that
            // exception.
            byte[] vab = (byte[])v.firstElement();
            if (vab != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(vab);
                DataInputStream dis = new DataInputStream(bais);
                int version = dis.readUnsignedByte();
                // Older layouts keep only one string: after skipping the fields in front of it, a
                // UTF string of exactly 64 characters goes into settingStrings[1], and nothing
                // else is restored.
                if (version < 9) {
                    skipFully(dis, 5);
                    dis.readUTF();
                    skipFully(dis, 6);
                    String hys = dis.readUTF();
                    if (hys.length() == 64)
                        settingStrings[1] = hys;
                    return;
                } else if (version != 9)
                    return;
                // Fields from here up to the version check stay applied even when that check
                // rejects the record.
                settingStrings[1] = dis.readUTF();
                defaultProxyUrl = dis.readUTF();
                highQuality = dis.readBoolean();
                skipFully(dis, 15);
                // A record written with a different clientVersion is abandoned here, leaving all
                // later fields at their current values.
                if (dis.readInt() != clientVersion)
                    return;
                autoDownload = dis.readBoolean();
                debugMode = dis.readBoolean();
                pinned = dis.readBoolean();
                historyEnabled = dis.readBoolean();
                landscape = dis.readBoolean();
                loadImages = dis.readBoolean();
                reconnecting = dis.readBoolean();
                timeZoneHours = dis.readInt();
                timeZoneMinutes = dis.readInt();
                lastIndex = dis.readInt();
                depth = dis.readInt();
                bytesSent = dis.readLong();
                bytesReceived = dis.readLong();
                currentLocale = dis.readUTF();
                currentLanguage = currentLocale;
                settingStrings[0] = dis.readUTF();
                String str = dis.readUTF();
                if (str != null) {
                    logoName = str;
                }
                lastChunk = dis.readInt();
                fontSize = dis.readInt();
                fontCacheEnabled = dis.readBoolean();
                colorDepth = dis.readByte();
                selectedIndex = dis.readInt();
                savedScrollY = dis.readInt();
                encoding = dis.readByte();
                protocolState = dis.readInt();
                str = dis.readUTF();
                if (str != null) {
                    themeName = str;
                }
                cacheVersion = dis.readInt();
                BrowserScreen.displayMode = dis.readByte();
                keyboardEnabled = dis.readBoolean();
                // Discards the placeholder written by saveSettings.
                dis.readBoolean();
                shortValue = dis.readShort();
                pageWidth = dis.readInt();
                sessionActive = dis.readBoolean();
                autoUpdate = dis.readBoolean();
                if (encryptionEnabled) {
                    // The 36 bytes cover the 32-byte digest and the 4-byte nonce written after it;
                    // both go into keyDigest rather than into fields.
                    byte[] digestBytes = new byte[36];
                    dis.readFully(digestBytes);
                    keyDigest.updateDigest(digestBytes, 0, digestBytes.length);
                    // The boolean in the slot where saveSettings wrote cipherReady sets
                    // scrollOffset: true gives 0, false gives 80.
                    scrollOffset = dis.readBoolean() ? 0 : 80;
                    keySeed = dis.readLong();
                    dis.readFully(cache2);
                    extraBytes = new byte[dis.readUnsignedByte()];
                    dis.readFully(extraBytes);
                    // The stored short is a word count, and shifting by 2 turns it into bytes; for
                    // example, a count of 3 reads 12 bytes and yields 3 ints.
                    byte[] ivBytes = new byte[dis.readUnsignedShort() << 2];
                    dis.readFully(ivBytes);
                    ivWords = toIntArray(ivBytes, 0, ivBytes.length);
                    byte[] colorBytes = new byte[dis.readUnsignedShort() << 2];
                    dis.readFully(colorBytes);
                    colorTable2 = toIntArray(colorBytes, 0, colorBytes.length);
                } else {
                    // Mirrors the 62 zero bytes from saveSettings: 57 bytes are skipped, then a
                    // length byte and two short counts are read, each zero in that case, so
                    // nothing more is skipped.
                    skipFully(dis, 57);
                    skipFully(dis, dis.readUnsignedByte());
                    skipFully(dis, dis.readUnsignedShort());
                    skipFully(dis, dis.readUnsignedShort());
                }
                autoFontSize = dis.readBoolean();
                bookmarksMerged = dis.readBoolean();
                boolean rem = dis.readBoolean();
                fitToWidthOff = rem;
            }
        } catch (Throwable t) {
            // Fields restored before the failure keep their new values; resetSettings runs only
            // when the stored-settings flag is set.
            if (encryptionEnabled) {
                resetSettings();
            }
        }
        // Applied after every load, whether or not a record was read.
        if (fullScreen)
            fontCacheEnabled = false;
    }

    /**
     * Loads stock image 8 and records whether it is exactly one pixel wide; a null image, any
     * Exception or any Error leaves imageProbed false.
     */
    public static final void probeImageSupport()
    {
        imageProbed = false;
        if (probeDisabled)
            return;
        int width;
        try {
            Image img = loadImage(8);
            if (img == null) {
                imageProbed = false;
                return;
            }
            width = img.getWidth();
        } catch (Exception e) {
            return;
        } catch (Error e) {
            return;
        }
        // For example, a 1-pixel-wide image sets it to true and a 16-pixel-wide one sets it to
        // false.
        imageProbed = width == 1;
    }

    /**
     * Converts the int with intToBytes and feeds all the resulting bytes into the shared
     * keyDigest digest; no stream is written.
     */
    public static void writeByte2(int paramInt)
    {
        byte[] arrayOfByte = intToBytes(paramInt);
        keyDigest.updateDigest(arrayOfByte, 0, arrayOfByte.length);
    }

    /**
     * Stores the value most significant byte first: 0x0A0B0C0D at pos 4 fills dest[4..7] with 0A
     * 0B 0C 0D. dest must have room up to pos + 3.
     */
    private static void writeIntBigEndian(int value, byte[] dest, int pos)
    {
        dest[pos] = (byte)(value >>> 24);
        dest[pos + 1] = (byte)(value >>> 16);
        dest[pos + 2] = (byte)(value >>> 8);
        dest[pos + 3] = (byte)value;
    }

    /**
     * Each cache is built at most once, and a call with both caches present does nothing. Running
     * out of memory disables the caches for the rest of the run, though a normalCache built before
     * the failure is kept.
     */
    public static void initFontCaches()
    {
        if (fontCacheEnabled) {
            try {
                if (normalCache == null) {
                    normalCache = new AppResources(false);
                }
                if (alternateCache != null) {
                    return;
                }
                alternateCache = new AppResources(true);
            } catch (OutOfMemoryError e) {
                System.gc();
                fontCacheEnabled = false;
            }
        }
    }

    /**
     * Any Throwable from the lookup, such as a SecurityException, becomes null, so callers see the
     * same result as for an unset property.
     */
    public static final String getSystemProperty(String name)
    {
        try {
            return System.getProperty(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Starts a new thread on every call and keeps no reference to it.
     */
    public static void startThread(Runnable runnable)
    {
        new Thread(runnable).start();
    }

    /**
     * True when BrowserScreen.findEntry returns any non-null result.
     */
    public static boolean containsEntry(String q, String str1)
    {
        return BrowserScreen.findEntry(q, str1) != null;
    }

    /**
     * Case-insensitive substring test on an application attribute; a missing attribute gives
     * false. For example, the attribute "Touch,Keys" with prop "keys" gives true, and so would
     * prop "key".
     */
    public static boolean hasAppProperty(String name, String prop, MIDlet m)
    {
        boolean flag = false;
        String attr = m.getAppProperty(name);
        if (attr != null) {
            attr = attr.toLowerCase();
            int index = attr.indexOf(prop.toLowerCase());
            if (index != -1) {
                flag = true;
            }
        }
        return flag;
    }

    public AppResources()
    {
    }

    // bilinear scaling of the image, with bottomTrim rows cut off the bottom
    public static Image resizeImage(Image img, int bottomTrim,
            int targetHeight)
    {
        // Despite their names, rw is the number of source rows used and rh is the source width in
        // pixels.
        int rw = img.getHeight() - bottomTrim;
        int rh = img.getWidth();
        // The new width keeps the aspect ratio: a 100x80 source with no trim, scaled to height 40,
        // gives 100 * 40 / 80 = 50.
        int nw = rh * targetHeight / rw;
        // Source pixels per target pixel in 8.8 fixed point; the example gives (80 << 8) / 40 =
        // 512, which is 2.0. The same ratio serves columns because the aspect ratio is kept.
        int ratio = (rw << 8) / targetHeight;
        int[] originalRGB = new int[rh * rw];
        int[] newRGB = new int[nw * targetHeight];
        img.getRGB(originalRGB, 0, rh, 0, 0, rh, rw);
        for (int row = 0; row < targetHeight; row++) {
            // The integer part selects the source row; in the example, target row 3 maps to 1536
            // >> 8 = 6.
            int srcRow = row * ratio >> 8;
            srcRow = Math.min(srcRow, rw);
            // The low 8 bits are the weight 0..255 toward the next row; 1536 - (6 << 8) = 0, so
            // target row 3 takes source row 6 alone.
            int rowFrac = row * ratio - (srcRow << 8);
            for (int col = 0; col < nw; col++) {
                int srcCol = col * ratio >> 8;
                srcCol = Math.min(srcCol, rh);
                int colFrac = col * ratio - (srcCol << 8);
                // Neighbour indices are clamped, so the last row and column pair with themselves
                // instead of reading past the array.
                int nextCol = Math.min(srcCol + 1, rh - 1);
                int nextRow = Math.min(srcRow + 1, rw - 1);
                int topLeft = originalRGB[rh * srcRow + srcCol];
                int topRight = originalRGB[rh * srcRow + nextCol];
                int bottomLeft = originalRGB[rh * nextRow + srcCol];
                int bottomRight = originalRGB[rh * nextRow + nextCol];
                int target = nw * row + col;
                // Cleared first because the channel loop adds into this slot.
                newRGB[target] = 0;

                // Shifts 0, 8 and 16 cover the three low bytes of each pixel. The four weights
                // (255 - c)(255 - r), c(255 - r), (255 - c)r and cr always sum to 255 * 255 =
                // 65025, so the division brings each blended channel back to 0..255 before it is
                // shifted into place.
                for (int shift = 0; shift <= 16; shift += 8) {
                    newRGB[target] += (channelOf(topLeft, shift) * (255 - colFrac) * (255 - rowFrac)
                            + channelOf(topRight, shift) * colFrac * (255 - rowFrac)
                            + channelOf(bottomLeft, shift) * (255 - colFrac) * rowFrac
                            + channelOf(bottomRight, shift) * colFrac * rowFrac) / 65025 << shift;
                }

                // Alpha is not interpolated; every output pixel is made fully opaque.
                newRGB[target] |= 0xff000000;
            }
        }

        return Image.createRGBImage(newRGB, nw, targetHeight, true);
    }

    /**
     * Returns a region of img through the platform when nativeRegionSupported is set; otherwise it
     * copies the region's pixels into an RGB array whose scanline length is width.
     */
    public static Image cropImage(Image img, int x, int y,
            int width, int height, int rotation)
    {
        if (nativeRegionSupported) {
            return Image.createImage(img, x, y, width, height, rotation);
        }
        int[] pixels = new int[width * height];
        img.getRGB(pixels, 0, width, x, y, width, height);
        // Rotation 6 turns the region a quarter counterclockwise: the pixels are moved to their
        // turned places and the dimensions given to createRGBImage are exchanged.
        if (rotation == 6) {
            int[] turned = new int[pixels.length];
            for (int k = 0; k < pixels.length; k++) {
                turned[(width - 1 - k % width) * height + k / width] = pixels[k];
            }
            pixels = turned;
            int tmp = width;
            width = height;
            height = tmp;
        }
        if (!fullAlphaSupported) {
            // without full alpha support, any non-opaque pixel becomes fully transparent
            for (int k = 0; k < pixels.length; k++) {
                // For example, 0x80FF0000 becomes 0x00FF0000, while 0xFFFF0000 is left unchanged.
                if (pixels[k] >>> 24 != 255) {
                    pixels[k] &= 0xffffff;
                }
            }
        }
        // The true argument makes the new image keep each pixel's alpha byte.
        return Image.createRGBImage(pixels, width, height, true);
    }
  /**
   * Acts as a name-to-image cache in loadCachedImage; when null, images are decoded on every call
   * and nothing is stored.
   */
  public static Hashtable imageCache;
  public static long elapsed;
  /**
   * Byte estimate set by releaseMemory; with clipping set, a positive value here stops the probe
   * from running again.
   */
  public static long freeMemory;
  public static Object lock;
  public static DataOutputStream outputStream;
  private static int[] colorTable1;
  public static long byteCount;
  public static int displayWidth;
  /**
   * Lazily filled by loadStrings, indexed by the ids passed to getString; stays null if the
   * resource cannot be read.
   */
  public static String[] strings;
  public static boolean lowMemoryMode;
  public static boolean clipping;
  /**
   * Caps how many 8 KB blocks releaseMemory allocates while probing the heap.
   */
  public static int bufferSize;
  public static int displayHeight;
  public static boolean scrollNoHost;
  public static boolean fullScreen2;
  public static boolean noStartOption;
  public static AppResources instance;
  public static Image logoImage;
  public static String appName;
  public static String[] stringTable;
  public static String[] languageList;
  public static String[] languageTags;
  public static String languageCode;
  /**
   * Must be non-null before loadStrings runs; an empty value makes loadStrings derive it from the
   * device locale.
   */
  public static String currentLanguage;
  public Object[] itemTree;
  public static Vector pendingList;
  public static int baselineNormal;
  public static int normalPaddingBottom;
  public static int boldPaddingTop;
  public static int boldPaddingBottom;
  public static int[] columnCounts;
  public static String appIdentifier;
  public static String appVendor;
  public static String startOption;
  public static String appDescription;
  public static String appContact;

  /**
   * Delegates the sunken border to drawInsetBorder, then draws the outline and a light line along
   * the inner top and left edges. The image is anchored left and vertically centred (anchor 6 is
   * VCENTER|LEFT), 3 pixels in and 1 pixel below the frame's middle.
   */
  public static void drawImageFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final Image image) {
    drawInsetBorder(graphics, n2, n3, n4, n5, n);
    graphics.setColor(6052956);
    if (image != null) {
      graphics.drawImage(image, n2 + 3, n3 + (n5 >> 1) + 1, 6);
    }
    graphics.drawRect(n2, n3, n4, n5);
    graphics.setColor(13684944);
    graphics.drawLine(n2 + 1, n3 + 1, n2 + n4 - 1, n3 + 1);
    graphics.drawLine(n2 + 1, n3 + 2, n2 + 1, n3 + n5 - 1);
  }

  /**
   * Each pair of hex digits becomes one byte, so "0aff" gives {10, -1}; an odd trailing digit is
   * ignored because the length is halved with a shift.
   */
  public static byte[] hexToBytes(final String s) {
    final byte[] array = new byte[s.length() >> 1];
    for (int i = 0; i < array.length; ++i) {
      array[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return array;
  }

  /**
   * The first call triggers loadStrings. Ids past the loaded table, or entries left null, yield
   * "?" rather than throwing.
   */
  public static final String getString(final int n) {
    if (strings == null) {
      loadStrings();
    }
    if (strings != null && n < strings.length && strings[n] != null) {
      return strings[n];
    }
    return "?";
  }

  /**
   * The store is deleted and recreated, so the call replaces its contents. array wins over vector
   * when both are given, and every record is padded by padRecord. Any failure, including a failed
   * open that leaves recordStore null so that closeRecordStore throws, makes the result false.
   */
  public static final synchronized boolean writeRecords(String s, byte[] array, Vector vector) {
    RecordStore recordStore = null;
    boolean b = true;
    int addRecord = -1;
    try {
      deleteStore(s);
      recordStore = RecordStore.openRecordStore(s, true);
      if (array != null) {
        addRecord = addRecord(recordStore, array);
      } else if (vector != null) {
        for (int i = 0; i < vector.size(); ++i) {
          addRecord = addRecord(recordStore, (byte[]) vector.elementAt(i));
        }
      }
    } catch (Throwable t5) {
      b = false;
    }
    try {
      recordStore.closeRecordStore();
    } catch (Throwable t6) {
      b = false;
    }
    return b;
  }

  /**
   * Returns null only when pendingList is null; an out-of-range index throws from Vector.
   */
  public static final Object[] getPendingItem(int i) {
    return pendingList != null ? (Object[]) pendingList.elementAt(i) : null;
  }

  public static String stripUrlScheme(String substring) {
    if (substring.startsWith("http://")) {
      substring = substring.substring(7);
    } else if (substring.startsWith("https://")) {
      substring = substring.substring(8);
    }
    if (substring.startsWith("www.")) {
      substring = substring.substring(4);
    }
    return substring;
  }

  /**
   * Accepts only strings of the form "o:" plus at least one character, returning that character's
   * code, so "o:5" gives 53; anything else gives -1.
   */
  public static final int parseOptionChar(String s) {
    if (s != null && s.length() > 2 && s.startsWith("o:")) {
      return s.charAt(2);
    }
    return -1;
  }

  /**
   * Hex digits are lower case and values below 16 get a leading zero, so 10 becomes "%0a".
   */
  public static void appendPercentHex(final StringBuffer sb, final int n) {
    sb.append('%');
    if (n < 16) {
      sb.append('0');
    }
    sb.append(Integer.toHexString(n));
  }

  /**
   * Only strings that start with a digit and contain '/' are cut, keeping the text after the first
   * slash, so "12/name" becomes "name".
   */
  public static String stripPathPrefix(final String s) {
    String substring = s;
    if (s != null) {
      final int index = s.indexOf(47);
      if (index != -1 && Character.isDigit(s.charAt(0))) {
        substring = s.substring(index + 1);
      }
    }
    return substring;
  }

  /**
   * Big-endian: the high byte goes first, so 0x1234 is stored as 0x12, 0x34.
   */
  public static void writeShort(final int value, final byte[] array, final int offset) {
    array[offset] = (byte) (value >>> 8 & 0xFF);
    array[offset + 1] = (byte) (value >>> 0 & 0xFF);
  }

  /**
   * Decodes UTF-8 from array[n..n+n2) into array2 starting at n3 and returns the number of chars
   * written. Only 1-, 2- and 3-byte forms are handled. Decoding stops quietly at a truncated or
   * malformed sequence, at a 4-byte lead, or when array2 is full.
   */
  public static int decodeUtf8(final byte[] array, final int n, final int n2, final char[] array2, final int n3) {
    int n4 = n;
    final int n5 = n2 + n;
    int n8 = n3;
    final int n7 = array2.length;
    while (n4 < n5 && n8 < n7) {
      final int n9 = array[n4] & 0xFF;
      switch (n9 >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7: {
          n4++;
          array2[n8++] = (char) n9;
          continue;
        }
        case 12:
        case 13: {
          // The index is advanced before the bounds check, so a lead byte at the very end of the
          // input ends decoding instead of reading past n5.
          n4 += 2;
          if (n4 > n5) {
            return n8 - n3;
          }
          final int n10 = array[n4 - 1];
          if ((n10 & 0xC0) != 0x80) {
            return n8 - n3;
          }
          // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
          array2[n8++] = (char) ((n9 & 0x1F) << 6 | (n10 & 0x3F));
          continue;
        }
        case 14: {
          n4 += 3;
          if (n4 > n5) {
            return n8 - n3;
          }
          final int n11 = array[n4 - 2];
          final int n12 = array[n4 - 1];
          if ((n11 & 0xC0) != 0x80 || (n12 & 0xC0) != 0x80) {
            return n8 - n3;
          }
          array2[n8++] = (char) ((n9 & 0xF) << 12 | (n11 & 0x3F) << 6 | (n12 & 0x3F) << 0);
          continue;
        }
        default: {
          return n8 - n3;
        }
      }
    }
    return n8 - n3;
  }

  /**
   * With fontCacheEnabled and b false, a fixed 11 is returned without asking the font. Otherwise
   * the font height is padded with the bold pair when the font is the same object as
   * BrowserScreen.boldFont, and with the normal pair in every other case.
   */
  public static int getFontHeight(final Font font, final boolean b) {
    final boolean b2 = fontCacheEnabled && !b;
    int n;
    if (b2) {
      n = 11;
    } else {
      n = (short) (font.getHeight() + ((font == BrowserScreen.boldFont) ? (boldPaddingTop + boldPaddingBottom) : (baselineNormal + normalPaddingBottom)));
    }
    return n;
  }

  /**
   * A cache hit returns the stored image and ignores the bytes. Null or empty bytes fall back to
   * resource section 5. The cache receives a separately decoded Image from the same bytes, not the
   * one returned.
   */
  public static Image loadCachedImage(final String s, byte[] loadResourceBytes) {
    if (imageCache != null && imageCache.containsKey(s)) {
      return (Image) imageCache.get(s);
    }
    if (loadResourceBytes == null || loadResourceBytes.length == 0) {
      loadResourceBytes = loadResourceBytes(5);
    }
    final Image image = Image.createImage(loadResourceBytes, 0, loadResourceBytes.length);
    if (imageCache != null) {
      imageCache.put(s, Image.createImage(loadResourceBytes, 0, loadResourceBytes.length));
    }
    return image;
  }

  /**
   * Null entries come back as an empty string, not null.
   */
  public static String getMessage(final int n) {
    String string = "";
    if (stringTable[n] != null) {
      string = stringTable[n];
    }
    return string;
  }

  public static int[] copyArray(final int[] array, final int n) {
    if (array == null || n < 0) {
      return array;
    }
    final int[] array2 = new int[n];
    System.arraycopy(array, 0, array2, 0, array.length);
    return array2;
  }

  /**
   * With b2 true the string is percent-encoded: chars above 0x7F become two or three UTF-8 byte
   * escapes, '%' and chars up to space are always escaped, and b also escapes "&=?#:". With b2
   * false, %XX escapes are decoded, so "%C3%A9" yields 0xC3 = 195, which is at most 223, giving
   * (0x03 << 6) | 0x29 = 0xE9, and i then skips the five remaining characters.
   */
  public static String convertUrlEncoding(final String s, final boolean b, final boolean b2) {
    if (s == null) {
      return s;
    }
    final StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); ++i) {
      final char char1 = s.charAt(i);
      if (b2) {
        if (char1 > '\u007f') {
          if (char1 > '\u07ff') {
            appendPercentHex(sb, (char) (0xE0 | (char1 >> 12 & 0xF)));
            appendPercentHex(sb, (char) (0x80 | (char1 >> 6 & 0x3F)));
          } else {
            appendPercentHex(sb, (char) (0xC0 | (char1 >> 6 & 0x1F)));
          }
          appendPercentHex(sb, (char) (0x80 | (char1 >> 0 & 0x3F)));
        } else if (char1 == '%' || char1 <= ' ') {
          appendPercentHex(sb, char1);
        } else if (b && "&=?#:".indexOf(char1) >= 0) {
          appendPercentHex(sb, char1);
        } else {
          sb.append(char1);
        }
      } else if (char1 == '%') {
        try {
          final int int1 = Integer.parseInt(s.substring(i + 1, i + 3), 16);
          // A control-range escape is kept as a literal '%', and its two hex digits are then copied
          // as ordinary characters.
          if (int1 < 32) {
            sb.append(char1);
          } else if (int1 <= 127) {
            sb.append((char) int1);
            i += 2;
          } else if (int1 <= 223) {
            sb.append((char) ((int1 & 0x1F) << 6 | (Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F)));
            i += 5;
          } else if (int1 <= 239) {
            sb.append((char) (((int1 & 0xF) << 12) | ((Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F) << 6) | ((Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3F) << 0)));
            i += 8;
          } else {
            // Four bytes: a character past 0xFFFF, appended as its two surrogates.
            final int code = ((int1 & 0x7) << 18 | (Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3F) << 12
                | (Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3F) << 6 | (Integer.parseInt(s.substring(i + 10, i + 12), 16) & 0x3F)) - 0x10000;
            sb.append((char) (0xD800 | code >> 10)).append((char) (0xDC00 | code & 0x3FF));
            i += 11;
          }
        } catch (RuntimeException e) {
          // An escape without its hex digits is kept as a literal '%'.
          sb.append(char1);
        }
      } else {
        sb.append(char1);
      }
    }
    return sb.toString();
  }

  /**
   * Chooses a language, then reads from section 65 a language count, the language names, a string
   * count plus one, and then for each language a tag followed by the full string list. Only the
   * chosen language's strings are kept. A read error keeps whatever was loaded up to that point.
   */
  public static final void loadStrings() {
    if (currentLanguage.length() == 0) {
      currentLanguage = getSystemProperty("microedition.locale");
      if (currentLanguage != null && currentLanguage.length() >= 2) {
        currentLanguage = currentLanguage.toLowerCase();
        // zh-cn and zh-tw keep their region, all other locales are cut to two letters, and "no" is
        // mapped to "nb".
        if (!"zh-cn".equals(currentLanguage) && !"zh-tw".equals(currentLanguage)) {
          currentLanguage = currentLanguage.substring(0, 2).toLowerCase();
          if (currentLanguage.equals("no")) {
            currentLanguage = "nb";
          }
        }
      }
      if (currentLanguage == null) {
        currentLanguage = "";
      }
    }
    DataInputStream openResource = null;
    try {
      openResource = openResource(65);
      final byte byte2 = openResource.readByte();
      byte byte1 = -1;
      languageList = new String[byte2];
      languageTags = new String[byte2];
      for (byte b = 0; b < byte2; ++b) {
        final String utf = openResource.readUTF();
        // Matching is by prefix and does not stop at the first hit, so the last matching entry
        // wins; an empty currentLanguage matches every entry and so picks the last one.
        if (utf.startsWith(currentLanguage)) {
          byte1 = b;
          currentLanguage = utf;
        }
        languageList[b] = utf;
      }
      if (byte1 == -1) {
        byte1 = 0;
        currentLanguage = languageList[0];
      }
      final short short1 = openResource.readShort();
      // The header count is one more than the number of strings each language holds.
      short n = (short) (short1 - 1);
      strings = new String[n];
      for (int i = 0; i < byte2; ++i) {
        languageTags[i] = openResource.readUTF();
        for (int j = 0; j < n; ++j) {
          final String utf3 = openResource.readUTF();
          if (i == byte1) {
            strings[j] = utf3;
          }
        }
      }
      if ("en-US".equals(currentLanguage) || "en-gb".equals(currentLanguage) || "de".equals(currentLanguage)) {
        // Fill untranslated entries from the bundled English/German table
        closeQuietly(openResource);
        openResource = new DataInputStream(getResource("/v-de"));
        // The same section layout is read from the German file, and only entries still empty in
        // the chosen table are filled.
        readSectionLength(65, openResource);
        final byte byte3 = openResource.readByte();
        for (byte k = 0; k < byte3; ++k) {
          final String utf4 = openResource.readUTF();
          if ((utf4.startsWith("en-US") && ("en-US".equals(currentLanguage) || "en-gb".equals(currentLanguage))) || (utf4.startsWith("de") && "de".equals(currentLanguage))) {
            byte1 = k;
          }
        }
        openResource.readShort();
        for (int l = 0; l < byte3; ++l) {
          openResource.readUTF();
          for (int n3 = 0; n3 < n; ++n3) {
            final String utf5 = openResource.readUTF();
            if (l == byte1 && strings[n3].length() == 0) {
              strings[n3] = utf5;
            }
          }
        }
      }
    } catch (IOException ex) {
      // keep whatever was read so far
    } finally {
      closeQuietly(openResource);
    }
  }

  /**
   * Fields are read in a fixed order from section 64, and the third boolean is read and discarded.
   * On any failure the fields read so far stay set and reconnecting is left unchanged.
   */
  public static void loadConfig(final MIDlet midlet) {
    DataInputStream stream = null;
    boolean readBoolean;
    try {
      stream = openResource(64);
      appIdentifier = stream.readUTF();
      appName = stream.readUTF();
      appVendor = stream.readUTF();
      appContact = stream.readUTF();
      appDescription = stream.readUTF();
      startOption = stream.readUTF();
      noStartOption = parseOptionChar(startOption) == -1;
      restrictedMode = noStartOption && startOption.length() > 0;
      if (restrictedMode) {
        startPageUrl = startOption;
      }
      autoDownload = stream.readBoolean();
      debugMode = stream.readBoolean();
      stream.readBoolean();
      pinned = stream.readBoolean();
      fontCacheEnabled = stream.readBoolean();
      fullScreen = stream.readBoolean();
      readBoolean = stream.readBoolean();
    } catch (Throwable t) {
      closeQuietly(stream);
      return;
    }
    reconnecting = readBoolean;
    closeQuietly(stream);
  }

  /**
   * notify needs the monitor, so the lock is taken here; only one waiting thread is woken.
   */
  public static void wakeUp(final Object o) {
    synchronized (o) {
      o.notify();
    }
  }

  /**
   * The result is sign-extended through the short cast, so bytes 0xFF 0xFE give -2.
   */
  public static int readShort(final byte[] array, final int n) {
    return (short) (((array[n] & 0xFF) << 8) + ((array[n + 1] & 0xFF) << 0));
  }

  // Estimates the available heap by allocating 8 KB blocks until allocation fails
  public static void releaseMemory() {
    System.gc();
    // fullScreen2 skips measuring and reports a fixed 1,000,000.
    if (fullScreen2) {
      freeMemory = 1000000L;
    } else if (lowMemoryMode) {
      // Shift has lower precedence than multiplication, so this is (10 × free) >> 3, or 1.25 times
      // the runtime's figure.
      freeMemory = 10 * Runtime.getRuntime().freeMemory() >> 3;
    } else {
      if (clipping && freeMemory > 0L) {
        return;
      }
      Vector vector = new Vector(bufferSize);
      int i = 0;
      try {
        System.gc();
        // The loop stops on the first failed allocation or after bufferSize + 1 blocks; the blocks
        // are then dropped and collected.
        while (vector.size() <= bufferSize) {
          vector.addElement(new byte[8192]);
          ++i;
        }
      } catch (Throwable t) {
      }
      vector = null;
      System.gc();
      // Counts 8192 bytes per block allocated, plus 4; three blocks give 4 + 3 × 8192 = 24580.
      freeMemory = (long) (4 + (i << 13));
    }
  }

  /**
   * Big-endian 32-bit read of array[n..n+3].
   */
  public static int readInt(final byte[] array, final int n) {
    return ((array[n] & 0xFF) << 24) + ((((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8)) + ((array[n + 3] & 0xFF) << 0));
  }

  /**
   * With b true nothing is written and only the encoded length is counted, so the call can size
   * array2 before a second pass. Example: char 0x20AC needs 3 bytes, E2 82 AC. Each char is
   * encoded on its own, so surrogate halves take three bytes each.
   */
  public static int encodeUtf8(final char[] array, final int n, final int n2, final byte[] array2, final int n3, final boolean b) {
    int n4 = n3;
    for (int i = n; i < n + n2; ++i) {
      final char c = array[i];
      if (c <= '\u007f') {
        if (b) {
          ++n4;
        } else {
          array2[n4++] = (byte) c;
        }
      } else if (c > '\u07ff') {
        if (b) {
          n4 += 3;
        } else {
          array2[n4++] = (byte) (0xE0 | (c >> 12 & 0xF));
          array2[n4++] = (byte) (0x80 | (c >> 6 & 0x3F));
          array2[n4++] = (byte) (0x80 | (c >> 0 & 0x3F));
        }
      } else if (b) {
        n4 += 2;
      } else {
        array2[n4++] = (byte) (0xC0 | (c >> 6 & 0x1F));
        array2[n4++] = (byte) (0x80 | (c >> 0 & 0x3F));
      }
    }
    return n4 - n3;
  }

  /**
   * Reads a 2-byte length in chars, then decodes UTF-8 from the rest of the array. Chars left
   * undecoded stay '\0', and any failure, such as a negative length, yields null.
   */
  private static String readUtf(final byte[] array, final int n) {
    try {
      final char[] array2 = new char[readShort(array, n)];
      decodeUtf8(array, n + 2, array.length - (n + 2), array2, 0);
      return new String(array2);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Opens the store, creating it if absent. Record 1 of store "r" holds a 4-byte length followed
   * by data that is read through LimitedInputStream into a buffer of that length. All other
   * records are returned raw, and any failure returns null.
   */
  public static byte[] readRecord(int n, String s) {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(s, true);
      byte[] record = recordStore.getRecord(n);
      if (n == 1 && s.equals("r")) {
        int n2 = readInt(record, 0);
        final InputStream limitedInputStream = new LimitedInputStream(new ByteArrayInputStream(record, 4, record.length - 4));
        record = new byte[n2];
        limitedInputStream.read(record, 0, n2);
        limitedInputStream.close();
      }
      return record;
    } catch (Throwable t) {
      return null;
    } finally {
      closeQuietly(recordStore);
    }
  }

  /**
   * Null is returned both for an empty section and for any failure while reading or decoding.
   */
  public static final Image loadImage(final int n) {
    try {
      final byte[] loadResourceBytes = loadResourceBytes(n);
      if (loadResourceBytes.length == 0) {
        return null;
      }
      return Image.createImage(loadResourceBytes, 0, loadResourceBytes.length);
    } catch (Exception ex) {
      return null;
    }
  }

  public static final Image loadResourceImage(final String s) {
    try {
      // s.getClass() is String's class, so the name is resolved the same way as for any
      // class-based resource lookup. The stream only checks that the resource exists before
      // Image.createImage loads it by name.
      final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
      if (resourceAsStream == null) {
        return null;
      }
      closeQuietly(resourceAsStream);
      return Image.createImage(s);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Returns the id that the store assigns to the new record.
   */
  private static int addRecord(RecordStore recordStore, byte[] array) throws RecordStoreException {
    byte[] padRecord = padRecord(array);
    return recordStore.addRecord(padRecord, 0, padRecord.length);
  }

  /**
   * Only the first "%s" is replaced, so "Open %s?" with "x" gives "Open x?".
   */
  public static final String formatMessage(final int n, final String s) {
    final String string = getString(n);
    final int index = string.indexOf("%s");
    if (index < 0) {
      return string;
    }
    return string.substring(0, index) + s + string.substring(index + 2);
  }

  /**
   * Reads record n of store "b"; a missing or empty record yields null.
   */
  public static final Image loadRecordImage(final int n) {
    try {
      final byte[] record = readRecord(n, "b");
      if (record != null && record.length > 0) {
        return Image.createImage(record, 0, record.length);
      }
    } catch (Throwable t) {
      return null;
    }
    return null;
  }

  /**
   * Opens without creating, so a missing store gives an empty vector. Ids 1 to numRecords are
   * tried in turn, and ids that fail, such as deleted ones, are skipped. Being static
   * synchronized, it cannot overlap writeRecords.
   */
  public static final synchronized Vector readRecords(String s) {
    RecordStore recordStore = null;
    Vector vector = new Vector();
    try {
      recordStore = RecordStore.openRecordStore(s, false);
      recordStore.getSizeAvailable();
      for (int numRecords = recordStore.getNumRecords(), n = 1; n <= numRecords; ++n) {
        try {
          vector.addElement(recordStore.getRecord(n));
        } catch (RecordStoreException ex2) {}
      }
    } catch (Throwable t5) {
      closeQuietly(recordStore);
      return vector;
    }
    closeQuietly(recordStore);
    return vector;
  }

  public static InputStream getResource(final String s) {
    return Runtime.getRuntime().getClass().getResourceAsStream(s);
  }

  /**
   * Records shorter than displayWidth are zero-padded to that size, so a 10-byte array with
   * displayWidth 240 is stored as 240 bytes; longer arrays pass through unchanged.
   */
  public static byte[] padRecord(byte[] array) {
    if (array.length < displayWidth) {
      final byte[] array2 = new byte[displayWidth];
      System.arraycopy(array, 0, array2, 0, array.length);
      return array2;
    }
    return array;
  }

  /**
   * A failure such as a missing store is ignored, which lets writeRecords run on the first launch.
   */
  public static final void deleteStore(String s) {
    try {
      RecordStore.deleteRecordStore(s);
    } catch (RecordStoreException ex) {}
  }

  /**
   * Same file choice as openResource: bit 6 clear reads "/t", and bit 6 set reads "/v-" plus
   * languageCode for indices below 68, or "/v-de" otherwise. Example: 65 reads section 1 of the
   * language file. Returns the whole section, or null on failure.
   */
  public static final byte[] loadResourceBytes(final int n) {
    DataInputStream openResource = null;
    try {
      String s = "de";
      if (n < 68) {
        s = languageCode;
      }
      openResource = new DataInputStream(getResource(((n & 0x40) == 0x0) ? "/t" : new StringBuffer().append("/v-").append(s).toString()));
      final byte[] array = new byte[readSectionLength(n, openResource)];
      openResource.readFully(array, 0, array.length);
      return array;
    } catch (Exception ex) {
      return null;
    } finally {
      closeQuietly(openResource);
    }
  }

  /**
   * Example: 64 opens the language file at section 0, and 5 opens "/t" at section 5. The stream is
   * left open, so the caller must close it.
   */
  public static final DataInputStream openResource(final int n) throws IOException {
    String s = "de";
    if (n < 68) {
      s = languageCode;
    }
    final DataInputStream dataInputStream = new DataInputStream(getResource(((n & 0x40) == 0x0) ? "/t" : new StringBuffer().append("/v-").append(s).toString()));
    readSectionLength(n, dataInputStream);
    return dataInputStream;
  }

  // Positions the stream at the given section and returns the section's length
  public static int readSectionLength(final int n, final DataInputStream dataInputStream) throws IOException {
    // The low six bits select an entry in a leading table of shorts, so index 65 skips 2 bytes.
    // The entry's short and the next one are read, the stream skips forward by the first value,
    // and the returned length is second − first + 2.
    skipFully((InputStream) dataInputStream, (long) (2 * (n & 0x3F)));
    final short short1 = dataInputStream.readShort();
    final int n2 = dataInputStream.readShort() + 2 - short1;
    skipFully((InputStream) dataInputStream, (long) short1);
    return n2;
  }

  public static int identity(final int n) {
    return n;
  }

  /**
   * Code points 32 to 383 map directly to n − 32, so 'A' (65) becomes 33. A few code points above
   * that range map to fixed slots between 101 and 119, and anything else maps to 352, one past the
   * last direct slot.
   */
  public static int mapCharToGlyph(final int n) {
    if (n >= 32 && n <= 383) {
      return (char) (n - 32);
    }
    switch (n) {
      case 8226: {
        return 117;
      }
      case 8211: {
        return 118;
      }
      case 8212: {
        return 119;
      }
      case 8216: {
        return 113;
      }
      case 8217: {
        return 114;
      }
      case 8220: {
        return 115;
      }
      case 8221: {
        return 116;
      }
      case 8230: {
        return 101;
      }
      default: {
        return 352;
      }
    }
  }

  /**
   * Parses the text after the first ten characters as an int, so a ten-character prefix followed
   * by "42" gives 42. Shorter or non-numeric names give -1.
   */
  public static int parseIdFromName(final String s) {
    int int1 = -1;
    try {
      int1 = Integer.parseInt(s.substring(10, s.length()));
    } catch (Exception ex) {}
    return int1;
  }
	public static String deviceId;
	public static Hashtable cacheTable;
	public PageItem pageSource;
	public long timestamp;
	public static long prevTick;
	public static boolean gzipEnabled;
	public static int[] keyWords;
	public static Object bufferLock;
	public static Object[] cache;
	public PageRequest currentRequest;
	public static long timeMark;
	/**
	 * Offsets of the laid out lines in the page data.
	 * Used two ways: as a stack of text offsets indexed by clickIndex while drawing, and as the
	 * 64-word message schedule while hashing, so it needs at least 64 entries.
	 */
	public int[] lineOffsets;
	public static Graphics currentGraphics;
	public static int cursorIndex;
	public static int frameCount;
	public static boolean isReady;
	public static boolean highRes;
	public static byte[] buffer;
	public static boolean forceRefresh;
	public static int menuIndex;
	public static boolean isTouchEnabled;
	public AppResources hmacInner;
	public Vector lines;
	public static AppResources cipherB;
	public static AppResources cipherState;
	public static AppResources answerMac;
	public static AppResources sessionD;
	public static Vector pendingStreams;
	public byte[] bodyBytes;
	public char[] charScratch;
	private static int pendingBytes;
	public static int counter;
	public int version;
	/**
	 * Vertical scroll offset, 0 at the top and columnWidth - totalHeight at the bottom; e.g. a
	 * page 900 high in a 300 high view ranges from 0 down to -600.
	 * Content offset, 0 at the top and negative when scrolled down; paint clamps it to no less
	 * than columnWidth minus contentHeight.
	 */
	public int scrollX;
	public int recordId;
	public int recordType;
	public int writtenCount;
	public int endIndex;
	public int bufferPos;
	public int textWidth;
	public int topInset;
	/**
	 * Step passed to scrollPage or scrollBy for keys 2 and 5.
	 */
	public int span;
	/**
	 * Step passed to moveFocus for keys 1 and 6.
	 */
	public int gap;
	public int bottomInset;
	public int lineWidth;
	public int viewSize;
	public boolean streamOpen;
	public DataInputStream dataIn;
	public InputStream rawStream;
	public int currentIndex;
	public int pageCount;
	public int lastSlot;
	public int slot;
	/**
	 * Step used for the forced jumps of a long-held key 1 or 6.
	 */
	public int extent;
	public boolean hostVerified;
	public PageItem focusedItem;
	public byte[] glyphWidths;
	public byte[] outKey;
	public byte[] blockBuffer;
	public PageSection[] sections;
	public PageSection currentSection;
	public static byte[] plainWidths;
	public static byte[] altWidths;
	public PageRequest currentPage;
	public Vector activeRequests;
	/**
	 * Holds int[5] entries {x, y, w, h, offset} appended by recordClick.
	 */
	public Vector completedRequests;
	public boolean active;
	public static int borderWidth;
	public int leftPadding;
	public int dragStart;
	public int activeIndex;
	public AppResources inner;

	public final void readHeader() throws IOException {
		recordId = dataIn.readInt();
		recordType = dataIn.readUnsignedShort();
		dataIn.readUnsignedShort();
		writtenCount = dataIn.readUnsignedShort();
		endIndex = dataIn.readUnsignedShort();
		dataIn.readUnsignedShort();
		dataIn.readInt();
		topInset = dataIn.readUnsignedShort();
		lineWidth = dataIn.readUnsignedShort();
		itemCount = dataIn.readUnsignedShort();
		dataIn.readUnsignedShort();
		bottomInset = dataIn.readUnsignedShort();
		bufferPos = dataIn.readUnsignedShort();
		textWidth = dataIn.readByte();
		lineCount = dataIn.readUnsignedShort();
		viewSize = dataIn.readUnsignedShort();
		title = dataIn.readUTF();
	}

	public static int[] toIntArray(byte[] bs, int offset, int length) {
		int[] words;
		int count = (words = new int[length >> 2]).length;
		while (--count >= 0) {
			words[count] = bs[offset + (count << 2)] << 24
					| (bs[offset + (count << 2) + 1] & 0xFF) << 16
					| (bs[offset + (count << 2) + 2] & 0xFF) << 8
					| bs[offset + (count << 2) + 3] & 0xFF;
		}
		return words;
	}

	public final void setViewSize(int size) {
		if (size != viewSize) {
			viewSize = size;
			gap = viewSize >> 3;
			span = viewSize >> 2;
			extent = viewSize - measureRows(BrowserScreen.sections, false) - 4;
			columnWidth = size;
		}
	}

	public static void setTimeNow() {
		writeByte2((int) System.currentTimeMillis());
	}

	public static TextBox createInputBox() {
		try {
			return new TextBox(getString(42), "www.", 400, 524292);
		} catch (IllegalArgumentException e) {
			return new TextBox(getString(42), "www.", 200, 0);
		}
	}

	private static synchronized void clearKeys() {
		ivWords = new int[]{};
		colorTable2 = new int[]{};
		buffer = null;
		System.arraycopy(digestBuffer, 0, cache2, 0, 16);
	}

	public static synchronized void setKeyMaterial(byte[] bs, int[] colors, int[] ivs, long seed) {
		clearKeys();
		extraBytes = bs;
		colorTable2 = colors;
		ivWords = ivs;
		keySeed = seed;
	}

	public static synchronized int rekeyCipher() {
		if (buffer == null) {
			return -1;
		} else {
			byte[] bs = new byte[1024];
			bs[0] = (byte) (pendingBytes >> 8);
			bs[1] = (byte) (pendingBytes & 255);
			scratchState.absorbData(bs, 0, 2);
			scratchState.encryptInto(bs, 0);
			cipherB = new AppResources(bs, 0, 32);
			scratchState.encryptInto(bs, 0);
			answerMac = new AppResources(bs, 0, 32);
			scratchState.encryptInto(bs, 0);
			cipherState = new AppResources(bs, 32);
			cipherState.decryptInPlace(bs, 0, 1024);
			scratchState.encryptInto(bs, 0);
			sessionD = new AppResources(bs, 32);
			sessionD.decryptInPlace(bs, 0, 1024);
			counter = 0;
			return (short) (pendingBytes++);
		}
	}

	// ---- encrypted requests (Operette-Encryption: yes) ----
	// prepareEncryption, encryptingStream and finishEncryption seal an HTTP request;
	// LimitedInputStream opens the answer. Layout of the request body:
	//   00 01        encrypted request (written by PageRequest.openConnection)
	//   16 bytes     session id (cache2), chosen together with the session secret
	//   8 bytes      key id (extraBytes): SHA-256 of the 160 modulus bytes of serverKey, first 8 bytes
	//   u16 c        counter: the value rekeyCipher returns, 0 for the first request of a session
	//   160 bytes    key block, only when c is 0: RSA (e = 3, modulus serverKey) of
	//                00 02, 125 nonzero random bytes, 00, the 32-byte session secret S
	//   n bytes      the request body (k=v\0 pairs and any upload), RC4 with cipherState
	//   32 bytes     HMAC-SHA256 with cipherB over everything above, 00 01 included
	// Answer body: a status byte. 0 = plain DEFLATE page stream (only for a plain request, 00 00);
	// 1 = retry: the proxy could not use the request (unknown session, another key, bad tag, or a
	// counter not above the last one it accepted for the session); 2 = u32 n, then n bytes of the
	// DEFLATE page stream, RC4 with sessionD, then 32 bytes HMAC-SHA256 with answerMac over
	// 02, n and the n encrypted bytes. Anything else fails the check and the client retries.
	// Keys for counter c (rekeyCipher, chain keyed by S): D = c as two bytes, big-endian, plus 62
	// zero bytes; V = HMAC_S(D); then four times k = HMAC_S(V D) and V = HMAC_S(V), giving cipherB
	// (request MAC), answerMac (answer MAC), cipherState (request RC4) and sessionD (answer RC4),
	// both RC4 streams with their first 1024 bytes dropped.
	// The session is kept with the settings (saveSettings, encryptionEnabled block): S in ivWords,
	// the key block in colorTable2, the next counter in keySeed, the session id in cache2 and the
	// key id in extraBytes, so after a restart the next request goes on with the same session. A
	// refused or failed answer (finishEncryption(true)) forgets the session: the next request
	// starts a new one with a new key block.
	private static int requestCounter = -1;
	private static OutputStream requestTarget;
	private static BufferOutputStream requestBody;

	// Makes sure a session secret exists for the current serverKey (a stored one, or a new
	// one when there is none, the key changed or the counter ran out) and derives the keys of
	// the next request.
	public static synchronized void prepareEncryption() {
		setTimeNow();
		writeByte2((int) Runtime.getRuntime().freeMemory());
		writeByte2(new Object().hashCode());
		byte[] keyId = new byte[32];
		AppResources sha = new AppResources(0, 0, 0);
		sha.updateDigest(intsToBytes(serverKey), 0, serverKey.length << 2);
		sha.finishDigest(keyId, 0);
		boolean sameKey = extraBytes.length == 8;
		for (int i = 0; sameKey && i < 8; i++) {
			sameKey = extraBytes[i] == keyId[i];
		}
		if (buffer == null && sameKey && ivWords.length == 8 && colorTable2.length == serverKey.length
				&& keySeed > 0 && keySeed < 32767) {
			// the session stored with the settings
			buffer = intsToBytes(colorTable2);
			scratchState.setInnerCipher(intsToBytes(ivWords), 0, 32);
			pendingBytes = (int) keySeed;
		}
		if (buffer == null || !sameKey || pendingBytes >= 32767) {
			byte[] id = new byte[8];
			System.arraycopy(keyId, 0, id, 0, 8);
			extraBytes = id;
			// 32 fresh bytes in digestBuffer (its first 16 become the session id); scratchState now runs as a
			// generator keyed from the entropy pool
			applyKey(digestBuffer);
			byte[] block = new byte[serverKey.length << 2];
			for (int i = 2; i < block.length - 33; i++) {
				while (block[i] == 0) {
					scratchState.encryptInto(block, i);
				}
			}
			block[0] = 0;
			block[1] = 2;
			block[block.length - 33] = 0;
			scratchState.encryptInto(block, block.length - 32);
			int[] secret = toIntArray(block, block.length - 32, 32);
			byte[] keyBlock = intsToBytes(cubeMod(toIntArray(block, 0, block.length), serverKey));
			scratchState.setInnerCipher(block, block.length - 32, 32);
			setKeyMaterial(id, toIntArray(keyBlock, 0, keyBlock.length), secret, 0L);
			buffer = keyBlock;
			pendingBytes = 0;
		}
		requestCounter = rekeyCipher();
		keySeed = pendingBytes;
	}

	// Writes the clear part of an encrypted request to out and returns the stream for the
	// body; finishEncryption(false) encrypts the body and adds the tag. Null without a session.
	public static synchronized OutputStream encryptingStream(OutputStream out) throws IOException {
		if (buffer == null || requestCounter < 0) {
			return null;
		}
		byte[] header = new byte[26 + (requestCounter == 0 ? buffer.length : 0)];
		System.arraycopy(cache2, 0, header, 0, 16);
		System.arraycopy(extraBytes, 0, header, 16, 8);
		header[24] = (byte) (requestCounter >> 8);
		header[25] = (byte) requestCounter;
		if (requestCounter == 0) {
			System.arraycopy(buffer, 0, header, 26, buffer.length);
		}
		requestCounter = -1;
		cipherB.updateMac(new byte[]{0, 1}, 0, 2);
		cipherB.updateMac(header, 0, header.length);
		out.write(header);
		requestTarget = out;
		requestBody = new BufferOutputStream();
		return requestBody;
	}

	// false: encrypts the body written since encryptingStream and sends it with its tag.
	// true: the answer was refused or failed its check; the pending body and the session
	// are dropped, so the next prepareEncryption starts a new session.
	public static synchronized void finishEncryption(boolean failed) throws IOException {
		OutputStream out = requestTarget;
		BufferOutputStream body = requestBody;
		requestTarget = null;
		requestBody = null;
		if (failed) {
			requestCounter = -1;
			clearKeys();
			return;
		}
		if (body != null) {
			byte[] bytes = body.toByteArray();
			cipherState.decryptInPlace(bytes, 0, bytes.length);
			cipherB.updateMac(bytes, 0, bytes.length);
			byte[] tag = new byte[32];
			cipherB.macInto(tag, 0);
			out.write(bytes);
			out.write(tag);
		}
	}

	private void setInnerCipher(byte[] bs, int offset, int length) {
		inner = new AppResources(bs, offset, length);
	}

	private void addHistoryEntry(String url) {
		++pageCount;
		if (pageCount >= 30 && activeRequests.size() > 0) {
			activeRequests.removeElementAt(0);
			--pageCount;
		}

		char[] cs = url.toCharArray();
		byte[] bs = new byte[4 + encodeUtf8(cs, 0, url.length(), null, 6, true) + 2];
		writeShort((short) activeIndex, bs, 0);
		writeShort((short) scrollX, bs, 2);
		encodeUtf8(cs, 0, url.length(), bs, 6, false);
		writeShort((short) url.length(), bs, 4);
		if (pageCount > -1 && pageCount < activeRequests.size()) {
			activeRequests.setElementAt(bs, pageCount);
		} else {
			activeRequests.addElement(bs);
		}

		int size;
		for (int i = (size = activeRequests.size()) - 1; i > pageCount; --i) {
			activeRequests.removeElementAt(i);
		}

		currentIndex = pageCount;
	}

	private int readStringInto(char[] cs) throws IOException {
		int len;
		dataIn.readFully(bodyBytes, 0, len = dataIn.readUnsignedShort());
		return decodeUtf8(bodyBytes, 0, len, cs, 0);
	}

	public static void applyKey(byte[] bs) {
		writeByte2(nonce++);
		keyDigest.finishDigest(bs, 0);
		keyDigest.updateDigest(bs, 0, 32);
		scratchState.setInnerCipher(bs, 0, 32);
		scratchState.absorbData(extraBytes, 0, extraBytes.length);
		scratchState.encryptInto(bs, 0);
	}

	public AppResources(InputStream stream) throws IOException {
		streamOpen = true;
		bodyBytes = new byte[1536];
		rawStream = stream;
		dataIn = new DataInputStream(stream);
		version = dataIn.readUnsignedByte();
		charScratch = new char[512];
	}

	public final boolean hasNext() {
		return !activeRequests.isEmpty() && pageCount + 1 < activeRequests.size();
	}

	public static int findByName(String name, Vector items, int mode) {
		if (name != null && items != null) {
			for (int i = 0; i < items.size(); ++i) {
				Object[] item = (Object[]) items.elementAt(i);
				String label = (String) item[0];
				String value = mode == 0 ? (String) item[3] : null;
				String alt = mode == 0 ? (String) item[4] : null;
				if (label != null && label.length() != 0 && value != null && value.length() > 0) {
					if (label.charAt(label.length() - 1) != 47 && value.charAt(0) != 47) {
						label = new StringBuffer().append(label).append("/").toString();
					}

					label = new StringBuffer().append(label).append(value).toString();
				}

				if (name.equals(label) || name.equals(alt)) {
					return i;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	private void saveHistoryEntry() {
		if (currentPage != null && currentPage.stage != 2 && !hostVerified && pageCount > -1 && pageCount < activeRequests.size()) {
			String title;
			if ((title = currentPage.getUrl()) == null) {
				return;
			}

			if (stripPathPrefix(title).startsWith("eula:")) {
				return;
			}

			char[] cs;
			byte[] bs;
			if ((bs = new byte[4 + encodeUtf8(cs = title.toCharArray(), 0, title.length(), null, 6, true) + 2]) != null && bs.length >= 4) {
				writeShort((short) activeIndex, bs, 0);
				writeShort((short) scrollX, bs, 2);
				encodeUtf8(cs, 0, title.length(), bs, 6, false);
				writeShort((short) title.length(), bs, 4);
				activeRequests.setElementAt(bs, pageCount);
			}
		}
	}

	private String getHistoryUrl(int index) {
		Vector vector = activeRequests;

		try {
			byte[] bs;
			return readUtf(bs = (byte[]) vector.elementAt(index), 4);
		} catch (Throwable e) {
			return null;
		}
	}

	private void encryptInto(byte[] dest, int offset) {
		inner.updateMac(outKey, 0, 32);
		inner.updateMac(blockBuffer, 0, 64);
		inner.macInto(dest, offset);
		inner.updateMac(outKey, 0, 32);
		inner.macInto(outKey, 0);
	}

	// RC4 key schedule
	private AppResources(byte[] key, int keyLength) {
		bodyBytes = new byte[256];
		for (int i = 0; i < 256; i++) {
			bodyBytes[i] = (byte) i;
		}
		int keyPos = 0;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = key[keyPos] + bodyBytes[i] + j & 0xff;
			byte swap = bodyBytes[i];
			bodyBytes[i] = bodyBytes[j];
			bodyBytes[j] = swap;
			keyPos = (keyPos + 1) % keyLength;
		}
	}

	// RC4 keystream applied in place
	public final void decryptInPlace(byte[] bs, int offset, int length) {
		for (int n = 0; n < length; n++) {
			gap = gap + 1 & 0xff;
			span = bodyBytes[gap] + span & 0xff;
			byte swap = bodyBytes[gap];
			bodyBytes[gap] = bodyBytes[span];
			bodyBytes[span] = swap;
			bs[offset + n] = (byte) (bs[offset + n] ^ bodyBytes[bodyBytes[gap] + bodyBytes[span] & 0xff]);
		}
	}

	public AppResources(boolean alternate) {
		gap = 1;
		if (plainWidths == null) {
			plainWidths = new byte[353];
			altWidths = new byte[353];
			DataInputStream stream = null;
			try {
				stream = openResource(0);
				short total = 0;
				for (int i = 0; i < 353; i++) {
					plainWidths[i] = (byte) (total += stream.readByte());
				}
				for (int i = 0; i < 353; i++) {
					altWidths[i] = (byte) (plainWidths[i] + stream.readByte());
				}
			} catch (IOException e) {
				return;
			} finally {
				closeQuietly(stream);
			}
		}
		Image image;
		if (alternate) {
			image = loadImage(6);
			glyphWidths = altWidths;
			gap = 0;
			slot = 4;
		} else {
			image = loadImage(7);
			glyphWidths = plainWidths;
			gap = 1;
			slot = 7;
		}
		if (image == null) {
			return;
		}
		span = image.getWidth();
		extent = image.getHeight();
		sections = new PageSection[slot];
		for (int i = 0; i < slot; i++) {
			sections[i] = new PageSection(null, 0);
		}
		lastSlot = 0;
		int[] pixels = new int[span * extent];
		image.getRGB(pixels, 0, span, 0, 0, span, extent);
		blockBuffer = new byte[span * extent];
		int length = pixels.length;
		// 3-bit shade per pixel, taken from the blue channel
		for (int i = 0; i < length; i++) {
			blockBuffer[i] = (byte) (7 - ((pixels[i] & 0xff) >> 5));
		}
		Object first = null;
		Object second = null;
		bodyBytes = new byte[353];
		outKey = new byte[353];
		byte x = 0;
		byte row = 0;
		// lay glyphs out left to right, wrapping at the image width
		for (int i = 0; i < 353; i++) {
			if (x + glyphWidths[i] >= span) {
				x = 0;
				row++;
			}
			bodyBytes[i] = x;
			outKey[i] = row;
			x += glyphWidths[i];
		}
		glyphWidths[0] -= gap;
	}

	// HMAC finish: inner digest, then outer digest over it
	public final void macInto(byte[] bs, int offset) {
		hmacInner.finishDigest(bs, offset);
		hmacInner.updateDigest(bodyBytes, 0, 64);
		hmacInner.updateDigest(bs, offset, 32);
		hmacInner.finishDigest(bs, offset);
		hmacInner.updateDigest(glyphWidths, 0, 64);
	}

	public final void setActiveLabel(int label) {
		lastSlot = leading;
		leading = label;
		if (currentPage != null) {
			activeIndex = currentPage.findItemForLabel(leading);
			if (activeIndex >= 0) {
				currentPage.focusItem = activeIndex;
			}
		}
	}

	private int getHistoryField(int field, int index) {
		Vector vector = activeRequests;

		try {
			byte[] bs = (byte[]) vector.elementAt(index);
			if (field == 0) {
				return readShort(bs, 0);
			} else {
				if (field == 1) {
					return readShort(bs, 2);
				}

				return -1;
			}
		} catch (Throwable e) {
			return -1;
		}
	}

	// HMAC setup: outer pad 0x5c, inner pad 0x36
	private AppResources(byte[] bs, int offset, int length) {
		hmacInner = new AppResources(0, 0, 0);
		bodyBytes = new byte[64];
		glyphWidths = new byte[64];
		System.arraycopy(bs, offset, bodyBytes, 0, length);
		System.arraycopy(bs, offset, glyphWidths, 0, length);

		for (int i = 0; i < 64; ++i) {
			glyphWidths[i] ^= 54;
			bodyBytes[i] ^= 92;
		}

		hmacInner.updateDigest(glyphWidths, 0, 64);
	}

	private void absorbData(byte[] bs, int offset, int length) {
		for (int i = length; i < 64; ++i) {
			blockBuffer[i] = 0;
		}

		System.arraycopy(bs, offset, blockBuffer, 0, Math.min(64, length));
		inner.updateMac(blockBuffer, 0, 64);
		inner.macInto(outKey, 0);
	}

	private int drawGlyph(Graphics g, int charIndex, int x, int y) {
		int glyph;
		if ((glyph = mapCharToGlyph(charIndex)) != 0) {
			byte row = outKey[glyph];
			AppResources self = this;
			if (currentSection.glyphs[row] == null) {
				int rowSize = 11 * self.span;
				int rowStart = row * rowSize;

				for (int p = 0; p < rowSize; ++p) {
					keyWords[p] = self.currentSection.palette[self.blockBuffer[p + rowStart]];
				}

				self.currentSection.glyphs[row] = Image.createRGBImage(keyWords, self.span, 11, false);
			}

			g.drawRegion(self.currentSection.glyphs[row], bodyBytes[glyph], 0, glyphWidths[glyph], 11, 0, x, y, 0);
		}

		return glyphWidths[glyph] + gap;
	}

	private void selectStyle(int key, int value) {
		if (currentSection == null || currentSection.key != key || currentSection.value != value) {
			for (int i = 0; i < slot; ++i) {
				if (key == sections[i].key && value == sections[i].value) {
					currentSection = sections[i];
					return;
				}
			}

			lastSlot = (lastSlot + 1) % slot;
			currentSection = sections[lastSlot];
			currentSection.glyphs = new Image[15];
			if (keyWords == null || keyWords.length < span * 11) {
				keyWords = new int[span * 11];
			}

			currentSection.key = key;
			currentSection.value = value;
			currentSection.palette = new int[8];
			int r1 = key >> 16 & 255;
			int g1 = key >> 8 & 255;
			int b1 = key >> 0 & 255;
			int r2 = value >> 16 & 255;
			int g2 = value >> 8 & 255;
			int b2 = value >> 0 & 255;
			currentSection.palette[0] = value;

			// blend from the background colour to the foreground colour in eighths
			for (int i = 1; i < 7; ++i) {
				currentSection.palette[i] = r2 * (8 - i) + r1 * i >> 3 << 16 | g2 * (8 - i) + g1 * i >> 3 << 8 | b2 * (8 - i) + b1 * i >> 3 << 0;
			}

			currentSection.palette[7] = key;
		}
	}

	private void bufferByte(int value) {
		blockBuffer[bufferPos++] = (byte) value;
		if (bufferPos == blockBuffer.length) {
			loadWord(blockBuffer, 0);
			bufferPos = 0;
		}

		++writtenCount;
	}

	public final void drawPageItem(PageItem item, PageRequest request) {
		if (item != null && request != null) {
			if (!item.visible) {
				return;
			}

			String text = formatLink(request.currentGroup, item);
			screen.loadPage(request.getUrl(), request.getUrl(), text, false);
		}

	}

	// builds a Huffman decoding tree from code lengths; leaves are marked with 0x8000
	public static void buildHuffman(byte[] bs, int count, short[] ss) {
		for (int i = 0; i < ss.length; ++i) {
			ss[i] = 0;
		}

		short nextNode = 2;
		int code = 0;
		int bitLength = 1;
		short symbol = 0;

		while (true) {
			while (true) {
				while (bitLength <= 16) {
					for (symbol = 0; symbol < count; ++symbol) {
						if (bs[symbol] == bitLength) {
							int node = 0;
							int bit = bitLength - 1;

							while (true) {
								while (bit >= 0) {
									if ((code & 1 << bit) != 0) {
										++node;
									}

									if (bit == 0) {
										break;
									}

									if (ss[node] == 0) {
										ss[node] = nextNode;
										node = nextNode;
										nextNode = (short) (nextNode + 2);
									} else {
										node = ss[node];
									}

									--bit;
								}

								ss[node] = (short) (symbol | 0x8000);
								++code;
								break;
							}
						}
					}

					code <<= 1;
					++bitLength;
				}

				return;
			}
		}
	}

	public final void updateMac(byte[] bs, int offset, int length) {
		hmacInner.updateDigest(bs, offset, length);
	}

	private int focusBoxColor() {
		if (currentPage.getByteAt(leading) == 90) {
			return 19;
		}
		return 0;
	}

	private int measureText(String s) {
		int length = s.length();
		int start = 0;
		String text = s;
		AppResources self = this;
		int width = 0;
		int min = Math.min(start + length, text.length());

		for (int index = start; index < min; ++index) {
			width += self.glyphWidths[mapCharToGlyph(text.charAt(index))] + self.gap;
		}

		return width;
	}

	public static void addScreenCommand(Screen screen) {
		if (screen != null && forceRefresh) {
			((Displayable) screen).addCommand(BrowserScreen.commands[13]);
		}
	}

	public AppResources(BrowserScreen screen, int initialWidth, int initialHeight, int leftPadding, int dragStart, int top, int bottom) {
		leading = -1;
		lastSlot = -1;
		lines = new Vector(30);
		activeRequests = new Vector(30);
		pageCount = -1;
		currentIndex = -1;
		lineOffsets = new int[20];
		completedRequests = new Vector();
		writtenCount = -1;
		active = true;
		endIndex = -1;
		this.screen = screen;
		lineWidth = initialWidth;
		if (((Canvas) screen).hasPointerEvents()) {
			borderWidth = Math.max(6, ((Displayable) screen).getWidth() / 26);
		} else {
			borderWidth = 6;
		}

		setViewSize(initialHeight);
		this.leftPadding = leftPadding;
		this.dragStart = dragStart;
		topInset = top;
		bottomInset = bottom;
		textWidth = lineWidth - borderWidth;
		if (charBuffer == null) {
			charBuffer = new char[512];
		}
		activeIndex = -1;
		showBorder = true;
		setWidths();
		if (history == null) {
			history = PageRequest.loadRecords(true, "h1", 0);
			if (history == null) {
				history = new Vector();
			}
		}

	}

	public final boolean hasPrevious() {
		return !activeRequests.isEmpty() && pageCount > 0;
	}

	public final void setLineWidth(int width) {
		lineWidth = width;
		textWidth = lineWidth - borderWidth;
		setWidths();
	}

	private int getCharWidth(int index) {
		int width = 0;
		Exception e;
		if (index >= 0) {
			byte[] bs = currentPage.pageData;
			try {
				if (index < bs.length) {
					if (currentPage.pageData[index] != 76 && currentPage.pageData[index] != 87 && currentPage.pageData[index] != 94 && currentPage.pageData[index] != 109
							&& currentPage.pageData[index] != 90) {
						int group;
						if ((group = currentPage.lineAtOffset(index)) >= 0 && group <= currentPage.currentLine) {
							return currentPage.itemHeights[group];
						}

						return -1;
					}
					int item;
					if ((item = currentPage.findItemForLabel(index)) >= 0 && item < currentPage.pageItems.length) {
						int height = currentPage.itemYPositions[currentPage.itemLastLines[item]] - currentPage.itemYPositions[currentPage.itemFirstLines[item]];
						int top = currentPage.itemHeights[currentPage.itemFirstLines[item]];
						height += top;
						return height;
					}

					return -1;
				}
			} catch (Exception caught) {
				e = caught;
				return -1;
			}
		}

		try {
			return -1;
		} catch (Exception caught) {
			e = caught;
			return -1;
		}
	}
    public static long idleTime;
    public long byteCount2;
    public PageRequest headItem;
    public static Object syncLock;
    public static DataOutputStream output;
    public static boolean paused;
    public static DelayedTask pendingTask;
    /**
     * Threshold on the key repeat count: once a held key repeats more often than this on a
     * non-circular page, keys 1 and 6 jump with scrollBy instead of moving focus link by link.
     */
    public static int maxDepth;
    public static int bufferLimit;
    public static String[] transportNames;
    public static String[] hints;
    /**
     * Read only together with hasNoHost in stopLoading, where the pair picks which error text is
     * shown.
     */
    public static boolean forceReload;
    public static boolean messagingEnabled;
    public static boolean secureMode;
    public static String[] cookieNames;
    public static String[] labels;
    public static boolean isPaused;
    public static boolean encryptionOn;
    public static int retryCount;
    /**
     * Combined with a select press (key 8) to set screen.forceLink before a link is followed or a
     * text field is edited.
     */
    public static boolean interlaced;
    public static boolean fullScreenMode;
    public static boolean hasNoHost;
    public static int[] colors;
    public static String baseName;
    public static Vector pendingItems;
    public char[] charBuf;
    /**
     * Index into request.itemStarts of a remembered link: followCurrentLink uses it only while it
     * lies inside that array, and moveFocus sets it to -2 to drop it.
     */
    public int hoverIndex;
    /**
     * Line index at which recordClick starts its walk back through lineOffsets.
     * Top of the span stack in lineOffsets; -1 means empty, and drawTokens clamps it back to -1
     * after every token.
     */
    public int clickIndex;
    /**
     * Height of the visible area, in the same units as scrollX, totalHeight and itemYPositions.
     */
    public int columnWidth;
    /**
     * Offset of the focused item in the page data, or -1 when no link has focus; kind bytes are
     * read with request.getByteAt at this offset.
     */
    public int leading;
    public static String startPageUrl;
    /**
     * Select item whose option page is open; checkbox toggles made there are copied into its
     * hidden array.
     */
    public PageItem activeItem;
    public static Image[] imageSlots;
    /**
     * keyUp and keyDown are direction values; findLinkIndex treats every direction other than
     * keyDown as up.
     */
    public static int keyUp;
    public static int keyDown;
    public static int lineGap;
    /**
     * Cleared whenever a checkbox or radio button changes state, just before the screen is
     * redrawn.
     */
    public boolean layoutCached;

    private void recordClick(int x, int y, int w, int h, boolean suppress) {
        int index = this.clickIndex;
        int linkIndex;
        // Walk back over continuation lines (80, 90) to the line that starts the link.
        while (true) {
            if (index < 0) {
                linkIndex = -1;
                break;
            }
            int offset = this.lineOffsets[index];
            if (index == 0 || this.currentPage.getByteAt(offset) != 80 && this.currentPage.getByteAt(offset) != 90) {
                linkIndex = offset;
                break;
            }
            index--;
        }
        // The area is stored only for devices with pointer events and when the caller does not
        // suppress it.
        if (linkIndex != -1 && !suppress && ((Canvas) screen).hasPointerEvents()) {
            int[] area = {x, y, w, h, linkIndex};
            completedRequests.addElement(area);
        }
    }

    public final void stopLoading(boolean showMessage) {
        // A request in state 8 is left running; any other is cancelled and dropped so later
        // isInputActive checks see no request.
        if (currentRequest != null && currentRequest.stage != 8)
        {
            currentRequest.cancelRequest();
            currentRequest = null;
            if (showMessage)
            {
                // Both message forms carry the same error suffix; only the leading text depends on
                // hasNoHost and forceReload.
                if (hasNoHost && forceReload)
                    screen.showMessage(getString(122) +
                            " (Error: t" + 240 + ")");
                else screen.showMessage(formatMessage(100, getString(37) + " > " + getString(9)) +
                        " (Error: t" + 240 + ")");
            }
        }
        // Runs even when there was no request to stop.
        screen.close();
    }

    /**
     * Gives the focus back to the remembered link, or to the first
     * visible one when no link is focused.
     */
    private void followCurrentLink() {
        // The remembered target is used only if the page has targets, hoverIndex is in range and
        // bufferPos differs from lineGap. Otherwise focus is recomputed from the scroll position,
        // and only when no link is focused.
        if (currentPage == null || currentPage.itemStarts == null ||
                hoverIndex <= -1 || hoverIndex >= currentPage.itemStarts.length ||
                bufferPos == lineGap)
        {
            if (leading == -1) setActiveLabel(findCurrentIndex());
        }
        else setActiveLabel(currentPage.itemStarts[hoverIndex]);
    }

    /**
     * Finds the internal index of the previous/next link in this page and
     * returns it. If there is no such link -1 is returned.
     *
     * @param  direction    the direction, up or down, in which to look for a link
     * @return              the internal index of the link or -1 if no further
     *                      link is possible in the chosen direction
     */
    private int findLinkIndex(int direction) {
        // Without the item layout arrays there is nothing to search, so -1 is returned as for no
        // link.
        if (currentPage == null || currentPage.dataOffsets == null ||
                currentPage.itemYPositions == null || currentPage.itemHeights == null) return -1;
        int linkIndex = -1;
        // Passed on to the search so a circular page can wrap past its ends.
        boolean isCircular = currentPage.circular;
        if (direction == keyDown)
        {
            int line = leading;
            // Without a focused link, start from the item at the current offset.
            if (leading == -1)
            {
                line = currentPage.findItemAtY(scrollX);
                if (line == -1)
                {
                    return -1;
                }
                // Item is only partly visible, look for the one below it.
                else if (currentPage.itemYPositions[line] -
                        currentPage.itemHeights[line] <
                        java.lang.Math.abs(scrollX))
                    line = currentPage.dataOffsets[line + 1];
                else line = currentPage.dataOffsets[line];
            }
            linkIndex = currentPage.findNextVisibleItem(line, isCircular);
        }
        // Direction is up so follow accordingly.
        else
        {
            int line = leading;
            // The bottom of the visible area is used to pinpoint the start.
            if (leading == -1)
            {
                // Example: scrollX -200 with columnWidth 300 looks up the item at 500.
                line = currentPage.findItemAtY(java.lang.Math.
                        abs(scrollX) + columnWidth);
                if (line == -1) return -1;
                line = currentPage.dataOffsets[line];
            }
            linkIndex = currentPage.findPrevVisibleItem(line, isCircular);
        }
        return linkIndex;
    }

    public final void handleKey(int key, int repeat) {
        // Any repeat marks a held key, which disables the pinned single-page scroll of keys 2 and
        // 5.
        boolean isRepeat = repeat > 0;
        boolean forceDown = repeat > maxDepth && currentPage != null && !currentPage.circular;
        try {
            if (screen.busy)
            {
                // Only the owner view pressing 1, 2, 5 or 6 keeps busy mode; any other key ends it
                // and stops its timer, but the shortcut below still applies once.
                if (this != screen.owner || key != 1 && key != 6 && key != 2 && key != 5)
                {
                    screen.busy = false;
                    if (screen.hasTimer) screen.stopTimer();
                }
                boolean unhandled = false;
                // working stays true only if the key below was handled as a shortcut.
                screen.working = true;
                screen.lastKey = (byte) key;
                switch (key)
                {
                    case 35: // hash
                        screen.view.goNext();
                        break;
                    case 42: // star
                        break;
                    case 48: // 0
                        screen.navigate(formatTag(84));
                        break;
                    case 49: // 1
                        screen.goToUrl(null);
                        break;
                    case 50: // 2
                        screen.navigate(formatTag(97));
                        break;
                    case 51: // 3
                    {
                        // Example: linkCount 3 and itemYPositions[2] = 600. Position 200 scrolls
                        // with scrollToLink(3), position 650 goes to the bottom, and at the very
                        // bottom the view returns to the top.
                        int position = java.lang.Math.abs(screen.view.scrollX);
                        if (screen.view.currentPage != null && screen.view.currentPage.itemYPositions != null)
                        {
                            int count = screen.view.currentPage.markedLine;
                            // At the very bottom, go back to the top.
                            if (position == screen.view.currentPage.totalHeight -
                                    screen.view.columnWidth) screen.view.scrollToTop();
                            else if (count > 0 && position >=
                                    screen.view.currentPage.itemYPositions[count - 1])
                                screen.view.scrollToBottom();
                            else if (count > 0 && position >= 0)
                                screen.view.scrollToLink(count);
                            else if (count <= 0 && position >= 0)
                                screen.view.scrollToBottom();
                        }
                        break;
                    }
                    case 52: // 4
                        screen.navigate(startPageUrl);
                        break;
                    case 53: // 5
                        screen.navigate(formatTag(87));
                        break;
                    case 54: // 6
                        // Keys 6 and 7 do nothing on the root page.
                        if (currentPage != null && !screen.view.currentPage.isCurrentPageRoot())
                            screen.navigate(formatTag(77));
                        break;
                    case 55: // 7
                        if (currentPage != null && !screen.view.currentPage.isCurrentPageRoot())
                            screen.navigate(formatTag(90));
                        break;
                    case 56: // 8
                        screen.navigate(formatTag(73));
                        break;
                    // Unhandled keys fall through to the normal handling below.
                    default:
                        unhandled = true;
                        break;
                }
                screen.working = !unhandled;
                // A handled shortcut repaints, schedules task 22 after 50 ms and returns so the
                // normal handling is skipped.
                if (!unhandled)
                {
                    if (screen.hasTimer) screen.stopTimer();
                    ((Canvas) screen).repaint();
                    screen.timer.schedule(new DelayedTask(screen, 22), 50);
                    return;
                }
            }
            // Digits typed into a text field count as selecting it.
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && (currentPage.getByteAt(leading) == 120 ||
                    currentPage.getByteAt(leading) == 112)) key = Canvas.FIRE;
            switch (key)
            {
                case 1:
                    // At the top there is nothing above, so a held key 1 only moves focus.
                    if (scrollX == 0) forceDown = false;
                    if (forceDown)
                    {
                        scrollBy(keyUp, extent, true);
                        return;
                    }
                    moveFocus(keyUp, gap);
                    return;
                case 2:
                    // Keys 2 and 5 mirror each other, differing only in direction.
                    if (!isRepeat && pinned)
                    {
                        scrollPage(keyUp, span);
                        return;
                    }
                    scrollBy(keyUp, span, true);
                    return;
                case 5:
                    if (!isRepeat && pinned)
                    {
                        scrollPage(keyDown, span);
                        return;
                    }
                    scrollBy(keyDown, span, true);
                    return;
                case 6:
                    // The forced downward jump is cancelled once the view's bottom already reaches
                    // the end of the page.
                    if (currentPage != null &&
                            currentPage.totalHeight <=
                                    java.lang.Math.abs(scrollX) +
                                            columnWidth)
                        forceDown = false;
                    if (forceDown)
                    {
                        scrollBy(keyDown, extent, true);
                        return;
                    }
                    moveFocus(keyDown, gap);
                    return;
                case 8:
                {
                    if (currentPage == null) return;
                    // The focused item must pass the same visibility check moveFocus uses before
                    // keeping focus.
                    if (!isItemVisible(leading, 1)) return;
                    int kc = currentPage.getByteAt(leading);
                    if (leading < 0) return;

                    // Kinds 76 and 90 carry a target string handled in order: anchor, reset
                    // target, fold toggle, leaving the option page, then an ordinary load.
                    if (kc == 76 || kc == 90)
                    {
                        String text = currentPage.getLinkUrl(leading);
                        if (text == null) return;
                        if (kc == 90)
                        {
                            // The target follows the first zero character.
                            text = text.substring(text.indexOf(0) + 1);
                        }
                        String var = null;
                        // javascript: targets carry the encoded form items along with the load.
                        if (stripPathPrefix(text).startsWith("javascript:"))
                        {
                            var = buildQuery(currentPage.pageItems, null);
                        }
                        screen.forceLink = interlaced && key == 8 &&
                                commandCode(text) == 81;

                        // Anchor inside the current page.
                        if (text.startsWith("#"))
                        {
                            clearSelection();
                            scrollToLink(currentPage.findAnchor(text.substring(1)));
                            ((Canvas) screen).serviceRepaints();
                            addHistoryEntry(text);
                            return;
                        }

                        if (commandCode(text) == 80)
                        {
                            // Clears the stored arrays and two counters, saves the settings and
                            // defers the rest to task 9.
                            for (int i = 0; i < emptyInts.length; i++)
                            {
                                emptyInts[i] = 0;
                                emptyFlags[i] = false;
                            }
                            shortValue = 0;
                            pageWidth = 0;
                            saveSettings();
                            startThread(new DelayedTask(screen, 9));
                            return;
                        }

                        // The prefix is 13 characters long, hence substring(13).
                        // "0/togglefold:2,5" closes group 5 and opens group 2; without a comma,
                        // the named group is toggled.
                        if (text.startsWith("0/togglefold:"))
                        {
                            int divisorPos = text.indexOf(',');
                            if (divisorPos >= 1)
                            {
                                int targetId = Integer.parseInt
                                        (text.substring(13, divisorPos));
                                int sourceId = Integer.parseInt
                                        (text.substring(divisorPos + 1));
                                int newIndex;
                                // With the closed group below the opened one, the nearest link
                                // above is found while group 5 is closed. After group 2 opens, the
                                // search continues downward from that link.
                                if (sourceId > targetId)
                                {
                                    currentPage.setVisible(currentPage.groupStart[sourceId], false);
                                    newIndex = findLinkIndex(keyUp);
                                    currentPage.setVisible(currentPage.groupStart[targetId], true);
                                    if (newIndex >= 0)
                                    {
                                        setActiveLabel(newIndex);
                                        newIndex = findLinkIndex(keyDown);
                                    }
                                }
                                else
                                {
                                    currentPage.setVisible(currentPage.groupStart[sourceId], false);
                                    currentPage.setVisible(currentPage.groupStart[targetId], true);
                                    newIndex = findLinkIndex(keyDown);
                                }
                                // setActiveLabel also receives -1 when no link was found.
                                setActiveLabel(newIndex);
                                // Scrolling and focus drawing happen only for a found, visible
                                // link.
                                if (newIndex >= 0 && isItemVisible(newIndex, 1))
                                {
                                    ensureFocusVisible();
                                    drawFocus(false);
                                }
                                return;
                            }
                            int targetId = Integer.parseInt(text.substring(13));
                            int startLine = currentPage.groupStart[targetId];
                            currentPage.setVisible(startLine, !currentPage.isVisible(startLine));
                            return;
                        }

                        // Leaving the page opened for a select item goes back to the form.
                        if (text != null && currentPage.getUrl() != null &&
                                currentPage.getUrl().startsWith(formatTag(118)) &&
                                !text.startsWith(formatTag(118)))
                        {
                            PageItem parent = null;
                            PageRequest oldReq = headItem;

                            if (text.startsWith("fcb://"))
                            {
                                int start = text.indexOf("//") + 2;
                                int dividerPos = text.lastIndexOf('/');
                                int targetId = Integer.parseInt(text.substring(start, dividerPos));
                                int sourceId = Integer.parseInt(text.substring(dividerPos + 1));

                                (parent = oldReq.pageItems[targetId]).clearSelection();
                                parent.selected[sourceId] = true;
                                parent.hidden = parent.selected;
                                parent.wrappedText = null;
                            }

                            // activeItem is cleared before going back; openItem then receives the
                            // parent (null for non-fcb targets) and the saved form request.
                            activeItem = null;
                            navigateBack(false);
                            openItem(parent, oldReq);
                            return;
                        }
                        // The current load is stopped without a message, and the new page loads
                        // with this page's finalUrl passed along.
                        stopLoading(false);
                        screen.loadPage(text, currentPage.getUrl(), var, false);
                        return;
                    }

                    if (kc == 87 || kc == 80)
                    {
                        String text = currentPage.getLinkUrl(leading);
                        if (text != null)
                        {
                            // The target is parked in screen.pendingUrl for the page or task that
                            // follows.
                            screen.pendingUrl = text;
                            open(formatTag(104), false, false, null, null, false, null);
                        }
                        return;
                    }

                    if (kc == 94)
                    {
                        String text = currentPage.getLinkUrl(leading);
                        if (text != null)
                        {
                            screen.pendingUrl = text;
                            startThread(new DelayedTask(screen, 7));
                        }
                        return;
                    }

                    if (kc == 109)
                    {
                        String text = currentPage.getLinkUrl(leading);
                        if (text != null)
                        {
                            if (messagingEnabled)
                            {
                                // Three parts separated by zero characters.
                                screen.messageTo = text.substring(0, text.indexOf(0));
                                String rest = text.substring(screen.messageTo.length() + 1);
                                screen.messageSubject = rest.substring(0, rest.indexOf(0));
                                screen.messageBody = rest.substring(screen.messageSubject.length() + 1);
                                open(formatTag(105), false, false, null, null, false, null);
                                return;
                            }
                            // With messaging disabled, only string 92 is shown.
                            screen.showMessage(getString(92));
                        }
                        return;
                    }

                    if (kc == 117 || kc == 105)
                    {
                        // Submit the form.
                        PageItem item = findItem(leading);
                        String action = null;
                        if (item != null)
                        {
                            // The form's url is the action; without one, the page's own finalUrl
                            // is used.
                            action = item.url;
                        }
                        String query = buildQuery(currentPage.pageItems, item);
                        byte[] data = buildPayload(currentPage.pageItems);
                        open(action != null ? action : currentPage.getUrl(), false, true,
                                currentPage.getUrl(), query, false, data);
                        return;
                    }

                    if (kc == 120 || kc == 112)
                    {
                        // Edit a text field.
                        PageItem item = findItem(leading);
                        if (item == null || item.readOnly) return;
                        // Full-screen mode is switched off before the text editor is shown.
                        if (fullScreenMode)
                        {
                            ((Canvas) screen).setFullScreenMode(false);
                        }
                        String value = item.value != null ? item.value : "";
                        String text = value;
                        if (item.url != null && item.url.equals("goto:///"))
                        {
                            screen.forceLink = interlaced && key == 8;
                            screen.editItem = item;
                            screen.goToUrl(value.equals("") ? "www." : value);
                            return;
                        }
                        ItemTextBox textBox = null;
                        // Default limit 5524: a positive BrowserScreen.maxTextSize overrides it,
                        // otherwise a longer text raises it to the text length.
                        int maxSize = 5524;
                        if (BrowserScreen.maxTextSize > 0)
                        {
                            maxSize = BrowserScreen.maxTextSize;
                        }
                        else if (text.length() > 5524)
                        {
                            maxSize = text.length();
                        }
                        // Shrink the size until the device accepts the text box.
                        for (; maxSize > 255; maxSize -= maxSize / 10)
                        {
                            if (text.length() > maxSize)
                            {
                                text = text.substring(0, maxSize);
                            }
                            try
                            {
                                textBox = new ItemTextBox(item.getLabel(), text, maxSize, item.layoutWeight, item);
                            }
                            catch (Throwable err)
                            {
                                // A failed construction leaves textBox null, so the next, smaller
                                // size is tried.
                                if (textBox == null) continue;
                            }
                            if (textBox != null)
                            {
                                ((TextBox) textBox).setTitle(item.getLabel() + " (" +
                                        ((TextBox) textBox).getMaxSize() + ")");
                                ((Displayable) textBox).addCommand(BrowserScreen.commands[10]);
                                ((Displayable) textBox).addCommand(BrowserScreen.commands[11]);
                                addScreenCommand(textBox);
                                screen.forceLink = interlaced && key == 8;
                                ((Displayable) textBox).setCommandListener(screen);
                                screen.display.setCurrent(textBox);
                                return;
                            }
                        }
                        return;
                    }

                    if (kc == 115)
                    {
                        PageItem item = findItem(leading);
                        // The form request and item are remembered so the option page opened by
                        // formatTag(118) can return to them through the branch above that leaves
                        // that page.
                        currentPage.ensureMemory(item.itemCount * 6);
                        headItem = currentPage;
                        activeItem = item;
                        screen.navigate(formatTag(118));
                        return;
                    }

                    if (kc == 37)
                    {
                        screen.navigate(formatTag(114));
                        return;
                    }

                    if (kc == 99 || kc == 114)
                    {
                        PageItem item = findItem(leading);
                        if (item != null)
                        {
                            if (item.type == 99)
                            {
                                // A toggle made on an option page is mirrored into the select
                                // item's hidden flags at this item's index.
                                item.highlighted = !item.highlighted;
                                if (activeItem != null)
                                {
                                    activeItem.hidden[item.index] = item.highlighted;
                                }
                                layoutCached = false;
                                screen.redraw();
                            }
                            else if (item.type == 114 && !item.highlighted)
                            {
                                item.highlighted = true;
                                // Clear the other radio buttons of the same group.
                                if (currentPage != null && currentPage.pageItems != null)
                                {
                                    int length = currentPage.pageItems.length;
                                    for (int i = 0; i < length; i++)
                                    {
                                        PageItem other;
                                        // Radio buttons form a group by equal name among kind 114
                                        // items.
                                        if ((other = currentPage.pageItems[i]) != null && other != item
                                                && other.type == 114
                                                && other.name.equals(item.name))
                                        {
                                            other.highlighted = false;
                                        }
                                    }
                                }
                                layoutCached = false;
                                screen.redraw();
                            }
                            // Reached for every found checkbox or radio item, even an already
                            // checked radio button that changed nothing.
                            openItem(item, currentPage);
                        }
                        return;
                    }

                    PageItem item;
                    if (kc == 85 && (item = findItem(leading)) != null)
                    {
                        headItem = currentPage;
                        screen.itemScreen = new ItemScreen(screen, item);
                        screen.navigate(formatTag(117));
                    }
                    return;
                }
                default:
                    break;
            }
        }
        catch (Throwable err)
        {
            // Out of memory goes to handleError(2); any other failure shows string 63 and resets
            // the screen, refreshing it when no session is active.
            if (err instanceof OutOfMemoryError)
            {
                screen.handleError(2);
                return;
            }
            screen.showMessage(getString(63));
            screen.reset();
            if (!sessionActive) screen.refresh();
        }
    }

    /**
     * Moves the focus to the next visible link in the specified
     * direction. If no such link is visible, the page is scrolled
     * instead.
     *
     * @param  direction	direction relative to current position in which to move
     * @param  delta		amount to shift current position
     */
    private void moveFocus(int direction, int delta) {
        // Nothing laid out yet, no links to navigate anyway.
        if (currentPage == null) return;
        active = false;
        // -2 lies outside the range followCurrentLink accepts, so any remembered target is
        // dropped.
        hoverIndex = -2;
        // A focused item that is no longer visible loses focus, so the search starts from the view
        // instead.
        if (!isItemVisible(leading, 1)) leading = -1;
        int linkIndex = findLinkIndex(direction);

        // On a non-circular page with no further link and the view already at that end, the key
        // does nothing.
        if (!currentPage.circular && linkIndex == -1 &&
                (direction == keyUp && scrollX == 0 ||
                        direction == keyDown && scrollX ==
                                columnWidth - currentPage.totalHeight)) return;
        boolean wasScrolled = false;
        boolean focusShown = false;
        // On a circular page, wrap around from one end to the other.
        if (currentPage.circular && !isItemVisible(linkIndex, 1) &&
                (scrollX == 0 && direction == keyUp ||
                        scrollX == columnWidth - currentPage.totalHeight && direction == keyDown))
        {
            if (direction == keyUp) scrollToBottom();
            else scrollToTop();
            setActiveLabel(linkIndex);
            wasScrolled = true;
        }
        // An item whose getCharWidth value exceeds the view height is scrolled by delta rather
        // than fitted into view.
        int maxX = getCharWidth(linkIndex);
        if (isItemVisible(linkIndex, 0))
        {
            setActiveLabel(linkIndex);
        }
        else if (isItemVisible(linkIndex, 1))
        {
            setActiveLabel(linkIndex);
            if (maxX > columnWidth)
            {
                // The short circuit skips scrollBy when the view has just wrapped.
                wasScrolled = wasScrolled || scrollBy(direction, delta, false);
            }
            else focusShown = ensureFocusVisible();
        }
        else
        {
            wasScrolled = wasScrolled || scrollBy(direction, delta, false);
        }
        // drawFocus learns whether the view moved, either by scrolling or through
        // ensureFocusVisible.
        drawFocus(wasScrolled || focusShown);
    }

    /**
     * Scrolls the page to the top.
     */
    public final void scrollToTop() {
        active = false;
        // No document or not taller than the view.
        if (currentPage == null || currentPage.totalHeight <= columnWidth) return;
        scrollX = 0;
        // Focus is recomputed for the new position after any scroll.
        setActiveLabel(findCurrentIndex());
        screen.redraw();
    }

    /**
     * Scrolls the page to the bottom.
     */
    public final void scrollToBottom() {
        active = false;
        if (currentPage == null || currentPage.totalHeight <= columnWidth) return;
        // Example: totalHeight 900 and columnWidth 300 give scrollX -600.
        scrollX = columnWidth - currentPage.totalHeight;
        setActiveLabel(findCurrentIndex());
        screen.redraw();
    }

    /**
     * Tells whether the current request is in one of the states that
     * keep the input busy while no other view owns the screen.
     */
    public final boolean isInputActive() {
        // A pending task counts only while a request exists and no other view owns the screen.
        return currentRequest != null && screen.owner ==
                null && (currentRequest.stage == 1 ||
                currentRequest.stage == 2 ||
                currentRequest.stage == 3 ||
                currentRequest.stage == 5 ||
                currentRequest.stage == 12 ||
                pendingTask != null ||
                currentRequest.stage == 6);
    }

    /**
     * Scrolls the page to the given section of the current
     * document, opening the section first if it is folded.
     *
     * @param  linkIndex	the number of the section
     */
    private void scrollToLink(int linkIndex) {
        active = false;
        // Section numbers run from 1 to request.currentLine; anything else, or a page that fits the
        // view, is ignored.
        if (currentPage != null && currentPage.totalHeight > columnWidth &&
                currentPage.itemYPositions != null && linkIndex > 0 &&
                linkIndex <= currentPage.currentLine)
        {
            if (!currentPage.isVisible(linkIndex)) currentPage.setVisible(linkIndex, true);
            // Example: section 2 with itemYPositions[1] = 480 sets scrollX to -480.
            scrollX = -currentPage.itemYPositions[linkIndex - 1];
            setActiveLabel(findCurrentIndex());
            screen.redraw();
        }
    }
    public long lastTick;
    public static long flushTime;
    public static int interlaceMode;
    public static int stateB;
    public static int stateC;
    public static int stateD;
    public static int columnCount;
    public static int fontSize;
    public static boolean touchMode;
    public static int keyState;
    public static int imageCount;
    /**
     * Thumb offset inside the track from the last paint; scrollBy adds headerHeight to it to get
     * the thumb's screen top.
     */
    public int thumbOffset;
    public int thumbHeight;
    public int focusRow;
    public int targetRow;
    public int flags;
    public int hash6;
    public int frameW;
    /**
     * frameH and hash0 keep the scrollX and leading values of the last full paint, so an unchanged
     * frame can be skipped.
     */
    public int frameH;
    public int hash0;
    public int colCount;
    public int flingLimit;
    /**
     * When true, the next paint refills the panel background before drawing items; paint always
     * clears it.
     */
    public boolean hasMarker;
    public boolean highlighted;
    public boolean isDraggingBar;
    public static String appUrl;
    public static int blockDepth;
    public static int stateA;
    public static int indentSize;
    public static int listBlockType;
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
        switch (req.stage) {
            case 1:
                lastTick = System.currentTimeMillis();
                break;
            case 5:
                if (!req.replaying)
                    screen.pageShown();
                // Adopts currentRequest as the shown page and resets scroll to the top, with
                // leading -1 meaning no anchor and no focused item drawn yet (compressed).
                currentPage = currentRequest;
                updateHistory(false);
                leading = -1;
                scrollX = 0;
                compressed = false;
                // Reloaded requests finish in the kind 8 branch instead, so finishLoad runs once
                // per load.
                if (!req.replaying && !req.reload)
                    screen.finishLoad();
                return;
            case 8:
                // The bounds check keeps pageStyle a valid itemStarts index; the link is opened
                // only when flag 1 is not set on it.
                if (commandCode(req.getUrl()) == 118 && req.itemStarts != null && req.pageStyle > -1
                        && req.pageStyle < req.itemStarts.length) {
                    int link = req.itemStarts[req.pageStyle];
                    if (!hasFlag(link, 1))
                        openLink(req.getLinkUrl(link));
                }
                // Content that fits the panel leaves unused space, so the background must be
                // refilled.
                if (req.totalHeight <= columnWidth)
                    hasMarker = true;
                // Hover follows the selection only when no anchor is set or the anchor is still
                // the current index.
                if (req.pageStyle != 0 && (leading == -1 || leading == findCurrentIndex()))
                    hoverIndex = req.pageStyle;
                switch (commandCode(req.getUrl())) {
                    case 66:
                    case 68:
                    case 121:
                        // Example: screen height 320, footer 20, contentHeight 500 gives
                        // columnWidth min(500, 296) = 296 and dragStart 320 - 296 - 2 - 20 = 2.
                        // The width gains borderWidth only when a scroll bar will be drawn, and is
                        // capped at the screen width minus 2.
                        columnWidth = Math.min(req.totalHeight, screen.getHeight() - 4 - screen.footerHeight);
                        dragStart = screen.getHeight() - columnWidth - 2 - screen.footerHeight;
                        colCount = req.maxLineWidth + topInset + bottomInset;
                        if (req.totalHeight > columnWidth)
                            colCount += borderWidth;
                        colCount = Math.min(colCount, screen.getWidth() - 2);
                        leftPadding = 0;
                        hasMarker = false;
                        req.loadAllImages();
                        break;
                    case 67:
                        columnWidth = Math.min(req.totalHeight, screen.getHeight() - 4 - screen.footerHeight);
                        // Bottom sits 14 px above the main panel's bottom, but not below the
                        // footer and not above y 2. Example: main dragStart 2, height 296, own
                        // height 100 gives min(184, 198) = 184.
                        dragStart = Math.min(screen.menuPanel.dragStart + screen.menuPanel.columnWidth - 14 - columnWidth,
                                screen.getHeight() - columnWidth - 2 - screen.footerHeight);
                        dragStart = Math.max(dragStart, 2);
                        colCount = req.maxLineWidth + topInset + bottomInset;
                        if (req.totalHeight > columnWidth)
                            colCount += borderWidth;
                        colCount = Math.min(colCount, screen.getWidth() - 4);
                        // Keeps the panel between x 2 and 10 px short of the right edge; max runs
                        // last, so 2 wins when the panel is too wide.
                        leftPadding = Math.min(leftPadding, screen.getWidth() - colCount - 10);
                        leftPadding = Math.max(leftPadding, 2);
                        hasMarker = true;
                        break;
                    case 70:
                    case 76:
                        // Only the screen's focus owner is centred, with a width of at least 64;
                        // example: screen width 240, colCount 100 gives leftPadding 70.
                        if (this == screen.centredDialog) {
                            colCount = Math.max(64, req.maxLineWidth + topInset + bottomInset);
                            columnWidth = Math.min(req.totalHeight, screen.getHeight() - (screen.headerHeight + screen.footerHeight) - 10);
                            leftPadding = (screen.getWidth() - colCount) >> 1;
                            dragStart = (screen.getHeight() - columnWidth) >> 1;
                            hasMarker = true;
                        }
                        break;
                    default:
                        break;
                }
                screen.requestStateChanged();
                if (!req.replaying && req.reload) {
                    screen.finishLoad();
                }
                screen.repaint();
                return;
            case 9:
                screen.showMessage(getString(62));
                return;
            case 10:
                screen.requestStateChanged();
                hasMarker = true;
                screen.refresh();
                screen.repaint();
                return;
            case 12:
                break;
            default:
                return;
        }
        screen.requestStateChanged();
        screen.requestStarted();
        screen.repaint();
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
            if ((pageHeight = currentPage.totalHeight) < columnWidth && scrollX == 0)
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
            int thumbTop = screen.headerHeight + thumbOffset;
            // The focused row is dropped when it lies below the thumb top while scrolling up, or
            // above the thumb bottom while scrolling down.
            if ((focusRow > thumbTop && direction == keyUp)
                    || (focusRow < thumbTop + thumbHeight && direction == keyDown)) {
                focusRow = -1;
                screen.cancelAltText();
                selectionCleared = true;
            }
        }
        dragging = false;
        if (force) {
            screen.refresh();
        }
        if (oldScrollIndex != scrollX) {
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g) {
        // While screen animates, the panel x follows screen.slideX, shifted one full width left
        // unless rtl.
        if (screen.animating) {
            hasMarker = true;
            leftPadding = screen.slideX;
            if (!screen.rtl) {
                leftPadding -= screen.getWidth();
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
            if (active && targetRow > 1 && pr != null && pr.totalHeight > columnWidth
                    && pr.totalHeight - columnWidth > pr.itemYPositions[targetRow]
                    && flags == stateA) {
                if (!pr.isVisible(targetRow)) {
                    pr.setVisible(targetRow, true);
                }
                scrollX = -pr.itemYPositions[targetRow - 1];
                active = false;
                flags = blockDepth;
                targetRow = -1;
                leading = -1;
                hoverIndex = -2;
            } else if (active && !compressed && flags == indentSize && pr != null && pr.activeMode == listBlockType
                    && (columnWidth - pr.totalHeight <= flingLimit || -flingLimit <= columnWidth)
                    && pr.itemStarts != null) {
                // reached top of page
                scrollX = Math.min(0, Math.max(columnWidth - pr.totalHeight, flingLimit));
                active = false;
                flags = blockDepth;
            }

            if (!screen.hideScrollbar) {
                if (currentPage != null && currentPage.totalHeight > columnWidth && currentPage.totalHeight > 0) {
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
                    int thumb = Math.max((1024 * rh / currentPage.totalHeight * track >> 10) + 3,
                            screen.hasPointerMotionEvents() ? columnWidth >> 3 : 0);
                    int position;
                    // At the bottom the thumb is pinned to the track end, track - thumb + 1, here
                    // 119.
                    if (Math.abs(scrollX) + columnWidth >= currentPage.totalHeight) {
                        position = track - thumb + 1;
                    } else {
                        // Example: scrollX -100 gives 102400 / 204 = 501, then 501 * 120 >> 10 =
                        // 58, capped at 119.
                        position = Math.min(1024 * Math.abs(scrollX) / (currentPage.totalHeight - rh) * (rh - thumb) >> 10,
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
                    thumbOffset = position;
                } else {
                    isDraggingBar = false;
                }
            }

            // determine if this page can be re-painted from cache
            if (pr != null && (pr.replaying || pr.partial)) {
                cachedPaint = false;
            } else if (!fullScreen2 && cachedPaint && frameH == scrollX && hash0 == leading) {
                cachedPaint = true;
            } else {
                cachedPaint = false;
            }

            PageRequest page = currentPage;
            highlighted = false;
            // The return still runs finally, so the clip is restored.
            if (page == null || page.pageItems == null || page.itemHeights == null || page.itemYPositions == null
                    || g == null || page.currentLine <= 0 || cachedPaint) {
                return;
            }

            int xa = g.getClipX();
            int ya = g.getClipY();
            int wa = g.getClipWidth();
            int ha = g.getClipHeight();
            if (page.totalHeight > columnWidth) {
                int barX = leftPadding + colCount - borderWidth;
                // keep the items out of the scroll bar
                if (xa + wa >= barX && ya + ha >= dragStart && barX + borderWidth >= xa && dragStart + columnWidth >= ya) {
                    wa = leftPadding + colCount - xa - borderWidth;
                }
                scrollX = Math.min(0, Math.max(scrollX, columnWidth - page.totalHeight));
            }

            // find the first and last items to be drawn
            int firstItem = page.findItemAtY(scrollX - (ya - dragStart));
            int lastFound = page.findItemAtY(scrollX - (ya - dragStart) - ha);
            int lastItem = lastFound;
            if (firstItem == -1) {
                return;
            }
            if (lastItem == -1) {
                lastItem = page.currentLine;
            }
            // itemYPositions holds each item's bottom edge, so the previous item's entry gives
            // firstItem's top.
            int rowStart = scrollX;
            if (firstItem > 0) {
                rowStart += page.itemYPositions[firstItem - 1];
            }
            completedRequests.removeAllElements();
            clickIndex = -1;
            if (page.activeMode == listBlockType) {
                followCurrentLink();
            }
            g.setClip(xa, ya, wa, ha);
            int y1 = rowStart + dragStart;
            // Hidden items take no vertical space.
            for (int i = firstItem; i <= lastItem; i++) {
                if (page.isVisible(i)) {
                    drawTokens(g, i, leftPadding, y1, false, false);
                    y1 += page.itemHeights[i];
                }
            }
            // The space below the last item down to the clip bottom is filled.
            if (y1 < ha + ya) {
                drawInsetBorder(g, 0, y1, colCount, ha + ya - y1, 16777215);
            }
            // Once the items overrun the panel height, the scroll state is recorded; caching is
            // switched on only when screen is not animating.
            if (y1 > columnWidth) {
                if (!screen.animating) {
                    cachedPaint = true;
                }
                frameH = scrollX;
                hash0 = leading;
            }

            // group markers at the left edge
            int groupLast = lastFound >= 0 ? lastFound : lastItem;
            for (int i = 0; i < page.currentGroup + 1; i++) {
                // A group is bracketed when it is flagged, not hidden, its indices are in range
                // and its span overlaps the drawn items.
                if (page.visibility[i] && !page.groupHidden[i] && page.groupStart[i] >= 0
                        && page.groupStart[i] < page.itemHeights.length
                        && page.groupEnd[i] < page.itemHeights.length
                        && (page.groupStart[i] >= firstItem && page.groupStart[i] <= groupLast
                        || page.groupEnd[i] >= firstItem && page.groupEnd[i] <= groupLast
                        || page.groupStart[i] <= firstItem && page.groupEnd[i] >= groupLast)) {
                    // Each bracket is a 2 px bar at x 1 with 4 px ticks at both ends, running from
                    // the top of the item after groupStarts to the bottom of groupEnds.
                    final int startY = scrollX + dragStart + page.itemYPositions[page.groupStart[i] + 1]
                            - page.itemHeights[page.groupStart[i] + 1];
                    final int endY = scrollX + dragStart + page.itemYPositions[page.groupEnd[i]];
                    drawInsetBorder(g, 1, startY + 2, 2, endY - startY - 2, 0);
                    drawInsetBorder(g, 1, startY + 1, 4, 2, 0);
                    drawInsetBorder(g, 1, endY - 1, 4, 2, 0);
                }
            }

            if (page.selectionDisabled || activeIndex == -1) {
                return;
            }
            // The selection range is clipped to the drawn items.
            int selFirst = Math.max(firstItem, page.itemFirstLines[activeIndex]);
            int selLast = Math.min(lastItem, page.itemLastLines[activeIndex]);
            int selY = scrollX + dragStart;
            if (selFirst > 0) {
                selY += page.itemYPositions[selFirst - 1];
            }
            int y3 = selY;
            // The selected items are drawn in two passes, first with the last flag true and then
            // false, at the same positions.
            for (int i = selFirst; i <= selLast; i++) {
                if (page.isVisible(i)) {
                    drawTokens(g, i, leftPadding, y3, true, true);
                    y3 += page.itemHeights[i];
                }
            }
            y3 = selY;
            for (int i = selFirst; i <= selLast; i++) {
                if (page.isVisible(i)) {
                    drawTokens(g, i, leftPadding, y3, true, false);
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
    public static String statusText;
    public static long lastUpdate;
    public static long lastActivity;
    public long requestTime;
    public long responseTime;
    public static long totalBytes;
    private static int[] indexTable;
    public PageRequest lastPage;
    public static long elapsedTime;
    public static int mode;
    public static String[] values;
    public static byte[] scratch;
    public static boolean vibrationEnabled;
    public static boolean isLandscape;
    public static int colorScheme;
    public static Vector queue;
    public static int[] lookupValues;
    public int hash2;
    public int rightPadding;
    /**
     * True while the token being drawn lies inside the active span or item; several token cases
     * clear it once they have used it.
     */
    public boolean chunked;
    public boolean showBorder;
    public PageRequest page;
    public int originX;
    public int dragEnd;
    public boolean busy;
    public static Font altFont;

    /**
     * Draws the tokens (text, images, items, rules) of one line.
     *  g, idx, x0, y0 - graphics context, line index and start position
     *  selected       - selection pass: only highlights are drawn
     *  kbd            - keyboard focus mode (draw focus box)
     * Interactive regions are recorded through recordClick() for touch hit-testing.
     */
    private void drawTokens(Graphics g, int idx, int x0, int y0, boolean selected, boolean kbd) {
        PageRequest pg = currentPage;
        // Drawing needs the token bytes and the line starts; without either, the line is skipped
        // silently.
        if (pg == null || pg.pageData == null || pg.dataOffsets == null) return;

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
        int pos = pg.dataOffsets[idx];
        // Only the normal pass on a non-plain page clears the row to white first; the selection
        // pass draws over what is already there.
        if (!selected && !pg.menuLayout) {
            paintRow(16777215, g, x0, y0, idx);
        }

        // Content starts after the left padding plus this line's own indent.
        int xPos = x0 + (topInset + pg.lineXOffsets[idx]);

        // Each iteration reads one token char and then its operands; every case must skip exactly
        // its operand bytes, so that pos lands on the next token. The loop stops at dataOffsets[idx
        // + 1], so dataOffsets needs one entry past the last line.
        do {
            char tok = (char) pg.pageData[pos];
            pos++; // advance past token byte
            // Is this token inside the active span / item?
            boolean isActive = false;
            // On item pages the active item covers a range of lines; otherwise the active span is
            // a byte range in pg.pageData, compared with pos, which already points past the token
            // byte.
            if (activeIndex >= 0) {
                if (pg.inLinkMode) {
                    isActive = idx >= pg.itemFirstLines[activeIndex] && idx <= pg.itemLastLines[activeIndex];
                } else {
                    isActive = activeIndex < currentPage.itemStarts.length && pos >= currentPage.itemStarts[activeIndex] && pos <= currentPage.itemEnds[activeIndex];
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
                // All item tokens carry a 2-byte index into pg.pageItems; an active item on an item
                // page first gets its row background repainted from pg.highlightColor.
                if (pg.inLinkMode && chunked) {
                    paintRow(pg.highlightColor, g, xPos - topInset, y0, idx);
                }
                int itemIndex = readShort(pg.pageData, pos); pos += 2;
                PageItem pi = pg.pageItems[itemIndex];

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
                            // An outline, so the focused field still shows its value.
                            g.setColor(0);
                            g.drawRect(xPos + 2, y0 + 2 + pi.yOffset, pi.getItemWidth(true) - 5, pi.getItemHeight() - 5);
                        }
                    }
                } else {
                    pi.paint(g, xPos, y0, pg.itemHeights[idx]);
                }

                // Pushes the text offset of the item's selected span. It is popped after
                // recordClick, or, for 'i', later by the image or placeholder token that picks up
                // pageSource.
                lineOffsets[++clickIndex] = pg.itemFirstLines[pi.selectedIndex];

                // An input item is tracked by the image token that follows
                if (tok == 'i') {
                    pageSource = pi;
                    break;
                }
                // The region uses the unselected width, and xPos advances by the same amount, so
                // the next token starts right after the item.
                recordClick(xPos, y0, pi.getItemWidth(false), pg.itemHeights[idx], selected);
                clickIndex--;
                xPos += pi.getItemWidth(false);
                chunked = false;
                break;
            }
            case 'D': // Background color
            {
                if (!selected && !pg.menuLayout) {
                    paintRow(readInt(pg.pageData, pos), g, originX, y0, idx);
                }
                pos += 4;
                break;
            }
            case 'E': // End of span
                chunked = false;
                clickIndex--;
                break;
            case 'F':
                // 'F' carries a 2-byte length, that many payload bytes, and one further byte; all
                // of them are skipped without drawing.
                pos += readShort(pg.pageData, pos) + 2 + 1;
                break;
            case 'I': // Image tokens
            case 'K':
            {
                // Two 2-byte fields are skipped unread; a 2-byte image id and one flag byte
                // follow.
                pos += 4;
                int mapId = readShort(pg.pageData, pos); pos += 2;
                byte alignAlways = pg.pageData[pos]; pos++;
                // Only 'I' carries alt text (2-byte length plus bytes) followed by a 4-byte
                // length-prefixed block; both are skipped so that pos reaches the next token.
                if (tok == 'I') {
                    int altLen = readShort(pg.pageData, pos); pos += 2;
                    int next = pos + altLen;
                    int pLen = readInt(pg.pageData, next);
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
                // topInset.
                if ((alignAlways & 1) != 0) {
                    xPos = lineX + (rightPadding - img.getWidth() >> 1);
                } else if ((alignAlways & 2) != 0) {
                    xPos -= topInset;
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
                    xPos = lineX + topInset;
                }
                // Centres the image vertically in the line: a 30-pixel line and a 20-pixel image
                // give imgY = y0 + 5.
                int imgY = y0 + (pg.itemHeights[idx] - img.getHeight() >> 1);
                if (selected && !pg.inLinkMode) {
                    // The focus box is drawn when the image is active under keyboard focus, or
                    // when a preceding 'i' item set busy; busy is consumed here.
                    if (chunked && kbd || kbd && busy) {
                        drawFocusBox(g, xPos - 1, imgY - 1, img.getWidth() + 2, img.getHeight() + 2, focusBoxColor());
                        busy = false;
                        // Show the alt text after a delay
                        if (screen.pendingTask == null && pg.getByteAt(leading) == 90) {
                            screen.pendingTask = new DelayedTask(screen, 13);
                            screen.pendingTask.row = leading;
                            screen.taskActive = false;
                            screen.timer.schedule(screen.pendingTask, 2500);
                        }
                        // The popup shows only once the scheduled task has set taskActive and no
                        // page load is in progress.
                        if (screen.taskActive && !screen.loading && pg.getByteAt(leading) == 90) {
                            try {
                                String alt = getString(120);
                                String altName = pg.getLinkUrl(leading);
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
                                int altY = imgY + img.getHeight() - (getFontHeight(altFont, true) << 1);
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
                                drawInsetBorder(g, altX, altY, maxw + 1, (getFontHeight(altFont, true) << 1) + 1, altBack);
                                g.setColor(altFore);
                                drawStyledText(g, altFont, alt, altCX, altY, Graphics.TOP | Graphics.HCENTER, 11277844, true, true);
                                drawStyledText(g, altFont, altP, altCX, altY + getFontHeight(altFont, true),
                                        Graphics.TOP | Graphics.HCENTER, 11277844, true, false);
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
                    recordClick(xPos, imgY, pageSource.getItemWidth(false), pageSource.getItemHeight(), selected);
                    clickIndex--;
                    pageSource = null;
                } else if (!pg.inLinkMode) {
                    recordClick(xPos, imgY, img.getWidth(), img.getHeight(), selected);
                }
                xPos += img.getWidth();
                break;
            }
            case 'J': // Image placeholder frame
            {
                int pw = readShort(pg.pageData, pos); pos += 2;
                int ph = readShort(pg.pageData, pos); pos += 2;
                // Large placeholders are centered
                if (pw > 38 || ph > 38) {
                    // Large frames are centred within rightPadding: with rightPadding 200 and pw
                    // 60, xPos becomes lineX + 70.
                    xPos = lineX + (rightPadding - pw >> 1);
                }
                g.setColor(colors[25]);
                g.drawRect(xPos, y0, pw - 1, ph - 1);
                // Same focus rule as for images, sized to the frame plus one pixel on each side.
                if (selected && !pg.inLinkMode && (chunked && kbd || kbd && busy)) {
                    drawFocusBox(g, xPos - 1, y0 - 1, pw + 2, ph + 2, focusBoxColor());
                    busy = false;
                }
                if (pageSource != null) {
                    chunked = false;
                    recordClick(xPos, y0, pageSource.getItemWidth(false), pageSource.getItemHeight(), selected);
                    clickIndex--;
                    pageSource = null;
                } else if (!pg.inLinkMode) {
                    recordClick(xPos, y0, pw, ph, selected);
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
                lineOffsets[++clickIndex] = pos - 1;
                if (pg.inLinkMode) {
                    // Total height of the lines belonging to this item
                    int itemIdx = pg.findItemForLabel(pos - 1);
                    int hOffset = 0;
                    if (itemIdx >= 0) {
                        // Adds up the heights from the item's first line to its last, so the tap
                        // region covers the whole item although only this line is drawn; if no
                        // item matches, the height stays 0.
                        for (int i2 = pg.itemFirstLines[itemIdx]; i2 <= pg.itemLastLines[itemIdx]; i2++) {
                            hOffset += pg.itemHeights[i2];
                        }
                    }
                    recordClick(xPos - topInset, y0, contentWidth, hOffset, selected);
                    if (chunked) {
                        // Plain-text pages shade the active item with a two-colour fill from
                        // colors 7 and 8, narrowed by the border; other pages repaint the row with
                        // pg.highlightColor.
                        if (pg.menuLayout) {
                            int shadowW = contentWidth;
                            if (showBorder) {
                                shadowW -= borderWidth;
                            }
                            fillTwoTone(g, xPos - topInset, y0, shadowW, hOffset, colors[7], colors[8]);
                        } else {
                            paintRow(pg.highlightColor, g, xPos - topInset, y0, idx);
                        }
                    }
                }
                // Skips the label's 2-byte length and its payload.
                pos += readShort(pg.pageData, pos) + 2;
                break;
            }
            case 'R': // Rule token
            {
                int rc = readInt(pg.pageData, pos); pos += 4;
                g.setColor(rc);
                // The rule runs to contentWidth minus 2, or also minus the border when showBorder
                // is set, one pixel below the top of the line.
                g.drawLine(xPos, y0 + 1, showBorder ? contentWidth - borderWidth - 2 : contentWidth - 2, y0 + 1);
                break;
            }
            case 'T': // Text token
            {
                // textWidth is the width stored in the stream; txtLen counts encoded bytes, which
                // can differ from the char count tLen that decodeUtf8 returns.
                int textWidth = readShort(pg.pageData, pos); pos += 2;
                int txtLen = readShort(pg.pageData, pos); pos += 2;
                int tLen = decodeUtf8(pg.pageData, pos, txtLen, charBuffer, 0);
                int tStart = 0;
                pos += txtLen;
                // With no style set yet, or no font for it, the bytes are skipped and nothing is
                // drawn or recorded, and xPos stays put.
                if (style != -1 && pg.fonts != null && pg.fonts[style] != null) {
                    g.setFont(pg.fonts[style]);
                    g.setColor(pg.fontSizes[style]);
                    int fh = getFontHeight(pg.fonts[style], pg.altFlag);
                    // A stored width of 255 or more is not used; the width is measured from the
                    // decoded chars instead.
                    if (textWidth >= 255) {
                        textWidth = measureChars(pg.fonts[style], charBuffer, 0, tLen, pg.altFlag);
                    }
                    // Vertical centring: a line height of 20 and font height of 14 give textY = y0
                    // + 3.
                    int textY = y0 + (pg.itemHeights[idx] - fh >> 1);
                    // Draw only in the pass matching the selection state
                    if (selected == chunked && !kbd || pg.inLinkMode) {
                        // Non-item pages draw inactive text in the normal pass and active text in
                        // the selection pass, never under keyboard focus; item pages draw text in
                        // both passes. dragEnd is saved because the highlight changes it and the
                        // glyph cache reads it as the background colour.
                        int onClick = dragEnd;
                        if (chunked) {
                            if (!pg.inLinkMode) {
                                // The highlight background is colors[11] when the byte at leading
                                // is 80, otherwise colors[10], and the text then uses colors[12];
                                // the box extends one pixel past the text on each side.
                                if (pg.getByteAt(leading) == 80) {
                                    dragEnd = colors[11];
                                    drawInsetBorder(g, xPos - 1, textY, textWidth + 2, fh, colors[11]);
                                    g.setColor(colors[12]);
                                } else {
                                    dragEnd = colors[10];
                                    drawInsetBorder(g, xPos - 1, textY, textWidth + 2, fh, colors[10]);
                                    g.setColor(colors[12]);
                                }
                            } else {
                                if (!pg.menuLayout) {
                                    paintRow(pg.highlightColor, g, xPos - topInset, textY, idx);
                                }
                                g.setColor(pg.bgColor);
                            }
                        }
                        if (fontCacheEnabled && !pg.altFlag) {
                            // Draw glyph by glyph with the cached font
                            AppResources glyphs = BrowserScreen.forFont(pg.fonts[style]);
                            // Cached glyphs are used when enabled and the page does not use native
                            // fonts; each drawGlyph returns the advance that is added to charX.
                            int tEnd = tStart + tLen;
                            glyphs.selectStyle(g.getColor(), dragEnd);
                            int charX = xPos;
                            for (int k = tStart; k < tEnd; k++) {
                                charX += glyphs.drawGlyph(g, charBuffer[k], charX, textY);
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
                    if (!pg.inLinkMode) {
                        recordClick(xPos, textY, textWidth, fh, selected);
                    }
                    xPos += textWidth;
                }
                break;
            }
            case 'Y': // One-byte style index
                // The mask keeps the style byte unsigned, so a stored 200 stays 200 rather than
                // -56.
                style = pg.pageData[pos] & 0xff;
                pos++;
                break;
            case 'h':
                // 'h' carries a 2-byte operand that is skipped.
                pos += 2;
                break;
            case 'y': // Two-byte style index
                style = readShort(pg.pageData, pos);
                pos += 2;
                break;
            case 'z': // Horizontal advance
                xPos += readShort(pg.pageData, pos);
                pos += 2;
                break;
            default:
                break;
            }

            // Keeps the pops in the 'E', item and image cases from taking the stack below empty
            // when they outnumber pushes on this line.
            if (clickIndex < -1) clickIndex = -1;
        } while (pg != null && pg.dataOffsets != null && pos < pg.dataOffsets[idx + 1]);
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
        writtenCount = 0;
        bufferPos = 0;
        // Clears the partial-word buffer and every schedule word, so a new message starts from
        // zeros.
        for (int i = 0; i < blockBuffer.length; i++) blockBuffer[i] = 0;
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
            int s0 = h + (sigmaChoose(e, f, g) + roundConstants[rd] + lineOffsets[rd++]);
            int e1 = d + s0;
            int a1 = s0 + sigmaMajority(a, b, c);
            int s1 = g + (sigmaChoose(e1, e, f) + roundConstants[rd] + lineOffsets[rd++]);
            int e2 = c + s1;
            int a2 = s1 + sigmaMajority(a1, a, b);
            int s2 = f + (sigmaChoose(e2, e1, e) + roundConstants[rd] + lineOffsets[rd++]);
            int e3 = b + s2;
            int a3 = s2 + sigmaMajority(a2, a1, a);
            int s3 = e + (sigmaChoose(e3, e2, e1) + roundConstants[rd] + lineOffsets[rd++]);
            int e4 = a + s3;
            int a4 = s3 + sigmaMajority(a3, a2, a1);
            int s4 = e1 + (sigmaChoose(e4, e3, e2) + roundConstants[rd] + lineOffsets[rd++]);
            h = a1 + s4;
            d = s4 + sigmaMajority(a4, a3, a2);
            int s5 = e2 + (sigmaChoose(h, e4, e3) + roundConstants[rd] + lineOffsets[rd++]);
            g = a2 + s5;
            c = s5 + sigmaMajority(d, a4, a3);
            int s6 = e3 + (sigmaChoose(g, h, e4) + roundConstants[rd] + lineOffsets[rd++]);
            f = a3 + s6;
            b = s6 + sigmaMajority(c, d, a4);
            int s7 = e4 + (sigmaChoose(f, g, h) + roundConstants[rd] + lineOffsets[rd++]);
            e = a4 + s7;
            a = s7 + sigmaMajority(b, c, d);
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
        if (currentPage == null || currentPage.dataOffsets == null) return -1;
        int li = currentPage.findItemAtY(scrollX);
        if (li < currentPage.dataOffsets.length && li >= 0) {
            // If the found line's position minus its height lies above -scrollX, the next line is
            // used instead; the result is -1 if that runs past the last line.
            if (currentPage.itemYPositions[li] - currentPage.itemHeights[li] < -scrollX) {
                if (++li >= currentPage.dataOffsets.length) return -1; // Find next visible
            }
            // The first visible link that starts at or after that line's start.
            li = currentPage.findNextVisibleItem(currentPage.dataOffsets[li] - 1, false);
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
        int h = Math.min(currentPage.itemHeights[i], g.getClipY() + g.getClipHeight() - y);
        // Records this colour as the current background, which the text case later hands to the
        // glyph cache.
        dragEnd = drawColor;
        drawInsetBorder(g, x, y, w, h, drawColor);
    }

    /** Feed input bytes into the hash block buffer; hash blocks when buffer fills */
    private void updateDigest(byte[] input, int offset, int length) {
        // Fill partial buffer first
        while (bufferPos != 0 && length > 0) {
            // First finishes any partly filled word, one byte at a time.
            bufferByte(input[offset]);
            offset++;
            length--;
        }

        // Process full words
        while (length > blockBuffer.length) {
            // While more bytes remain than blockBuffer holds, chunks go to loadWord directly and
            // writtenCount is advanced here for them.
            loadWord(input, offset);
            offset += blockBuffer.length;
            length -= blockBuffer.length;
            writtenCount += blockBuffer.length;
        }

        // Leftover bytes into buffer
        while (length > 0) {
            // Leftover bytes wait in the buffer until more input arrives or finishDigest completes
            // the word.
            bufferByte(input[offset]);
            offset++;
            length--;
        }
    }

    /** Pads the message, writes the 32-byte digest to output and resets the state */
    private void finishDigest(byte[] output, int offset) {
        // The bit length is an int, so inputs of 2^29 bytes or more wrap modulo 2^32; only this
        // low word is stored.
        int totalBits = writtenCount << 3;
        // -128 is the byte 0x80, the single 1 bit that starts the padding.
        bufferByte(-128);
        // Zero bytes complete the current word; the loop ends only once bufferByte brings
        // bufferPos back to zero.
        while (bufferPos != 0) {
            bufferByte(0);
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
    public String label;
    public static boolean compactView;

    public static void reduceModulo(int[] value, int[] modulus) {
        int valueLen = value.length - trimmedLength(0, value);
        int modLen = modulus.length - trimmedLength(0, modulus);

        // difference in significant words between dividend and modulus
        int shift = (value.length - valueLen) - (modulus.length - modLen);
        int[] result = new int[(modulus.length - modLen) + shift];
        int bit = shift << 5;
        while (bit >= 0) {
            // shift modulus left by bit positions into result
            int base;
            {
                int[] dst = result;
                int pos = bit;
                int[] src = modulus;
                int srcStart = modLen;
                int word = pos >>> 5;
                int bitOff = pos & 0x1f;
                int srcLen = src.length - srcStart;
                if (bitOff == 0) {
                    System.arraycopy(src, srcStart, dst, (dst.length - srcLen) - word, srcLen);
                }
                else {
                    int carryShift = 32 - bitOff;
                    int carry;
                    if ((carry = src[srcStart] >>> carryShift) != 0) word++;
                    int out = (dst.length - srcLen) - word;
                    if (carry != 0) dst[out++] = carry;
                    int prev = src[srcStart];
                    for (int k = srcStart + 1; k < srcStart + srcLen; k++) {
                        int cur = src[k];
                        dst[out++] = (prev << bitOff) | (cur >>> carryShift);
                        prev = cur;
                    }
                    dst[out] = src[(srcLen + srcStart) - 1] << bitOff;
                }
                base = (dst.length - srcLen) - word;
            }

            // compare and subtract
            int diff;
            {

                int[] cmpA = result;
                int cmpPos = base;
                int[] cmpB = value;
                int aIdx = cmpB.length - trimmedLength(valueLen, cmpB);
                int bIdx = cmpA.length - trimmedLength(cmpPos, cmpA);
                if ((cmpB.length - aIdx) != (cmpA.length - bIdx)) {
                    diff = ((cmpB.length - aIdx) - (cmpA.length - bIdx));
                }
                else {
                    while (aIdx < cmpB.length - 1 && cmpB[aIdx] == cmpA[bIdx]) {
                        aIdx++;
                        bIdx++;
                    }
                    diff = (int) (((cmpB[aIdx] & 0xFFFFffffL) - (cmpA[bIdx] & 0xFFFFffffL)) >> 63);
                }
            }

            if (diff < 0) {
                bit--;
            }
            else {
                {
                    int[] subA = result;
                    int subPos = base;
                    int[] subB = value;
                    int subStop = valueLen;
                    int aPos = subB.length - 1;
                    int bPos = subA.length - 1;
                    int borrow = 0;
                    long acc;
                    do {
                        acc = (subB[aPos--] & 0xFFFFffffL) - (subA[bPos--] & 0xFFFFffffL) + borrow;
                        subB[aPos + 1] = (int) acc;
                        borrow = (int) (acc >> 63);
                    } while (bPos >= subPos);

                    while (aPos >= subStop) {
                        if (acc >= 0) break;
                        acc = (subB[aPos--] & 0xFFFFffffL) + borrow;
                        subB[aPos + 1] = (int) acc;
                    }
                }
            }
        }
    }

    private static int sigmaChoose(int x, int y, int z) {
        return (((x >>> 6) | (x << 26)) ^ ((x >>> 11) | (x << 21)) ^ ((x >>> 25) | (x << 7))) + ((x & y) ^ (~x & z));
    }


    private static int sigmaMajority(int x, int y, int z) {
        return (((x >>> 2) | (x << 30)) ^ ((x >>> 13) | (x << 19)) ^ ((x >>> 22) | (x << 10))) + ((x & y) ^ (x & z) ^ (y & z));
    }

    private static int[] cubeMod(int[] a, int[] b) {
        int[] product = new int[b.length];
        int[] wide;
        multiplyInto(wide = new int[b.length << 1], a, a);
        reduceModulo(wide, b);
        System.arraycopy(wide, wide.length - product.length, product, 0, product.length);

        for (int i = 0; i < wide.length; i++) wide[i] = 0;

        multiplyInto(wide, product, a);
        reduceModulo(wide, b);
        System.arraycopy(wide, wide.length - product.length, product, 0, product.length);
        return product;
    }

    public static int[] multiplyInto(int[] result, int[] x, int[] y) {
        for (int i = y.length - 1; i >= 0; i--) {

            long yi = y[i] & 0xFFFFffffL;
            long carry = 0;
            for (int j = x.length - 1; j >= 0; j--) {
                // accumulate in a long so the carry into the next word is kept

                long t = (carry + ((yi * (x[j] & 0xFFFFffffL)) + (result[i + j + 1] & 0xFFFFffffL)));

                result[i + j + 1] = (int) t;
                carry = t >>> 32;

            }
            result[i] = (int) carry;

        }
        return result;
    }

    public static String buildQuery(PageItem[] items, PageItem item) {
        StringBuffer buffer = new StringBuffer();
        for (PageItem candidate : items) {
            PageItem current;
            if ((current = candidate) != null && (item == null || current.width == item.width) && ((current.type != 98 && current.type != 'u' && current.type != 'e' && current.type != 'i') || current == item) && ((current.type != 'c' && current.type != 'r') || current.highlighted)) {
                if (buffer.length() > 0) buffer.append('&');
                buffer.append(current.toQueryString());
            }
        }
        return buffer.toString();
    }

    public static byte[] buildPayload(PageItem[] items) {
        StringBuffer buffer = new StringBuffer();
        byte[] payload = null;
        int total = 0;
        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].type == 85 && items[i].data != null) {
                    if (count == 0) buffer.append('I').append('=');
                    payload = items[i].data;
                    buffer.append('\u0001').append(items[i].label).append('\u0001').append(payload.length).append(':');
                    total += payload.length;
                    count++;
                }
            }
        }
        if (count > 0) {
            buffer.append('\u0000');
            byte[] header;
            byte[] combined = new byte[(header = buffer.toString().getBytes()).length + total];
            System.arraycopy(header, 0, combined, 0, header.length);
            int pos = header.length;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].type == 85 && items[i].data != null) {
                    System.arraycopy(items[i].data, 0, combined, pos, items[i].data.length);
                    pos += items[i].data.length;
                }
            }
            payload = combined;
        }
        return payload;
    }

    // ---- settings, flags and data shared with PageRequest and PageItem ----
    /**
     * Request flags read by PageRequest.openConnection: plainRequest sends the body without
     * encryption, prefetchEnabled runs the connection probe (DelayedTask 25) before the first
     * request, connected and hadResponse record that a request got through, and firstRun marks
     * the first request after installation.
     */
    public static boolean plainRequest;
    public static boolean prefetchEnabled;
    public static boolean connected;
    public static boolean noTimeouts;
    public static boolean sendImageType;
    public static boolean imageTypeKnown;
    public static boolean fitToWidthOff;
    public static boolean defaultLogo;
    public static boolean hadResponse;
    public static boolean firstRun;
    public static boolean uploadEnabled;
    /**
     * Set by the page tag '*'; until then requests carry the licence flag and an upload is kept
     * in pendingUpload.
     */
    public static boolean eulaAccepted;
    public static boolean datagramEnabled;
    public static boolean retryExtra;
    public static String userAgentShort;
    public static String userAgent;
    public static int clientFlags;
    /**
     * Heap size at start-up and the part of it already in use then; the request reports their
     * difference.
     */
    public static long totalMemory;
    public static long reservedMemory;
    public static int networkType;
    public static byte[] pendingUpload;
    public static Connection datagramConnection;
    public static int serverIndex;
    /**
     * One state per entry of serverUrls; 1 marks the server that accepted the registration.
     */
    public static int[] serverStates;
    /**
     * True when the configured start option is not a local page, so the local start page is
     * replaced by startPageUrl.
     */
    public static boolean restrictedMode;
    public static boolean cacheIcons;
    public static boolean hasAltCommand;
    public static boolean registrationBlocked;
    public static boolean registrationEnabled;
    public static boolean autoUpdate;
    public static boolean configured;
    public static boolean noSmallFont;
    public static boolean bookmarksMerged;
    public static boolean loadImages;
    public static boolean highQuality;
    public static boolean autoFontSize;
    /**
     * Set when the application is shutting down.
     */
    public static boolean exiting;
    public static boolean ignoreMemory;
    public static boolean noBold;
    /**
     * Draws checkboxes and radio buttons without the stock icons.
     */
    public static boolean plainControls;
    public static String lowMemoryUrl;
    public static int logoVersion;
    public static int registrationState;
    public static int timeZoneHours;
    public static int timeZoneMinutes;
    /**
     * Tag of the previous page element, so form fields preceded by '>' or '<' stay on the line.
     */
    public static int lastElement;
    /**
     * Focus mode of a view (flags) that jumps to the line marked by the '$' tag; the other modes
     * are blockDepth (default), stateA (anchor) and indentSize (history).
     */
    public static int focusMarked;
    /**
     * Search engines as Object[4] entries: url, title, icon bytes, flags.
     */
    public static Vector searchEngines;
    public static String[] iconKeys;
    public static PageRequest infoPage;
    public static byte[] pendingIcon;
    public static Object[] startBookmark;
    public static DelayedTask photoTask;
    public static byte[] checksum;
    /**
     * Pages visited, newest first, as the page field arrays of their requests (Object[14]); it
     * is stored as "h1".
     */
    public static Vector history;
    /**
     * Bookmark being edited from the bookmark menu, or null.
     */
    public Object[] editBookmark;
    /**
     * True while a view loads a page reached through its back or forward history, so the entry
     * is not added again and its scroll position and focus are restored.
     */
    public boolean historyMove;
    public int restoreScroll;
    public int restoreFocus;

    // ---- page-stream reader (new AppResources(InputStream)) ----
    /**
     * The tag read by next() and its fields. The '+' prefix sets titleMode for the element that
     * follows; 'Q' or the end of the stream clears streamOpen.
     */
    public int tag;
    public int width;
    public int height;
    public int size;
    public String name;
    public int charCount;
    public int fontFlags;
    public int fontColor;
    public boolean readOnly;
    public boolean titleMode;

    /**
     * Reads one tag and its fields from dataIn. Tags whose data processElement reads itself (the
     * image data of 'I', '&', 'g', 'G', 'n', 'w', 'X') are left for it; a tag without fields
     * reads nothing more.
     */
    public final void next() throws IOException
    {
        titleMode = false;
        readOnly = false;
        int read = dataIn.read();
        if (read == 43) {
            titleMode = true;
            read = dataIn.read();
        }
        if (read < 0) {
            streamOpen = false;
            throw new EOFException();
        }
        tag = read;
        switch (read) {
            case 48: // '0' expected wait, in tens of milliseconds
            case 122: // 'z' horizontal space
                width = dataIn.readUnsignedShort();
                break;
            case 50:
            case 51: // '2', '3' header start: the page size in bytes; readHeader reads the rest
                width = dataIn.readInt();
                break;
            case 64: // '@' softkey command: command, side, target
                height = dataIn.readUnsignedByte();
                width = dataIn.readUnsignedByte();
                name = dataIn.readUTF();
                break;
            case 65: // 'A' anchor
                label = dataIn.readUTF();
                break;
            case 68: // 'D' row background colour
            case 82: // 'R' rule colour
                width = dataIn.readInt();
                break;
            case 70: // 'F' form: action, method, extra
                name = dataIn.readUTF();
                width = dataIn.readUnsignedByte();
                label = dataIn.readUTF();
                break;
            case 73: // 'I' image: size, data length, alt text; the data follows
                width = dataIn.readUnsignedShort();
                height = dataIn.readUnsignedShort();
                size = dataIn.readUnsignedShort();
                label = dataIn.readUTF();
                break;
            case 74: // 'J' placeholder
                width = dataIn.readUnsignedShort();
                height = dataIn.readUnsignedShort();
                break;
            case 75: // 'K' image reference
                width = dataIn.readUnsignedShort();
                height = dataIn.readUnsignedShort();
                size = dataIn.readUnsignedShort();
                break;
            case 76: // 'L' link
            case 80: // 'P' phone link
            case 84: // 'T' text
            case 87: // 'W' phone link
            case 90: // 'Z' image link, "alt\0url"
            case 94: // '^' link run by a task
            case 109: // 'm' message link, "to\0subject\0body"
                charCount = readStringInto(charScratch);
                break;
            case 77: // 'M' command
            case 37: // '%' search engine chooser
            case 85: // 'U' photo upload field
            case 104: // 'h' hidden field
            case 105: // 'i' image submit
            case 112: // 'p' password
            case 117: // 'u' submit
                name = dataIn.readUTF();
                label = dataIn.readUTF();
                break;
            case 81: // 'Q' end of page
                streamOpen = false;
                break;
            case 83: // 'S' font definition
                fontFlags = dataIn.readUnsignedByte();
                fontColor = dataIn.readInt();
                break;
            case 88: // 'X' title icon bytes, which processElement reads
                size = dataIn.readUnsignedShort();
                break;
            case 89: // 'Y' font index
                size = dataIn.readUnsignedByte();
                break;
            case 121: // 'y' font index
                size = dataIn.readUnsignedShort();
                break;
            case 99: // 'c' checkbox
            case 114: // 'r' radio button
                width = dataIn.readUnsignedShort();
                name = dataIn.readUTF();
                label = dataIn.readUTF();
                selected = dataIn.readBoolean();
                break;
            case 107: // 'k' server value for a slot
                width = dataIn.readUnsignedByte();
                name = dataIn.readUTF();
                break;
            case 111: // 'o' option: label, value, selected
                name = dataIn.readUTF();
                label = dataIn.readUTF();
                selected = dataIn.readBoolean();
                break;
            case 115: // 's' select: name, multiple, option count
                name = dataIn.readUTF();
                selected = dataIn.readBoolean();
                width = dataIn.readUnsignedShort();
                label = null;
                break;
            case 120: // 'x' text input: kind (bit 7 marks it read-only), name, value
                int kind = dataIn.readUnsignedByte();
                width = kind & 0x7f;
                readOnly = (kind & 0x80) != 0;
                name = dataIn.readUTF();
                label = dataIn.readUTF();
                break;
            default:
                break;
        }
    }

    // ---- cipher and digest state ----
    /**
     * SHA-256 digest: a 4-byte word buffer and the 64-word message schedule.
     */
    public AppResources(int unusedA, int unusedB, int unusedC)
    {
        blockBuffer = new byte[4];
        lineOffsets = new int[64];
        resetDigest();
    }

    /**
     * Key chain for the session keys: an HMAC keyed with zeros, a 64-byte input block and a
     * 32-byte chaining value, which applyKey re-keys with fresh entropy.
     */
    public AppResources(int unusedA, int unusedB)
    {
        blockBuffer = new byte[64];
        outKey = new byte[32];
        setInnerCipher(new byte[32], 0, 32);
    }

    /**
     * Number of significant words from start on: the words after the leading zero words. An
     * all-zero tail gives 0.
     */
    private static int trimmedLength(int start, int[] words)
    {
        int index = start;
        while (index < words.length && words[index] == 0) {
            index++;
        }
        return words.length - index;
    }

    /**
     * The int as four bytes, most significant first.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        writeIntBigEndian(value, bytes, 0);
        return bytes;
    }

    /**
     * Four bytes per word, most significant first, the layout toIntArray reads back.
     */
    public static byte[] intsToBytes(int[] words)
    {
        byte[] bytes = new byte[words.length << 2];
        for (int i = 0; i < words.length; i++) {
            writeIntBigEndian(words[i], bytes, i << 2);
        }
        return bytes;
    }

    // ---- settings ----
    /**
     * Called when a stored settings record cannot be read: the record is deleted and the stored
     * key material returns to its empty state.
     */
    public static void resetSettings()
    {
        deleteStore("s");
        keySeed = 0L;
        cache2 = new byte[16];
        extraBytes = new byte[0];
        ivWords = new int[0];
        colorTable2 = new int[0];
    }

    /**
     * Applies the display settings: fonts for the current size, the small-font check, and the
     * language that saveSettings stores.
     */
    public static void applySettings()
    {
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, noBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, fontSize);
        altFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        noSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()
                == Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        currentLocale = currentLanguage;
    }

    // ---- platform helpers ----
    public static void closeQuietly(Object resource)
    {
        try {
            if (resource instanceof RecordStore) {
                ((RecordStore) resource).closeRecordStore();
            }
            if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            }
            if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            }
            if (resource instanceof Connection) {
                ((Connection) resource).close();
            }
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    public static void skipFully(InputStream stream, long count) throws IOException
    {
        while (count > 0L) {
            long skipped = stream.skip(count);
            // Where skip moves nothing, a read tells the end of the stream (a record shorter than
            // its reader expects) from a stream that only skips no further for now.
            if (skipped <= 0L) {
                if (stream.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1L;
            }
            count -= skipped;
        }
    }

    public static void waitOn(Object lock, int millis)
    {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException interrupted) {}
        }
    }

    /**
     * Initial capacity for a page buffer of the requested size, limited to half the free heap
     * and at least 256 bytes; the buffer still grows when needed.
     */
    public static int bufferSize(int requested)
    {
        long half = Runtime.getRuntime().freeMemory() >> 1;
        int size = requested;
        if (half < size) {
            size = (int) half;
        }
        return Math.max(size, 256);
    }

    /**
     * Writes data into record rec of the store, or adds it as a new record when rec is not a
     * record of the store. Returns the record id, or -1 on failure.
     */
    public static int storeRecord(int rec, byte[] data, String store, boolean pad)
    {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, true);
            byte[] bytes = pad ? padRecord(data) : data;
            if (rec > 0) {
                try {
                    recordStore.setRecord(rec, bytes, 0, bytes.length);
                    return rec;
                } catch (RecordStoreException notStored) {
                }
            }
            return recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Throwable t) {
            return -1;
        } finally {
            closeQuietly(recordStore);
        }
    }

    // ---- local pages and text ----
    /**
     * Local pages have the URL "o:" followed by the page id as one character, e.g. 65 gives
     * "o:A".
     */
    public static String formatTag(int pageId)
    {
        return new StringBuffer().append("o:").append((char) pageId).toString();
    }

    /**
     * The local page id of a URL made by formatTag, or -1 for any other URL.
     */
    public static int commandCode(String url)
    {
        return parseOptionChar(url);
    }

    public static boolean hasFlag(int value, int flag)
    {
        return (value & flag) != 0;
    }

    /**
     * Field of search engine index: 0 url, 1 title, 2 icon bytes; null when there is none.
     */
    public static Object getSearchEngineField(int index, int field)
    {
        if (searchEngines == null || index < 0 || index >= searchEngines.size()) {
            return null;
        }
        Object[] engine = (Object[]) searchEngines.elementAt(index);
        return field >= 0 && field < engine.length ? engine[field] : null;
    }

    /**
     * Title text for a list: control characters and runs of white space become one space, and
     * the ends are trimmed.
     */
    public static String plainText(String text)
    {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= ' ') {
                space = sb.length() > 0;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Byte count for the user: "512 B", "2.5 KB", "1.2 MB".
     */
    public static String formatBytes(long bytes)
    {
        if (bytes < 1024L) {
            return new StringBuffer().append(bytes).append(" B").toString();
        }
        if (bytes < 1048576L) {
            return new StringBuffer().append(bytes >> 10).append('.').append((bytes & 1023L) * 10L >> 10)
                    .append(" KB").toString();
        }
        return new StringBuffer().append(bytes >> 20).append('.').append((bytes & 1048575L) * 10L >> 20)
                .append(" MB").toString();
    }

    /**
     * Size in whole kilobytes, rounded: 1536 gives "2 KB".
     */
    public static String formatSize(int bytes)
    {
        return new StringBuffer().append(bytes + 512 >> 10).append(" KB").toString();
    }

    /**
     * Cuts text so that it and the suffix ("..." when null) fit into width.
     */
    public static String truncate(Font font, String text, int width, boolean nativeFont, String suffix)
    {
        if (text == null) {
            return "";
        }
        if (stringWidth(font, text, nativeFont) <= width) {
            return text;
        }
        String tail = suffix != null ? suffix : "...";
        int tailWidth = stringWidth(font, tail, nativeFont);
        int low = 0;
        int high = text.length();
        // longest prefix that fits, by bisection
        while (low < high) {
            int mid = low + high + 1 >> 1;
            if (stringWidth(font, text.substring(0, mid), nativeFont) + tailWidth <= width) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return new StringBuffer().append(text.substring(0, low)).append(tail).toString();
    }

    /**
     * Breaks text into lines no wider than width, at spaces where possible, joined by separator
     * ("\n" when null).
     */
    public static String wrapText(Font font, String text, int width, boolean nativeFont, String separator)
    {
        if (text == null) {
            return "";
        }
        String join = separator != null ? separator : "\n";
        StringBuffer result = new StringBuffer();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start + 1;
            int lastSpace = -1;
            while (end <= length && stringWidth(font, text.substring(start, end), nativeFont) <= width) {
                if (end < length && text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            end--;
            if (end >= length) {
                end = length;
            } else if (lastSpace > start) {
                end = lastSpace;
            } else if (end <= start) {
                end = start + 1;
            }
            if (result.length() > 0) {
                result.append(join);
            }
            result.append(text.substring(start, end));
            start = end;
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
        }
        return result.toString();
    }

    /**
     * Width of text in the bitmap font when the glyph cache is on and nativeFont is false,
     * otherwise in font.
     */
    public static int stringWidth(Font font, String text, boolean nativeFont)
    {
        if (fontCacheEnabled && !nativeFont) {
            AppResources glyphs = BrowserScreen.forFont(font);
            if (glyphs != null && glyphs.glyphWidths != null) {
                return glyphs.measureText(text);
            }
        }
        return font.stringWidth(text);
    }

    public static int measureChars(Font font, char[] chars, int start, int count, boolean nativeFont)
    {
        if (fontCacheEnabled && !nativeFont) {
            AppResources glyphs = BrowserScreen.forFont(font);
            if (glyphs != null && glyphs.glyphWidths != null) {
                int width = 0;
                for (int i = start; i < start + count; i++) {
                    width += glyphs.glyphWidths[mapCharToGlyph(chars[i])] + glyphs.gap;
                }
                return width;
            }
        }
        return font.charsWidth(chars, start, count);
    }

    /**
     * Draws text in the current colour, one line per "\n", anchored like Graphics.drawString.
     * The bitmap font is used as in stringWidth, blended onto background; bold draws each line a
     * second time one pixel to the right.
     */
    public static void drawStyledText(Graphics g, Font font, String text, int x, int y, int anchor,
            int background, boolean nativeFont, boolean bold)
    {
        if (text == null) {
            return;
        }
        AppResources glyphs = null;
        if (fontCacheEnabled && !nativeFont) {
            glyphs = BrowserScreen.forFont(font);
            if (glyphs != null && glyphs.sections == null) {
                glyphs = null;
            }
        }
        int lineHeight = getFontHeight(font, nativeFont || glyphs == null);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            for (int pass = 0; pass < (bold ? 2 : 1); pass++) {
                if (glyphs != null) {
                    int lineX = x + pass;
                    int lineWidth = glyphs.measureText(line);
                    if ((anchor & Graphics.HCENTER) != 0) {
                        lineX -= lineWidth >> 1;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        lineX -= lineWidth;
                    }
                    glyphs.selectStyle(g.getColor(), background);
                    for (int i = 0; i < line.length(); i++) {
                        lineX += glyphs.drawGlyph(g, line.charAt(i), lineX, y);
                    }
                } else {
                    g.setFont(font);
                    g.drawString(line, x + pass, y, anchor);
                }
            }
            y += lineHeight;
            start = end + 1;
        }
    }

    /**
     * Fills the rectangle in colour; the current colour is changed.
     */
    public static void drawInsetBorder(Graphics g, int x, int y, int w, int h, int colour)
    {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    /**
     * Outline of the rectangle in colour: the focus box of images and image frames, which stay
     * visible inside it.
     */
    public static void drawFocusBox(Graphics g, int x, int y, int w, int h, int colour)
    {
        g.setColor(colour);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Upper half in the first colour, lower half in the second.
     */
    public static void fillTwoTone(Graphics g, int x, int y, int w, int h, int upper, int lower)
    {
        int half = h >> 1;
        drawInsetBorder(g, x, y, w, half, upper);
        drawInsetBorder(g, x, y + half, w, h - half, lower);
    }

    /**
     * Button face of a form control: light grey with a grey outline; the colour is left black.
     */
    public static void fillBox(Graphics g, int x, int y, int w, int h)
    {
        drawInsetBorder(g, x, y, w, h, 14540253);
        g.setColor(8947848);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0);
    }

    /**
     * Mixes one 0..255 channel: value with weight alpha over background.
     */
    public static int blend(int alpha, int value, int background)
    {
        return (value * alpha + background * (255 - alpha)) / 255;
    }

    private static int channelOf(int argb, int shift)
    {
        return argb >> shift & 0xff;
    }

    /**
     * Height of the rows listed below the page (one menu-font line each).
     */
    private int measureRows(Object[] rows, boolean nativeFont)
    {
        if (rows == null || rows.length == 0) {
            return 0;
        }
        Font font = BrowserScreen.menuFont != null ? BrowserScreen.menuFont : Font.getDefaultFont();
        return rows.length * getFontHeight(font, nativeFont);
    }

    // ---- page view ----
    /**
     * Row and panel widths of a view derived from lineWidth: rows span the view, and content
     * lies between the left and right margins and the scroll bar.
     */
    private void setWidths()
    {
        colCount = lineWidth;
        contentWidth = lineWidth;
        rightPadding = lineWidth - topInset - bottomInset - borderWidth;
    }

    /**
     * Loads a page into this view. fromHistory marks a page reached through the back or forward
     * history.
     */
    public final void open(String url, boolean reload, boolean force, String ref, String query,
            boolean fromHistory, byte[] postData)
    {
        if (currentRequest != null && currentRequest != currentPage && currentRequest.stage != 8) {
            currentRequest.cancelRequest();
        }
        if (!fromHistory) {
            saveHistoryEntry();
        }
        historyMove = fromHistory;
        PageRequest request = new PageRequest(screen, this, url, ref, query, postData, 0);
        currentRequest = request;
        active = true;
        try {
            request.load(reload, force);
        } catch (OutOfMemoryError e) {
            screen.handleError(2);
        } catch (Throwable t) {
            screen.showMessage(getString(63));
        }
    }

    /**
     * Loads the shown page again with its own URL, form query and data.
     */
    public final void reload(boolean force)
    {
        PageRequest page = currentPage != null ? currentPage : currentRequest;
        if (page != null) {
            restoreScroll = scrollX;
            restoreFocus = activeIndex;
            open(page.getUrl(), true, force, page.baseUrl, page.getPageUrl(), true, page.getData());
        }
    }

    /**
     * Redraws the view; with reloadPage the page is loaded again.
     */
    public final void refresh(boolean reloadPage)
    {
        if (reloadPage) {
            reload(false);
            return;
        }
        titleMode = false;
        hasMarker = true;
        cachedPaint = false;
        screen.redraw();
    }

    /**
     * Called when the page has been read completely: restores the position of a page reached
     * through the history and, while the settings keep the history, records the page in it.
     */
    public final void showPage()
    {
        PageRequest page = currentPage;
        if (page == null) {
            return;
        }
        // a load started meanwhile (the reload after an accepted license) keeps the flag for its page
        if (historyMove && page == currentRequest) {
            historyMove = false;
            scrollX = Math.min(0, Math.max(restoreScroll, columnWidth - page.totalHeight));
            if (restoreFocus >= 0 && page.itemStarts != null && restoreFocus < page.itemStarts.length) {
                setActiveLabel(page.itemStarts[restoreFocus]);
            }
            saveHistoryEntry();
        }
        if (historyEnabled && !page.isCurrentPageRoot() && page.getUrl() != null) {
            for (int i = history.size() - 1; i >= 0; i--) {
                if (page.getUrl().equals(((Object[]) history.elementAt(i))[0])) {
                    history.removeElementAt(i);
                }
            }
            history.insertElementAt(page.pageFields, 0);
            if (history.size() > 30) {
                history.setSize(30);
            }
        }
        hasMarker = true;
        cachedPaint = false;
        screen.redraw();
    }

    /**
     * Back-history bookkeeping for the page just shown: replace updates the current entry,
     * otherwise the page becomes a new entry unless it was reached through the history.
     */
    private void updateHistory(boolean replace)
    {
        // a new page has no active link yet
        activeIndex = -1;
        // the page of the current entry again (a redirect back to it) keeps that one entry
        if (currentPage != null && currentPage.getUrl() != null && currentPage.getUrl().equals(getHistoryUrl(pageCount))) {
            replace = true;
        }
        if (replace || historyMove) {
            saveHistoryEntry();
            return;
        }
        if (currentPage != null && currentPage.getUrl() != null) {
            addHistoryEntry(currentPage.getUrl());
        }
    }

    /**
     * Steps back in this view's history; with load the previous page is loaded again.
     */
    public final void navigateBack(boolean load)
    {
        if (!hasPrevious()) {
            return;
        }
        saveHistoryEntry();
        pageCount--;
        currentIndex = pageCount;
        if (load) {
            openEntry(pageCount);
        }
    }

    /**
     * Steps forward in this view's history.
     */
    public final void goNext()
    {
        if (!hasNext()) {
            return;
        }
        saveHistoryEntry();
        pageCount++;
        currentIndex = pageCount;
        openEntry(pageCount);
    }

    private void openEntry(int index)
    {
        String url = getHistoryUrl(index);
        if (url == null) {
            return;
        }
        if (url.startsWith("#") && currentPage != null) {
            scrollToLink(currentPage.findAnchor(url.substring(1)));
            return;
        }
        restoreFocus = getHistoryField(0, index);
        restoreScroll = getHistoryField(1, index);
        open(url, false, false, null, null, true, null);
    }

    /**
     * Shows request with item focused: after a checkbox or radio button changed, or when a form
     * comes back from its option page.
     */
    private void openItem(PageItem item, PageRequest request)
    {
        if (request == null) {
            return;
        }
        if (currentPage != request) {
            currentPage = request;
            currentRequest = request;
            hasMarker = true;
            cachedPaint = false;
            screen.refresh();
        }
        if (item != null) {
            item.wrappedText = null;
            if (request.itemStarts != null && item.selectedIndex >= 0 && item.selectedIndex < request.itemStarts.length) {
                setActiveLabel(request.itemStarts[item.selectedIndex]);
                ensureFocusVisible();
            }
        }
        layoutCached = false;
        screen.redraw();
    }

    /**
     * The form item whose token starts at offset in the page data, or null.
     */
    private PageItem findItem(int offset)
    {
        PageRequest page = currentPage;
        if (page == null || page.pageData == null || page.pageItems == null || offset < 0
                || offset + 2 >= page.pageData.length) {
            return null;
        }
        int index = readShort(page.pageData, offset + 1);
        if (index < 0 || index >= page.pageItems.length) {
            return null;
        }
        return page.pageItems[index];
    }

    /**
     * Whether the link or item at offset is on screen: mode 0 wholly, mode 1 at least partly.
     * Items in a closed group are never visible.
     */
    private boolean isItemVisible(int offset, int mode)
    {
        PageRequest page = currentPage;
        if (page == null || offset < 0 || page.itemYPositions == null || page.itemHeights == null) {
            return false;
        }
        int item = page.findItemForLabel(offset);
        if (item < 0) {
            return false;
        }
        int first = page.itemFirstLines[item];
        int last = page.itemLastLines[item];
        if (!page.isVisible(first)) {
            return false;
        }
        int top = page.itemYPositions[first] - page.itemHeights[first];
        int bottom = page.itemYPositions[last];
        int viewTop = -scrollX;
        int viewBottom = viewTop + columnWidth;
        if (mode == 0) {
            return top >= viewTop && bottom <= viewBottom;
        }
        return bottom > viewTop && top < viewBottom;
    }

    /**
     * Scrolls so that the focused item is wholly visible, or its top is at the top of the view
     * when it is taller. Returns true when the view moved.
     */
    private boolean ensureFocusVisible()
    {
        PageRequest page = currentPage;
        int item;
        if (page == null || leading < 0 || page.itemYPositions == null || (item = page.findItemForLabel(leading)) < 0) {
            return false;
        }
        int first = page.itemFirstLines[item];
        int top = page.itemYPositions[first] - page.itemHeights[first];
        int bottom = page.itemYPositions[page.itemLastLines[item]];
        int old = scrollX;
        if (top < -scrollX || bottom - top > columnWidth) {
            scrollX = -top;
        } else if (bottom > columnWidth - scrollX) {
            scrollX = columnWidth - bottom;
        }
        scrollX = Math.min(0, Math.max(scrollX, columnWidth - page.totalHeight));
        return scrollX != old;
    }

    /**
     * Repaints after the focus changed; the whole panel is drawn again when the view scrolled
     * (moved), or when the page's rows do not clear their own background (menuLayout), so the
     * row that lost the focus is drawn plain again.
     */
    private void drawFocus(boolean moved)
    {
        cachedPaint = false;
        if (moved || currentPage != null && currentPage.menuLayout) {
            hasMarker = true;
        }
        screen.redraw();
    }

    /**
     * Scrolls by a view height less step, and focuses the first link of the new position.
     */
    private void scrollPage(int direction, int step)
    {
        if (scrollBy(direction, Math.max(columnWidth - step, step), false)) {
            setActiveLabel(findCurrentIndex());
        }
        drawFocus(true);
    }

    /**
     * Drops the focus.
     */
    private void clearSelection()
    {
        lastSlot = leading;
        leading = -1;
        activeIndex = -1;
        hoverIndex = -2;
    }

    /**
     * Focuses the link of the shown page whose target is url.
     */
    private void openLink(String url)
    {
        PageRequest page = currentPage;
        if (url == null || page == null || page.itemStarts == null) {
            return;
        }
        for (int i = 0; i < page.itemStarts.length; i++) {
            if (url.equals(page.getLinkUrl(page.itemStarts[i]))) {
                setActiveLabel(page.itemStarts[i]);
                ensureFocusVisible();
                return;
            }
        }
    }

    /**
     * True when a link or item has the focus.
     */
    public final boolean hasSelection()
    {
        return leading >= 0 && activeIndex >= 0;
    }

    /**
     * Text of a link to item: its label, followed by the group number when it is in a group.
     */
    private String formatLink(int group, PageItem item)
    {
        String text = item.getLabel();
        if (group >= 0) {
            text = new StringBuffer().append(text).append(" (").append(group + 1).append(")").toString();
        }
        return text;
    }
}
