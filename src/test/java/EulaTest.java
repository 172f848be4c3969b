import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The license the proxy asks the user to accept (request key l=1 until the tag '*'), the upload
 * held back until then, and the registration and server choice pages (72, 80).
 */
public class EulaTest {
    static final ByteArrayOutputStream proxyLog = new ByteArrayOutputStream();
    static int httpPort;
    static int wwwPort;
    static Emulator emu;
    static Object screen;
    static Object view;

    @BeforeClass
    public static void start() throws Exception {
        System.setErr(new PrintStream(proxyLog, true));
        // The socket port is the one of the program's first server (socket://proxy.example:1080),
        // which the server check (page 80) tries first.
        InfoPagesTest.start("--socket", "1080");
        httpPort = InfoPagesTest.httpPort;
        wwwPort = InfoPagesTest.wwwPort;
        emu = InfoPagesTest.emu;
        screen = InfoPagesTest.screen;
        view = InfoPagesTest.view;
    }

    /** As after a start of the program: the acceptance is not stored. */
    static void notAccepted() throws Exception {
        emu.type("AppResources").getField("eulaAccepted").set(null, false);
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
        proxyLog.reset();
    }

    /** Waits until the proxy has logged the text. */
    static void logged(final String text) throws Exception {
        assertTrue(proxyLog.toString(), Emulator.waitFor(() -> proxyLog.toString().contains(text), 10000));
    }

    @Test
    public void licenseIsAcceptedBeforeThePageShows() throws Exception {
        notAccepted();
        String page = "http://localhost:" + wwwPort + "/index.html";
        Emulator.call(screen, "navigate", page);
        InfoPagesTest.shown(view, page);
        assertEquals("License terms", Emulator.call(Emulator.get(view, "currentPage"), "getPageTitle", false));
        logged(page + " -> license not accepted yet");
        assertEquals("eula:2d5mgdfk", ProxyPageTest.follow(view, "eula:"));
        logged("license accepted, back to " + page);
        assertTrue(Emulator.waitFor(() -> (Boolean) emu.get("AppResources", "eulaAccepted"), 10000));
        logged(page + " -> GET 200");
        assertTrue(Emulator.waitFor(() -> "Test Home".equals(
                Emulator.call(Emulator.get(view, "currentPage"), "getPageTitle", false)), 10000));
        // Further requests no longer say that the license waits.
        String second = "http://localhost:" + wwwPort + "/second.html";
        Emulator.call(screen, "navigate", second);
        InfoPagesTest.shown(view, second);
        logged(second + " -> GET 200");
    }

    /** Waits until a new server check (a new serverStates) has ended. */
    static void checked(final Object before) throws Exception {
        assertTrue("server check done: state " + emu.get("AppResources", "registrationState") + ", servers "
                + java.util.Arrays.toString((int[]) emu.get("AppResources", "serverStates")) + ", index "
                + emu.get("AppResources", "serverIndex") + "\n" + proxyLog,
                Emulator.waitFor(() -> emu.get("AppResources", "serverStates") != before
                        && (Integer) emu.get("AppResources", "registrationState") == 2, 40000));
    }

    @Test
    public void registrationAndServerChoiceFindTheServer() throws Exception {
        String[] servers = (String[]) emu.get("AppResources", "serverUrls");
        // Server choice from the settings page: the check runs and page 80 shows its result.
        Emulator.call(screen, "navigate", InfoPagesTest.url(73));
        InfoPagesTest.shown(view, 73);
        Object states = emu.get("AppResources", "serverStates");
        ProxyPageTest.follow(view, InfoPagesTest.url(80));
        checked(states);
        String serverPage = InfoPagesTest.shown(view, 80);
        assertTrue(InfoPagesTest.shows(serverPage, InfoPagesTest.s(132), InfoPagesTest.s(133)));
        InfoPagesTest.registrationInfo(serverPage);
        assertEquals(1, ((int[]) emu.get("AppResources", "serverStates"))[0]);
        assertEquals(servers[0], emu.get("AppResources", "defaultProxyUrl"));
        // Registration (a link of a server page): OK runs the same check, OK on its result goes on
        // to the start page.
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
        Emulator.call(screen, "navigate", InfoPagesTest.url(72));
        assertTrue(InfoPagesTest.shows(InfoPagesTest.shown(view, 72), InfoPagesTest.s(139)));
        states = emu.get("AppResources", "serverStates");
        InfoPagesTest.command(10);
        checked(states);
        assertTrue(InfoPagesTest.shows(InfoPagesTest.shown(view, 80), InfoPagesTest.s(132)));
        assertEquals(servers[0], emu.get("AppResources", "defaultProxyUrl"));
        InfoPagesTest.command(10);
        InfoPagesTest.shown(view, 65);
    }
}
