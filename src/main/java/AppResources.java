/*
 * Holds the application's global state in static fields, sets their defaults in a static
 * initializer, and keeps a stored settings record named "s". saveSettings serializes the settings
 * into one version-9 binary record, and loadSettings reads the same fields back in exactly the
 * same order, so the two methods must always change together. A block of digest and key material
 * is written and read only when hasStoredSettings is set. Digest updates go through the shared
 * cipherState instance, which the static initializer creates before any method can run. The
 * remaining methods probe image support, build two optional font caches, resize or crop images
 * through RGB arrays, and wrap platform calls for system and application properties.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields carry application-wide settings and flags, while instance fields describe one
 * object; the class also creates instances of itself for cipherState, scratchState and the two
 * font caches.
 */
public final class AppResources
{
    public static long startTime;
    public static String currentUrl;
    public static Hashtable resourceTable;
    /**
     * Saved by saveSettings and restored by loadSettings, but only inside the hasStoredSettings
     * block.
     */
    public static long keySeed;
    public static BrowserScreen browserScreen;
    public static long lastRequestTime;
    public ContentView owner;
    public long createdTime;
    public long updatedTime;
    public static long installTime;
    public ContentItem firstItem;
    public static Object stateLock;
    public static DataOutputStream logStream;
    public static BufferOutputStream sharedBuffer;
    /**
     * When false, the RGB path of cropImage clears the alpha byte of every pixel that is not fully
     * opaque.
     */
    public static boolean fullAlphaSupported;
    public static Connector connector;
    public static int[] colorTable;
    public static Object imageLock;
    /**
     * Saved as a short word count followed by four bytes per word; it starts empty, so a fresh
     * save writes a zero count.
     */
    private static int[] colorTable2;
    public static Object[] slotObjects;
    public ContentItem lastItem;
    public static boolean proxyEnabled;
    public static long lastFlushTime;
    public static String deviceProfile;
    public int[] itemOffsets;
    public static Graphics graphics;
    public static int pollInterval;
    public static int selectedIndex;
    public static int[] sizeTable;
    public static int retryDelay;
    public static int itemCount;
    public static int lastChunk;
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
    public static boolean dragging;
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
    public static boolean hasStoredSettings;
    public static String currentLocale;
    public static boolean reconnectNeeded;
    public static long lastSavedTime;
    public static boolean autoDownload;
    public static boolean exitRequested;
    public static boolean historyEnabled;
    public static boolean historyChanged;
    public Object[] attachments;
    public static String proxyHost;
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
    public static AppResources currentPage;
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
    public static int contentWidth;
    public static int contentHeight;
    public static int lineHeight;
    public static int scrollStep;
    /**
     * Shared digest state: saveSettings finalizes it into 32 bytes and feeds those bytes back in,
     * while loadSettings and writeByte2 only feed bytes into it.
     */
    public static AppResources cipherState;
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
    public ContentView view;
    public byte[] header;
    public byte[] body;
    public byte[] trailer;
    public Block[] blocks;
    public Block currentBlock;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public BrowserScreen screen;
    public ContentItem selectedItem;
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
    public static char[] charBuffer;
    public static ContentItem focusedItem;
    public static Connection connection;
    public static int[] stats;
    public static int[] counters;
    public static int bytesSent;
    public static int bytesReceived;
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
    public static boolean[] emptyFlags = new boolean[0];
    public static Font boldFont;

    static {
        // Defaults are assigned in the order written here; class initialization finishes before
        // any static method runs, so cipherState and the tables exist before settings are saved or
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
        deviceProfile = "classic3";
        settingStrings = new String[3];
        currentLocale = "";
        blockSize = 256;
        keyboardEnabled = true;
        historyEnabled = true;
        proxyHost = "yahoo-m";
        proxyEnabled = true;
        // Takes the third entry of serverUrls, so this line must stay after the serverUrls
        // assignment, and the array must keep at least three entries.
        defaultProxyUrl = serverUrls[2];
        lastChunk = -1;
        // substring(4) drops the first four characters "3.1.", leaving "9021", which parses to
        // 9021.
        clientVersion = Integer.parseInt("3.1.9021".substring(4));
        cipherState = new AppResources(0, 0, 0);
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
                dos.writeUTF(getTransportName(1));
                dos.writeUTF(defaultProxyUrl);
                dos.writeBoolean(privacyMode);
                // Fifteen reserved zero bytes; loadSettings skips exactly 15 bytes here.
                dos.write(new byte[15]);
                dos.writeInt(clientVersion);
                dos.writeBoolean(autoDownload);
                dos.writeBoolean(debugMode);
                dos.writeBoolean(pinned);
                dos.writeBoolean(historyEnabled);
                dos.writeBoolean(offlineMode);
                dos.writeBoolean(proxyEnabled);
                dos.writeBoolean(reconnecting);
                dos.writeInt(historyLimit);
                dos.writeInt(bookmarkLimit);
                dos.writeInt(lastIndex);
                dos.writeInt(depth);
                dos.writeLong(installTime);
                dos.writeLong(lastSavedTime);
                dos.writeUTF(currentLocale);
                dos.writeUTF(getTransportName(0));
                dos.writeUTF(proxyHost == null ? "" : proxyHost);
                dos.writeInt(lastChunk);
                dos.writeInt(margin);
                dos.writeBoolean(fontCacheEnabled);
                dos.writeByte(colorDepth);
                dos.writeInt(savedScrollX);
                dos.writeInt(savedScrollY);
                dos.writeByte(encoding);
                dos.writeInt(protocolState);
                dos.writeUTF(deviceProfile == null ? "" : deviceProfile);
                dos.writeInt(cacheVersion);
                dos.writeByte(BrowserScreen.displayMode);
                dos.writeBoolean(keyboardEnabled);
                // Placeholder value that loadSettings reads and discards.
                dos.writeBoolean(false);
                dos.writeShort(shortValue);
                dos.writeInt(pageWidth);
                dos.writeBoolean(sessionActive);
                dos.writeBoolean(ackPending);
                // With the flag set, the digest is finalized into rda and the same 32 bytes are
                // fed back into cipherState, so the state keeps running after the save; these 32
                // bytes plus the 4-byte nonce form the 36 bytes loadSettings reads as one block.
                // Without the flag, 62 zero bytes are written instead, which loadSettings consumes
                // as 57 skipped bytes, a zero length byte and two zero short counts: 57 + 1 + 2 +
                // 2 = 62.
                if (hasStoredSettings) {
                    byte [] rda = new byte [32];
                    cipherState.finishDigest(rda, 0);
                    cipherState.updateDigest(rda, 0, 32);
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
                dos.writeBoolean(trusted);
                dos.writeBoolean(bookmarksOn);
                dos.writeBoolean(replayed);
            } catch (IOException caught) {
            }
            // The catch above is empty, so the record is still stored with whatever was written
            // before an IOException. A false result from writeRecord counts as a failure: the
            // screen gets storage error 1, two log events are recorded, and er enables the retry.
            // A second failure repeats these calls once more.
            if (!writeRecord("s", vos.toByteArray(), null)) {
                er = 1;
                browserScreen.handleStorageError(1);
                logEvent("eurls");
                logEvent("h1");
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
                    skipBytes(dis, 5);
                    dis.readUTF();
                    skipBytes(dis, 6);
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
                privacyMode = dis.readBoolean();
                skipBytes(dis, 15);
                // A record written with a different clientVersion is abandoned here, leaving all
                // later fields at their current values.
                if (dis.readInt() != clientVersion)
                    return;
                autoDownload = dis.readBoolean();
                debugMode = dis.readBoolean();
                pinned = dis.readBoolean();
                historyEnabled = dis.readBoolean();
                offlineMode = dis.readBoolean();
                proxyEnabled = dis.readBoolean();
                reconnecting = dis.readBoolean();
                historyLimit = dis.readInt();
                bookmarkLimit = dis.readInt();
                lastIndex = dis.readInt();
                depth = dis.readInt();
                installTime = dis.readLong();
                lastSavedTime = dis.readLong();
                currentLocale = dis.readUTF();
                settingStrings[0] = dis.readUTF();
                String str = dis.readUTF();
                if (str != null) {
                    proxyHost = str;
                }
                lastChunk = dis.readInt();
                margin = dis.readInt();
                fontCacheEnabled = dis.readBoolean();
                colorDepth = dis.readByte();
                savedScrollX = dis.readInt();
                savedScrollY = dis.readInt();
                encoding = dis.readByte();
                protocolState = dis.readInt();
                str = dis.readUTF();
                if (str != null) {
                    deviceProfile = str;
                }
                cacheVersion = dis.readInt();
                BrowserScreen.displayMode = dis.readByte();
                keyboardEnabled = dis.readBoolean();
                // Discards the placeholder written by saveSettings.
                dis.readBoolean();
                shortValue = dis.readShort();
                pageWidth = dis.readInt();
                sessionActive = dis.readBoolean();
                ackPending = dis.readBoolean();
                if (hasStoredSettings) {
                    // The 36 bytes cover the 32-byte digest and the 4-byte nonce written after it;
                    // both go into cipherState rather than into fields.
                    byte[] digestBytes = new byte[36];
                    dis.readFully(digestBytes);
                    cipherState.updateDigest(digestBytes, 0, digestBytes.length);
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
                    skipBytes(dis, 57);
                    skipBytes(dis, dis.readUnsignedByte());
                    skipBytes(dis, dis.readUnsignedShort());
                    skipBytes(dis, dis.readUnsignedShort());
                }
                trusted = dis.readBoolean();
                bookmarksOn = dis.readBoolean();
                boolean rem = dis.readBoolean();
                replayed = rem;
            }
        } catch (Throwable t) {
            // Fields restored before the failure keep their new values; resetSettings runs only
            // when the stored-settings flag is set.
            if (hasStoredSettings) {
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
            Image img = loadStockImage(8);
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
     * cipherState digest; no stream is written.
     */
    public static void writeByte2(int paramInt)
    {
        byte[] arrayOfByte = intToBytes(paramInt);
        cipherState.updateDigest(arrayOfByte, 0, arrayOfByte.length);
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
        // For rotation 6, only the dimensions given to createRGBImage are exchanged; the pixel
        // array keeps the order getRGB produced.
        if (rotation == 6) {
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
}
