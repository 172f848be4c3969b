/*
 * Static helpers for the rest of the app: locale-aware string loading and image loading from
 * bundled resource files split into indexed sections, persistence in MIDP record stores, UTF-8 and
 * percent encoding, big-endian byte access, and a heap-size probe. Resource readers pick a file
 * from bit 6 of a section index, and readSectionLength positions the stream at that section.
 * Loaded strings, language lists, config flags and the memory estimate live in public static
 * fields that other screens read directly. getString loads the string table lazily on first use,
 * so currentLanguage and languageCode must be set before it runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static; the instance fields pageView, inputHandler and itemTree are held
 * through the static instance reference.
 */
public final class AppResources {
  public static long startTime;
  public static String currentUrl;
  /**
   * Acts as a name-to-image cache in loadCachedImage; when null, images are decoded on every call
   * and nothing is stored.
   */
  public static Hashtable imageCache;
  public static BrowserScreen screen;
  public static long elapsed;
  public PageView pageView;
  /**
   * Byte estimate set by releaseMemory; with clipping set, a positive value here stops the probe
   * from running again.
   */
  public static long freeMemory;
  public InputHandler inputHandler;
  public static Object lock;
  public static DataOutputStream outputStream;
  public static Connection connection;
  public static boolean initialized;
  public static Settings settings;
  private static int[] colorTable1;
  public static long byteCount;
  public static int requestCount;
  public static int displayWidth;
  public static boolean debugMode;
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
  public static boolean pinned;
  public static boolean reconnecting;
  public static AppResources instance;
  public static Image logoImage;
  public static String appName;
  public static final String[] stringTable;
  public static String[] languageList;
  public static String[] languageTags;
  public static String languageCode;
  /**
   * Must be non-null before loadStrings runs; an empty value makes loadStrings derive it from the
   * device locale.
   */
  public static String currentLanguage;
  public static boolean autoDownload;
  public Object[] itemTree;
  public static boolean fontCacheEnabled;
  public static boolean fullScreen;
  public static Vector pendingList;
  public static int baselineNormal;
  public static int normalPaddingBottom;
  public static int boldPaddingTop;
  public static int boldPaddingBottom;
  public static final int[] columnCounts;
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
      currentLanguage = getProperty("microedition.locale");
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
        closeStream(openResource);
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
      closeStream(openResource);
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
      autoDownload = stream.readBoolean();
      debugMode = stream.readBoolean();
      stream.readBoolean();
      pinned = stream.readBoolean();
      fontCacheEnabled = stream.readBoolean();
      fullScreen = stream.readBoolean();
      readBoolean = stream.readBoolean();
    } catch (Throwable t) {
      closeStream(stream);
      return;
    }
    reconnecting = readBoolean;
    closeStream(stream);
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
      closeStore(recordStore);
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
      closeStream(resourceAsStream);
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
      closeStore(recordStore);
      return vector;
    }
    closeStore(recordStore);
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
      closeStream(openResource);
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
}
