/*
 * Starts two proxy servers in this JVM, then starts the program with encryption switched on in its
 * JAD. One server serves the test site and writes its key to a temporary file; the other runs with
 * --tamper-answers. The key system property is set from that file before the program starts. Each
 * network test points defaultProxyUrl at one of the two servers before it navigates. Standard
 * error is collected in proxyLog for the round trip's check, and a third test compares the key
 * exchange's remainder with BigInteger.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Operette-Encryption: yes — an encrypted round trip, and an answer the client must refuse. */
public class EncryptionTest {
    static final ByteArrayOutputStream proxyLog = new ByteArrayOutputStream();
    static int goodPort;
    static int tamperPort;
    static int wwwPort;
    static Emulator emu;
    static Object screen;

    @BeforeClass
    public static void start() throws Exception {
        // Redirected before the servers start, so their log lines land in proxyLog; the true
        // argument makes the stream flush on each write.
        System.setErr(new PrintStream(proxyLog, true));
        File key = File.createTempFile("key", ".hex");
        goodPort = ProxyPageTest.freePort();
        tamperPort = ProxyPageTest.freePort();
        wwwPort = ProxyPageTest.freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + goodPort, "--www", "src/test/resources/www",
                "--www-port", "" + wwwPort, "--key-out", key.getPath()});
        proxy.ProxyServer.main(new String[] {"--http", "" + tamperPort, "--tamper-answers"});
        // Set before Emulator.start, so it is in place when the program runs; trim drops any line
        // end in the key file.
        System.setProperty("key", new String(Files.readAllBytes(key.toPath()), "US-ASCII").trim());
        emu = Emulator.start("Operette-Encryption: yes");
        screen = emu.get("AppResources", "screen");
    }

    @Test
    public void encryptedRoundTrip() throws Exception {
        final String url = "http://localhost:" + wwwPort + "/second.html";
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + goodPort + "/");
        Emulator.call(screen, "navigate", url);
        final Object view = Emulator.get(screen, "view");
        assertTrue("page shown", Emulator.waitFor(() -> {
            Object page = Emulator.get(view, "currentPage");
            return page != null && url.equals(Emulator.call(page, "getUrl"))
                    && !(Boolean) Emulator.get(screen, "loading");
        }, 20000));
        emu.acceptLicense(url);
        assertEquals("Second Page", Emulator.call(Emulator.get(view, "currentPage"), "getPageTitle", false));
        // The whole log is the failure message, so a miss shows what the servers wrote.
        assertTrue(proxyLog.toString(), proxyLog.toString().contains("http/encrypted(c=0)"));
    }

    /**
     * The remainder of the key exchange's arithmetic, by a modulus whose first word is zero and
     * whose top word is shifted by bits that are no whole word.
     */
    @Test
    public void remainderByAModulusWithALeadingZeroWord() throws Exception {
        // Trace: the modulus has 96 bits, so words(modulus, 4) has zero in word 0 and 0x12345678,
        // whose top three bits are zero, in word 1; the 192-bit value fills six of its eight
        // words.
        BigInteger modulus = new BigInteger("123456789abcdef011223344", 16);
        BigInteger value = new BigInteger("fedcba98765432100123456789abcdef0f1e2d3c4b5a6978", 16);
        int[] words = words(value, 8);
        // reduceModulo changes words in place, so the same array, read back as a positive number,
        // is compared with value.mod(modulus).
        emu.callStatic("AppResources", "reduceModulo", words, words(modulus, 4));
        assertEquals(value.mod(modulus), new BigInteger(1, (byte[]) emu.callStatic("AppResources", "intsToBytes", words)));
    }

    /** The number as count 32-bit words, most significant first. */
    private static int[] words(BigInteger number, int count) {
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            words[count - 1 - i] = number.shiftRight(32 * i).intValue();
        }
        return words;
    }

    @Test
    public void refusedAnswerShowsTheSecurityError() throws Exception {
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + tamperPort + "/");
        Emulator.call(screen, "navigate", "http://localhost:" + wwwPort + "/form.html");
        final String expected = (String) emu.callStatic("AppResources", "getString", 143);
        assertTrue("error 143 shown", Emulator.waitFor(
                () -> expected.equals(Emulator.get(screen, "messageText")), 20000));
    }
}
