import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * SMS and phone links of a page served on this machine (phone.html through the proxy stand-in):
 * the user picks the link and says yes on the confirmation page. The message reaches the SMS
 * transport stand-in (its outbox file); the tel: address goes to platformRequest, which
 * MicroEmulator reports as a message instead of dialling. The recommendation page (88), opened
 * from its bookmark, sends its text to the number typed there.
 */
public class PhoneSmsTest {
    static Emulator emu;
    static Object screen;
    static File outbox;
    static String pageUrl;
    static final List<String> emulatorMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                emulatorMessages.add(text);
            }
        });
        int httpPort = ProxyPageTest.freePort();
        int wwwPort = ProxyPageTest.freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + httpPort, "--www", "src/test/resources/www",
                "--www-port", "" + wwwPort});
        emu = Emulator.start();
        screen = emu.get("AppResources", "screen");
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
        pageUrl = "http://localhost:" + wwwPort + "/phone.html";
    }

    /** Opens phone.html, moves the focus to the link whose target starts with target, picks it and says yes. */
    static void pickAndConfirm(String target, int pageId) throws Exception {
        final Object view = Emulator.get(screen, "view");
        final Object before = Emulator.get(view, "currentPage");
        Emulator.call(screen, "navigate", pageUrl);
        assertTrue("page shown", Emulator.waitFor(() -> Emulator.get(view, "currentPage") != before
                && shown(view, pageUrl), 20000));
        emu.acceptLicense(pageUrl);
        int down = (Integer) Emulator.call(screen, "getKeyCode", Canvas.DOWN);
        for (int i = 0; i < 10 && !focusedLink(view).startsWith(target); i++) {
            Emulator.call(screen, "keyPressed", down);
        }
        assertTrue(focusedLink(view), focusedLink(view).startsWith(target));
        Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", Canvas.FIRE));
        String confirmation = emu.callStatic("AppResources", "formatTag", pageId).toString();
        assertTrue("confirmation page " + pageId, Emulator.waitFor(() -> shown(view, confirmation), 10000));
        Emulator.call(screen, "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[5], screen);
    }

    static boolean shown(Object view, String url) throws Exception {
        Object page = Emulator.get(view, "currentPage");
        return page != null && url.equals(Emulator.call(page, "getUrl")) && !(Boolean) Emulator.get(screen, "loading");
    }

    static String focusedLink(Object view) throws Exception {
        Object url = Emulator.call(Emulator.get(view, "currentPage"), "getLinkUrl", Emulator.get(view, "leading"));
        return url == null ? "" : url.toString();
    }

    /** The alert with string id shows over the page the link was on. */
    static void assertAlert(int id) throws Exception {
        String text = (String) emu.callStatic("AppResources", "getString", id);
        Object view = Emulator.get(screen, "view");
        assertTrue("alert " + text, Emulator.waitFor(() -> text.equals(Emulator.get(screen, "messageText"))
                && (Boolean) Emulator.get(screen, "dialogShown") && shown(view, pageUrl), 10000));
        Thread.sleep(500);
        assertTrue("alert stays", (Boolean) Emulator.get(screen, "dialogShown"));
    }

    @Test
    public void smsIsSent() throws Exception {
        pickAndConfirm("+49 170 1234567\0\0", 105);
        assertAlert(71);
        assertTrue(Files.readAllLines(outbox.toPath()).contains("+491701234567\tHello from the test page"));
    }

    @Test
    public void callIsHandedToThePhone() throws Exception {
        pickAndConfirm("tel:", 104);
        assertTrue(emulatorMessages.toString(), Emulator.waitFor(() -> emulatorMessages.toString()
                .contains("handle the following URL: tel:+49-30-1234567"), 10000));
    }

    /** Types the number into the field of the recommendation page (88) and sends it with the left soft key. */
    static void recommendTo(String number) throws Exception {
        Object page = LocalPages.shown(emu, "o:X");
        LocalPages.clickField(emu, page, LocalPages.field(page, "tno"));
        Object display = Emulator.get(screen, "display");
        assertTrue("editor", Emulator.waitFor(() -> Emulator.call(display, "getCurrent").getClass().getName()
                .equals("ItemTextBox"), 5000));
        Object box = Emulator.call(display, "getCurrent");
        Emulator.call(box, "setString", number);
        Emulator.call(screen, "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[10], box);
        // OK shows the page again; the box stays current until the emulator has switched.
        assertTrue("page again", Emulator.waitFor(() -> Emulator.call(display, "getCurrent") == screen, 5000));
        LocalPages.command(emu, 8);
    }

    @Test
    public void recommendationIsSentFromItsBookmark() throws Exception {
        Object list = LocalPages.open(emu, (String) emu.callStatic("AppResources", "formatTag", 97));
        assertTrue(LocalPages.links(list), LocalPages.link(list, "o:X") >= 0);
        LocalPages.click(emu, LocalPages.link(list, "o:X"));
        recommendTo("12");
        recommendTo("0170 9876543");
        String text = (String) emu.callStatic("AppResources", "getString", 103);
        assertTrue("sent", Emulator.waitFor(() -> Files.readAllLines(outbox.toPath()).contains("01709876543\t" + text), 10000));
        assertTrue(Emulator.waitFor(() -> emu.callStatic("AppResources", "getString", 71).equals(
                Emulator.get(screen, "messageText")) && (Boolean) Emulator.get(screen, "dialogShown"), 10000));
        assertTrue("two digits send nothing", Files.readAllLines(outbox.toPath()).stream().noneMatch(l -> l.startsWith("12\t")));
    }

    /** The recommendation page decodes the number from its address: a '%' that starts no escape stays. */
    @Test
    public void strayPercentInTheNumberIsKept() throws Exception {
        assertEquals("0170%", emu.callStatic("AppResources", "convertUrlEncoding", "0170%", true, false));
        assertEquals("0170%4G1", emu.callStatic("AppResources", "convertUrlEncoding", "0170%4G1", true, false));
        assertEquals("0170 1", emu.callStatic("AppResources", "convertUrlEncoding", "0170%201", true, false));
    }

    @Test
    public void smsWithoutRecipientGivesTheFailureText() throws Exception {
        pickAndConfirm("\0\0Nobody", 105);
        assertAlert(92);
        assertFalse(new String(Files.readAllBytes(outbox.toPath()), "UTF-8").contains("Nobody"));
    }
}
