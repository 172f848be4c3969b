/*
 * Part of the proxy stand-in (see ProxyServer, option --www): the small local web server of the
 * stand-in run. It serves the static files of one folder (the test pages) and answers /echo (and
 * any path starting with /echo, e.g. /echo-post), for GET and POST, with an HTML page that lists
 * the query and body values it received, so that a form submitted through the proxy shows what
 * arrived. /search?q=WORDS is the search engine stand-in: it answers links to the folder's pages
 * whose text holds all the words, or one line that says that no page does. One line per request
 * goes to stderr.
 */
package proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebServer implements HttpHandler {
    private final File root;

    private WebServer(File root) {
        this.root = root;
    }

    static HttpServer start(InetAddress address, int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", new WebServer(root));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/echo")) {
                echo(exchange);
            } else if (path.equals("/search")) {
                search(exchange);
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(root, path.substring(1));
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/html; charset=utf-8", ("<html><head><title>Not found</title></head><body>"
                    + "<p>No file " + escape(path) + " here.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        InputStream in = new FileInputStream(file);
        byte[] data;
        try {
            data = ProxyServer.readAll(in);
        } finally {
            in.close();
        }
        send(exchange, 200, contentType(file.getName()), data);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private void echo(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = ProxyServer.readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        StringBuilder page = new StringBuilder();
        page.append("<html><head><title>Echo</title></head><body>\n<h1>Echo</h1>\n<p>Method: <b>")
                .append(escape(method)).append("</b></p>\n<p>Query values:</p>\n");
        appendPairs(page, query);
        page.append("<p>Body values:</p>\n");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            appendParts(page, body, type);
        } else {
            appendPairs(page, new String(body, StandardCharsets.UTF_8));
        }
        page.append("<p><a href=\"/form.html\">Back to the form</a></p>\n<p><a href=\"/index.html\">Home</a></p>\n")
                .append("</body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /search?q=WORDS, as said at the top; words are matched without regard to case. */
    private void search(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String words = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("q=")) {
                words = decode(pair.substring(2)).trim();
            }
        }
        StringBuilder page = new StringBuilder("<html><head><title>Search: " + escape(words)
                + "</title></head><body>\n<h1>Search</h1>\n");
        String[] wanted = words.toLowerCase().split("\\s+");
        File[] files = root.listFiles();
        Arrays.sort(files);
        int found = 0;
        for (File file : files) {
            if (!file.getName().endsWith(".html") || words.length() == 0) {
                continue;
            }
            String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String text = html.replaceAll("<[^>]*>", " ").toLowerCase();
            boolean all = true;
            for (String word : wanted) {
                all &= text.indexOf(word) >= 0;
            }
            if (all) {
                Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(html);
                page.append("<p><a href=\"/").append(file.getName()).append("\">")
                        .append(title.find() ? title.group(1) : file.getName()).append("</a></p>\n");
                found++;
            }
        }
        if (found == 0) {
            page.append("<p>No page holds ").append(escape(words)).append(".</p>\n");
        }
        page.append("</body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendPairs(StringBuilder page, String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.length() == 0) {
            page.append("<p>(none)</p>\n");
            return;
        }
        page.append("<ul>\n");
        String[] pairs = encoded.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
            String value = eq < 0 ? "" : decode(pairs[i].substring(eq + 1));
            page.append("<li><b>").append(escape(name)).append("</b> = ").append(escape(value)).append("</li>\n");
        }
        page.append("</ul>\n");
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Lists the parts of a multipart/form-data body: text values, and the size of file parts. */
    private static void appendParts(StringBuilder page, byte[] body, String type) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) {
            page.append("<p>(multipart body without boundary, ").append(body.length).append(" bytes)</p>\n");
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("--" + Pattern.quote(b.group(1)));
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern file = Pattern.compile("filename=\"([^\"]*)\"");
        page.append("<ul>\n");
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = parts[i].substring(0, split);
            String content = parts[i].substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher n = name.matcher(headers);
            Matcher f = file.matcher(headers);
            page.append("<li><b>").append(escape(n.find() ? n.group(1) : "?")).append("</b> = ");
            if (f.find()) {
                page.append("(file ").append(escape(f.group(1))).append(", ").append(content.length())
                        .append(" bytes)");
            } else {
                page.append(escape(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            }
            page.append("</li>\n");
        }
        page.append("</ul>\n");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.flush();
        ProxyServer.log("www " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + ", " + data.length + " B");
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
