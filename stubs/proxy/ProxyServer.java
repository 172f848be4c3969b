/*
 * Stand-in for the browser's transcoding proxy server (not part of the phone program). The phone
 * client never fetches web pages itself: it sends each request to this server, which fetches the
 * page, transcodes its HTML into the compact page stream that PageRequest reads (PageTranscoder)
 * and answers it compressed as raw DEFLATE (RFC 1951, no zlib header).
 *
 * Usage: java -cp target/classes proxy.ProxyServer [--http PORT] [--socket PORT]
 *                                                  [--www DIR] [--www-port PORT] [--bind ADDRESS]
 *                                                  [--key-out FILE] [--tamper-answers] [--brand DIR]
 *                                                  [--photo-page URL] [--engines DIR] [--feed NAME=URL]
 *   --http PORT      HTTP transport: POST / with the request body, answer = DEFLATE page stream
 *   --socket PORT    socket transport (client url socket://host:PORT), framed as below
 *   --www DIR        also serve the static files of DIR on --www-port (default 8080), plus /echo
 *                    (and /echo-...), which answers an HTML page listing the query and body
 *                    values it received (the local web server of the stand-in run; WebServer)
 *   --bind ADDRESS   address all servers listen on (default 127.0.0.1, this machine only)
 *   --key-out FILE   write the public key of this run (made at start, see ProxyCrypto) to FILE as the
 *                    hex string the client takes as system property: java -Dkey=$(cat FILE) ...
 *   --tamper-answers test aid: flip one bit in every encrypted answer (the client must refuse them)
 *   --photo-page URL the page that receives photo uploads (default with --www: its /echo-photo)
 *   --brand DIR      hand the theme and logo of DIR (theme.txt, logo-large.png, logo-small.png; see
 *                    Brand) to clients whose logo keys ask for them
 *   --engines DIR    the search engines of the server's addresses se: and search:///N (DIR/engines.txt
 *                    and the icons it names; see ServerPages)
 *   --feed NAME=URL  the news page of the server's address feed:NAME (may be given more than once)
 *
 * Request (both transports): `k=v\0` pairs, k one char (PageRequest.openConnection):
 *   'u' percent-encoded "/obml/" + address ("#frag" allowed), 'j' form query (name=value&...),
 *   'x' "1" reload, 'f' referrer, 'v' user agent, 'd' "w:W;h:H;...;i:1|2;..." (W sizes the line
 *   estimate, i:2 = images off), 'G' logo name and 'H' "1" (the client shows its built-in logo): a
 *   page answer carries the --brand theme and logo when they ask for it (Brand); others are
 *   accepted and ignored. An upload may follow the last
 *   pair: "I=" ("\1" label "\1" length ":")* "\0" and then the bytes of each file.
 * Form method: the proxy remembers the method of every form it transcodes, keyed by the action
 * address without query and fragment. A request with a non-empty 'j' is a form submission to 'u':
 * POST (body = 'j', application/x-www-form-urlencoded) when that action was last seen with
 * method=post, otherwise GET of action + "?" + 'j'. A request carrying an upload is always sent as
 * multipart/form-data POST (the 'j' pairs plus one file part per upload, named by its label).
 * The client is expected to send the form's action unchanged (as written in 'F') in 'u'.
 * Limit: one action address used by a GET form and a POST form gets the method seen last.
 * The header's redirect slot carries the final address when it differs from 'u' (HTTP redirect,
 * or action?query after a GET submission) and the "#frag" of 'u' when it had one.
 * HTTP encryption (client JAD Operette-Encryption: yes): a body starting with 0x00 is an
 * encrypted-mode request; 0x00 0x00 + plain body is answered with status byte 0 + DEFLATE stream;
 * 0x00 0x01 is an encrypted request, answered with status 2 and the encrypted, tagged DEFLATE stream,
 * or with the single status byte 1 (retry) when it cannot be used. Layout and keys: ProxyCrypto.
 * The proxy makes a new RSA key pair (e = 3) at every start; the client must get its public key
 * through the system property `key` (--key-out). The socket transport is not encrypted.
 * Socket framing: frame = u16 L (payload length + 2), u8 type, u8 id (0), payload. The request
 * comes in frames of type 1 (more follows) and a last frame of type 2; the answer goes out as
 * type-1 frames of at most 1012 DEFLATE bytes and an empty type-2 frame. A connection may carry
 * further requests.
 * Photo upload ('u' "pu:", the client's photo page): the client holds the photo back until the
 * license is accepted (see Eula), then sends "pu:" again with the photo. That upload is
 * posted as multipart/form-data to the photo page (--photo-page) and its answer is transcoded.
 * The server's own addresses (se:, search:///N, feed:NAME, <imgs>ADDRESS) are answered as ServerPages
 * says. Only http:// addresses are fetched; failures answer a page stream with the error text.
 * The license (EULA): while a request carries l=1 (not yet accepted) it is answered with the terms
 * and their accept link instead of the page; see Eula.
 * One line per request is logged to stderr.
 */
package proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public final class ProxyServer {
    private static final int MAX_PAGE_BYTES = 2000000;
    private static final int FRAME_PAYLOAD = 1012;
    private static final Pattern META_CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)",
            Pattern.CASE_INSENSITIVE);

    /** Form method per action address (without query and fragment): "GET" or "POST". */
    private final Map<String, String> formMethods = new ConcurrentHashMap<>();

    /** The key pair of this run and the client sessions of encrypted requests. */
    private final ProxyCrypto crypto = new ProxyCrypto(new SecureRandom());

    /** The page that receives photo uploads, or null. */
    private String photoPage;
    /** Theme and logo handed to clients (--brand), or null. */
    private Brand brand;
    /** The server's own addresses: search engines (--engines) and news pages (--feed). */
    private final ServerPages serverPages = new ServerPages();

    /** A parsed client request. */
    static final class Request {
        final Map<Character, String> fields = new LinkedHashMap<>();
        final List<String> uploadLabels = new ArrayList<>();
        final List<byte[]> uploads = new ArrayList<>();

        String get(char key) {
            return fields.get(key);
        }
    }

    public static void main(String[] args) throws IOException {
        int httpPort = -1;
        int socketPort = -1;
        int wwwPort = 8080;
        String www = null;
        String bind = "127.0.0.1";
        String keyOut = null;
        boolean tamper = false;
        String photoPage = null;
        String brandDir = null;
        String enginesDir = null;
        Map<String, String> feeds = new HashMap<>();
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--http")) {
                    httpPort = Integer.parseInt(args[++i]);
                } else if (args[i].equals("--socket")) {
                    socketPort = Integer.parseInt(args[++i]);
                } else if (args[i].equals("--www")) {
                    www = args[++i];
                } else if (args[i].equals("--www-port")) {
                    wwwPort = Integer.parseInt(args[++i]);
                } else if (args[i].equals("--bind")) {
                    bind = args[++i];
                } else if (args[i].equals("--key-out")) {
                    keyOut = args[++i];
                } else if (args[i].equals("--tamper-answers")) {
                    tamper = true;
                } else if (args[i].equals("--photo-page")) {
                    photoPage = args[++i];
                } else if (args[i].equals("--brand")) {
                    brandDir = args[++i];
                } else if (args[i].equals("--engines")) {
                    enginesDir = args[++i];
                } else if (args[i].equals("--feed") && args[i + 1].indexOf('=') > 0) {
                    String feed = args[++i];
                    feeds.put(feed.substring(0, feed.indexOf('=')), feed.substring(feed.indexOf('=') + 1));
                } else {
                    throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            httpPort = -1;
            socketPort = -1;
            www = null;
        }
        if (httpPort < 0 && socketPort < 0 && www == null) {
            System.err.println("usage: java proxy.ProxyServer [--http PORT] [--socket PORT] [--www DIR]"
                    + " [--www-port PORT] [--bind ADDRESS] [--key-out FILE] [--tamper-answers] [--brand DIR]"
                    + " [--photo-page URL] [--engines DIR] [--feed NAME=URL]");
            System.exit(2);
        }
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        InetAddress address = InetAddress.getByName(bind);
        final ProxyServer proxy = new ProxyServer();
        proxy.crypto.tamperAnswers = tamper;
        if (photoPage == null && www != null) {
            photoPage = "http://" + (address.isAnyLocalAddress() ? "127.0.0.1" : bind) + ":" + wwwPort + "/echo-photo";
        }
        proxy.photoPage = photoPage;
        if (brandDir != null) {
            proxy.brand = Brand.load(new File(brandDir));
            log("proxy: theme and logo \"" + proxy.brand.name + "\" from " + brandDir);
        }
        if (enginesDir != null) {
            proxy.serverPages.loadEngines(new File(enginesDir));
            log("proxy: search engines from " + enginesDir);
        }
        proxy.serverPages.feeds.putAll(feeds);
        log("proxy: public key (client: -Dkey=...) " + proxy.crypto.publicKeyHex());
        if (keyOut != null) {
            proxy.crypto.writePublicKey(new File(keyOut));
            log("proxy: public key written to " + keyOut + (tamper ? "; encrypted answers are tampered" : ""));
        }
        if (httpPort >= 0) {
            HttpServer server = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    proxy.handleHttp(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            log("proxy: HTTP transport on http://" + bind + ":" + httpPort + "/");
        }
        if (socketPort >= 0) {
            final ServerSocket server = new ServerSocket(socketPort, 50, address);
            Thread acceptor = new Thread(new Runnable() {
                public void run() {
                    proxy.acceptSockets(server);
                }
            }, "socket-acceptor");
            acceptor.start();
            log("proxy: socket transport on socket://" + bind + ":" + socketPort);
        }
        if (www != null) {
            WebServer.start(address, wwwPort, new File(www));
            log("proxy: web server for " + www + " on http://" + bind + ":" + wwwPort + "/ (/echo echoes)");
        }
    }

    // ── Transports ────────────────────────────────────────────────────────────

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                byte[] text = "Proxy stand-in: send the client's requests as POST.\n".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(405, text.length);
                exchange.getResponseBody().write(text);
                log("proxy http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 405");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            byte[] answer;
            if (body.length > 0 && body[0] == 0) {
                if (body.length > 1 && body[1] == 0) {
                    byte[] page = handle(body, 2, "http/plain-in-encrypted-mode");
                    answer = new byte[page.length + 1];
                    System.arraycopy(page, 0, answer, 1, page.length);
                } else {
                    answer = handleEncrypted(body);
                }
            } else {
                answer = handle(body, 0, "http");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(answer);
            os.flush();
        } catch (IOException e) {
            log("proxy http: " + e);
        } finally {
            exchange.close();
        }
    }

    /** An encrypted request (00 01): the sealed answer, or the status byte 1 (retry) when refused. */
    private byte[] handleEncrypted(byte[] body) {
        ProxyCrypto.Opened request = crypto.open(body);
        if (request.refusal != null) {
            log("proxy http/encrypted request of " + body.length + " bytes refused (session "
                    + request.session + ", counter " + request.counter + "): " + request.refusal + "; answered retry");
            return new byte[] {1};
        }
        byte[] page = handle(request.body, 0, "http/encrypted(c=" + request.counter + ")");
        return crypto.seal(request, page);
    }

    private void acceptSockets(ServerSocket server) {
        while (true) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serveSocket(socket);
                    }
                }, "socket-client").start();
            } catch (IOException e) {
                log("proxy socket accept: " + e);
                return;
            }
        }
    }

    private void serveSocket(Socket socket) {
        try {
            socket.setSoTimeout(300000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    return;
                }
                int type = in.readUnsignedByte();
                in.readUnsignedByte();
                if (length < 2) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length - 2];
                in.readFully(payload);
                request.write(payload);
                if (type == 2) {
                    byte[] answer = handle(request.toByteArray(), 0, "socket");
                    request.reset();
                    for (int off = 0; off < answer.length; off += FRAME_PAYLOAD) {
                        int n = Math.min(FRAME_PAYLOAD, answer.length - off);
                        out.writeShort(n + 2);
                        out.write(1);
                        out.write(0);
                        out.write(answer, off, n);
                    }
                    out.writeShort(2);
                    out.write(2);
                    out.write(0);
                    out.flush();
                } else if (type != 1) {
                    throw new IOException("unknown frame type " + type);
                }
            }
        } catch (IOException e) {
            log("proxy socket: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ── One request ───────────────────────────────────────────────────────────

    /** Answers one request body (from `offset`) with the DEFLATE-compressed page stream, and logs it. */
    byte[] handle(byte[] body, int offset, String transport) {
        long started = System.currentTimeMillis();
        Request request = parseRequest(body, offset);
        String address = percentDecode(request.get('u'));
        if (address != null && address.startsWith("/obml/")) {
            address = address.substring(6);
        }
        String fragment = "";
        if (address != null && address.indexOf('#') >= 0) {
            fragment = address.substring(address.indexOf('#'));
            address = address.substring(0, address.indexOf('#'));
        }
        boolean photo = address != null && address.startsWith("pu:");
        boolean own = address != null && ServerPages.isOwn(address);
        if (address != null && address.length() > 0 && address.indexOf("://") < 0 && !photo && !own) {
            address = "http://" + address;
        }
        String[] outcome = new String[1];
        final int[] imagesFetched = new int[1];
        byte[] page;
        try {
            page = Eula.answer(request, outcome);
            if (page == null && photo) {
                page = photoUpload(request, address, outcome, imagesFetched);
            } else if (page == null && own && address.startsWith(ServerPages.ENGINES)) {
                page = serverPages.engineList(outcome);
            } else if (page == null) {
                String target = own ? serverPages.target(request, address) : address;
                page = fetchAndTranscode(request, target, fragment, outcome, imagesFetched,
                        own && address.startsWith(ServerPages.IMAGES));
                outcome[0] += own ? " from " + target : "";
            }
        } catch (IOException | RuntimeException e) {
            outcome[0] = "failed: " + e;
            page = errorPage("Cannot load page", e.getClass().getSimpleName() + ": " + e.getMessage(), address, null);
        }
        byte[] compressed = deflate(page);
        String query = request.get('j');
        log("proxy " + transport + " " + (address == null ? "(no address)" : address + fragment)
                + (query != null && query.length() > 0 ? " j=" + query : "")
                + (request.uploads.isEmpty() ? "" : " uploads=" + request.uploads.size())
                + " -> " + outcome[0] + ", stream " + page.length + " B, deflated " + compressed.length + " B, "
                + imagesFetched[0] + " images, " + (System.currentTimeMillis() - started) + " ms");
        return compressed;
    }

    /** Fetches address and transcodes it; imageList answers an HTML page with its images alone. */
    private byte[] fetchAndTranscode(Request request, String address, String fragment, String[] outcome,
                                     final int[] imagesFetched, boolean imageList) throws IOException {
        if (address == null || address.length() == 0) {
            outcome[0] = "no address";
            return errorPage("No address", "The request carried no address (key 'u').", "", null);
        }
        String query = request.get('j');
        String method = "GET";
        String target = address;
        byte[] postBody = null;
        String postType = null;
        if (!request.uploads.isEmpty()) {
            method = "POST";
            String boundary = "----proxy" + Long.toHexString(System.nanoTime());
            postBody = multipart(query, request, boundary);
            postType = "multipart/form-data; boundary=" + boundary;
        } else if (query != null && query.length() > 0) {
            if ("POST".equals(formMethods.get(PageTranscoder.formKey(address)))) {
                method = "POST";
                postBody = query.getBytes(StandardCharsets.UTF_8);
                postType = "application/x-www-form-urlencoded";
            } else {
                target = PageTranscoder.formKey(address) + "?" + query;
            }
        }
        final String referrer = request.get('f');
        final String userAgent = request.get('v');
        boolean reload = "1".equals(request.get('x'));
        Fetcher.Result result = Fetcher.fetch(target, method, postBody, postType, referrer, userAgent, reload,
                MAX_PAGE_BYTES);
        String finalUrl = result.url;
        String redirect = !finalUrl.equals(address) || fragment.length() > 0 ? finalUrl + fragment : "";
        outcome[0] = method + " " + result.status + (finalUrl.equals(target) ? "" : " (now " + finalUrl + ")");
        if (result.status >= 300 && result.status < 400) {
            String location = result.location;
            try {
                location = location == null ? null : new URL(new URL(finalUrl), location).toString();
            } catch (MalformedURLException e) {
                location = null;
            }
            return errorPage("Redirect not followed", "HTTP " + result.status + " " + nonNull(result.message)
                    + (location != null ? " to " + location : ""), finalUrl, location);
        }
        if (result.status >= 400 || result.status < 100) {
            return errorPage("HTTP " + result.status + " " + nonNull(result.message),
                    "The server answered with status " + result.status + ".", finalUrl, null);
        }
        String type = result.contentType == null ? "" : result.contentType.toLowerCase();
        String d = request.get('d');
        int width = 240;
        boolean images = true;
        if (d != null) {
            Matcher m = Pattern.compile("(?:^|;)w:(\\d+)").matcher(d);
            if (m.find()) {
                width = Integer.parseInt(m.group(1));
            }
            images = d.indexOf("i:2") < 0 || imageList;
        }
        final Map<String, byte[]> imageCache = new HashMap<>();
        PageTranscoder.ImageSource source = new PageTranscoder.ImageSource() {
            public byte[] fetchImage(String url) {
                if (imageCache.containsKey(url)) {
                    return imageCache.get(url);
                }
                byte[] data = null;
                try {
                    Fetcher.Result image = Fetcher.fetch(url, "GET", null, null, finalUrl, userAgent, false, 65536);
                    if (image.status == 200 && !image.truncated) {
                        data = image.body;
                        imagesFetched[0]++;
                    }
                } catch (IOException e) {
                    data = null;
                }
                imageCache.put(url, data);
                return data;
            }
        };
        PageTranscoder transcoder = new PageTranscoder(source, formMethods, width, images);
        if (brand != null && brand.wanted(request.get('G'), request.get('H'))) {
            transcoder.setBrandTags(brand.tags());
            outcome[0] += " +theme+logo";
        }
        boolean html = type.indexOf("html") >= 0 || type.indexOf("xml") >= 0
                || (type.length() == 0 && looksLikeHtml(result.body));
        if (html && imageList) {
            outcome[0] += " images";
            return transcoder.imageList(decodeText(result.body, result.contentType, true), finalUrl);
        }
        if (html) {
            outcome[0] += " html";
            return transcoder.html(decodeText(result.body, result.contentType, true), finalUrl, redirect);
        }
        if (type.startsWith("text/")) {
            outcome[0] += " text";
            return transcoder.text(decodeText(result.body, result.contentType, false), finalUrl, redirect);
        }
        if (type.startsWith("image/") || PageTranscoder.imageSize(result.body) != null) {
            outcome[0] += " image";
            return transcoder.image(result.body, finalUrl, redirect);
        }
        outcome[0] += " unsupported " + type;
        return errorPage("Unsupported content", "Content type " + (type.length() == 0 ? "(none)" : type)
                + " cannot be shown.", finalUrl, null);
    }

    /** A photo upload ("pu:"), as described at the top. */
    private byte[] photoUpload(Request request, String address, String[] outcome, int[] imagesFetched)
            throws IOException {
        if (request.uploads.isEmpty()) {
            outcome[0] = "upload without a photo";
            return errorPage("No photo", "The upload request carried no photo.", "", null);
        }
        if (photoPage == null) {
            outcome[0] = "no photo page";
            return errorPage("No upload page", "The proxy has no page for uploads (--photo-page).", "", null);
        }
        return fetchAndTranscode(request, photoPage, "", outcome, imagesFetched, false);
    }

    private byte[] errorPage(String heading, String message, String address, String link) {
        try {
            return new PageTranscoder(null, formMethods, 240, false).error(heading, message,
                    address == null ? "" : address, link);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Request parsing ───────────────────────────────────────────────────────

    /** Splits `k=v\0` pairs; an 'I' pair announces uploads whose bytes follow it. */
    static Request parseRequest(byte[] body, int offset) {
        Request request = new Request();
        int i = offset;
        while (i + 1 < body.length && body[i + 1] == '=') {
            char key = (char) (body[i] & 0xff);
            int end = i + 2;
            while (end < body.length && body[end] != 0) {
                end++;
            }
            String value = decodeBytes(body, i + 2, end - i - 2);
            i = end + 1;
            if (key == 'I') {
                // "\1" label "\1" length ":" per file; the files follow in the same order.
                String[] parts = value.split("\u0001", -1);
                for (int p = 1; p + 1 < parts.length; p += 2) {
                    String label = parts[p];
                    String count = parts[p + 1];
                    int colon = count.indexOf(':');
                    int length;
                    try {
                        length = Integer.parseInt(colon < 0 ? count : count.substring(0, colon));
                    } catch (NumberFormatException e) {
                        break;
                    }
                    length = Math.max(0, Math.min(length, body.length - i));
                    byte[] data = new byte[length];
                    System.arraycopy(body, i, data, 0, length);
                    i += length;
                    request.uploadLabels.add(label);
                    request.uploads.add(data);
                }
                break;
            }
            request.fields.put(key, value);
        }
        return request;
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
    private static String decodeBytes(byte[] data, int offset, int length) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length))
                    .toString();
        } catch (CharacterCodingException e) {
            return new String(data, offset, length, StandardCharsets.ISO_8859_1);
        }
    }

    /** Undoes the client's %-encoding: every %XX is a byte, the bytes are UTF-8. */
    static String percentDecode(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                byte[] b = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += Character.charCount(c);
            }
        }
        byte[] data = bytes.toByteArray();
        return decodeBytes(data, 0, data.length);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static byte[] multipart(String query, Request request, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (query != null && query.length() > 0) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                String name = percentDecode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
                String value = eq < 0 ? "" : percentDecode(pairs[i].substring(eq + 1));
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                        + value + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        for (int i = 0; i < request.uploads.size(); i++) {
            String label = request.uploadLabels.get(i);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + label + "\"; filename=\""
                    + label + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(request.uploads.get(i));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean looksLikeHtml(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 512), StandardCharsets.ISO_8859_1).trim().toLowerCase();
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.indexOf("<body") >= 0;
    }

    /** Decodes a document: the Content-Type charset, else a meta charset (HTML), else UTF-8 or windows-1252. */
    static String decodeText(byte[] body, String contentType, boolean html) {
        String charset = null;
        Matcher m;
        if (contentType != null && (m = META_CHARSET.matcher(contentType)).find()) {
            charset = m.group(1);
        } else if (html) {
            String head = new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1);
            if ((m = META_CHARSET.matcher(head)).find()) {
                charset = m.group(1);
            }
        }
        if (charset != null) {
            try {
                return new String(body, Charset.forName(charset));
            } catch (RuntimeException e) {
                charset = null;
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, Charset.forName("windows-1252"));
        }
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    static void log(String line) {
        synchronized (System.err) {
            System.err.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
        }
    }
}
