/*
 * Build-time generator for the sectioned resource files the program reads through
 * AppResources.openResource/loadResourceBytes ("/t" and "/v-<language>"). It reads the readable
 * sources in src/build/resources (layout.txt names every section and where its data comes from)
 * and writes the binary files into the class output directory.
 *
 *   java src/build/MakeResources.java <srcdir> <outdir>
 *   java src/build/MakeResources.java --measure-glyphs <srcdir>   (rewrites glyphs.txt from the font)
 *
 * File layout (AppResources.readSectionLength): a table of big-endian shorts, one per section plus
 * one closing entry, then the section data back to back. Entry i holds start(i) - (2 * i + 4), the
 * distance from the end of entries i and i + 1 to the start of section i.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeResources {

    // Glyph images: rows of 11 pixels (AppResources.drawGlyph), at most 15 rows (glyph row cache),
    // and x offsets kept in a signed byte, so the image is at most 127 pixels wide.
    static final int GLYPH_COUNT = 353;
    static final int ROW_HEIGHT = 11;
    static final int MAX_ROWS = 15;
    static final int FONT_IMAGE_WIDTH = 127;

    // The loadConfig order of section 64: six strings, then seven booleans.
    static final String[] CONFIG_STRINGS = {"identifier", "name", "vendor", "contact", "description", "start"};
    static final String[] CONFIG_FLAGS = {"autoDownload", "debug", "unused", "pinned", "fontCache", "fullScreen", "reconnect"};

    static File srcDir;
    static Map<String, String> fontSettings;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length == 2 && args[0].equals("--measure-glyphs")) {
            srcDir = new File(args[1]);
            measureGlyphs();
            return;
        }
        if (args.length != 2) {
            System.err.println("usage: java MakeResources.java <srcdir> <outdir>");
            System.exit(2);
        }
        srcDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();

        // file name -> (section -> data)
        Map<String, TreeMap<Integer, byte[]>> files = new LinkedHashMap<>();
        for (String line : readLines("layout.txt")) {
            String[] f = line.replaceAll("\\s+#.*$", "").trim().split("\\s+");
            String where = "layout.txt, line \"" + line.trim() + "\"";
            if (f.length < 3) {
                throw new IOException(where + ": expected <file> <index> <kind> [source]");
            }
            String file = f[0];
            int index = Integer.parseInt(f[1]);
            boolean languageFile = file.startsWith("v-");
            if (languageFile != ((index & 0x40) != 0)) {
                throw new IOException(where + ": index " + index + " does not select file " + file);
            }
            byte[] data = makeSection(f[2], f.length > 3 ? f[3] : null, where);
            TreeMap<Integer, byte[]> sections = files.computeIfAbsent(file, k -> new TreeMap<>());
            if (sections.put(index & 0x3F, data) != null) {
                throw new IOException(where + ": section " + index + " given twice");
            }
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : files.entrySet()) {
            byte[] bytes = assemble(e.getKey(), e.getValue());
            Files.write(new File(outDir, e.getKey()).toPath(), bytes);
            System.out.println("MakeResources: " + e.getKey() + " " + bytes.length + " bytes, "
                    + e.getValue().size() + " sections");
        }
    }

    // Section table and data, as readSectionLength walks it. Sections not listed are empty.
    static byte[] assemble(String name, TreeMap<Integer, byte[]> sections) throws IOException {
        int count = sections.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] starts = new int[count + 1];
        int tableSize = 2 * (count + 1);
        for (int i = 0; i < count; i++) {
            starts[i] = tableSize + body.size();
            byte[] data = sections.get(i);
            if (data != null) {
                body.write(data);
            }
        }
        starts[count] = tableSize + body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        for (int i = 0; i <= count; i++) {
            int entry = starts[i] - (2 * i + 4);
            if (entry > Short.MAX_VALUE) {
                throw new IOException(name + ": section " + i + " starts beyond the reach of a short");
            }
            dos.writeShort(entry);
        }
        body.writeTo(dos);
        dos.flush();
        return out.toByteArray();
    }

    static byte[] makeSection(String kind, String arg, String where) throws Exception {
        switch (kind) {
            case "glyph-widths":
                return glyphWidths(readGlyphs(arg));
            case "jpeg-tables":
                return jpegTables();
            case "config":
                return config(arg);
            case "strings":
                return strings(arg);
            case "records":
                return records(arg);
            case "font-plain":
                return fontImage(readGlyphs(arg), false);
            case "font-bold":
                return fontImage(readGlyphs(arg), true);
            case "blank": {
                String[] size = arg.split("x");
                return png(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_ARGB));
            }
            case "png":
                return Files.readAllBytes(new File(srcDir, arg).toPath());
            default:
                throw new IOException(where + ": unknown kind " + kind);
        }
    }

    // ---- section 0 of /t: glyph widths --------------------------------------------------------

    static class Glyph {
        int codePoint;      // -1 draws an empty box, -2 leaves the cell blank
        int plain;
        int bold;
    }

    static Glyph[] readGlyphs(String name) throws IOException {
        Glyph[] glyphs = new Glyph[GLYPH_COUNT];
        for (String line : readLines(name)) {
            String[] f = line.split("\\s+");
            Glyph g = new Glyph();
            int index = Integer.parseInt(f[0]);
            g.codePoint = f[1].equals("box") ? -1 : f[1].equals("blank") ? -2 : Integer.parseInt(f[1], 16);
            g.plain = Integer.parseInt(f[2]);
            g.bold = Integer.parseInt(f[3]);
            glyphs[index] = g;
        }
        for (int i = 0; i < GLYPH_COUNT; i++) {
            if (glyphs[i] == null) {
                throw new IOException(name + ": glyph " + i + " missing");
            }
        }
        return glyphs;
    }

    // 353 plain widths as running deltas, then 353 bold-minus-plain differences (AppResources(boolean)).
    static byte[] glyphWidths(Glyph[] glyphs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int previous = 0;
        for (Glyph g : glyphs) {
            out.write(g.plain - previous);
            previous = g.plain;
        }
        for (Glyph g : glyphs) {
            out.write(g.bold - g.plain);
        }
        return out.toByteArray();
    }

    // The code point each glyph index stands for (AppResources.mapCharToGlyph).
    static int codePointOf(int index) {
        switch (index) {
            case 101: return 0x2026;
            case 113: return 0x2018;
            case 114: return 0x2019;
            case 115: return 0x201C;
            case 116: return 0x201D;
            case 117: return 0x2022;
            case 118: return 0x2013;
            case 119: return 0x2014;
            case 352: return -1;
            default:
                int cp = index + 32;
                // DEL and the C1 controls have no picture; they keep a one-pixel blank cell.
                return cp >= 0x7F && cp < 0xA0 ? -2 : cp;
        }
    }

    static Map<String, String> fontSettings() throws IOException {
        if (fontSettings == null) {
            fontSettings = new LinkedHashMap<>();
            for (String line : readLines("font.txt")) {
                int eq = line.indexOf('=');
                fontSettings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return fontSettings;
    }

    static Font font() throws IOException {
        Map<String, String> s = fontSettings();
        return new Font(s.get("family"), Font.PLAIN, 1).deriveFont(Float.parseFloat(s.get("size")));
    }

    // One glyph as grey levels (0 = ink, 255 = paper), cropped to its inked columns. The glyph is
    // drawn at four sub-pixel offsets and the drawing with the crispest edges is kept; a glyph
    // without ink gives null.
    static int[][] renderGlyph(int codePoint) throws IOException {
        Map<String, String> s = fontSettings();
        int baseline = Integer.parseInt(s.get("baseline"));
        double gamma = Double.parseDouble(s.get("gamma"));
        String text = new String(Character.toChars(codePoint));
        int[][] best = null;
        double bestScore = -1;
        for (int step = 0; step < 4; step++) {
            BufferedImage scratch = new BufferedImage(32, ROW_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = scratch.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    Boolean.parseBoolean(s.get("antialias"))
                            ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setFont(font());
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 32, ROW_HEIGHT);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(text, 8 + step / 4f, baseline);
            g.dispose();
            int left = 32;
            int right = -1;
            double sum = 0;
            double squares = 0;
            int[][] grey = new int[ROW_HEIGHT][32];
            for (int y = 0; y < ROW_HEIGHT; y++) {
                for (int x = 0; x < 32; x++) {
                    // Darken the anti-aliased edges (gamma from font.txt) so thin stems stay readable.
                    double v = Math.pow(scratch.getRaster().getSample(x, y, 0) / 255.0, gamma);
                    grey[y][x] = (int) Math.round(255 * v);
                    double ink = 1 - v;
                    if (ink > 0.35) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                    sum += ink;
                    squares += ink * ink;
                }
            }
            if (right < 0) {
                return null;
            }
            double score = squares / sum - 0.05 * (right - left);
            if (score > bestScore) {
                bestScore = score;
                best = new int[ROW_HEIGHT][right - left + 1];
                for (int y = 0; y < ROW_HEIGHT; y++) {
                    System.arraycopy(grey[y], left, best[y], 0, right - left + 1);
                }
            }
        }
        return best;
    }

    // Writes glyphs.txt with the widths of the drawn glyphs: the inked columns, one pixel added
    // by the plain cache between glyphs. Bold glyphs are the plain ones drawn twice, one pixel
    // apart, and the bold cache adds no gap, so a bold glyph is one pixel wider with the same
    // advance. The space keeps the font's advance.
    static void measureGlyphs() throws IOException {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = scratch.createGraphics();
        g.setFont(font());
        FontMetrics metrics = g.getFontMetrics();
        StringBuilder sb = new StringBuilder();
        sb.append("# Bitmap font glyphs (AppResources.mapCharToGlyph index), one per line:\n");
        sb.append("#   index  code point (hex; box = empty box, blank = empty cell)  plain width  bold width\n");
        sb.append("# Plain text is drawn with one pixel between glyphs, bold text with none.\n");
        sb.append("# Widths were measured from font.txt with --measure-glyphs; edit freely.\n");
        for (int i = 0; i < GLYPH_COUNT; i++) {
            int cp = codePointOf(i);
            int p;
            int b;
            if (cp == -2) {
                p = 1;
                b = 1;
            } else if (cp == -1) {
                p = 5;
                b = 6;
            } else if (i == 0) {
                p = metrics.stringWidth(" ");
                b = p;
            } else if (cp == 0xA0) {
                // The no-break space is drawn as an empty cell and advances as far as a space.
                b = metrics.stringWidth(" ");
                p = b - 1;
            } else {
                int[][] glyph = renderGlyph(cp);
                p = glyph == null ? 1 : glyph[0].length;
                b = p + 1;
            }
            String code = cp == -1 ? "box" : cp == -2 ? "blank" : String.format("%04X", cp);
            sb.append(i).append('\t').append(code).append('\t').append(p).append('\t').append(b);
            if (cp > 0x20) {
                sb.append("\t# ").append(new String(Character.toChars(cp)));
            }
            sb.append('\n');
        }
        Files.write(new File(srcDir, "glyphs.txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("MakeResources: wrote " + new File(srcDir, "glyphs.txt"));
    }

    // Sections 6 (bold) and 7 (plain): black glyphs on white, laid out left to right and wrapped
    // exactly as the glyph cache constructor computes their positions.
    static byte[] fontImage(Glyph[] glyphs, boolean bold) throws IOException {
        int[] xs = new int[GLYPH_COUNT];
        int[] rows = new int[GLYPH_COUNT];
        int x = 0;
        int row = 0;
        for (int i = 0; i < GLYPH_COUNT; i++) {
            int w = bold ? glyphs[i].bold : glyphs[i].plain;
            if (x + w >= FONT_IMAGE_WIDTH) {
                x = 0;
                row++;
            }
            xs[i] = x;
            rows[i] = row;
            x += w;
        }
        if (row + 1 > MAX_ROWS) {
            throw new IOException("glyphs need " + (row + 1) + " rows, the glyph cache holds " + MAX_ROWS
                    + (bold ? " (bold)" : " (plain)") + "; narrow glyphs.txt");
        }
        BufferedImage image = new BufferedImage(FONT_IMAGE_WIDTH, (row + 1) * ROW_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        java.awt.image.WritableRaster raster = image.getRaster();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int xx = 0; xx < image.getWidth(); xx++) {
                raster.setSample(xx, y, 0, 255);
            }
        }
        int baseline = Integer.parseInt(fontSettings().get("baseline"));
        for (int i = 1; i < GLYPH_COUNT; i++) {
            int w = bold ? glyphs[i].bold : glyphs[i].plain;
            int top = rows[i] * ROW_HEIGHT;
            int cp = glyphs[i].codePoint;
            int[][] glyph;
            if (cp == -2 || cp == 0xA0) {
                continue;
            } else if (cp == -1) {
                // An empty box for characters the font has no glyph for.
                glyph = new int[ROW_HEIGHT][w - (bold ? 1 : 0)];
                for (int y = 0; y < ROW_HEIGHT; y++) {
                    for (int c = 0; c < glyph[y].length; c++) {
                        boolean edge = y >= 2 && y <= baseline
                                && (y == 2 || y == baseline || c == 0 || c == glyph[y].length - 1);
                        glyph[y][c] = edge ? 0 : 255;
                    }
                }
            } else if ((glyph = renderGlyph(cp)) == null) {
                continue;
            }
            // Bold draws the glyph a second time one pixel to the right.
            for (int pass = 0; pass < (bold ? 2 : 1); pass++) {
                for (int y = 0; y < ROW_HEIGHT; y++) {
                    for (int c = 0; c < glyph[y].length && c + pass < w; c++) {
                        int px = xs[i] + c + pass;
                        raster.setSample(px, top + y, 0, Math.min(raster.getSample(px, top + y, 0), glyph[y][c]));
                    }
                }
            }
        }
        return png(image);
    }

    // ---- section 1 of /t: JPEG tables ---------------------------------------------------------

    // Range limit [768], Cr->R [256], Cb->B [256], zig-zag position of each natural index [64] and
    // AAN scale factors [64], every table as running deltas of shorts (JpegDecoder.loadTables).
    static byte[] jpegTables() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        int[] range = new int[768];
        for (int i = 0; i < 768; i++) {
            range[i] = Math.max(0, Math.min(255, i - 256));
        }
        int[] crToR = new int[256];
        int[] cbToB = new int[256];
        for (int i = 0; i < 256; i++) {
            crToR[i] = (int) Math.round(1.402 * (i - 128));
            cbToB[i] = (int) Math.round(1.772 * (i - 128));
        }
        int[] zigzag = new int[64];
        int pos = 0;
        for (int sum = 0; sum < 15; sum++) {
            for (int k = 0; k <= sum; k++) {
                // Even diagonals run up and to the right, odd ones down and to the left.
                int rowIndex = (sum & 1) == 0 ? sum - k : k;
                int col = sum - rowIndex;
                if (rowIndex < 8 && col < 8) {
                    zigzag[rowIndex * 8 + col] = pos++;
                }
            }
        }
        int[] scales = new int[64];
        for (int i = 0; i < 64; i++) {
            scales[i] = (int) Math.round(256 * aan(i >> 3) * aan(i & 7));
        }
        for (int[] table : new int[][] {range, crToR, cbToB, zigzag, scales}) {
            int previous = 0;
            for (int v : table) {
                dos.writeShort(v - previous);
                previous = v;
            }
        }
        dos.flush();
        return out.toByteArray();
    }

    static double aan(int k) {
        return k == 0 ? 1.0 : Math.sqrt(2) * Math.cos(k * Math.PI / 16);
    }

    // ---- language file sections ---------------------------------------------------------------

    // Section 64: loadConfig reads six strings and seven booleans in this order.
    static byte[] config(String name) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : readLines(name)) {
            int eq = line.indexOf('=');
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        for (String key : CONFIG_STRINGS) {
            dos.writeUTF(require(values, key, name));
        }
        for (String key : CONFIG_FLAGS) {
            dos.writeBoolean(Boolean.parseBoolean(require(values, key, name)));
        }
        dos.flush();
        return out.toByteArray();
    }

    // Section 65 (loadStrings): language count, the language codes, string count + 1, then per
    // language its display name and every string in id order (ids without a line are empty).
    static byte[] strings(String name) throws IOException {
        List<String[]> languages = new ArrayList<>();
        for (String line : readLines(name)) {
            languages.add(line.split("\t"));
        }
        List<Map<Integer, String>> tables = new ArrayList<>();
        int count = 0;
        for (String[] language : languages) {
            Map<Integer, String> table = new TreeMap<>();
            for (String line : readLines(language[2])) {
                int tab = line.indexOf('\t');
                int id = Integer.parseInt(line.substring(0, tab).trim());
                if (table.put(id, line.substring(tab + 1)) != null) {
                    throw new IOException(language[2] + ": id " + id + " given twice");
                }
                count = Math.max(count, id + 1);
            }
            tables.add(table);
        }
        for (int i = 1; i < tables.size(); i++) {
            if (!tables.get(i).keySet().equals(tables.get(0).keySet())) {
                throw new IOException(languages.get(i)[2] + " and " + languages.get(0)[2] + " list different ids");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(languages.size());
        for (String[] language : languages) {
            dos.writeUTF(language[0]);
        }
        dos.writeShort(count + 1);
        for (int i = 0; i < languages.size(); i++) {
            dos.writeUTF(languages.get(i)[1]);
            for (int id = 0; id < count; id++) {
                String text = tables.get(i).get(id);
                dos.writeUTF(text == null ? "" : text);
            }
        }
        dos.flush();
        return out.toByteArray();
    }

    // Sections 66 and 67 (PageRequest.loadRecords): record count, then per record URL, title,
    // icon length and bytes, and a flag byte.
    static byte[] records(String name) throws IOException {
        List<String> lines = readLines(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(lines.size());
        for (String line : lines) {
            String[] f = line.split("\t");
            dos.writeUTF(f[0]);
            dos.writeUTF(f[1]);
            byte[] icon = f.length > 3 ? Files.readAllBytes(new File(srcDir, f[3]).toPath()) : new byte[0];
            dos.writeShort(icon.length);
            dos.write(icon);
            dos.writeByte(Integer.parseInt(f[2]));
        }
        dos.flush();
        return out.toByteArray();
    }

    // ---- helpers ------------------------------------------------------------------------------

    static String require(Map<String, String> values, String key, String name) throws IOException {
        String v = values.get(key);
        if (v == null) {
            throw new IOException(name + ": " + key + " missing");
        }
        return v;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Lines of a source file without comments (# at the start) and blank lines.
    static List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(srcDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            int comment = line.indexOf("\t#");
            lines.add(comment >= 0 ? line.substring(0, comment) : line);
        }
        return lines;
    }
}
