/*
 * Part of the proxy stand-in (see ProxyServer): the license (EULA) that the client's user must
 * accept before pages are served. While a request says the license is not accepted yet (key 'l' =
 * "1", PageRequest.openConnection), every address is answered with the terms and the accept link
 * ACCEPT instead of the page asked for; the page keeps the address asked for. The client follows
 * the link as a remote address, so its referrer ('f') is that address. The answer to the link ends
 * with the acceptance tag '*': the client then sets eulaAccepted and loads the header's redirect
 * address again, which is the referrer. When the referrer is the photo upload address UPLOAD (the
 * client holds an upload back until the license is accepted) the redirect stays empty: the client
 * then sends the held upload itself (PageRequest, tag '*', address ending in ACCEPT).
 * "server:license" (the link of the client's about page) is answered with the terms.
 */
package proxy;

import java.io.IOException;
import java.util.HashMap;

final class Eula {
    static final String ACCEPT = "eula:2d5mgdfk";
    static final String UPLOAD = "pu:";
    static final String LICENSE = "server:license";

    private static final String TITLE = "License terms";
    private static final String[] TERMS = {
        "This browser loads web pages through the proxy server, which fetches and shrinks them for"
                + " the phone.",
        "The server sees the addresses you open and the forms and photos you send. Use the browser"
                + " only for pages you are allowed to read.",
        "The software is provided as is, without any warranty.",
    };

    private Eula() {
    }

    /**
     * The proxy's own answer to a request about the license (as the page stream), or null when
     * the request is answered with the page it asks for.
     */
    static byte[] answer(ProxyServer.Request request, String[] outcome) throws IOException {
        String address = ProxyServer.percentDecode(request.get('u'));
        if (address == null) {
            return null;
        }
        if (address.startsWith("/obml/")) {
            address = address.substring(6);
        }
        PageTranscoder page = new PageTranscoder(null, new HashMap<String, String>(), 240, false);
        if (address.equals(ACCEPT)) {
            String asked = request.get('f');
            if (asked == null || asked.equals(UPLOAD)) {
                asked = "";
            }
            outcome[0] = "license accepted" + (asked.length() > 0 ? ", back to " + asked : ", held upload next");
            return page.notice(TITLE, new String[] {"You have accepted the license terms."}, null, null,
                    new byte[] {'*'}, asked);
        }
        boolean pending = "1".equals(request.get('l'));
        if (pending || address.equals(LICENSE)) {
            outcome[0] = pending ? "license not accepted yet: terms sent" : "license terms";
            return page.notice(TITLE, TERMS, pending ? ACCEPT : null, "Accept", null, "");
        }
        return null;
    }
}
