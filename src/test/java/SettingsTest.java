import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Settings: every option of the settings page is changed and saved; the program then works with
 * the new values (German texts, large fonts, pages without images and without history entries)
 * and still has them after an exit and a new start, with the traffic counters.
 */
public class SettingsTest {
    private static final String[] FIELDS = {"loadImages", "highQuality", "landscape", "autoUpdate", "fontSize",
        "autoFontSize", "currentLanguage", "fitToWidthOff", "historyEnabled", "timeZoneHours", "timeZoneMinutes"};

    @Test
    public void optionsApplyAndSurviveRestart() throws Exception {
        final Emulator first = LocalPages.start();
        Emulator emu = first;
        Object page = LocalPages.open(emu, LocalPages.local(emu, 73));
        check(page, "I", false);
        check(page, "H", true);
        check(page, "l", true);
        check(page, "A", true);
        choose(page, "F", "16");
        choose(page, "L", "de");
        check(page, "a", false);
        check(page, "2", false);
        Object zone = LocalPages.field(page, "Z");
        boolean[] picked = (boolean[]) Emulator.get(zone, "selected");
        int now = 0;
        while (!picked[now]) {
            now++;
        }
        choose(page, "Z", String.valueOf((now + 6) % 48));
        LocalPages.command(emu, 7);
        assertTrue("saved", Emulator.waitFor(() -> "de".equals(first.get("AppResources", "currentLanguage")), 5000));
        Object[] before = values(emu);
        assertEquals(Boolean.FALSE, before[0]);
        assertEquals(16, before[4]);

        // The program uses them: German texts, large fonts, no images and no history entries.
        assertEquals("Einstellungen", emu.callStatic("AppResources", "getString", 9));
        assertEquals(16, Emulator.call(emu.get("BrowserScreen", "menuFont"), "getSize"));
        Vector<?> history = (Vector<?>) emu.get("AppResources", "history");
        int visited = history.size();
        Object home = LocalPages.open(emu, LocalPages.www("index.html"));
        assertEquals("no images", 0, Emulator.get(home, "imageCount"));
        assertEquals(visited, history.size());
        // The traffic counters of the about page are kept as well.
        long received = (Long) emu.get("AppResources", "bytesReceived");
        assertTrue(received > 0);

        emu = LocalPages.restart(emu);
        assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(values(emu)));
        assertEquals(received, emu.get("AppResources", "bytesReceived"));
        assertEquals("Einstellungen", emu.callStatic("AppResources", "getString", 9));
        page = LocalPages.open(emu, LocalPages.local(emu, 73));
        assertFalse((Boolean) Emulator.get(LocalPages.field(page, "I"), "highlighted"));
        assertTrue((Boolean) Emulator.get(LocalPages.field(page, "l"), "highlighted"));
    }

    /**
     * The settings record of a run with encryption on (stores/s.rs), read at a start with it off:
     * the reader runs past its end, and the program still starts.
     */
    @Test(timeout = 20000)
    public void recordOfAnEncryptedRunLetsTheNextStartThrough() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("stores").toFile();
        java.io.File suite = new java.io.File(home, ".microemulator/suite-null");
        suite.mkdirs();
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/test/resources/stores/s.rs"),
                new java.io.File(suite, "s.rs").toPath());
        Emulator emu = Emulator.startWithStores(home);
        LocalPages.shown(emu, (String) emu.get("AppResources", "startPageUrl"));
    }

    private static void check(Object page, String name, boolean on) throws Exception {
        LocalPages.set(LocalPages.field(page, name), "highlighted", on);
    }

    /** Selects the option of that value in the select field. */
    private static void choose(Object page, String name, String value) throws Exception {
        Object select = LocalPages.field(page, name);
        String[] values = (String[]) Emulator.get(select, "values");
        boolean[] selected = (boolean[]) Emulator.get(select, "selected");
        boolean found = false;
        for (int i = 0; i < (Integer) Emulator.get(select, "itemCount"); i++) {
            selected[i] = values[i].equals(value);
            found |= selected[i];
        }
        assertTrue(name + "=" + value, found);
    }

    private static Object[] values(Emulator emu) throws Exception {
        Object[] values = new Object[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = emu.get("AppResources", FIELDS[i]);
        }
        return values;
    }
}
