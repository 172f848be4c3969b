import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local pages around the remote ones, from the program's start with the proxy stand-in:
 * about with the traffic counters and their reset, help, registration info, the shortcut list,
 * page info, the message pages, the language switch of the settings page and the memory handling.
 */
public class InfoPagesTest {
    static int httpPort;
    static int wwwPort;
    static Emulator emu;
    static Object screen;
    static Object view;

    @BeforeClass
    public static void startServers() throws Exception {
        start();
    }

    /** Starts the proxy stand-in (with further options) and its web server, then the program. */
    static void start(String... proxyOptions) throws Exception {
        httpPort = ProxyPageTest.freePort();
        wwwPort = ProxyPageTest.freePort();
        List<String> args = new ArrayList<>(Arrays.asList("--http", "" + httpPort,
                "--www", "src/test/resources/www", "--www-port", "" + wwwPort));
        args.addAll(Arrays.asList(proxyOptions));
        proxy.ProxyServer.main(args.toArray(new String[0]));
        emu = Emulator.start();
        screen = emu.get("AppResources", "screen");
        view = Emulator.get(screen, "view");
        ProxyPageTest.emu = emu;
        ProxyPageTest.screen = screen;
    }

    static Object open(String file) throws Exception {
        return ProxyPageTest.open("http://proxy.example:" + httpPort + "/", "http://localhost:" + wwwPort + "/" + file);
    }

    static String url(int pageId) throws Exception {
        return (String) emu.callStatic("AppResources", "formatTag", pageId);
    }

    /** Waits until the panel shows the local page and returns its text. */
    static String shown(Object panel, int pageId) throws Exception {
        return shown(panel, url(pageId));
    }

    /** Waits until the panel shows the page of that address and returns its text. */
    static String shown(final Object panel, final String url) throws Exception {
        boolean shown = Emulator.waitFor(() -> {
            Object page = Emulator.get(panel, "currentPage");
            return page != null && url.equals(Emulator.call(page, "getUrl"))
                    && (Integer) Emulator.get(page, "stage") == 8 && !(Boolean) Emulator.get(screen, "loading");
        }, 10000);
        Object page = Emulator.get(panel, "currentPage");
        assertTrue(url + " shown, not " + (page == null ? null : Emulator.call(page, "getUrl"))
                + ", popup " + Emulator.get(screen, "owner"), shown);
        return text(page);
    }

    static void command(int index) throws Exception {
        Object command = ((Object[]) emu.get("BrowserScreen", "commands"))[index];
        Emulator.call(screen, "commandAction", command, screen);
    }

    /** True when the page text shows each of the texts (lines wrap anywhere, so spaces do not count). */
    static boolean shows(String pageText, String... texts) {
        for (String text : texts) {
            if (!pageText.replaceAll("\\s", "").contains(text.replaceAll("\\s", ""))) {
                return false;
            }
        }
        return true;
    }

    /** The registration info (pages 75 and 80): its three lines in order, and no SMS text among them. */
    static void registrationInfo(String pageText) throws Exception {
        assertTrue(pageText, shows(pageText, s(68) + s(69) + s(55) + s(66).replace("%s", "")));
        assertFalse(pageText, pageText.contains("SMS"));
    }

    /** The UI text of that id in the language now loaded. */
    static String s(int id) throws Exception {
        return (String) emu.callStatic("AppResources", "getString", id);
    }

    static void key(int code) throws Exception {
        Emulator.call(screen, "keyPressed", code);
    }

    @Test
    public void aboutCountsTheTrafficAndResetsIt() throws Exception {
        open("index.html");
        Emulator.call(screen, "navigate", url(89));
        String about = shown(view, 89);
        assertTrue(about, shows(about, "v. 3.1, 9021, 20070831"));
        assertTrue((Long) emu.get("AppResources", "bytesReceived") > 0
                && (Long) emu.get("AppResources", "bytesSent") > 0);
        assertTrue(about, shows(about, s(98), s(99)));
        assertFalse(about, shows(about, s(98) + "0 B") || shows(about, s(99) + "0 B"));
        assertEquals(url(108), ProxyPageTest.follow(view, url(108)));
        String reset = shown(view, 108);
        assertTrue(reset, shows(reset, s(98) + "0 B", s(99) + "0 B"));
        // The license link: the proxy answers it with the license terms.
        ProxyPageTest.follow(view, "server:license");
        assertTrue(shows(shown(view, "server:license"), "License terms"));
    }

    @Test
    public void helpRegistrationInfoAndShortcutList() throws Exception {
        open("second.html");
        Emulator.call(screen, "navigate", url(74));
        String help = shown(view, 74);
        assertTrue(help, shows(help, s(61), s(30), s(2)));
        ProxyPageTest.follow(view, url(75));
        String registration = shown(view, 75);
        registrationInfo(registration);
        command(4);
        shown(view, 74);
        ProxyPageTest.follow(view, url(76));
        String shortcuts = shown(view, 76);
        assertTrue(shortcuts, shows(shortcuts, "#, 6: " + s(48), "*, *: " + s(59)));
        command(4);
        shown(view, 74);
        command(4);
        shown(view, "http://localhost:" + wwwPort + "/second.html");
        // '#' held on a page: the short list pops up, and '6' opens the page info.
        key('#');
        Object dialogView = Emulator.get(screen, "dialogView");
        String list = shown(dialogView, 76);
        assertTrue(list, shows(list, "6 " + s(48)));
        // The labels stand out from the ground of the list: the colour that most of its picture
        // has (the first of the reading) is not theirs, and they are drawn.
        Object page = Emulator.get(dialogView, "currentPage");
        int labelColour = ((int[]) Emulator.get(page, "fontSizes"))[9 + (Integer) Emulator.get(page, "fontOffset")];
        FormTest.settled("ground and label pixels", () -> groundAndPixels(dialogView, labelColour),
                reading -> reading.get(0) != labelColour && reading.get(1) > 0);
        key('6');
        String info = shown(view, 77);
        assertTrue(info, shows(info, s(82) + ": http://localhost:" + wwwPort + "/second.html"));
        assertTrue(info, shows(info, s(87) + ": Second Page"));
    }

    /** The colour that most pixels of the panel have, and the number of pixels in colour. */
    static List<Integer> groundAndPixels(Object panel, int colour) throws Exception {
        BufferedImage image = FormTest.screenPicture();
        int left = (Integer) Emulator.get(panel, "leftPadding");
        int top = (Integer) Emulator.get(panel, "dragStart");
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = top; y < top + (Integer) Emulator.get(panel, "columnWidth"); y++) {
            for (int x = left; x < left + (Integer) Emulator.get(panel, "colCount"); x++) {
                counts.merge(image.getRGB(x, y) & 0xffffff, 1, Integer::sum);
            }
        }
        int ground = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        return Arrays.asList(ground, counts.getOrDefault(colour, 0));
    }

    /** Settings page, its "Screen layout..." link (menu 121), then the menu entry that opens page id. */
    static void chooseLayout(int id) throws Exception {
        Emulator.call(screen, "navigate", url(73));
        shown(view, 73);
        ProxyPageTest.follow(view, "sk:select");
        shown(Emulator.get(screen, "menuPanel"), 121);
        ProxyPageTest.follow(Emulator.get(screen, "menuPanel"), url(id));
    }

    @Test
    public void messagePages() throws Exception {
        open("index.html");
        Object dialogView = Emulator.get(screen, "dialogView");
        // 70: a message over the page; Back closes it.
        Emulator.call(screen, "showMessage", "Hello");
        assertTrue(shows(shown(dialogView, 70), "Hello"));
        command(4);
        assertNull(Emulator.get(screen, "owner"));
        // 106 and 116 (links of server pages): the message and Yes/No.
        Emulator.call(screen, "navigate", url(106));
        assertTrue(shows(shown(view, 106), s(28)));
        Emulator.call(screen, "navigate", url(116));
        assertTrue(shows(shown(view, 116), s(161)));
        command(6);
        shown(view, 106);
        // 51-54: a screen layout from menu 121 is tried at once; No goes back to the one before,
        // Yes keeps it.
        chooseLayout(48);
        assertTrue(shows(shown(view, 52), s(157)));
        command(5);
        assertEquals(1, emu.get("BrowserScreen", "displayMode"));
        assertFalse((Boolean) Emulator.get(screen, "titleShown"));
        // Back to the standard layout (page 51).
        chooseLayout(122);
        assertTrue(shows(shown(view, 51), s(57)));
        command(5);
        assertEquals(0, emu.get("BrowserScreen", "displayMode"));
    }

    @Test
    public void languageSwitchReloadsTheStrings() throws Exception {
        // Switches to the language of the resource files other than the one the phone's locale chose.
        List<String> languages = Arrays.asList((String[]) emu.get("AppResources", "languageList"));
        assertTrue(languages.toString(), languages.size() > 1);
        String other = languages.get(languages.get(0).equals(emu.get("AppResources", "currentLanguage")) ? 1 : 0);
        Emulator.call(screen, "navigate", url(73));
        shown(view, 73);
        // The language select: focus it, pick the language on the option page, save.
        Object page = Emulator.get(view, "currentPage");
        Object select = null;
        for (Object item : (Object[]) Emulator.get(page, "pageItems")) {
            if (item != null && "L".equals(Emulator.get(item, "name"))) {
                select = item;
            }
        }
        assertNotNull(select);
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        ProxyPageTest.select(view, starts[(Integer) Emulator.get(select, "selectedIndex")]);
        shown(view, 118);
        ProxyPageTest.follow(view, "fcb://" + Emulator.get(select, "index") + "/" + languages.indexOf(other));
        assertTrue(Emulator.waitFor(
                () -> url(73).equals(Emulator.call(Emulator.get(view, "currentPage"), "getUrl")), 5000));
        command(7);
        final String help = source(other, 36);
        assertTrue("strings reloaded", Emulator.waitFor(() -> help.equals(s(36)), 10000));
        assertEquals(other, emu.get("AppResources", "currentLanguage"));
        assertEquals(other, emu.get("AppResources", "currentLocale"));
        assertEquals(source(other, 171),
                ((Command) ((Object[]) emu.get("BrowserScreen", "commands"))[17]).getLabel());
        Emulator.call(screen, "navigate", url(73));
        assertTrue(shows(shown(view, 73), source(other, 144)));
        assertEquals(source(other, 9), Emulator.call(Emulator.get(view, "currentPage"), "getPageTitle", false));
    }

    /** Text id of the readable strings file of that language (src/build/resources). */
    static String source(String language, int id) throws Exception {
        for (String line : Files.readAllLines(Paths.get("src/build/resources/strings-" + language + ".txt"),
                StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length > 1 && fields[0].equals(String.valueOf(id))) {
                return fields[1];
            }
        }
        throw new AssertionError("no text " + id + " for " + language);
    }

    @Test
    public void memoryIsFreedWhenShort() throws Exception {
        // The start-up probe measured the heap in 8 KB blocks, up to bufferSize + 1 of them.
        assertEquals(4 + 8192L * (1 + (Integer) emu.get("AppResources", "bufferSize")),
                emu.get("AppResources", "freeMemory"));
        open("index.html");
        open("second.html");
        open("form.html");
        Object page = open("twelve.html");
        Vector<?> left = (Vector<?>) Emulator.get(screen, "pageCache");
        assertEquals(3, left.size());
        paint();
        Image[] images = (Image[]) Emulator.get(page, "images");
        assertEquals(12, images.length);
        // Short of memory while decoding images: half of the page's images are dropped. Trimmed and
        // counted on the emulator's event thread, where it paints, so no paint decodes one again first.
        final Object trimmed = page;
        int kept = emu.serially(() -> {
            Emulator.call(trimmed, "trimCache");
            int count = 0;
            for (Image image : (Image[]) Emulator.get(trimmed, "images")) {
                count += image != null ? 1 : 0;
            }
            return count;
        });
        assertEquals(6, kept);
        // A page that needs more than the heap has: the pages left go first, then the decoded
        // images; the page stays and decodes its images again when it is drawn anew.
        Object decoded = Emulator.get(page, "images");
        Emulator.call(page, "ensureMemory", Integer.MAX_VALUE);
        assertEquals(0, left.size());
        assertNotSame(decoded, Emulator.get(page, "images"));
        assertTrue("decoded again", decodedWhenDrawn(page));
        open("second.html");
        page = open("index.html");
        assertEquals(2, left.size());
        // Out of memory in a layout (loadPage's retries): level 1 drops all decoded images, level 2
        // also the pages left.
        assertTrue(decodedWhenDrawn(page));
        decoded = Emulator.get(page, "images");
        Emulator.call(screen, "purgeCaches", 1);
        assertEquals(2, left.size());
        assertNotSame(decoded, Emulator.get(page, "images"));
        Emulator.call(screen, "purgeCaches", 2);
        assertEquals(0, left.size());
    }

    /** Draws the screen anew (the emulator may paint it too) until the page's first image is decoded. */
    static boolean decodedWhenDrawn(final Object page) throws Exception {
        return Emulator.waitFor(() -> {
            Emulator.call(screen, "redraw");
            paint();
            return ((Image[]) Emulator.get(page, "images"))[0] != null;
        }, 5000);
    }

    static void paint() throws Exception {
        Image image = Image.createImage((Integer) Emulator.call(screen, "getWidth"),
                (Integer) Emulator.call(screen, "getHeight"));
        Emulator.call(screen, "paint", image.getGraphics());
    }

    /** The texts of a laid-out page, its lines joined as they are (they wrap inside words), links as [address]. */
    static String text(Object page) throws Exception {
        byte[] data = (byte[]) Emulator.get(page, "pageData");
        int[] offsets = (int[]) Emulator.get(page, "dataOffsets");
        int lines = (Integer) Emulator.get(page, "currentLine");
        StringBuilder text = new StringBuilder();
        if (data == null || offsets == null) {
            return "";
        }
        // The token layout that AppResources.drawTokens walks.
        for (int line = 0; line < lines; line++) {
            for (int pos = offsets[line]; pos < offsets[line + 1];) {
                char token = (char) data[pos++];
                switch (token) {
                    case '%': case 'U': case 'c': case 'i': case 'p': case 'r': case 's': case 'u': case 'x':
                    case 'h': case 'y': case 'z':
                        pos += 2;
                        break;
                    case 'Y':
                        pos += 1;
                        break;
                    case 'D': case 'R':
                        pos += 4;
                        break;
                    case 'F':
                        pos += 3 + u16(data, pos);
                        break;
                    case 'I': case 'K':
                        pos += 7;
                        if (token == 'I') {
                            pos += 2 + u16(data, pos);
                            pos += 4 + (u16(data, pos) << 16 | u16(data, pos + 2));
                        }
                        break;
                    case 'J':
                        pos += 4;
                        break;
                    case 'L': case 'P': case 'W': case 'Z': case '^': case 'm':
                        text.append('[').append(new String(data, pos + 2, u16(data, pos), "UTF-8")).append(']');
                        pos += 2 + u16(data, pos);
                        break;
                    case 'T':
                        text.append(new String(data, pos + 4, u16(data, pos + 2), "UTF-8"));
                        pos += 4 + u16(data, pos + 2);
                        break;
                    default:
                        break;
                }
            }
        }
        return text.toString();
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
    }
}
