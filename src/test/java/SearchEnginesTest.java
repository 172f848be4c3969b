import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Search engines: the default engine is chosen with the start page's chooser, stays chosen after
 * an exit and a new start, and a search from the start page loads the engine's address with the
 * words through the proxy stand-in.
 */
public class SearchEnginesTest {
    @Test
    public void chooseDefaultAndSearchAfterRestart() throws Exception {
        Emulator emu = LocalPages.start();
        // An engine list as the server sends it (tags g and #): in searchEngines and store "se".
        Vector<Object[]> engines = new Vector<>();
        engines.addElement(new Object[] {LocalPages.www("echo?q=%s"), "Echo", new byte[0], (byte) 0});
        engines.addElement(new Object[] {LocalPages.www("echo-two?words=%s"), "Echo Two", new byte[0], (byte) 0});
        emu.type("AppResources").getField("searchEngines").set(null, engines);
        emu.callStatic("PageRequest", "saveRecords", "se", engines);
        String start = (String) emu.get("AppResources", "startPageUrl");
        Object page = LocalPages.open(emu, start);

        // The chooser next to the engine field opens the engine list; the second one is picked.
        LocalPages.clickField(emu, page, LocalPages.field(page, '%', "search:///"));
        Object list = LocalPages.shown(emu, LocalPages.local(emu, 114));
        LocalPages.click(emu, LocalPages.link(list, "setsrh:///1"));
        LocalPages.shown(emu, start);
        assertEquals(1, emu.get("AppResources", "selectedIndex"));

        emu = LocalPages.restart(emu);
        assertEquals(1, emu.get("AppResources", "selectedIndex"));
        final Object screen = LocalPages.screen(emu);
        page = Emulator.get(Emulator.get(screen, "view"), "currentPage");
        Object field = LocalPages.field(page, 'x', "search:///1");
        assertNotNull("engine field", field);
        assertEquals("Echo Two", Emulator.get(field, "label"));

        // The words typed into the field go to the engine's address.
        LocalPages.clickField(emu, page, field);
        final Object display = Emulator.get(screen, "display");
        assertTrue("text box", Emulator.waitFor(() -> {
            Object current = Emulator.call(display, "getCurrent");
            return current != null && current.getClass().getName().equals("ItemTextBox");
        }, 5000));
        Object box = Emulator.call(display, "getCurrent");
        Emulator.call(box, "setString", "phone browser");
        Object[] commands = (Object[]) emu.get("BrowserScreen", "commands");
        Emulator.call(screen, "commandAction", commands[10], box);
        Object result = LocalPages.shown(emu, LocalPages.www("echo-two?words=phone%20browser"));
        assertEquals("Echo", Emulator.call(result, "getPageTitle", false));
    }
}
