/*
 * Part of the proxy stand-in (see ProxyServer): the server theme and logo that the stand-in hands
 * to a client (ProxyServer --brand DIR). DIR holds
 *   theme.txt       "name NAME", "version N" (0-255) and the colours, one "INDEX RRGGBB" line each,
 *                   indices 0, 1, 2, ... in order; '#' starts a comment
 *   logo-large.png  start-page logo for large fonts
 *   logo-small.png  start-page logo for the other fonts
 * A page answers the request with both when the request's logo keys ask for them: 'H' "1" (the
 * client shows its built-in logo) or a logo name 'G' other than NAME. The client stores them in its
 * record store and afterwards names NAME without 'H', so they come once.
 *   'n' 110  UTF name, u8 version, u16 n, n bytes: the colours as big-endian 32-bit RGB words,
 *            which replace the client's colours in order (PageRequest.readTheme)
 *   'w' 119  UTF name, u8 version, u16 n, n bytes of the large logo, u16 m, m bytes of the small
 *            logo (PageRequest.readLogo)
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

final class Brand {
    final String name;
    private final byte[] tags;

    private Brand(String name, byte[] tags) {
        this.name = name;
        this.tags = tags;
    }

    /** Reads DIR/theme.txt and the two logo images. */
    static Brand load(File dir) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "theme.txt").toPath(), StandardCharsets.UTF_8);
        String name = null;
        int version = -1;
        ByteArrayOutputStream colours = new ByteArrayOutputStream();
        DataOutputStream colourOut = new DataOutputStream(colours);
        int next = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int hash = line.indexOf('#');
            String[] words = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            String where = "theme.txt line " + (i + 1);
            if (words.length != 2) {
                throw new IOException(where + ": two words expected");
            }
            if (words[0].equals("name")) {
                name = words[1];
            } else if (words[0].equals("version")) {
                version = Integer.parseInt(words[1]);
            } else if (words[0].equals(String.valueOf(next)) && words[1].matches("[0-9A-Fa-f]{6}")) {
                colourOut.writeInt(Integer.parseInt(words[1], 16));
                next++;
            } else {
                throw new IOException(where + ": colour " + next + " as RRGGBB expected");
            }
        }
        if (name == null || version < 0 || version > 255 || next == 0) {
            throw new IOException("theme.txt needs a name, a version (0-255) and colours");
        }
        byte[] large = logo(new File(dir, "logo-large.png"));
        byte[] small = logo(new File(dir, "logo-small.png"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write('n');
        out.writeUTF(name);
        out.write(version);
        out.writeShort(colours.size());
        colours.writeTo(out);
        out.write('w');
        out.writeUTF(name);
        out.write(version);
        out.writeShort(large.length);
        out.write(large);
        out.writeShort(small.length);
        out.write(small);
        return new Brand(name, bytes.toByteArray());
    }

    private static byte[] logo(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (PageTranscoder.imageSize(data) == null || data.length > 65535) {
            throw new IOException(file + ": a PNG, GIF or JPEG image of at most 65535 bytes expected");
        }
        return data;
    }

    /** Whether a request with logo name logoName ('G') and defaultLogo ('H') asks for theme and logo. */
    boolean wanted(String logoName, String defaultLogo) {
        return "1".equals(defaultLogo) || !name.equals(logoName);
    }

    /** The 'n' and 'w' tags. */
    byte[] tags() {
        return tags.clone();
    }
}
