/*
 * Part of the proxy stand-in (see ProxyServer): fetches one http:// address with
 * java.net.HttpURLConnection (GET, or POST with a body) and returns status, final address after
 * redirects, content type and body. Other schemes are refused with an IOException whose message
 * ends up on the error page.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Fetcher {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /** What a fetch returned. */
    static final class Result {
        int status;
        String message;
        String url;
        String location;
        String contentType;
        byte[] body;
        boolean truncated;
    }

    private Fetcher() {
    }

    /** %-encodes spaces, controls and non-ASCII characters (as UTF-8), as browsers do before sending. */
    static String toAscii(String address) {
        StringBuilder sb = new StringBuilder(address.length());
        byte[] bytes = address.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b <= ' ' || b >= 0x7f) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Fetches `address`. `method` is "GET" or "POST"; for POST, `body` is sent with `bodyType`.
     * At most `maxBytes` of the answer are kept (`truncated` tells).
     */
    static Result fetch(String address, String method, byte[] body, String bodyType, String referrer,
                        String userAgent, boolean reload, int maxBytes) throws IOException {
        if (!address.regionMatches(true, 0, "http://", 0, 7)) {
            throw new IOException("only http:// addresses are fetched: " + address);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(toAscii(address)).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method);
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (referrer != null && referrer.startsWith("http")) {
                conn.setRequestProperty("Referer", referrer);
            }
            if (reload) {
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
            }
            conn.setRequestProperty("Accept", "text/html, text/plain, image/png, image/gif, image/jpeg, */*;q=0.5");
            if ("POST".equals(method)) {
                byte[] data = body != null ? body : new byte[0];
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", bodyType);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            Result result = new Result();
            result.status = conn.getResponseCode();
            result.message = conn.getResponseMessage();
            result.url = conn.getURL().toString();
            result.location = conn.getHeaderField("Location");
            result.contentType = conn.getContentType();
            InputStream in = result.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        int keep = Math.min(n, maxBytes - bytes.size());
                        bytes.write(buffer, 0, keep);
                        if (keep < n) {
                            result.truncated = true;
                            break;
                        }
                    }
                } finally {
                    in.close();
                }
            }
            result.body = bytes.toByteArray();
            return result;
        } finally {
            conn.disconnect();
        }
    }
}
