/*
 * Combines several roles in one class whose fields are reused between them: a framed, optionally
 * encrypted request and response session; a scrollable page window with history, navigation and
 * painting; a bitmap font; and the SHA-256, HMAC-SHA256, HMAC-based random generator and RC4 that
 * the session uses. A request goes through request and doRequest, which encode the changed fields
 * into a packet, seal it and start the session on its own thread, where run calls connect to write
 * the packet, check the server's reply and enter receive. receive decrypts and checks each frame
 * and hands its payload to the NetworkInputStream with the frame's id, using waitOn and wake to
 * meet the reading thread. A window is sized by layout, changes page through navigate, open,
 * pageStateChanged and show, and draws itself in paint through a back buffer used as a ring. The
 * constructor that built an instance decides which methods can be called on it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * One class serves several roles: network session, page window, bitmap font,
 * SHA-256, HMAC, random generator and RC4. The fields are shared
 * between these roles, so a field's name fits only some of them.
 */
public final class NetworkSession implements Runnable {
	/**
	 * HMAC role: the SHA-256 instance that absorbs the inner pad, then the message, and in
	 * finishMac the outer pad.
	 */
	private NetworkSession hash;
	/**
	 * HMAC role: the key XOR 0x36, hashed again after each finishMac; font role: the pixel column
	 * where each glyph starts within its atlas row.
	 */
	public byte[] innerPad;
	public int timeout;
	public int y;
	/**
	 * HMAC role: the key XOR 0x5c; font role: the atlas row of each glyph, which drawChar uses to
	 * pick the cached row image.
	 */
	public byte[] outerPad;
	public Object oldOutput;
	public byte[] buffer;
	/**
	 * Filled by the static block and used by prepareLogin with Page.rsa to check the server's
	 * signature.
	 */
	public static int[] publicKey;
	public Image backBuffer;
	/**
	 * Chooses the work of run(): 2 closes the streams handed over by reset, 1 pings, and any other
	 * value connects.
	 */
	public int task;
	public PacketBuffer packet;
	public Connection connection;
	/**
	 * SHA-256 role: the 64-word message schedule, of which processWord fills the first 16; font
	 * role: the alpha for each of the eight gray levels.
	 */
	public int[] words;
	/**
	 * Network role: the open NetworkInputStreams, matched to incoming frames by id; window role:
	 * the back and forward history, one Object[] entry per slot, with historyIndex pointing at the
	 * page shown.
	 */
	public Vector items;
	public DataInputStream input;
	public DataOutputStream output;
	/**
	 * Start of the period that checkTimeout measures against timeout; setTimeout restarts it at
	 * each connection step and after each frame header that arrives.
	 */
	public long timerStart;
	/**
	 * Network role: set by doRequest once Page.requestCount reaches App.passwordInterval, which
	 * makes the login carry the password, lets frame type 15 store a resume token and stops close
	 * from resetting; window role: makes the next show repaint in full instead of sliding.
	 */
	public boolean refresh;
	public NetworkSession inflater;
	public NetworkSession sendMac;
	/**
	 * Network role: set after the first packet, so later doRequest calls on the same session leave
	 * out the login prologue; window role: the back buffer must be repainted in full on the next
	 * paint.
	 */
	public boolean dirty;
	public String error;
	public NetworkSession recvMac;
	public int width;
	public int viewWidth;
	public int height;
	public NetworkSession sendCipher;
	public NetworkSession recvCipher;
	public int x;
	/**
	 * Shared storage: the 4-byte staging word of SHA-256, the 256-byte RC4 permutation, the
	 * 64-byte seed block of the random generator, or one gray level per atlas pixel for the font.
	 */
	public byte[] data;
	public Page page;
	public GlyphCache[] glyphCaches;
	public GlyphCache glyphCache;
	/**
	 * Window role: the window that opened this one; random role: the HMAC keyed by setKey; receive
	 * also sets it on the inflater.
	 */
	public NetworkSession parent;
	public Page loadingPage;
	public int flags;
	/**
	 * Slot of the shown page in items; -1 until the first page has been shown.
	 */
	public int historyIndex;
	/**
	 * Slot the next show should land on; go sets it before opening, and show advances it when it
	 * still equals historyIndex.
	 */
	public int historyTarget;
	public Page extraPage;
	public int scrollX;
	public int scrollY;
	/**
	 * Horizontal offset of the page during a slide; show starts it at plus or minus the back
	 * buffer width and animate moves it towards 0.
	 */
	public int slideOffset;
	public int wrapX;
	public int wrapY;
	public int slideTarget;
	public int slideStart;
	/**
	 * Window role: what a pointer press hit: -1 no page, 0 the content, 1 to 3 above, on or below
	 * the vertical thumb, 4 to 6 left of, on or right of the horizontal thumb; dragOffset then
	 * keeps the grab point within the thumb.
	 */
	public int dragMode;
	public int dragOffset;
	public Object oldInput;
	public Object oldConnection;

	static {
		// Takes the hex text from the "key" application property when present, else from the
		// literal; each pair of hex digits becomes one byte, so 2n digits give n bytes. parseInt
		// returns 0 to 255 and the cast turns values above 127 negative, so "ff" is stored as -1;
		// the first 160 bytes then become publicKey.
		String hex;
		byte[] bytes = new byte[(hex = Page.appProperty("key") != null ? Page.appProperty("key")
				: "7428f510161c2459fa5804444d8078ccac175960744a9f88cbacc30ed65f14557a62e2601944a34d8a9bdd5689e4ab7a904b32c61bef12c5aff0e8b805264474adb0c992976789ffad4657739cdce9c2bb4edb5e81c5c002d012e71d6e510b6f415f6240e95203b4f89873deb0abda012672fe88a884e2b8833bec6202621d8f91ae5962d9ea7f8e2a6abac5313527332bb7ddf95f57fd509683c367cfe53e15")
				.length() >> 1];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		publicKey = Page.toInts(bytes, 0, 160);
	}

	/**
	 * Builds a random generator and refills seed with 32 fresh bytes, so seed must hold at least
	 * 32 bytes. Page's entropy is stirred with a counter that rises on each call, its digest is
	 * written into seed and fed back, that digest keys the HMAC of the new generator,
	 * Page.serverKeyId seeds it, and the first output overwrites seed.
	 */
	public static synchronized NetworkSession newRandom(byte[] seed) {
		Page.stir(Page.stirCounter++);
		Page.entropy.digest(seed);
		Page.entropy.update(seed, 0, 32);
		NetworkSession random = new NetworkSession(0);
		random.setKey(seed, 0);
		random.seed(Page.serverKeyId, Page.serverKeyId.length);
		random.nextBytes(seed, 0);
		return random;
	}

	/**
	 * Random generator role: data is the 64-byte seed block and buffer the 32-byte chaining value
	 * that nextBytes advances.
	 */
	public NetworkSession(int kind) {
		data = new byte[64];
		buffer = new byte[32];
	}

	/**
	 * Drops the pending packet and unregisters this session as Page.activeSession, so the next
	 * request builds a new one. The old streams go to a task-2 session whose run() closes them,
	 * and the fields are cleared so a later connect opens fresh streams.
	 */
	private void reset() {
		packet = null;
		detach(this);
		DataOutputStream dos = output;
		DataInputStream dis = input;
		Connection conn = connection;
		// streams are closed on another thread
		App.start((Runnable) new NetworkSession(dos, dis, conn));
		output = null;
		input = null;
		connection = null;
		// Each waiting stream is marked closed without extra state bits, and the list is emptied.
		failAll(0);
	}

	/**
	 * A page counts as current while its state is at most 4; otherwise the page still loading is
	 * returned, which may be null.
	 */
	public final Page activePage() {
		if (page != null && page.state <= 4) {
			return page;
		}
		return loadingPage;
	}

	/**
	 * Probe used by connect: task 1 makes run() call ping; the owner is not kept.
	 */
	private NetworkSession(NetworkSession owner) {
		task = 1;
	}

	/**
	 * Socket sessions are kept in Page.activeSession and reused; for any other server a new
	 * session is made each time, so every HTTP request carries the full login prologue because
	 * dirty starts false.
	 */
	public static synchronized NetworkInputStream request(Object[] values, int[] ints) throws IOException {
		NetworkSession session;
		if ((session = Page.activeSession) == null) {
			session = new NetworkSession();
			if (App.servers[Page.serverIndex].startsWith("socket://")) {
				Page.activeSession = session;
			}
		}
		return session.doRequest(values, ints);
	}

	/**
	 * Compares identity, so a session that was already replaced cannot clear its successor.
	 */
	private static synchronized void detach(NetworkSession session) {
		if (Page.activeSession == session) {
			Page.activeSession = null;
		}
	}

	/**
	 * Hands the inflater to Page.savedInflater so the next doRequest can resume with it. Unless
	 * refresh is set, the connection is reset and both the resume token and the saved inflater are
	 * dropped again.
	 */
	public final void close() {
		Page.savedInflater = inflater;
		if (!refresh) {
			reset();
			Page.resumeToken = null;
			Page.savedInflater = null;
		}
	}

	/**
	 * Both edges are inclusive, so a point exactly at x + width or y + height counts as inside.
	 */
	public final boolean contains(int px, int py) {
		if (px >= x && px <= x + width && py >= y && py <= y + height)
			return true;
		return false;
	}

	/**
	 * Tests the top-left and bottom-right corners only, which is enough for two axis-aligned
	 * rectangles.
	 */
	public final boolean isInside(NetworkSession other) {
		if (other.contains(x, y) && other.contains(x + width, y + height))
			return true;
		return false;
	}

	/**
	 * viewHeight is below height only when a horizontal scroll bar takes space at the bottom.
	 */
	public final boolean hasBottomBar() {
		if (viewHeight() != height)
			return true;
		return false;
	}

	public final void paintOverlay(Graphics graphics) {
		Page.clip(graphics, x, y, viewWidth, viewHeight());
		page.paintOverlay(graphics, x, y);
	}

	// verifies the server key and prepares the encrypted session secret
	private static synchronized void prepareLogin() {
		// Runs only with credentials and a known server modulus; otherwise the session secrets are
		// cleared.
		if (!Page.noCredentials() && Page.serverModulus != null) {
			if (Page.serverSignature != null) {
				NetworkSession sha = new NetworkSession(0, 0, 0, 0, 0);
				byte[] block;
				// The signature raised with the public key must read 0, 1, filler bytes, a 0
				// separator and a trailing 32-byte hash; any other layout clears the session.
				if ((block = Page.toBytes(Page.rsa(Page.serverSignature, publicKey)))[0] != 0 || block[1] != 1
						|| block[block.length - 32 - 1] != 0) {
					clearSession();
					return;
				}
				// Each byte this loop covers must be -1 (0xff).
				for (int i = 2; i < block.length - 32 - 2; i++) {
					if (block[i] != -1) {
						clearSession();
						return;
					}
				}
				// The expected hash covers the server time as two big-endian ints, then the
				// modulus bytes; digest writes it over the first 32 bytes of block, which are
				// compared with the 32 bytes at the end.
				sha.updateInt((int) (Page.serverTime >> 32));
				sha.updateInt((int) Page.serverTime);
				sha.update(Page.toBytes(Page.serverModulus), 0, Page.serverModulus.length << 2);
				sha.digest(block);
				for (int i = 0; i < 32; i++) {
					if (block[i] != block[i + block.length - 32]) {
						clearSession();
						return;
					}
				}
				// Clearing the signature means the check is done once per received key.
				Page.serverSignature = null;
			}
			// A new secret block is built only when none exists, so every request until
			// clearSession reuses the same encrypted secret.
			if (Page.encryptedSecret == null) {
				NetworkSession random = newRandom(Page.clientNonce);
				// The modulus is an int array, so the block has four bytes per int, e.g. 64 ints
				// give 256 bytes.
				byte[] block = new byte[Page.serverModulus.length << 2];
				// Each nextBytes call writes 32 bytes starting at i, so later positions are often
				// already filled; the while repeats only while block[i] is zero, which keeps the
				// filler free of zeros. Bytes written past the separator are replaced below.
				for (int i = 2; i < block.length - 32; i++) {
					while (block[i] == 0)
						random.nextBytes(block, i);
				}
				// Sets the 0, 2 header and the zero separator, then puts 32 random bytes at the
				// end as the session secret.
				block[0] = 0;
				block[1] = 2;
				block[block.length - 32 - 1] = 0;
				random.nextBytes(block, block.length - 32);
				// The secret keys both Page.random, which later derives the per-request keys, and
				// the local generator.
				Page.random.setKey(block, block.length - 32);
				random.setKey(block, block.length - 32);
				Page.encryptedSecret = Page.toBytes(Page.rsa(Page.toInts(block, 0, block.length), Page.serverModulus));
				Page.sessionCounter = 0;
			}
			return;
		}
		clearSession();
	}

	/**
	 * Packs four bytes big-endian into the next schedule word; after the sixteenth word the block
	 * is transformed and y returns to 0.
	 */
	private void processWord(byte[] bytes, int offset) {
		words[y++] =
			(bytes[offset] & 0xff) << 24 |
			(bytes[offset + 1] & 0xff) << 16 |
			(bytes[offset + 2] & 0xff) << 8 |
			bytes[offset + 3] & 0xff;
		if (y == 16)
			transform();
	}

	/**
	 * A cached page is shown at once unless a reload is asked for; otherwise a new loading page
	 * replaces loadingPage and starts loading.
	 */
	private void open(Object[] entry, String postData, boolean reload, boolean imageMode, boolean cacheable, boolean back) {
		stopLoading();
		Page cached = Page.findCached(entry);
		if (!reload && cached != null) {
			cached.setEntry(entry);
			show(cached, back);
			pageStateChanged(cached);
			return;
		}
		loadingPage = new Page(this);
		loadingPage.reloaded = reload;
		loadingPage.setEntry(entry);
		loadingPage.imageMode = imageMode;
		loadingPage.load(postData, cacheable);
	}

	private void newPacket(int size) {
		packet = new PacketBuffer(size);
	}

	public final boolean hasFlag(int flag) {
		if ((flag & flags) != 0)
			return true;
		return false;
	}

	/**
	 * Makes parent an HMAC keyed by the 32 bytes at offset, which seed and nextBytes then use.
	 */
	private void setKey(byte[] key, int offset) {
		parent = new NetworkSession(key, offset);
	}

	// HMAC-SHA256 finish
	private void finishMac(byte[] out, int offset, int length) {
		// Computes SHA-256(outerPad, SHA-256(innerPad, message)) and copies its first length bytes
		// out. Since digest restarts the hash, the inner pad is fed again at the end, so the same
		// instance can MAC the next message with the same key.
		hash.digest(buffer);
		hash.update(outerPad, 0, 64);
		hash.update(buffer, 0, 32);
		hash.digest(buffer);
		System.arraycopy(buffer, 0, out, offset, length);
		hash.update(innerPad, 0, 64);
	}

	/**
	 * Feeds an int big-endian; used for the frame sequence numbers.
	 */
	private void macInt(int value) {
		hash.updateInt(value);
	}

	/**
	 * Forgets the server key, its signature and the encrypted secret, and restarts the session
	 * nonce from the client nonce, so the next encrypted request asks for the key again.
	 */
	public static synchronized void clearSession() {
		Page.serverModulus = null;
		Page.serverSignature = null;
		Page.encryptedSecret = null;
		System.arraycopy(Page.clientNonce, 0, Page.sessionNonce, 0, 8);
	}

	/**
	 * Network role: the 1024-byte buffer holds one frame; receive uses its last four bytes for the
	 * computed MAC.
	 */
	public NetworkSession() {
		buffer = new byte[1024];
		items = new Vector(1);
	}

	/**
	 * The 32-byte key is zero-padded to the 64-byte block before the XOR with 0x36 and 0x5c; the
	 * inner pad is hashed at once, so later updates append the message.
	 */
	private NetworkSession(byte[] key, int offset) {
		hash = new NetworkSession(0, 0, 0, 0, 0);
		outerPad = new byte[64];
		innerPad = new byte[64];
		buffer = new byte[32];
		System.arraycopy(key, offset, outerPad, 0, 32);
		System.arraycopy(key, offset, innerPad, 0, 32);
		for (int i = 0; i < 64; i++) {
			innerPad[i] ^= 0x36;
			outerPad[i] ^= 0x5c;
		}
		hash.update(innerPad, 0, 64);
	}

	private void macUpdate(byte[] bytes, int offset, int length) {
		hash.update(bytes, offset, length);
	}

	/**
	 * Returns at once with the new stream; the packet is sent and the reply read on the thread
	 * started at the end. Fields 0 to 60 of values and ints are sent as differences from
	 * Page.lastValues and Page.lastInts, so both arrays need at least 61 slots.
	 */
	private synchronized NetworkInputStream doRequest(Object[] values, int[] ints) throws IOException {
		// Once enough requests have passed, this request carries the password.
		refresh = Page.requestCount >= App.passwordInterval;
		prepareLogin();
		setTimeout(240000);
		int extraSize = 0;
		short counter = 0;
		int id;
		// Picks the smallest stream id from 1 upward not used by an open stream.
		for (id = 1; findStream(id) != null; id++) {}
		NetworkInputStream stream = new NetworkInputStream();
		items.addElement(stream);
		stream.session = this;
		stream.id = id;
		// Only the first packet of a session carries the login prologue.
		if (!dirty) {
			if (App.encrypted) {
				short next;
				if (Page.encryptedSecret == null) {
					next = -1;
				} else {
					// The two-byte big-endian counter seeds Page.random, and four successive
					// 32-byte outputs key the send MAC, receive MAC, send cipher and receive
					// cipher; both MACs start with the session nonce.
					byte[] seed = buffer;
					seed[0] = (byte) (Page.sessionCounter >> 8);
					seed[1] = (byte) (Page.sessionCounter & 0xff);
					Page.random.seed(seed, 2);
					Page.random.nextBytes(seed, 0);
					sendMac = new NetworkSession(seed, 0);
					sendMac.macUpdate(Page.sessionNonce, 0, 8);
					Page.random.nextBytes(seed, 0);
					recvMac = new NetworkSession(seed, 0);
					recvMac.macUpdate(Page.sessionNonce, 0, 8);
					Page.random.nextBytes(seed, 0);
					sendCipher = new NetworkSession(seed, 0, 0);
					// Encrypting the 1024-byte buffer throws away the first 1024 keystream bytes
					// of each cipher.
					sendCipher.crypt(seed, 0, 1024);
					Page.random.nextBytes(seed, 0);
					recvCipher = new NetworkSession(seed, 0, 0);
					recvCipher.crypt(seed, 0, 1024);
					// The counter value used here goes into the packet, so the server can derive
					// the same keys.
					next = (short) Page.sessionCounter++;
				}
				counter = next;
				// Without a secret, an 11-byte packet (1, 1, 0 and the 8-byte nonce) asks the
				// server for its key; connect then stores the key and fails this stream with state
				// bit 8. dirty stays false, so the next request sends the full prologue.
				if (next < 0) {
					// no session secret yet: ask the server for its key
					newPacket(11);
					packet.write(1);
					packet.write(1);
					packet.write(0);
					newRandom(Page.clientNonce);
					System.arraycopy(Page.clientNonce, 0, Page.sessionNonce, 0, 8);
					packet.write(Page.sessionNonce);
					App.start((Runnable) this);
					return stream;
				}
			}
			// Built here only for its length; the same text is built again when the packet is
			// written.
			byte[] info = new StringBuffer().append(Page.credential(0)).append("\0").append(Page.clientInfo).append("\0")
					.toString().getBytes();
			if (App.encrypted) {
				// The 31 fixed bytes are 3 lead bytes, the 8-byte nonce, the 2-byte counter, the
				// 2-byte UTF length of the password and the 16-byte MAC; the info frame adds a
				// header and its text.
				extraSize = 31 + App.headerSize + info.length + Page.serverKeyId.length + (refresh ? Page.credential(1).length() : 0)
						+ Page.encryptedSecret.length;
			}
			// A request still counted as pending means the previous one did not complete, so the
			// resume token and the saved inflater are dropped.
			inflater = Page.savedInflater;
			Page.savedInflater = null;
			if (Page.pendingRequests > 0) {
				Page.resumeToken = null;
				inflater = null;
				Page.pendingRequests = 0;
			}
			// With a resume token its frame is added; without one the delta memory is wiped so
			// every field is sent in full and a fresh inflater is asked for.
			if (Page.resumeToken != null) {
				extraSize += App.headerSize + Page.resumeToken.length;
			} else {
				for (int i = 0; i < 61; i++) {
					Page.lastValues[i] = null;
					Page.lastInts[i] = 0;
				}
				inflater = null;
			}
			if (inflater == null) {
				extraSize += App.headerSize;
			}
		}
		// Fixed fields: 0 is set to 6, 40, 33 and 6 carry credentials and state data, and the
		// password goes in field 35 only when the connection is not encrypted.
		ints[0] = 6;
		values[40] = Page.credential(0);
		values[33] = Page.credential(2);
		if (!App.encrypted) {
			values[35] = Page.credential(1);
		}
		if (Page.stateData == null) {
			Page.refreshState(false);
		}
		values[6] = Page.stateData;
		// Starts at 4 for the length int. A changed byte array costs 5 plus its length, a changed
		// string its UTF length plus 2 when that is at most 254, else plus 5, and a changed int 2
		// when at most 254, else 5; e.g. "abc" costs 5. Unchanged fields cost nothing.
		int bodySize = 4;
		for (int i = 0; i < 61; i++) {
			if (values[i] != null) {
				if (values[i] instanceof byte[]
						&& (!(Page.lastValues[i] instanceof byte[]) || !Page.equalBytes((byte[]) values[i], (byte[]) Page.lastValues[i]))) {
					bodySize += 5 + ((byte[]) values[i]).length;
				} else if ((Page.lastValues[i] == null || !values[i].equals(Page.lastValues[i])) && values[i] instanceof String) {
					int length = Page.utfLength((String) values[i]);
					bodySize += length + (length <= 254 ? 2 : 5);
				}
			} else if (Page.lastInts[i] != ints[i] || Page.lastValues[i] != null) {
				if (ints[i] <= 254)
					bodySize += 2;
				else
					bodySize += 5;
			}
		}
		// Room for the type 5 header, the first segment header, the body and one more header per
		// full segment; e.g. with a segment size of 100 a 250-byte body reserves 2 extra headers.
		int total = extraSize + (2 * App.headerSize + bodySize + App.headerSize * (bodySize / App.segmentSize));
		newPacket(total);
		DataOutputStream out = new DataOutputStream(packet);
		// Frame sealing starts after the prologue, which carries its own 16-byte MAC.
		int sealFrom = 0;
		if (!dirty) {
			if (App.encrypted) {
				out.write(1);
				out.write(1);
				out.write(1);
				out.write(Page.clientNonce, 0, 8);
				out.write(Page.serverKeyId);
				out.writeShort(counter);
				out.write(Page.encryptedSecret);
				// The password and the prologue MAC are encrypted from here on; both MACs absorb
				// the prologue from byte 2, so the frames of either direction are bound to it.
				int start = packet.size();
				out.writeUTF(refresh ? Page.credential(1) : "");
				sendMac.macUpdate(packet.bytes(), 2, packet.size() - 2);
				recvMac.macUpdate(packet.bytes(), 2, packet.size() - 2);
				sendMac.finishMac(packet.bytes(), packet.size(), 16);
				packet.setSize(packet.size() + 16);
				sendCipher.crypt(packet.bytes(), start, packet.size() - start);
				sealFrom = packet.size();
			}
			byte[] info = new StringBuffer().append(Page.credential(0)).append("\0").append(Page.clientInfo).append("\0")
					.toString().getBytes();
			// Frames 128 (the info text), 15 (the 8-byte resume token) and 16 (no payload, when no
			// inflater is kept) follow the prologue.
			writeHeader(128, 2, info.length);
			out.write(info);
			if (Page.resumeToken != null) {
				writeHeader(15, 0, 8);
				out.write(Page.resumeToken);
			}
			if (inflater == null) {
				writeHeader(16, 0, 0);
			}
		}
		// Counted until frame type 9 arrives in receive, which lowers the count again.
		Page.pendingRequests++;
		// Type 5 opens stream id; type 8 carries the first body segment of at most App.segmentSize
		// bytes.
		writeHeader(5, id, 0);
		writeHeader(8, id, Math.min(bodySize, App.segmentSize));
		out.writeInt(bodySize - 4);
		for (int i = 0; i < 61; i++) {
			if (values[i] != null) {
				if (values[i] instanceof byte[]
						&& (!(Page.lastValues[i] instanceof byte[]) || !Page.equalBytes((byte[]) values[i], (byte[]) Page.lastValues[i]))) {
					// The high bits of the tag byte give the form: 0x40 a byte array or long
					// string with a length, 0x80 an int of one byte, 0xc0 a four-byte int; the low
					// bits carry the field index.
					out.write(0x40 | i);
					out.writeInt(((byte[]) values[i]).length);
					out.write((byte[]) values[i]);
				} else if ((Page.lastValues[i] == null || !values[i].equals(Page.lastValues[i])) && values[i] instanceof String) {
					// A UTF length of at most 254 has a zero high byte, so that byte can be
					// replaced by the index; indices stay below 0x40, so such a tag never sets the
					// bits of the other forms.
					if (Page.utfLength((String) values[i]) <= 254) {
						int start = packet.size();
						out.writeUTF((String) values[i]);
						// the UTF length's high byte carries the field index
						packet.bytes()[start] = (byte) i;
					} else {
						// Tag, a zero short and the UTF string give 5 bytes plus the text,
						// matching the size counted above.
						out.write(0x40 | i);
						out.writeShort(0);
						out.writeUTF((String) values[i]);
					}
				}
			} else if (Page.lastInts[i] != ints[i] || Page.lastValues[i] != null) {
				int value;
				if ((value = ints[i]) <= 254) {
					out.write(0x80 | i);
					out.write(value);
				} else {
					out.write(0xc0 | i);
					out.writeInt(value);
				}
			}
			// The remembered values are updated for every index, so the next request on any
			// session sends only what changed since this one.
			Page.lastValues[i] = values[i];
			Page.lastInts[i] = ints[i];
		}
		// split the body into segments, each with its own header
		int segment = packet.size() - bodySize;
		// Each pass shifts the rest of the body right by one header to open a gap after a full
		// segment, then writes a type 8 header there. E.g. with a segment size of 100 and 250 body
		// bytes: the first pass moves 150 bytes and announces 100, the second moves 50 and
		// announces 50.
		while (bodySize > App.segmentSize) {
			System.arraycopy(packet.bytes(), segment + App.segmentSize, packet.bytes(), segment + App.segmentSize + App.headerSize, bodySize - App.segmentSize);
			segment += App.segmentSize + App.headerSize;
			bodySize -= App.segmentSize;
			packet.setSize(segment - App.headerSize);
			writeHeader(8, id, Math.min(bodySize, App.segmentSize));
		}
		// The size is set back to the reserved total after the header writes shortened it.
		packet.setSize(total);
		sealPacket(sealFrom);
		// Later requests on this session leave out the prologue.
		dirty = true;
		// run() on a new thread calls connect, since this instance's task is 0.
		App.start((Runnable) this);
		return stream;
	}

	/**
	 * Runs on the session thread. viewWidth, height and width record the step reached while
	 * connecting, receiving and writing, and the catch block turns them into the error code.
	 */
	public void connect() {
		try {
			// Before the first connection, pings the second server twice; each time the first wait
			// ends when ping has opened its connection, and the second gives up to 5 seconds for
			// the read.
			if (Page.probeFirst) {
				Page.probeFirst = false;
				NetworkSession probe;
				App.start((Runnable) (probe = new NetworkSession(this)));
				waitOn(probe, 30000);
				waitOn(probe, 5000);
				App.start((Runnable) probe);
				waitOn(probe, 30000);
				waitOn(probe, 5000);
			}
			String url = App.servers[Page.serverIndex];
			setTimeout(240000);
			// A kept socket already has a running receive loop, so after writing the packet this
			// call returns without reading the handshake.
			boolean reused = connection != null;
			if (url.startsWith("socket://")) {
				if (output == null) {
					viewWidth = 1;
					// Mode 3 is READ_WRITE; timeouts are asked for unless Page.disableTimeouts is
					// set.
					SocketConnection socket = (SocketConnection) Connector.open(url, 3, !Page.disableTimeouts);
					connection = socket;
					viewWidth = 2;
					// Option 1 of SocketConnection is LINGER, set here to 0.
					socket.setSocketOption((byte) 1, 0);
					viewWidth = 3;
					output = socket.openDataOutputStream();
					viewWidth = 4;
					input = socket.openDataInputStream();
					viewWidth = 5;
				} else {
					// A kept socket gets a 10-second limit; checkTimeout marks streams that run
					// out of it with state 2.
					setTimeout(10000);
				}
				flushOutput();
			} else {
				viewWidth = 9;
				// Over HTTP the whole packet is posted and the output closed before the response
				// stream is opened.
				HttpConnection http = (HttpConnection) Connector.open(url, 3, !Page.disableTimeouts);
				connection = http;
				viewWidth = 10;
				http.setRequestMethod(HttpConnection.POST);
				http.setRequestProperty("Content-Type", "application/xml");
				viewWidth = 11;
				output = http.openDataOutputStream();
				flushOutput();
				output.close();
				output = null;
				viewWidth = 12;
				input = http.openDataInputStream();
				viewWidth = 13;
				// The datagram connection is optional; any failure to open it is ignored.
				if (App.useDatagram && Page.datagram == null) {
					try {
						Page.datagram = Connector.open("datagram://:4711");
					} catch (Throwable ignored) {
					}
				}
			}
			if (reused)
				return;
			if (App.encrypted) {
				// The first five bytes tell whether the server sent its key (type 2) or accepted
				// the login (type 3); any other type resets the connection.
				readFully(0, 5);
				switch (buffer[0]) {
				case 2: {
					// server sends its signed public key
					clearSession();
					// Byte 1 gives the modulus size in units of 4 bytes above 128, e.g. 32 gives
					// 256 bytes; byte 2 gives the key id length.
					int modulusLength = ((buffer[1] & 0xff) << 2) + 128;
					int idLength = buffer[2] & 0xff;
					readFully(5, 166 + idLength + modulusLength);
					// The key id keeps its length byte, so it holds idLength + 1 bytes. After it
					// come the 160-byte signature, the modulus and the 8-byte server time, which
					// is exactly the 166 + idLength + modulusLength bytes read.
					Page.serverKeyId = new byte[idLength + 1];
					System.arraycopy(buffer, 2, Page.serverKeyId, 0, idLength + 1);
					int[] signature = Page.toInts(buffer, 3 + idLength, 160);
					int[] modulus = Page.toInts(buffer, 163 + idLength, modulusLength);
					int timeOffset = 163 + idLength + modulusLength;
					Page.serverTime = (long) Page.readInt(buffer, timeOffset) << 32
							| Page.readInt(buffer, timeOffset + 4) & 0xffffffffL;
					Page.serverSignature = signature;
					Page.serverModulus = modulus;
					// Without credentials the key is dropped and an error text set; otherwise the
					// waiting streams fail with state bit 8. The connection is reset in both
					// cases.
					if (Page.noCredentials()) {
						clearSession();
						error = App.text(87);
					} else {
						failAll(8);
					}
					reset();
					return;
				}
				case 3:
					// The four bytes after the type are decrypted and must equal the first four
					// bytes of the receive MAC over the prologue, which finishMac writes to bytes
					// 5 to 8.
					recvCipher.crypt(buffer, 1, 4);
					recvMac.finishMac(buffer, 5, 4);
					if (buffer[1] == buffer[5] && buffer[2] == buffer[6] && buffer[3] == buffer[7] && buffer[4] == buffer[8]) {
						break;
					}
					reset();
					return;
				default:
					reset();
					return;
				}
			}
			receive(false);
		} catch (Throwable throwable) {
			// Only the first error is kept. The code packs the step fields into hex; e.g.
			// viewWidth 12, height 0 and width 3 give "c03".
			if (error == null)
				error = new StringBuffer().append(Integer.toString((viewWidth << 8) + (height << 4) + width, 16)).append('\n')
						.append(throwable.getClass().getName()).append(": ").append(throwable.getMessage()).toString();
			reset();
		}
	}

	/**
	 * Repeats skip until count bytes have been passed over.
	 */
	public static void skipFully(InputStream stream, long count) throws IOException {
		while (count > 0L) {
			count -= stream.skip(count);
		}
	}

	public final void reload() {
		reload(false, false);
	}

	private void setTimeout(int millis) {
		timerStart = System.currentTimeMillis();
		timeout = millis;
	}

	/**
	 * The limit passes when timerStart + timeout is behind the clock; the stream is marked timed
	 * out and given state 2 for the 10-second limit or 0 otherwise, and the connection is reset
	 * before the IOException.
	 */
	public final void checkTimeout(NetworkInputStream stream) throws IOException {
		int limit = timeout;
		if (timerStart + limit - System.currentTimeMillis() < 0L) {
			stream.state = limit == 10000 ? 2 : 0;
			stream.timedOut = true;
			reset();
			throw new IOException();
		}
	}

	/**
	 * When encrypted, four bytes are left blank for the frame MAC that sealPacket writes. The
	 * stored length counts the type and id bytes too, so a 10-byte payload is announced as 0, 12.
	 */
	private void writeHeader(int type, int id, int length) throws IOException {
		if (App.encrypted)
			packet.setSize(packet.size() + 4);
		packet.write(length + 2 >> 8);
		packet.write(length + 2);
		packet.write(type);
		packet.write(id);
	}

	/**
	 * Every byte read is added to both traffic counters.
	 */
	private void readFully(int offset, int length) throws IOException {
		input.readFully(buffer, offset, length);
		Page.bytesTotal += (long) length;
		Page.bytesSession += (long) length;
	}

	/**
	 * The packet is released before writing; width records the write step for the error code, and
	 * only sockets are flushed.
	 */
	private void flushOutput() throws IOException {
		byte[] bytes = packet.bytes();
		packet = null;
		width = 1;
		output.write(bytes);
		width = 2;
		Page.bytesTotal += (long) bytes.length;
		Page.bytesSession += (long) bytes.length;
		if (connection instanceof SocketConnection)
			output.flush();
		width = 3;
	}

	// signs every frame and encrypts the packet from the given offset
	private void sealPacket(int from) throws IOException {
		// Each frame is 4 MAC bytes, 2 length bytes and length bytes of type, id and payload,
		// hence the step of length + 6.
		if (App.encrypted) {
			int length;
			for (int offset = from; offset < packet.size(); offset += length + 6) {
				length = Page.readShort(packet.bytes(), offset + 4);
				// x counts sent frames; the MAC covers that sequence number, the length field and
				// the rest of the frame, and its first 4 bytes fill the gap before the frame.
				sendMac.macInt(x++);
				sendMac.macUpdate(packet.bytes(), offset + 4, length + 2);
				sendMac.finishMac(packet.bytes(), offset, 4);
			}
			// All frames are then encrypted in one pass, so the RC4 state moves on in the order
			// the frames are sent.
			sendCipher.crypt(packet.bytes(), from, packet.size() - from);
		}
	}

	/**
	 * Opens the second server URL, wakes any thread waiting on this probe as soon as the
	 * connection opens, then closes it; failures are ignored and simply leave the waiter to its
	 * timeout.
	 */
	public void ping() {
		String[] servers = App.servers;
		try {
			HttpConnection http = (HttpConnection) Connector.open(servers[1], 3, true);
			wake(this);
			http.openDataInputStream().close();
			http.close();
			return;
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Replaces any fragment of the current URL with the anchor. The six scroll values are copied
	 * into the current history entry's array before they change, then the stored position moves by
	 * the same step as the target; e.g. scroll[0] 10, scroll[2] 50 and targetX 30 give scroll[2]
	 * 70.
	 */
	public final void jumpTo(int targetX, int targetY, String anchor) {
		Object[] entry = page.entry();
		int hashIndex;
		if ((hashIndex = ((String) entry[0]).indexOf('#')) >= 0) {
			entry[0] = ((String) entry[0]).substring(0, hashIndex);
		}
		entry[0] = new StringBuffer().append((String) entry[0]).append("#").append(anchor).toString();
		int[] scroll = (int[]) entry[7];
		System.arraycopy(scroll, 0, ((Object[]) items.elementAt(historyIndex))[7], 0, 6);
		scroll[2] += targetX - scroll[0];
		scroll[3] += targetY - scroll[1];
		scroll[0] = targetX;
		scroll[1] = targetY;
		open(entry, null, false, false, false, false);
	}

	/**
	 * Does nothing without a page; otherwise opens the page's own entry and post data again,
	 * bypassing the cache.
	 */
	private void reload(boolean cacheable, boolean imageMode) {
		if (page == null)
			return;
		open(page.entry(), page.postData, true, imageMode, cacheable, false);
	}

	/**
	 * Affects only a stream that is open and not finished; type 7 also removes it from the list.
	 */
	public final synchronized void cancelStream(int id, int type) {
		NetworkInputStream stream;
		if ((stream = findStream(id)) != null && !stream.finished) {
			if (type == 7)
				removeStream(id);
			stream.closed = true;
			stream.finished = true;
			// Over a socket the server is told with a header-only frame of the same type; if that
			// fails the connection is reset.
			if (!(connection instanceof HttpConnection)) {
				int size = App.headerSize;
				try {
					newPacket(size);
					writeHeader(type, id, 0);
					sealPacket(0);
					flushOutput();
					return;
				} catch (Throwable throwable) {
					reset();
				}
			}
			return;
		}
	}

	/**
	 * Swaps the entry at the current list index with its neighbour, saves the list, moves the
	 * focus with key 1 (up) or 6 (down), and reloads without a slide; e.g. index 3 and delta -1
	 * swap slots 3 and 2.
	 */
	public final void moveEntry(Vector list, int delta) {
		int index = entryIndex();
		int target = index + delta;
		if (list != null) {
			Object moved = list.elementAt(index);
			Object other = list.elementAt(target);
			list.setElementAt(moved, target);
			list.setElementAt(other, index);
			Page.save(list);
		}
		keyPressed(delta > 0 ? 6 : 1, 0);
		refresh = true;
		reload(true, false);
	}

	/**
	 * Runs until an exception leaves it, or, when once is set, after the first compressed frame
	 * has been fed to the inflater. height records the read step for connect's error code.
	 */
	private void receive(boolean once) throws IOException {
		frames: while (true) {
			height = 1;
			// The first read covers the header up to and including the length field; the rest of
			// the frame, starting with type and id, is read once its length is known.
			readFully(0, App.frameHeader - 2);
			height = 2;
			setTimeout(240000);
			if (App.encrypted) {
				recvCipher.crypt(buffer, 0, 6);
			}
			int length;
			// A longer frame would not fit the 1024-byte buffer together with the four MAC bytes
			// at its end.
			if ((length = Page.readShort(buffer, App.frameHeader - 4)) > 1014) {
				throw new IOException();
			}
			height = 3;
			readFully(App.frameHeader - 2, length);
			height = 4;
			if (App.encrypted) {
				recvCipher.crypt(buffer, 6, length);
				// y counts received frames; the MAC over that number, the length field and the
				// frame is written to bytes 1020 to 1023 and must equal the first four bytes of
				// the frame.
				recvMac.macInt(y++);
				recvMac.macUpdate(buffer, 4, length + 2);
				recvMac.finishMac(buffer, 1020, 4);
				if (buffer[1020] != buffer[0] || buffer[1021] != buffer[1] || buffer[1022] != buffer[2] || buffer[1023] != buffer[3]) {
					throw new IOException();
				}
			}
			byte type = buffer[App.frameHeader - 2];
			byte id = buffer[App.frameHeader - 1];
			// From here length counts only the payload after the type and id bytes.
			length -= 2;
			switch (type) {
			// Type 4 fails every stream with state bit 1 and resets the connection.
			case 4:
				failAll(1);
				reset();
				continue;
			// Type 6 closes a stream from the server's side and type 7 forgets it.
			case 6:
				cancelStream(id, 7);
				continue;
			case 7:
				removeStream(id);
				continue;
			// Type 9 marks a request as finished; the count never goes below 0.
			case 9:
				Page.pendingRequests = Math.max(Page.pendingRequests - 1, 0);
				Page.refreshState(false);
				continue;
			case 10:
				break;
			// Type 11 carries compressed data, which is handed to the inflater before delivery.
			case 11: {
				inflater.parent = this;
				inflater.setInput(buffer, App.frameHeader, length);
				if (once) {
					return;
				}
				break;
			}
			case 12: {
				String text = Page.readString(buffer, App.frameHeader);
				App.ui.alert("Server says", text);
				continue;
			}
			// A resume token is taken only when refresh is set; a second token replaces the first
			// and fails the streams with state bit 4.
			case 15:
				if (refresh) {
					if (Page.resumeToken != null) {
						System.arraycopy(buffer, App.frameHeader, Page.resumeToken, 0, 8);
						failAll(4);
						continue;
					}
					Page.resumeToken = new byte[8];
					System.arraycopy(buffer, App.frameHeader, Page.resumeToken, 0, 8);
				}
				continue;
			// Type 17 gives the session a new inflater; other types are skipped.
			case 17:
				inflater = new NetworkSession(0, 0);
				continue;
			default:
				continue;
			}
			// Frames of types 10 and 11 are delivered here to the stream with the frame's id.
			NetworkInputStream stream = findStream(id);
			int offset = App.frameHeader;
			boolean filled = false;
			while (true) {
				if (stream == null) {
					if (type == 11) {
						// With no stream to receive it, compressed data is still inflated into
						// nothing, which keeps the inflater in step with the server; raw data is
						// dropped.
						while (inflater.inflate(null, 0, 1024) > 0) {}
					}
					break;
				}
				while (true) {
					// While the reader has not posted a target, the loop checks again every
					// second; a closed stream drops the rest of the payload.
					if (stream.target == null) {
						if (!stream.closed) {
							waitOn(stream, 1000);
							continue;
						}
						stream = null;
					} else {
						// Raw data is copied up to what the reader asked for; the frame is done
						// when that took the whole payload. E.g. 300 bytes against a request of
						// 100 deliver 100 and keep 200 for the next read.
						int count = Math.min(stream.length, length);
						if (type == 10) {
							System.arraycopy(buffer, offset, stream.target, stream.offset, count);
							filled = count == length;
							stream.received += count;
						} else {
							int inflated = inflater.inflate(stream.target, stream.offset, stream.length);
							count = inflated;
							filled = inflated == 0;
							stream.received += inflater.viewWidth;
						}
						// The reader learns the count through length, and clearing target before
						// wake marks the request as served.
						stream.length = count;
						stream.target = null;
						wake(stream);
						offset += count;
						length -= count;
					}
					if (filled) {
						continue frames;
					}
					break;
				}
			}
		}
	}

	// SHA-256 initial state, kept in the shared fields
	private void resetHash() {
		// x counts the bytes hashed, width the bytes in the staging word and y the words in the
		// block.
		x = 0;
		width = 0;
		for (int i = 0; i < data.length; i++)
			data[i] = 0;
		y = 0;
		for (int i = 0; i < words.length; i++)
			words[i] = 0;
		// The standard SHA-256 initial values, from a to h in the order transform and digest read
		// them.
		dragOffset = 1779033703;
		dragMode = -1150833019;
		slideStart = 1013904242;
		slideTarget = -1521486534;
		wrapY = 1359893119;
		timeout = -1694144372;
		viewWidth = 528734635;
		height = 1541459225;
	}

	/**
	 * Keeps up to height tinted copies of the font: the current one is kept when its color
	 * matches, another match is reused, else the next slot in turn is taken over; e.g. with 7
	 * slots and viewWidth 6 the new color goes to slot 0.
	 */
	public final void selectColor(int color) {
		if (glyphCache != null && glyphCache.images != null && glyphCache.color == color) {
			return;
		}
		for (int i = 0; i < height; i++) {
			if (color == glyphCaches[i].color && glyphCaches[i].images != null) {
				glyphCache = glyphCaches[i];
				return;
			}
		}
		viewWidth = (viewWidth + 1) % height;
		glyphCache = glyphCaches[viewWidth];
		glyphCache.images = new Image[15];
		// One atlas row is y pixels wide and 11 high, so the shared pixel buffer grows to fit it.
		if (Page.pixelBuffer == null || Page.pixelBuffer.length < y * 11) {
			Page.pixelBuffer = new int[y * 11];
		}
		glyphCache.color = color;
		glyphCache.palette = new int[8];
		// Each gray level keeps its alpha in the top byte and takes the color's RGB.
		for (int i = 0; i < 8; i++) {
			glyphCache.palette[i] = words[i] << 24 | color & 0xffffff;
		}
	}

	/**
	 * Ignores pages that are neither shown nor loading. State 4 shows the loaded page; states 5 to
	 * 7 end the load and may schedule a delayed task after 4 seconds.
	 */
	public final synchronized void pageStateChanged(Page changed) {
		if (changed != page && changed != loadingPage)
			return;
		switch (changed.state) {
		case 1:
			App.ui.loadingStarted();
			return;
		case 2:
			App.ui.loadingProgress();
			return;
		case 3:
			return;
		case 4:
			show(loadingPage, false);
			loadingPage = null;
			return;
		case 5:
		case 6:
		case 7:
			loadingPage = null;
			if (!changed.isLocal())
				App.ui.loadingFinished();
			Page.onLoadFinished();
			if (Page.delayedTask) {
				UiTask delayed = new UiTask(12);
				App.ui.timer.schedule(delayed, 4000);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marks each stream closed with the given state bits, then empties the list.
	 */
	private synchronized void failAll(int stateBits) {
		for (int i = 0; i < items.size(); i++) {
			NetworkInputStream stream = (NetworkInputStream) items.elementAt(i);
			stream.state |= stateBits;
			stream.closed = true;
		}
		items.removeAllElements();
	}

	private synchronized void removeStream(int id) {
		NetworkInputStream stream;
		if ((stream = findStream(id)) != null)
			items.removeElement(stream);
	}

	/**
	 * Linear search; ids are small and unique within the list.
	 */
	private synchronized NetworkInputStream findStream(int id) {
		for (int i = 0; i < items.size(); i++) {
			NetworkInputStream stream;
			if ((stream = (NetworkInputStream) items.elementAt(i)).id == id) {
				return stream;
			}
		}
		return null;
	}

	/**
	 * When the page changes, the old page is first painted into the back buffer so the slide
	 * starts from it; the rest updates the global and the session history.
	 */
	private void show(Page next, boolean back) {
		if (page != next) {
			if (page != null) {
				if (backBuffer != null) {
					Graphics graphics = backBuffer.getGraphics();
					wrapX = 0;
					wrapY = 0;
					Page.fillRect(graphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
					if (!Page.noTransitions) {
						page.paintContent(graphics, -page.scrollX(), -page.scrollY());
					}
					// A refresh repaints in full without a slide; otherwise the slide starts from
					// the right when moving forward and from the left when moving back, e.g. a
					// target of 2 from index 3 gives a negative offset.
					if (refresh) {
						dirty = true;
						refresh = false;
					} else {
						Page.animating = true;
						slideOffset = historyTarget >= historyIndex && (historyIndex < 0 || !page.transientPage) ? backBuffer.getWidth() : -backBuffer.getWidth();
						slideTarget = slideOffset;
						slideStart = (int) System.currentTimeMillis();
					}
				}
				// Releases any key held on the old page before the switch.
				forwardKey(0);
				if (!Page.expandedMode) {
					next.setExpanded(false);
				} else if (next.keepFocus && !back && Page.expandedMode && !next.reloaded) {
					next.setExpanded(true);
				}
				next.prepare();
				scrollX = next.scrollX();
				scrollY = next.scrollY();
				page.entry();
			} else if (!back) {
				next.setExpanded(true);
			}
			next.prepare();
			page = next;
			Page.onPageChanged();
		}
		Object[] entry = page.entry();
		Page owner;
		// Pages with an owner in entry[8] that does not skip history enter the global history: an
		// entry with the same URL is removed first and the oldest is dropped at 30.
		if ((owner = (Page) entry[8]) != null && !owner.skipHistory) {
			for (int i = 0; i < Page.history.size(); i++) {
				if (entry[0].equals(((Object[]) Page.history.elementAt(i))[0])) {
					Page.history.removeElementAt(i);
					break;
				}
			}
			if (Page.history.size() >= 30) {
				Page.history.removeElementAt(0);
			}
			Page.history.addElement(entry);
		}
		// Transient pages never take a history slot.
		if (!page.transientPage) {
			if (!page.isLocal()) {
				Page.currentInfo = Page.newEntry();
				Page.currentInfo[1] = page.title;
				Page.currentInfo[0] = page.url;
				Page.currentInfo[2] = page.icon;
			}
			// A new navigation advances the index and cuts off forward entries, except for reloads
			// and a local page with the same URL; above 30 the oldest slot is dropped, so at most
			// 31 remain.
			if (historyTarget == historyIndex) {
				boolean same = false;
				if (historyIndex > -1) {
					Object[] current = (Object[]) items.elementAt(historyIndex);
					if (page.isLocal() && current != null && entry != null && current.length > 0 && entry.length > 0
							&& entry[0] != null && entry[0].equals(current[0])) {
						same = true;
					}
				}
				if (!page.reloaded && !same) {
					historyIndex++;
					items.setSize(historyIndex + 1);
				}
				if (historyIndex > 30) {
					items.removeElementAt(0);
					historyIndex--;
				}
				historyTarget = historyIndex;
			}
			historyIndex = historyTarget;
			items.setElementAt(entry, historyIndex);
		}
		for (int i = 0; i < items.size(); i++) {}
		for (int i = 0; i < Page.history.size(); i++) {}
	}

	/**
	 * Glyph 0 is not drawn but still returns an advance. The image of the glyph's atlas row is
	 * built on first use from the gray levels through the current palette.
	 */
	public final int drawChar(Graphics graphics, int ch, int px, int py) {
		int glyph;
		if ((glyph = Page.glyphIndex(ch)) != 0) {
			byte row = outerPad[glyph];
			if (glyphCache.images[row] == null) {
				int rowSize = 11 * y;
				int start = row * rowSize;
				for (int i = 0; i < rowSize; i++)
					Page.pixelBuffer[i] = glyphCache.palette[data[i + start]];
				glyphCache.images[row] = Image.createRGBImage(Page.pixelBuffer, y, 11, true);
			}
			// Copies the glyph's column span from its row image at the given position; rows are 11
			// pixels high.
			graphics.drawRegion(glyphCache.images[row], innerPad[glyph], 0, buffer[glyph], 11, 0, px, py, 0);
		}
		// The advance is the glyph width plus the spacing in x.
		return buffer[glyph] + x;
	}

	/**
	 * Font role. The widths are loaded once and shared in Page; the wide font uses image 4, no
	 * spacing and 4 cache slots, the normal one image 5, spacing 1 and 7 slots.
	 */
	public NetworkSession(boolean wide) throws IOException {
		x = 1;
		if (Page.glyphWidths == null) {
			byte[] widths = new byte[353];
			byte[] wideWidths = new byte[353];
			DataInputStream stream = null;
			try {
				stream = Page.openResource(0);
				short sum = 0;
				// Widths are stored as differences from the previous glyph, e.g. bytes 5, 1 and -2
				// give widths 5, 6 and 4; the wide widths add a second difference per glyph to the
				// normal width.
				for (int i = 0; i < 353; i++)
					widths[i] = (byte) (sum += stream.readByte());
				for (int i = 0; i < 353; i++)
					wideWidths[i] = (byte) (widths[i] + stream.readByte());
			} catch (Throwable t) {
				closeQuietly(stream);
				throw t;
			}
			Page.glyphWidths = widths;
			Page.wideWidths = wideWidths;
			closeQuietly(stream);
		}
		Image image;
		if (wide) {
			image = Page.image(4);
			buffer = Page.wideWidths;
			x = 0;
			height = 4;
		} else {
			image = Page.image(5);
			buffer = Page.glyphWidths;
			x = 1;
			height = 7;
		}
		if (image == null)
			return;
		y = image.getWidth();
		width = image.getHeight();
		glyphCaches = new GlyphCache[height];
		for (int i = 0; i < height; i++)
			glyphCaches[i] = new GlyphCache(null);
		viewWidth = 0;
		int[] pixels = new int[y * width];
		image.getRGB(pixels, 0, y, 0, 0, y, width);
		data = new byte[y * width];
		words = new int[8];
		int count = pixels.length;
		// each pixel becomes one of eight gray levels
		for (int i = 0; i < count; i++) {
			// The blue channel's top three bits give the level inverted, so 255 becomes 0 and 0
			// becomes 7; the alpha of each level is taken from the last pixel seen with it.
			data[i] = (byte) (7 - ((pixels[i] & 0xff) >> 5));
			words[data[i]] = 255 - (pixels[i] & 0xff);
		}
		// Without alpha support, levels 0 to 2 become fully transparent and the others opaque.
		if (!Page.alphaSupported) {
			for (int i = 0; i < words.length; i++)
				words[i] = i < 3 ? 0 : 255;
		}
		innerPad = new byte[353];
		outerPad = new byte[353];
		byte column = 0;
		byte row = 0;
		// Glyphs are laid out left to right in the order of their widths, starting a new row when
		// the next one would reach the image width.
		for (int i = 0; i < 353; i++) {
			if (column + buffer[i] >= y) {
				column = 0;
				row++;
			}
			innerPad[i] = column;
			outerPad[i] = row;
			column += buffer[i];
		}
		// Takes the spacing off glyph 0 so that, with the spacing added back, its advance is its
		// stored width.
		buffer[0] -= x;
	}

	/**
	 * Sums each character's advance the same way drawChar does.
	 */
	public int stringWidth(String text) {
		int length = text.length();
		int total = 0;
		int count = Math.min(length, text.length());
		for (int i = 0; i < count; i++) {
			total += buffer[Page.glyphIndex(text.charAt(i))] + x;
		}
		return total;
	}

	/**
	 * SHA-256 role: a 4-byte staging word and the 64-word schedule, then the initial state.
	 */
	public NetworkSession(int tag, int unused, int spare, int reserved, int extra) {
		data = new byte[4];
		words = new int[64];
		resetHash();
	}

	/**
	 * Window role with an empty history; layout sets the geometry at once.
	 */
	public NetworkSession(int flags, NetworkSession parent) {
		task = -1;
		items = new Vector(30);
		historyIndex = -1;
		historyTarget = -1;
		this.flags = flags;
		this.parent = parent;
		layout();
	}

	/**
	 * By default the window fills the screen between title bar and softkey bar, with viewWidth
	 * leaving room for the vertical scroll bar; timeout holds the width available to the page.
	 */
	public final void layout() {
		x = 0;
		y = App.ui.hasTitleBar() ? Page.titleHeight : 0;
		width = Page.screenWidth;
		height = Page.screenHeight - (App.ui.hasSoftkeyBar() ? Page.softkeyHeight : 0) - y;
		timeout = viewWidth = width - Page.scrollbarSize;
		int preferredWidth = 0;
		int preferredHeight = 0;
		if (page != null) {
			preferredWidth = page.preferredWidth;
			preferredHeight = page.preferredHeight;
		}
		// Flag 2 windows take the page's preferred size. One opened from another flag 2 window
		// sits at its right edge with 6 pixels of overlap, or at its left when there is no room,
		// 14 pixels above the cursor, moving up by height minus 28 when it would run past the
		// bottom.
		if (hasFlag(2)) {
			int bottomMargin = Page.overlaySoftkeys ? 0 : Page.softkeyHeight;
			timeout = width;
			viewWidth = preferredWidth;
			width = preferredWidth;
			height = Math.min(preferredHeight, Page.screenHeight);
			int left = parent.x + parent.cursorX();
			int top = parent.y + parent.cursorY();
			if (parent.hasFlag(2)) {
				if ((left = parent.x + parent.width - 6) + width > Page.screenWidth && parent.x - width + 6 >= 0)
					left = parent.x - width + 6;
				top -= 14;
				if (top + height > Page.screenHeight - bottomMargin)
					top += 28 - height;
			} else if (page == null || Page.commandCode(page.url) != 123) {
				left = Page.menuRight ? Page.screenWidth - width : 0;
				if (Page.menuRight) {
					top = Page.titleHeight;
				} else {
					top = Page.screenHeight;
				}
			}
			x = Page.clamp(left, 0, Page.screenWidth - width);
			y = Page.clamp(Math.max(top, y), 0, Page.screenHeight - bottomMargin - height);
		}
		// Flag 8 windows are centred in at most 90% of the width and 80% of the height, widened by
		// the scroll bar when the page is taller; e.g. on 240 by 320 with a preferred 300 by 400
		// they get 216 plus the bar by 256.
		if (hasFlag(8)) {
			timeout = Page.screenWidth * 9 / 10;
			width = viewWidth = Math.min(preferredWidth, timeout);
			height = Math.min(preferredHeight, (Page.screenHeight << 3) / 10);
			if (preferredHeight > height) {
				width += Page.scrollbarSize;
			}
			x = Page.screenWidth - width >> 1;
			y = Page.screenHeight - height >> 1;
		}
		// The back buffer follows the view size; if it cannot be created it stays null and paint
		// draws directly.
		if (hasFlag(1) && (backBuffer == null || viewWidth != backBuffer.getWidth() || height != backBuffer.getHeight())) {
			backBuffer = null;
			try {
				Image image = Image.createImage(viewWidth, height);
				backBuffer = image;
				dirty = true;
			} catch (Throwable throwable) {
			}
		}
		if (page != null)
			page.scrollBy(0, 0, false, false);
	}

	/**
	 * SHA-256 role: x counts every byte, which digest needs for the length.
	 */
	private void updateByte(int value) {
		data[width++] = (byte) value;
		if (width == data.length) {
			processWord(data, 0);
			width = 0;
		}
		x++;
	}

	/**
	 * The old slide offset is taken out of scrollX and the new one put in, so scrollX carries the
	 * slide.
	 */
	public final void animate(boolean force) {
		if (page != null)
			page.tick(force);
		scrollX -= slideOffset;
		slideOffset = Page.approach(slideOffset, 0, slideTarget, slideStart);
		scrollX += slideOffset;
	}

	public final int cursorX() {
		return Page.clamp(page.cursorX(), 0, viewWidth - 1);
	}

	/**
	 * Replaces the store: the old one is deleted, then either the single record or each record of
	 * the list is added. Returns false if any step fails, including the close when the store never
	 * opened.
	 */
	public static synchronized boolean saveRecords(String name, byte[] record, Vector records) {
		RecordStore store = null;
		boolean ok = true;
		try {
			App.deleteStore(name);
			store = RecordStore.openRecordStore(name, true);
			if (record != null)
				App.addRecord(store, record);
			else if (records != null) {
				for (int i = 0; i < records.size(); i++)
					App.addRecord(store, (byte[]) records.elementAt(i));
			}
		} catch (Throwable throwable) {
			ok = false;
		}
		try {
			store.closeRecordStore();
		} catch (Throwable throwable) {
			ok = false;
		}
		return ok;
	}

	public final boolean isOverlay() {
		return hasFlag(8);
	}

	/**
	 * A horizontal scroll bar appears only when there is a vertical bar and the page is wider than
	 * the view; windows with flag 1 or 4 that stop above the screen bottom keep one extra pixel.
	 */
	public final int viewHeight() {
		if (width != viewWidth && page != null && page.contentWidth() > viewWidth) {
			if (hasFlag(5) && y + height < Page.screenHeight)
				return height - Page.scrollbarSize + 1;
			return height - Page.scrollbarSize;
		}
		return height;
	}

	/**
	 * Stops the current load unless it is finished (state 5) or local.
	 */
	private void stopLoading() {
		Page active;
		if ((active = activePage()) != null && active.state != 5 && !active.isLocal())
			active.stop();
	}

	/**
	 * Routes a URL: prefixes open windows or change modes, command codes run actions, and the rest
	 * opens a page.
	 */
	public final synchronized void navigate(String url, String postData, String postEncoding) {
		if (url.length() == 0)
			return;
		// Saves the current page's scroll state in its history entry before leaving it.
		if (page != null && historyIndex >= 0) {
			((Object[]) items.elementAt(historyIndex))[7] = page.entry()[7];
		}
		boolean cacheable = true;
		int command = Page.commandCode(url);
		int sourceCommand = -1;
		if (page != null) {
			sourceCommand = Page.commandCode(page.url);
		}
		// "menu:", "dialog:" and "overlay:" open child windows with flags 2, 4 and 8.
		if (Page.startsWith(url, "menu:")) {
			App.ui.openWindow(Page.stripPrefix(url), postEncoding, 2, this);
			return;
		}
		// Inside a flag 2 window, command 115 selects; anything else closes the window and goes to
		// the parent, except 114 when the parent is not itself such a window.
		if (page != null && hasFlag(2)) {
			if (command == 115) {
				page.select();
				return;
			}
			App.ui.closeWindow(this);
			if (command != 114 || parent.hasFlag(2)) {
				parent.navigate(url, postData, postEncoding);
			}
			return;
		}
		if (page != null && hasFlag(8) && sourceCommand == 76) {
			App.ui.closeWindow(this);
			if (command != 114)
				parent.navigate(url, postData, postEncoding);
			return;
		}
		// On a local page a "nint:" URL is ignored; elsewhere the prefix is removed.
		if (Page.startsWith(url, "nint:")) {
			if (page != null && page.isLocal()) {
				return;
			}
			command = Page.commandCode(url = Page.stripPrefix(url));
		}
		if (Page.startsWith(url, "dialog:")) {
			App.ui.openWindow(Page.stripPrefix(url), postEncoding, 4, this);
			return;
		}
		if (Page.startsWith(url, "overlay:")) {
			App.ui.openWindow(Page.stripPrefix(url), postEncoding, 8, this);
			return;
		}
		boolean imageMode = false;
		// "tssr:" toggles server-side rendering and "timg:" turns on image mode; both bypass the
		// cache.
		if (Page.startsWith(url, "tssr:")) {
			Page.serverSideRendering = !Page.serverSideRendering;
			command = Page.commandCode(url = Page.stripPrefix(url));
			cacheable = false;
		}
		if (Page.startsWith(url, "timg:")) {
			imageMode = true;
			command = Page.commandCode(url = Page.stripPrefix(url));
			cacheable = false;
		}
		// In a picker, 115 closes the page, 113 joins all parameter values with NUL and gives them
		// to the parent's page, and other URLs except 114 are picked values; the window is then
		// closed.
		if (page != null && page.isPicker) {
			if (command == 115) {
				page.close(false);
				return;
			}
			if (command == 113) {
				Page target = parent.page;
				Hashtable params = page.params;
				StringBuffer values = new StringBuffer();
				Enumeration enumeration = params.elements();
				while (enumeration.hasMoreElements()) {
					if (values.length() != 0) {
						values.append("\0");
					}
					values.append((String) enumeration.nextElement());
				}
				target.setValue(values.toString(), false);
			} else if (command != 114) {
				// From source command 54 the URL is a number: other lists store index - 1, while
				// bookmarks and history copy the entry's first three fields and reload the parent
				// with post data "keep".
				if (sourceCommand == 54) {
					int index = Integer.parseInt(url);
					if (Page.pickerList != Page.bookmarks && Page.pickerList != Page.history) {
						Page.selectedIndex = index - 1;
					} else {
						Object[] entry = (Object[]) Page.pickerList.elementAt(index);
						for (int i = 0; i < 3; i++)
							Page.pickedEntry[i] = entry[i];
						parent.page.postData = "keep";
						parent.reload();
					}
				} else {
					parent.page.setValue(url, false);
				}
			}
			App.ui.closeWindow(this);
			return;
		}
		// In simple mode 115 selects on the page instead of running the command.
		if (Page.simpleMode && command == 115 && page != null) {
			page.select();
			return;
		}
		switch (command) {
		case 39:
			App.ui.setFullScreen(!Page.fullScreen);
			return;
		case 41:
			moveEntry(Page.searches, -1);
			return;
		case 42:
			moveEntry(Page.searches, 1);
			return;
		case 53: {
			String key = "b";
			if (Page.param(postEncoding, "b") != null) {
				Page.pickedEntry[0] = Page.param(postEncoding, "b");
			}
			navigate(new StringBuffer().append("server:gettitle?u=").append(Page.urlEncode((String) Page.pickedEntry[0]))
					.toString(), (String) null, (String) null);
			return;
		}
		case 79:
			Page.revert();
			return;
		case 80:
			page.selection = null;
			App.ui.edit("www.");
			return;
		// 81 and 82 step back and forward in the session history.
		case 81:
			go(-1, 0);
			return;
		case 82:
			go(1, 0);
			return;
		case 83:
			reload(cacheable, imageMode);
			return;
		case 92:
		case 93:
		case 96: {
			// Resubmits the current page with parameter s set to 1.
			page.params.put("s", "1");
			navigate(page.url, page.url, page.formData());
			return;
		}
		case 97:
			moveEntry(Page.bookmarks, -1);
			return;
		case 98:
			moveEntry(Page.bookmarks, 1);
			return;
		case 110:
			stopLoading();
			return;
		case 113:
			App.ui.closeWindow(this);
			return;
		// Windows without flag 1 close; otherwise back one step, or a reload of the same slot for
		// transient pages, with internal page 65 when there is nowhere to go.
		case 114:
			if (!hasFlag(1)) {
				App.ui.closeWindow(this);
				return;
			}
			go(page != null && page.transientPage ? 0 : -1, 65);
			return;
		// After source command 73 the page is applied and the window goes back; for the listed
		// sources the window closes and the page's list is filled, and all of them except 89
		// reload the parent in full.
		case 116: {
			if (sourceCommand == 73) {
				page.apply();
				go(page != null && page.transientPage ? 0 : -1, 0);
				return;
			}
			if (sourceCommand != 101 && sourceCommand != 100 && sourceCommand != 45 && sourceCommand != 44
					&& sourceCommand != 52 && sourceCommand != 89) {
				if (sourceCommand == 47) {
					page.fillList(Page.searches);
					Page.searchIndex = Page.searches.size() - 1;
					App.ui.go(Page.internalUrl(109));
					return;
				}
				break;
			}
			App.ui.closeWindow(this);
			Page target;
			Vector list;
			if (sourceCommand != 100 && sourceCommand != 89) {
				target = page;
				list = sourceCommand == 52 ? Page.speedDials : sourceCommand > 47 ? Page.bookmarks : Page.searches;
			} else if (Page.selectedIndex >= 0) {
				target = page;
				list = Page.speedDials;
			} else {
				target = page;
				list = Page.bookmarks;
			}
			target.fillList(list);
			if (sourceCommand != 89) {
				parent.refresh = true;
				parent.reload(true, false);
				return;
			}
			break;
		}
		case 117:
			page.setExpanded(true);
			return;
		case 119:
			page.reflow();
			return;
		case 120:
			App.ui.minimize();
			return;
		case 121:
			switch (sourceCommand) {
			case 32:
				Page.cache.removeAllElements();
				Page.history.removeAllElements();
				App.deleteStore("h1");
				Page.saveHistory();
				App.ui.closeWindow(this);
				App.ui.go(Page.internalUrl(65));
				return;
			case 33:
				App.ui.closeWindow(this);
				App.ui.go("server:reset");
				return;
			case 43:
			case 50:
			case 99: {
				// The parent's entry is blanked; one marked 97 is removed, or set to 83 in the
				// speed dials, while any other is marked 82, and the list is saved before the
				// parent reloads.
				Vector list = sourceCommand == 99 ? Page.bookmarks : sourceCommand == 50 ? Page.speedDials : Page.searches;
				int index = parent.entryIndex();
				if (list != null) {
					Object[] entry = Page.entryAt(list, index);
					entry[1] = "";
					entry[0] = list == Page.speedDials ? "www." : "";
					entry[2] = null;
					if (Page.intAt(entry, 5) == 97) {
						if (list != Page.speedDials) {
							list.removeElementAt(index);
						} else {
							entry[5] = new Integer(83);
						}
					} else {
						entry[5] = new Integer(82);
					}
					Page.save(list);
				}
				App.ui.closeWindow(this);
				parent.refresh = true;
				parent.reload(true, false);
				return;
			}
			case 56:
				Page.restoreDefaults();
				App.ui.closeWindow(this);
				parent.refresh = true;
				parent.reload();
				return;
			case 57:
				Page.cache.removeAllElements();
				Page.history.removeAllElements();
				App.deleteStore("h1");
				Page.saveHistory();
				App.ui.closeWindow(this);
				App.ui.go("server:reset");
				return;
			case 58:
				Page.restartRequested = true;
				App.ui.restart();
				return;
			case 126:
				App.ui.closeWindow(this);
				parent.reload();
				return;
			default:
				return;
			}
		case 122:
			if (sourceCommand == 58) {
				Page.revert();
			}
			App.ui.closeWindow(this);
			if (sourceCommand == 126) {
				Page.firstRun = false;
				return;
			}
			break;
		default: {
			if (Page.startsWith(url, "bookmark:")) {
				App.ui.go(new StringBuffer().append("ext:")
						.append((String) Page.entryAt(Page.bookmarks, Page.parseIndex(url))[0]).toString());
				return;
			}
			if (Page.startsWith(url, "search:")) {
				Page.searchIndex = Page.parseIndex(url);
				App.startSearch((String) Page.entryAt(Page.searches, Page.searchIndex)[1], "", 0);
				return;
			}
			if (Page.startsWith(url, "speeddial:")) {
				if (Page.isEmpty(Page.entryAt(Page.speedDials, Page.parseIndex(url)))) {
					App.ui.go(new StringBuffer().append("dialog:").append(Page.internalUrl(52)).toString());
					return;
				}
				String address;
				if (!(address = (String) Page.entryAt(Page.speedDials, Page.parseIndex(url))[0]).equals("www.")) {
					App.ui.go(new StringBuffer().append("ext:").append(address).toString());
					return;
				}
				break;
			}
			Object[] entry;
			if (Page.startsWith(url, "history:")) {
				entry = (Object[]) Page.history.elementAt(Page.parseIndex(url));
			} else {
				// An "ext:" prefix is removed, and an empty address stops here.
				if (Page.startsWith(url, "ext:") && (url = Page.stripPrefix(url)).length() == 0) {
					return;
				}
				entry = new Object[4];
				entry[0] = url;
				entry[3] = postEncoding;
			}
			open(entry, postData, false, imageMode, false, false);
			break;
		}
		}
	}

	public final void forwardKey(int key) {
		if (page != null)
			page.keyReleased(key);
	}

	/**
	 * Going back from a transient page means reloading its own slot, so it needs only a current
	 * slot.
	 */
	public final boolean canGo(int delta) {
		if (delta == -1 && page != null && page.transientPage)
			delta = 0;
		if (historyIndex + delta >= 0 && historyIndex + delta < items.size()) {
			return true;
		}
		return false;
	}

	private int hThumbSize() {
		return Math.max(viewWidth * viewWidth / Math.max(page.contentWidth(), viewWidth), 5);
	}

	/**
	 * Applies the same transient rule as canGo; when the step is impossible and failUrl is
	 * positive, that internal page opens.
	 */
	private void go(int delta, int failUrl) {
		if (delta == -1 && page != null && page.transientPage)
			delta = 0;
		if (!canGo(delta)) {
			if (failUrl > 0)
				App.ui.go(Page.internalUrl(failUrl));
			return;
		}
		historyTarget = historyIndex + delta;
		open((Object[]) items.elementAt(historyTarget), null, false, false, false, delta < 0);
	}

	/**
	 * The right key becomes 4 when going back is possible and 24 otherwise; sub pages and the
	 * page's own icons override it.
	 */
	public final void updateIndicators() {
		Page.leftKey = 0;
		Page.rightKey = (canGo(-1) ? 1 : 0) * -20 + 24;
		if (page != null) {
			if (page.isSubPage()) {
				if (Page.expandedMode)
					Page.rightKey = 12;
				if (historyIndex > 0 && ((Object[]) items.elementAt(historyIndex - 1))[8] == page)
					Page.rightKey = 4;
			}
			if (page.leftIcon >= 0)
				Page.leftKey = page.leftIcon;
			if (page.rightIcon >= 0)
				Page.rightKey = page.rightIcon;
		}
	}

	/**
	 * Only bookmark, speed dial and search addresses have an index; any other gives -1.
	 */
	public final int entryIndex() {
		String address;
		if (!Page.startsWith(address = page.address(), "bookmark:")
				&& !Page.startsWith(address, "speeddial:")
				&& !Page.startsWith(address, "search:"))
			return -1;
		return Page.parseIndex(address);
	}

	/**
	 * Only a press that landed on the content reaches the page.
	 */
	public final void longPress() {
		if (dragMode == 0)
			page.longPress();
	}

	public final void pointerReleased(int px, int py) {
		if (dragMode == 0)
			page.release();
	}

	/**
	 * 1, 2, 5, 6 and 8 move the focus or select; 48 to 56 are the character codes of the digits 0
	 * to 8, used for the menu, links, scrolling and expansion.
	 */
	public final void keyPressed(int key, int count) {
		int stepX = page.pageStepX();
		int stepY = page.pageStepY();
		switch (key) {
		case 1:
			page.moveFocus(0, -1, count);
			return;
		case 2:
			if (hasFlag(2)) {
				App.ui.closeWindow(this);
				return;
			}
			page.moveFocus(-1, 0, count);
			return;
		case 5:
			if (hasFlag(2)) {
				page.expand();
				return;
			}
			page.moveFocus(1, 0, count);
			return;
		case 6:
			page.moveFocus(0, 1, count);
			return;
		case 8:
			page.select();
			return;
		case 48:
			App.ui.menuRequested = true;
			return;
		case 49:
			page.showLinks(false);
			break;
		case 50:
			page.scrollBy(0, -stepY, true, true);
			return;
		case 52:
			page.scrollBy(-stepX, 0, true, true);
			return;
		case 53:
			page.setExpanded(!page.isExpanded());
			return;
		case 54:
			page.scrollBy(stepX, 0, true, true);
			return;
		case 56:
			page.scrollBy(0, stepY, true, true);
			return;
		default:
			break;
		}
	}

	/**
	 * Presses right of viewWidth hit the vertical bar and presses below viewHeight the horizontal
	 * one; above or below the thumb they scroll by a page, on the thumb they start a drag.
	 */
	public final void pointerPressed(int px, int py) {
		if (page == null) {
			dragMode = -1;
			return;
		}
		int localX = px - x;
		int localY = py - y;
		if (localX >= viewWidth) {
			if (localY < vThumbPos()) {
				dragMode = 1;
				page.scrollBy(0, -page.pageStepY(), false, true);
				return;
			}
			if (localY < vThumbPos() + vThumbSize()) {
				dragMode = 2;
				dragOffset = localY - vThumbPos();
				return;
			}
			dragMode = 3;
			page.scrollBy(0, page.pageStepY(), false, true);
			return;
		}
		if (localY >= viewHeight()) {
			if (localX < hThumbPos()) {
				dragMode = 4;
				page.scrollBy(-page.pageStepX(), 0, true, true);
				return;
			}
			if (localX < hThumbPos() + hThumbSize()) {
				dragMode = 5;
				dragOffset = localX - hThumbPos();
				return;
			}
			dragMode = 6;
			page.scrollBy(page.pageStepX(), 0, true, true);
			return;
		}
		dragMode = 0;
		page.pointerPressed(localX, localY);
	}

	/**
	 * Thumb drags pass the thumb's new start, less the grab point, and the track length the thumb
	 * can move along.
	 */
	public final void pointerDragged(int px, int py) {
		int localX = px - x;
		int localY = py - y;
		if (dragMode == 2) {
			page.dragVertical(localY - dragOffset, viewHeight() - vThumbSize());
			return;
		}
		if (dragMode == 5) {
			page.dragHorizontal(localX - dragOffset, viewWidth - hThumbSize());
			return;
		}
		if (dragMode == 0) {
			page.pointerDragged(localX, localY);
		}
	}

	public final int cursorY() {
		return Page.clamp(page.cursorY(), 0, viewHeight() - 1);
	}

	/**
	 * Maps the scroll range onto the track; e.g. scrollX 100, view 200 and content 600 give a
	 * thumb of 66 at 100 * 134 / 400 = 33.
	 */
	private int hThumbPos() {
		return scrollX * (viewWidth - hThumbSize()) / Math.max(Math.max(page.contentWidth(), viewWidth) - viewWidth, 1);
	}

	private int vThumbPos() {
		return scrollY * (viewHeight() - vThumbSize() - (!hasBottomBar() ? 1 : 0))
				/ Math.max(Math.max(page.contentHeight(), viewHeight()) - viewHeight(), 1);
	}

	/**
	 * The thumb has the view's share of the content, but no less than 5 pixels, or an eighth of
	 * the view with large thumbs.
	 */
	private int vThumbSize() {
		return Math.max((viewHeight() * viewHeight() - (!hasBottomBar() ? 1 : 0)) / Math.max(page.contentHeight(), viewHeight()),
				Page.largeThumbs ? Math.max(viewHeight() >> 3, 5) : 5);
	}

	/**
	 * Must run while holding the lock's monitor, so it takes it itself.
	 */
	public static void wake(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * The menu frame with its shadows is drawn only when the flags equal 2 exactly. A page below
	 * state 4 leaves a white area.
	 */
	public final void paint(Graphics graphics) {
		if (flags == 2) {
			// context menu frame
			graphics.setColor(Page.frameColors[3]);
			graphics.drawRect(x, y, width - 1, height - 1);
			Page.gradient(graphics, x + 3, y + 2, width - 6, height - 3, Page.colors[6], Page.colors[4]);
			graphics.setColor(Page.colors[4]);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			graphics.setColor(Page.colors[5]);
			graphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);
			graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 2);
			if (Page.alphaSupported && !Page.noShadows) {
				int right = x + width;
				graphics.drawImage(Page.shadowTopRight, right, y, 0);
				int bottom = y + height;
				for (int i = y + 4; i < bottom; i++)
					graphics.drawImage(Page.shadowRight, right, i, 0);
				graphics.drawImage(Page.shadowCorner, right, bottom, 0);
				for (int i = x + 4; i < right; i++)
					graphics.drawImage(Page.shadowBottom, i, bottom, 0);
				graphics.drawImage(Page.shadowBottomLeft, x, bottom, 0);
			}
		}
		if (page != null && page.state >= 4) {
			synchronized (page) {
				// dx and dy are how far the page scrolled since the last paint; scrollX and
				// scrollY catch up with it.
				int dx = page.scrollX() - scrollX;
				int dy = page.scrollY() - scrollY;
				scrollX += dx;
				scrollY += dy;
				// scroll bars
				Page.clip(graphics, x, y, width, height);
				// Bars are drawn only where the view is narrower or shorter than the window.
				int barX = viewWidth;
				int barY = viewHeight();
				if (barX != width) {
					graphics.setColor(Page.colors[16]);
					graphics.drawLine(x + barX, y, x + barX, y + barY - 1);
					graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
					graphics.setColor(Page.colors[21]);
					graphics.drawLine(x + barX + 1, y, x + barX + 1, y + barY);
					graphics.setColor(Page.colors[22]);
					graphics.drawLine(x + barX + 2, y, x + barX + 2, y + barY + 1);
					graphics.setColor(Page.colors[23]);
					graphics.drawLine(x + barX + 3, y, x + barX + 3, y + barY + 2);
					Page.fillRect(graphics, x + barX + 4, y, Page.scrollbarSize - 5, barY + 4, Page.colors[24]);
					Page.drawThumb(graphics, x + barX, y + vThumbPos(), Page.scrollbarSize - 1, vThumbSize());
				}
				if (barY != height) {
					graphics.setColor(Page.colors[16]);
					graphics.drawLine(x, y + barY, x + barX, y + barY);
					graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
					graphics.setColor(Page.colors[21]);
					graphics.drawLine(x, y + barY + 1, x + barX + 1, y + barY + 1);
					graphics.setColor(Page.colors[22]);
					graphics.drawLine(x, y + barY + 2, x + barX + 2, y + barY + 2);
					graphics.setColor(Page.colors[23]);
					graphics.drawLine(x, y + barY + 3, x + barX + 3, y + barY + 3);
					Page.fillRect(graphics, x, y + barY + 4, width - 1, Page.scrollbarSize - 5, Page.colors[24]);
					Page.drawThumb(graphics, x + hThumbPos(), y + barY, hThumbSize(), Page.scrollbarSize - 1);
				}
				Page.unclip(graphics);
				Page.clip(graphics, x, y, viewWidth, viewHeight());
				if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
					if (backBuffer != null) {
						// the back buffer is used as a ring; wrapX and wrapY are its origin
						Graphics buffered = backBuffer.getGraphics();
						// Scrolling moves the ring's origin instead of copying pixels.
						wrapX = (wrapX + dx) % backBuffer.getWidth();
						if (wrapX < 0)
							wrapX += backBuffer.getWidth();
						wrapY = (wrapY + dy) % backBuffer.getHeight();
						if (wrapY < 0)
							wrapY += backBuffer.getHeight();
						// An update in place needs no pending full repaint and a scroll along one
						// axis only, with the other axis of the ring unshifted.
						if (!dirty && (dx == 0 || dy == 0) && (dy == 0 || wrapX == 0) && (dx == 0 || wrapY == 0)) {
							page.setOrigin(slideOffset - scrollX, -scrollY);
							// The strip uncovered by the scroll, e.g. dx 10 on a 200-pixel buffer
							// gives x 190 and width 10; with no scroll only the page's dirty area
							// is redrawn, otherwise the strip grows to cover it.
							int areaX = dx > 0 ? backBuffer.getWidth() - dx : 0;
							int areaY = dy > 0 ? backBuffer.getHeight() - dy : 0;
							int areaWidth = dy == 0 ? Math.abs(dx) : backBuffer.getWidth();
							int areaHeight = dx == 0 ? Math.abs(dy) : backBuffer.getHeight();
							if (areaWidth == 0) {
								areaX = page.dirtyX;
								areaY = page.dirtyY;
								areaWidth = page.dirtyWidth;
								areaHeight = page.dirtyHeight;
							} else if (page.dirtyWidth > 0 && page.dirtyHeight > 0 && Page.intersects(page.dirtyX, page.dirtyY,
									page.dirtyWidth, page.dirtyHeight, 0, 0, backBuffer.getWidth(), backBuffer.getHeight())) {
								if (page.dirtyX < areaX) {
									areaWidth += areaX - page.dirtyX;
									areaX = page.dirtyX;
								}
								areaWidth = Math.max(areaX + areaWidth, page.dirtyX + page.dirtyWidth) - areaX;
								if (page.dirtyY < areaY) {
									areaHeight += areaY - page.dirtyY;
									areaY = page.dirtyY;
								}
								areaHeight = Math.max(areaY + areaHeight, page.dirtyY + page.dirtyHeight) - areaY;
							}
							// An area crossing the ring's seam would need two pieces, so the whole
							// buffer is repainted instead.
							if (areaX < backBuffer.getWidth() - wrapX && areaX + areaWidth > backBuffer.getWidth() - wrapX
									|| areaY < backBuffer.getHeight() - wrapY && areaY + areaHeight > backBuffer.getHeight() - wrapY) {
								dirty = true;
							} else {
								if (areaX < 0) {
									areaWidth += areaX;
									areaX = 0;
								}
								if (areaY < 0) {
									areaHeight += areaY;
									areaY = 0;
								}
								// Maps view coordinates into the ring, wrapping at the buffer size
								// and trimming the width or height so the piece stops at the seam.
								int bufferX = areaX + wrapX;
								int bufferY = areaY + wrapY;
								int originX = wrapX;
								int originY = wrapY;
								if (bufferX >= backBuffer.getWidth()) {
									bufferX -= backBuffer.getWidth();
									originX -= backBuffer.getWidth();
									areaWidth = Math.min(bufferX + areaWidth, wrapX) - bufferX;
								}
								if (bufferY >= backBuffer.getHeight()) {
									bufferY -= backBuffer.getHeight();
									originY -= backBuffer.getHeight();
									areaHeight = Math.min(bufferY + areaHeight, wrapY) - bufferY;
								}
								buffered.setClip(Math.max(bufferX, -slideOffset), bufferY, areaWidth, areaHeight);
								if (buffered.getClipWidth() > 0 && buffered.getClipHeight() > 0) {
									Page.fillRect(buffered, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
									page.paintContent(buffered, slideOffset + originX - scrollX, originY - scrollY);
								}
							}
						} else {
							dirty = true;
						}
						// A full repaint puts the seam at the slide offset, so the slide shows as
						// part of the ring.
						if (dirty) {
							dirty = false;
							if (slideOffset > 0) {
								wrapX = backBuffer.getWidth() - slideOffset;
							} else {
								wrapX = -slideOffset;
							}
							wrapY = 0;
							buffered.setClip(Math.max(0, -slideOffset), 0, Math.min(backBuffer.getWidth(), backBuffer.getWidth() - slideOffset),
									backBuffer.getHeight());
							Page.fillRect(buffered, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 16777215);
							page.paintContent(buffered, -scrollX, -scrollY);
						}
						// The buffer is drawn twice, once shifted and once clipped to the wrapped
						// part, to undo the ring offset.
						if (wrapX != 0) {
							graphics.drawImage(backBuffer, x - wrapX, y, 20);
							Page.clip(graphics, x + backBuffer.getWidth() - wrapX, y, wrapX, viewHeight());
							graphics.drawImage(backBuffer, x + backBuffer.getWidth() - wrapX, y, 20);
							Page.unclip(graphics);
						} else {
							graphics.drawImage(backBuffer, x, y - wrapY, 20);
							Page.clip(graphics, x, y + backBuffer.getHeight() - wrapY, viewWidth, wrapY);
							graphics.drawImage(backBuffer, x, y + backBuffer.getHeight() - wrapY, 20);
							Page.unclip(graphics);
						}
					} else {
						// Without a back buffer the page is drawn directly and no slide can show.
						slideOffset = 0;
						if (hasFlag(1) || hasFlag(4)) {
							Page.fillRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
									graphics.getClipHeight(), 16777215);
						}
						if (hasFlag(8)) {
							if (Page.alphaSupported) {
								Page.fillAlpha(graphics, x, y, viewWidth, height, -654311424, true);
							} else {
								Page.clip(graphics, x, y, viewWidth, height);
								Page.fillRect(graphics, x, y + 5, viewWidth, height - 10, 3092271);
								// rounded corners
								int inset = 20;
								// Each line halves the inset, 20 becoming 11, 6, 4, 3 and 2, so
								// the indent of the rounded corners is 5, 3, 2, 1 and 1 pixels.
								for (int i = 0; i < 5; i++) {
									inset = (inset >> 1) + 1;
									graphics.drawLine(x + (inset >> 1), y + i, x + viewWidth - (inset >> 1) - 1, y + i);
									graphics.drawLine(x + (inset >> 1), y + height - i - 1, x + viewWidth - (inset >> 1) - 1,
											y + height - i - 1);
								}
								Page.unclip(graphics);
							}
						}
						page.paintContent(graphics, x - scrollX, y - scrollY);
					}
					// The focus is drawn on top in both paths, moved by the slide.
					page.paintFocus(graphics, x + slideOffset - scrollX, y - scrollY);
				}
				Page.unclip(graphics);
			}
			return;
		}
		// Before the page reaches state 4 only a white area is shown.
		Page.fillRect(graphics, x, y, width, height, 16777215);
	}

	// SHA-256 block transform
	private void transform() {
		// Extends the 16 block words to 64 with the usual shift and rotate mix.
		for (int t = 16; t <= 63; t++) {
			int w2;
			int w15;
			words[t] = (((w2 = words[t - 2]) >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) + words[t - 7]
					+ (((w15 = words[t - 15]) >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3) + words[t - 16];
		}
		int a = dragOffset;
		int b = dragMode;
		int c = slideStart;
		int d = slideTarget;
		int e = wrapY;
		int f = timeout;
		int g = viewWidth;
		int h = height;
		int t = 0;
		// Eight passes of eight unrolled steps make the 64 steps; the roles of a to h rotate
		// through the local names instead of being shifted, with Page.mixE and Page.mixA supplying
		// the per-step functions.
		for (int round = 0; round < 8; round++) {
			int t1 = h + (Page.mixE(e, f, g) + Page.roundConstants[t] + words[t++]);
			int e1 = d + t1;
			int a1 = t1 + Page.mixA(a, b, c);
			int t2 = g + (Page.mixE(e1, e, f) + Page.roundConstants[t] + words[t++]);
			int e2 = c + t2;
			int a2 = t2 + Page.mixA(a1, a, b);
			int t3 = f + (Page.mixE(e2, e1, e) + Page.roundConstants[t] + words[t++]);
			int e3 = b + t3;
			int a3 = t3 + Page.mixA(a2, a1, a);
			int t4 = e + (Page.mixE(e3, e2, e1) + Page.roundConstants[t] + words[t++]);
			int e4 = a + t4;
			int a4 = t4 + Page.mixA(a3, a2, a1);
			int t5 = e1 + (Page.mixE(e4, e3, e2) + Page.roundConstants[t] + words[t++]);
			h = a1 + t5;
			d = t5 + Page.mixA(a4, a3, a2);
			int t6 = e2 + (Page.mixE(h, e4, e3) + Page.roundConstants[t] + words[t++]);
			g = a2 + t6;
			c = t6 + Page.mixA(d, a4, a3);
			int t7 = e3 + (Page.mixE(g, h, e4) + Page.roundConstants[t] + words[t++]);
			f = a3 + t7;
			b = t7 + Page.mixA(c, d, a4);
			int t8 = e4 + (Page.mixE(f, g, h) + Page.roundConstants[t] + words[t++]);
			e = a4 + t8;
			a = t8 + Page.mixA(b, c, d);
		}
		// The block's result is added into the state.
		dragOffset += a;
		dragMode += b;
		slideStart += c;
		slideTarget += d;
		wrapY += e;
		timeout += f;
		viewWidth += g;
		height += h;
		// Clears the first 16 words so the padding in digest can rely on zeros.
		y = 0;
		for (int i = 0; i < 16; i++)
			words[i] = 0;
	}

	// RC4; the indices live in the shared fields
	private void crypt(byte[] bytes, int offset, int length) {
		// The same call encrypts and decrypts; the state carries over between calls, so both ends
		// must process the bytes in the same order.
		for (int n = 0; n < length; n++) {
			dragOffset = dragOffset + 1 & 0xff;
			dragMode = data[dragOffset] + dragMode & 0xff;
			byte swap = data[dragOffset];
			data[dragOffset] = data[dragMode];
			data[dragMode] = swap;
			bytes[offset + n] = (byte) (bytes[offset + n] ^ data[data[dragOffset] + data[dragMode] & 0xff]);
		}
	}

	/**
	 * RC4 key schedule over a 32-byte key repeated through the 256 steps; the running indices
	 * start at 0 as the fields' defaults.
	 */
	private NetworkSession(byte[] key, int offset, int unused) {
		data = new byte[256];
		for (int i = 0; i < 256; i++) {
			data[i] = (byte) i;
		}
		int keyIndex = 0;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = key[keyIndex] + data[i] + j & 0xff;
			byte swap = data[i];
			data[i] = data[j];
			data[j] = swap;
			keyIndex = (keyIndex + 1) % 32;
		}
	}

	/**
	 * Holds the old streams and connection so run() can close them off the session thread.
	 */
	private NetworkSession(Object output, Object input, Object connection) {
		task = 2;
		oldOutput = output;
		oldInput = input;
		oldConnection = connection;
	}

	/**
	 * Puts up to 64 bytes of seed material, zero-padded, into the seed block and sets the chaining
	 * value to the HMAC of that block.
	 */
	private void seed(byte[] bytes, int length) {
		for (int i = length; i < 64; i++) {
			data[i] = 0;
		}
		System.arraycopy(bytes, 0, data, 0, Math.min(64, length));
		parent.macUpdate(data, 0, 64);
		parent.finishMac(buffer, 0, 32);
	}

	/**
	 * Outputs the HMAC of the chaining value and seed block, then replaces the chaining value with
	 * its own HMAC, so each call yields 32 new bytes.
	 */
	private void nextBytes(byte[] out, int offset) {
		parent.macUpdate(buffer, 0, 32);
		parent.macUpdate(data, 0, 64);
		parent.finishMac(out, offset, 32);
		parent.macUpdate(buffer, 0, 32);
		parent.finishMac(buffer, 0, 32);
	}

	/**
	 * Loads through the runtime's class, so names are resolved by that class.
	 */
	public static InputStream getResource(String name) {
		return Runtime.getRuntime().getClass().getResourceAsStream(name);
	}

	/**
	 * Any error from the lookup counts as absent.
	 */
	public static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * In simple mode a fixed 1000000 is used; when free memory can be trusted the reported value
	 * is scaled by 10/8, e.g. 800000 becomes 1000000.
	 */
	public static void measureMemory() {
		System.gc();
		if (Page.simpleMode) {
			Page.freeMemory = 1000000L;
			return;
		}
		if (Page.trustFreeMemory) {
			Page.freeMemory = Runtime.getRuntime().freeMemory() * 10 >> 3;
			return;
		}
		if (Page.memoryMeasured && Page.freeMemory > 0L) {
			return;
		}
		// allocate 8 KB chunks until memory runs out
		Vector chunks = new Vector(Page.maxChunks);
		// Measured once; stops at the first failed allocation or after maxChunks + 1 chunks, e.g.
		// 50 chunks give 50 * 8192 + 4 = 409604.
		int count = 0;
		try {
			System.gc();
			while (chunks.size() <= Page.maxChunks) {
				chunks.addElement(new byte[8192]);
				count++;
			}
		} catch (Throwable throwable) {
			System.gc();
			Page.freeMemory = (count << 13) + 4;
			return;
		}
		System.gc();
		Page.freeMemory = (count << 13) + 4;
	}

	/**
	 * Each type is tested in turn, so a stream that is also a connection would be closed twice;
	 * the first failure ends the attempt quietly, and null matches no type.
	 */
	public static void closeQuietly(Object resource) {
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

	/**
	 * Interrupts end the wait early without being passed on.
	 */
	public static void waitOn(Object lock, int millis) {
		synchronized (lock) {
			try {
				lock.wait(millis);
			} catch (InterruptedException interrupted) {}
		}
	}

	/**
	 * Reads ids 1 to the record count; an unreadable id is skipped and any other error ends the
	 * list early. A missing store gives an empty list.
	 */
	public static synchronized Vector loadRecords(String name) {
		RecordStore store = null;
		Vector records = new Vector();
		int count;
		int index;
		try {
			(store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
			count = store.getNumRecords();
			index = 1;
		} catch (Throwable throwable) {
			closeQuietly(store);
			return records;
		}
		while (index <= count) {
			try {
				records.addElement(store.getRecord(index));
			} catch (RecordStoreException missing) {
				// skip a deleted record
			} catch (Throwable throwable) {
				break;
			}
			index++;
		}
		closeQuietly(store);
		return records;
	}

	/**
	 * Tests that the resource exists first, so a missing image yields null.
	 */
	public static Image loadImage(String name) {
		try {
			InputStream stream;
			if ((stream = name.getClass().getResourceAsStream(name)) == null) {
				return null;
			}
			closeQuietly(stream);
			return Image.createImage(name);
		} catch (Throwable throwable) {
			return null;
		}
	}

	public final void run() {
		if (task != 2) {
			if (task != 1) {
				connect();
				return;
			}
			ping();
			return;
		}
		closeQuietly(oldOutput);
		closeQuietly(oldInput);
		closeQuietly(oldConnection);
	}

	/**
	 * Feeds the int as four big-endian bytes.
	 */
	public void updateInt(int value) {
		updateByte((byte) (value >>> 24));
		updateByte((byte) (value >>> 16));
		updateByte((byte) (value >>> 8));
		updateByte((byte) value);
	}

	/**
	 * Appends 0x80 and zeros up to a word boundary, finishes the block if fewer than two words are
	 * free, puts the bit count in the last word, writes the state big-endian and restarts the
	 * hash. E.g. a 3-byte message fills word 0 and has 24 in word 15.
	 */
	public void digest(byte[] out) {
		int bits = x << 3;
		updateByte(-128);
		while (width != 0)
			updateByte(0);
		if (y > 14)
			transform();
		words[15] = bits;
		transform();
		Page.putInt(dragOffset, out, 0);
		Page.putInt(dragMode, out, 4);
		Page.putInt(slideStart, out, 8);
		Page.putInt(slideTarget, out, 12);
		Page.putInt(wrapY, out, 16);
		Page.putInt(timeout, out, 20);
		Page.putInt(viewWidth, out, 24);
		Page.putInt(height, out, 28);
		resetHash();
	}

	/**
	 * Completes any partly staged word byte by byte, passes whole 4-byte words straight to
	 * processWord while more than one word remains, then stages the rest.
	 */
	public void update(byte[] bytes, int offset, int length) {
		while (width != 0 && length > 0) {
			updateByte(bytes[offset]);
			offset++;
			length--;
		}
		while (length > data.length) {
			processWord(bytes, offset);
			offset += data.length;
			length -= data.length;
			x += data.length;
		}
		while (length > 0) {
			updateByte(bytes[offset]);
			offset++;
			length--;
		}
	}
}
