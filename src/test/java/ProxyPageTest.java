import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Remote pages through the proxy stand-in, over HTTP and over a socket, and the error path. */
public class ProxyPageTest {
    static int httpPort;
    static int socketPort;
    static int wwwPort;
    static Emulator emu;
    static Object screen;

    @BeforeClass
    public static void startServers() throws Exception {
        httpPort = freePort();
        socketPort = freePort();
        wwwPort = freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + httpPort, "--socket", "" + socketPort,
                "--www", "src/test/resources/www", "--www-port", "" + wwwPort});
        emu = Emulator.start();
        screen = emu.get("AppResources", "screen");
    }

    private static final java.util.Set<Integer> portsGiven = new java.util.HashSet<>();

    /** A port that nothing listens on, and that this run has not handed out before. */
    static synchronized int freePort() throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0)) {
                if (portsGiven.add(s.getLocalPort())) {
                    return s.getLocalPort();
                }
            }
        }
    }

    /**
     * Opens the address as the go-to box does and waits for the page to be shown. The license
     * terms, which the proxy sends instead of the first page, are accepted through their link.
     */
    static Object open(String proxyUrl, final String url) throws Exception {
        emu.type("AppResources").getField("defaultProxyUrl").set(null, proxyUrl);
        Emulator.call(screen, "navigate", url);
        final Object view = Emulator.get(screen, "view");
        assertTrue("page shown", Emulator.waitFor(() -> {
            Object page = Emulator.get(view, "currentPage");
            return page != null && url.equals(Emulator.call(page, "getUrl"))
                    && !(Boolean) Emulator.get(screen, "loading") && (Integer) Emulator.get(page, "stage") == 8;
        }, 20000));
        if (!(Boolean) emu.get("AppResources", "eulaAccepted")) {
            assertTrue("license terms", emu.acceptLicense(url));
        }
        return Emulator.get(view, "currentPage");
    }

    /**
     * Moves the focus down (key DOWN) to the first link of the panel's page whose address starts
     * with prefix and selects it (FIRE), as a user does; the link's address, or null.
     */
    static String follow(Object panel, String prefix) throws Exception {
        Object page = Emulator.get(panel, "currentPage");
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        for (int i = 0; i < (Integer) Emulator.get(page, "selectableCount"); i++) {
            String link = (String) Emulator.call(page, "getLinkUrl", starts[i]);
            if (link != null && link.startsWith(prefix)) {
                select(panel, starts[i]);
                return link;
            }
        }
        return null;
    }

    /** Moves the focus down (key DOWN) to the link or field at offset and selects it (FIRE). */
    static void select(Object panel, int offset) throws Exception {
        // A page focuses its first visible link when it is first drawn: drawn here first, so that
        // this focus does not come between the presses and take the focus past the offset.
        emu.paint();
        for (int key = 0; key < 50 && (Integer) Emulator.get(panel, "leading") != offset; key++) {
            Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", Canvas.DOWN));
        }
        assertEquals("focus", offset, Emulator.get(panel, "leading"));
        Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", Canvas.FIRE));
    }

    static void checkHomePage(final Object page) throws Exception {
        assertEquals("Test Home", Emulator.call(page, "getPageTitle", false));
        String links = "";
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        for (int i = 0; i < (Integer) Emulator.get(page, "selectableCount"); i++) {
            links += Emulator.call(page, "getLinkUrl", starts[i]) + " ";
        }
        assertTrue(links, links.contains("/second.html") && links.contains("/form.html"));
        assertTrue("image decoded", Emulator.waitFor(() -> {
            Object[] images = (Object[]) Emulator.get(page, "images");
            return images != null && images.length > 0 && images[0] != null;
        }, 5000));
    }

    @Test
    public void pageOverHttp() throws Exception {
        checkHomePage(open("http://proxy.example:" + httpPort + "/", "http://localhost:" + wwwPort + "/index.html"));
    }

    @Test
    public void pageOverSocket() throws Exception {
        checkHomePage(open("socket://proxy.example:" + socketPort, "http://localhost:" + wwwPort + "/index.html?socket"));
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + freePort() + "/");
        Emulator.call(screen, "navigate", "http://localhost:" + wwwPort + "/second.html");
        assertTrue("error shown", Emulator.waitFor(() -> {
            String text = (String) Emulator.get(screen, "messageText");
            return text != null && text.contains("(Error: t240)");
        }, 20000));
    }
}
