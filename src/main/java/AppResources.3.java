import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

public final class AppResources {
	public static long startTime;
	public static String deviceId;
	public static Hashtable cacheTable;
	public static long keySeed;
	public static BrowserScreen mainScreen;
	public PageItem pageSource;
	public long timestamp;
	public static long prevTick;
	public static Session session;
	public static boolean gzipEnabled;
	public static int[] keyWords;
	public static Object bufferLock;
	private static int[] colorTable2;
	public static Object[] cache;
	public PageRequest currentRequest;
	public static long timeMark;
	public static String deviceProfile;
	public int[] lineOffsets;
	public static Graphics currentGraphics;
	public static int cursorIndex;
	public static int bufferSize;
	public static int frameCount;
	public static boolean isReady;
	public static boolean highRes;
	public static byte[] buffer;
	public static boolean forceRefresh;
	public static int menuIndex;
	public static boolean ackPending;
	public static boolean isTouchEnabled;
	public static boolean soundEnabled;
	public String title;
	public AppResources hmacInner;
	public static byte[] cache2;
	public Vector lines;
	public static AppResources cipherB;
	public static AppResources cipherState;
	public static AppResources backupConfig;
	public static AppResources sessionD;
	public static Vector pendingStreams;
	public byte[] bodyBytes;
	private static int[] ivWords;
	public int itemCount;
	public static AppResources keyDigest;
	private static int nonce;
	public static byte[] keyBytes;
	public static char[] charBuffer;
	public char[] charScratch;
	public static byte[] hashBuffer;
	private static AppResources activeCipher;
	private static int pendingBytes;
	public static int counter;
	public int version;
	public int scrollX;
	public int recordId;
	public int recordType;
	public int writtenCount;
	public int endIndex;
	public int bufferPos;
	public int textWidth;
	public int topInset;
	public int span;
	public int gap;
	public int bottomInset;
	public int lineWidth;
	public int viewSize;
	public int lineCount;
	public boolean streamOpen;
	public DataInputStream dataIn;
	public InputStream rawStream;
	public int currentIndex;
	public int pageCount;
	public int lastSlot;
	public int slot;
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
	public BrowserScreen screen;
	public PageRequest request;
	public Vector activeRequests;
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
		}
	}

	public static void setTimeNow() {
		setTimeMillis((int) System.currentTimeMillis());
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
		System.arraycopy(hashBuffer, 0, cache2, 0, 16);
	}

	public static synchronized void setKeyMaterial(byte[] bs, int[] colors, int[] ivs, long seed) {
		clearKeys();
		keyBytes = bs;
		colorTable2 = colors;
		ivWords = ivs;
		keySeed = seed;
	}

	public static synchronized int rekeyCipher() {
		if (buffer == null) {
			return -1;
		} else {
			byte[] bs;
			(bs = new byte[1024])[0] = (byte) (pendingBytes >> 16);
			bs[1] = (byte) (pendingBytes & 255);
			activeCipher.absorbData(bs, 0, 2);
			activeCipher.encryptInto(bs, 0);
			cipherB = new AppResources(bs, 0, 32);
			activeCipher.encryptInto(bs, 0);
			backupConfig = new AppResources(bs, 0, 32);
			activeCipher.encryptInto(bs, 0);
			cipherState = new AppResources(bs, 32);
			cipherState.decryptInPlace(bs, 0, 1024);
			activeCipher.encryptInto(bs, 0);
			sessionD = new AppResources(bs, 32);
			sessionD.decryptInPlace(bs, 0, 1024);
			counter = 0;
			return (short) (pendingBytes++);
		}
	}

	private void setInnerCipher(byte[] bs, int offset, int length) {
		inner = new AppResources(bs, offset, length);
	}

	private void addMessage(String title) {
		++pageCount;
		if (pageCount >= 30 && activeRequests.size() > 0) {
			activeRequests.removeElementAt(0);
			--pageCount;
		}

		char[] cs;
		byte[] bs = new byte[4 + encodeText(cs = title.toCharArray(), 0, title.length(), null, 6, true) + 2];
		writeIntBigEndian((short) activeIndex, bs, 0);
		writeIntBigEndian((short) scrollX, bs, 2);
		encodeText(cs, 0, title.length(), bs, 6, false);
		writeIntBigEndian((short) title.length(), bs, 4);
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
		return decodeChars(bodyBytes, 0, len, cs, 0);
	}

	public static void applyKey(byte[] bs) {
		setTimeMillis(nonce++);
		keyDigest.digestInto(bs, 0);
		keyDigest.digestUpdate(bs, 0, 32);
		activeCipher.setInnerCipher(bs, 0, 32);
		activeCipher.absorbData(keyBytes, 0, keyBytes.length);
		activeCipher.encryptInto(bs, 0);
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

	private void submitInput() {
		if (request != null && request.state != 2 && !hostVerified && pageCount > -1 && pageCount < activeRequests.size()) {
			String title;
			if ((title = request.getDisplayTitle(true)) == null) {
				return;
			}

			if (stripPathPrefix(title).startsWith("eula:")) {
				return;
			}

			char[] cs;
			byte[] bs;
			if ((bs = new byte[4 + encodeText(cs = title.toCharArray(), 0, title.length(), null, 6, true) + 2]) != null && bs.length >= 4) {
				writeIntBigEndian((short) activeIndex, bs, 0);
				writeIntBigEndian((short) scrollX, bs, 2);
				encodeText(cs, 0, title.length(), bs, 6, false);
				writeIntBigEndian((short) title.length(), bs, 4);
				activeRequests.setElementAt(bs, pageCount);
			}
		}
	}

	private String getMessageText(int index) {
		Vector vector = activeRequests;

		try {
			byte[] bs;
			return decodeText(bs = (byte[]) vector.elementAt(index), 4);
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
		hmacInner.digestInto(bs, offset);
		hmacInner.digestUpdate(bodyBytes, 0, 64);
		hmacInner.digestUpdate(bs, offset, 32);
		hmacInner.digestInto(bs, offset);
		hmacInner.digestUpdate(glyphWidths, 0, 64);
	}

	public final void setActiveLabel(int label) {
		lastSlot = slot;
		slot = label;
		if (request != null) {
			activeIndex = request.findItemForLabel(slot);
			if (activeIndex >= 0) {
				request.currentItem = activeIndex;
			}
		}
	}

	private int getMessageField(int field, int index) {
		Vector vector = activeRequests;

		try {
			byte[] bs = (byte[]) vector.elementAt(index);
			if (field == 0) {
				return readInt(bs, 0);
			} else {
				if (field == 1) {
					return readInt(bs, 2);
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

		hmacInner.digestUpdate(glyphWidths, 0, 64);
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
			processBlock(blockBuffer, 0);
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
			screen.showLink(request.finalUrl, request.finalUrl, text, false);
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
		hmacInner.digestUpdate(bs, offset, length);
	}

	private int getIndentWidth() {
		if (request.getByteAt(slot) == 90) {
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
		slot = -1;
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

	}

	public final boolean hasPrevious() {
		return !activeRequests.isEmpty() && pageCount > 0;
	}

	public final void setViewHeight(int height) {
		lineWidth = height;
		textWidth = lineWidth - borderWidth;
	}

	private int getCharWidth(int index) {
		int width = 0;
		Exception e;
		if (index >= 0) {
			byte[] bs = request.typeBytes;
			try {
				if (index < bs.length) {
					if (request.typeBytes[index] != 76 && request.typeBytes[index] != 87 && request.typeBytes[index] != 94 && request.typeBytes[index] != 109
							&& request.typeBytes[index] != 90) {
						int group;
						if ((group = request.findGroupIndex(index)) >= 0 && group <= request.itemIndex) {
							return request.itemHeights[group];
						}

						return -1;
					}
					int item;
					if ((item = request.findItemForLabel(index)) >= 0 && item < request.items.length) {
						int height = request.itemYPositions[request.ends[item]] - request.itemYPositions[request.starts[item]];
						int top = request.itemHeights[request.starts[item]];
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
}
