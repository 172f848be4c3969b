import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's own addresses, which the proxy stand-in answers (ServerPages), from the program's
 * start: the start page's News, its search field, "More search engines" on the engine list, and
 * "Show images" on the page info.
 */
public class ServerAddressesTest {
    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        // ProxyPageTest.freePort records every port it hands out in this JVM, so this site port
        // cannot clash with ports taken by other test classes in the same run.
        int sitePort = ProxyPageTest.freePort();
        String site = "http://localhost:" + sitePort + "/";
        // The stand-in's engine list (stubs/engines), its addresses pointed at this run's test site.
        File engines = Files.createTempDirectory("engines").toFile();
        for (File file : new File("stubs/engines").listFiles()) {
            // ISO-8859-1 maps each byte to one char and back, so bytes outside ASCII pass through
            // the rewrite unchanged.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            Files.write(new File(engines, file.getName()).toPath(),
                    text.replaceAll("http://[a-z.]+/", site).getBytes(StandardCharsets.ISO_8859_1));
        }
        // The feed named start points at news.html on the test site; the News link of the start
        // page, prefixed "feed:start//", leads to it.
        emu = LocalPages.start(sitePort, "--engines", engines.getPath(), "--feed", "start=" + site + "news.html");
        // The license comes first, whichever address asks.
        LocalPages.open(emu, site + "index.html");
    }

    static Object startPage() throws Exception {
        // startPageUrl is read again on every call because emu may have been replaced by a
        // restart.
        return LocalPages.open(emu, (String) emu.get("AppResources", "startPageUrl"));
    }

    static String text(Object page) throws Exception {
        return InfoPagesTest.text(page);
    }

    /** Types the words into the start page's search field of that action and presses OK. */
    static Object search(String action, String words) throws Exception {
        Object page = startPage();
        LocalPages.clickField(emu, page, LocalPages.field(page, 'x', action));
        Object display = Emulator.get(LocalPages.screen(emu), "display");
        assertTrue("text box", Emulator.waitFor(
                () -> Emulator.call(display, "getCurrent").getClass().getName().equals("ItemTextBox"), 5000));
        Object box = Emulator.call(display, "getCurrent");
        Emulator.call(box, "setString", words);
        // Index 10 of BrowserScreen.commands serves as the OK press on the text box, as in
        // SearchEnginesTest.
        Emulator.call(LocalPages.screen(emu), "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[10], box);
        return LocalPages.shown(emu, action);
    }

    @Test
    public void newsShowsTheNewsPageAndItsLinksOpen() throws Exception {
        Object start = startPage();
        // The link is found by its prefix alone; its full address is read before the click so that
        // shown can wait for exactly that address.
        int news = LocalPages.link(start, "feed:start//");
        String address = (String) Emulator.call(start, "getLinkUrl", news);
        LocalPages.click(emu, news);
        Object page = LocalPages.shown(emu, address);
        assertTrue(text(page), InfoPagesTest.shows(text(page), "News of the test site", "Photos of the week"));
        LocalPages.click(emu, LocalPages.link(page, LocalPages.www("second.html")));
        LocalPages.shown(emu, LocalPages.www("second.html"));
    }

    @Test
    public void searchFieldFindsThePagesThatHoldAllTheWords() throws Exception {
        Object result = search("search:///-1", "home logo");
        // The exact string pins both the order and the set: images.html, then index.html, each
        // followed by one space, and no other page.
        assertEquals(LocalPages.www("images.html") + " " + LocalPages.www("index.html") + " ",
                LocalPages.links(result));
        result = search("search:///-1", "zebra");
        assertTrue(text(result), InfoPagesTest.shows(text(result), "No page holds zebra."));
    }

    @Test
    public void moreSearchEnginesTakesTheServersList() throws Exception {
        Object start = startPage();
        LocalPages.clickField(emu, start, LocalPages.field(start, '%', "search:///"));
        Object list = LocalPages.shown(emu, LocalPages.local(emu, 114));
        LocalPages.click(emu, LocalPages.link(list, "se:"));
        Object engines = LocalPages.shown(emu, "se:");
        assertTrue(text(engines), InfoPagesTest.shows(text(engines), "Site search", "Example search"));
        // Command 4 goes back to the engine list, which must already list both engines of the
        // server's list.
        LocalPages.command(emu, 4);
        list = LocalPages.shown(emu, LocalPages.local(emu, 114));
        assertTrue(text(list), InfoPagesTest.shows(text(list), "Site search", "Example search"));
        // Kept in the record store: after a new start the engine list lists them.
        emu = LocalPages.restart(emu);
        start = startPage();
        LocalPages.clickField(emu, start, LocalPages.field(start, '%', "search:///"));
        list = LocalPages.shown(emu, LocalPages.local(emu, 114));
        assertTrue(text(list), InfoPagesTest.shows(text(list), "Site search", "Example search"));
        assertEquals(2, ((Vector<?>) emu.get("AppResources", "searchEngines")).size());
    }

    @Test
    public void showImagesShowsThePagesImages() throws Exception {
        String images = LocalPages.www("images.html");
        LocalPages.open(emu, images);
        // Local page 77 is opened right after images.html, so the page info describes that page.
        Object info = LocalPages.open(emu, LocalPages.local(emu, 77));
        LocalPages.click(emu, LocalPages.link(info, "<imgs>"));
        Object page = LocalPages.shown(emu, "<imgs>" + images);
        assertTrue(text(page), InfoPagesTest.shows(text(page), "Red photo", "logo", "gone"));
        // The text must name all three entries, yet only 2 images are counted.
        assertEquals(2, Emulator.get(page, "imageCount"));
        // Back on the page info: it is still the one of images.html.
        LocalPages.command(emu, 4);
        info = LocalPages.shown(emu, LocalPages.local(emu, 77));
        // String 82 is the label that the page info puts before the address, joined as "label:
        // address".
        String address = (String) emu.callStatic("AppResources", "getString", 82);
        assertTrue(text(info), InfoPagesTest.shows(text(info), address + ": " + images));
    }
}
