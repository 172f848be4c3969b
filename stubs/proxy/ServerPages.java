/*
 * Part of the proxy stand-in (see ProxyServer): the server's own addresses, which the client sends
 * as they are and whose answer it shows.
 *   se:             the stand-in's search engines (--engines DIR) on a page that names them, ended
 *                   by the records the client reads: 'g' 103 per engine (u16 n, n bytes of its PNG
 *                   icon, UTF address with %s, UTF title), then '#' 35, on which the client takes
 *                   the list, saves it in its record store "se" and repaints
 *   search:///N     with the form's words (request 'j', q=WORDS): the search with engine N of that
 *                   list; -1 (the plain search field), -2 (no engine chosen yet) and an N that the
 *                   list does not have use its first engine. %s becomes the words as the client
 *                   sent them (percent-encoded)
 *   feed:NAME//T    the news page that --feed NAME=URL names (the client adds //TIME)
 *   <imgs>ADDRESS   the page at ADDRESS, answered as a page that shows each of its images
 *                   (PageTranscoder.imageList)
 * The last three are fetched and transcoded as any page (ProxyServer.fetchAndTranscode); the page
 * keeps the address asked for.
 * DIR/engines.txt holds one engine a line: address <TAB> title <TAB> icon, a PNG file in DIR;
 * '#' starts a comment line.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ServerPages {
    static final String ENGINES = "se:";
    static final String SEARCH = "search:///";
    static final String FEED = "feed:";
    static final String IMAGES = "<imgs>";

    /** Address with %s and title of each engine, in order; its icon at the same index. */
    private final List<String[]> engines = new ArrayList<>();
    private final List<byte[]> icons = new ArrayList<>();
    /** News page address per feed name (--feed NAME=URL). */
    final Map<String, String> feeds = new HashMap<>();

    static boolean isOwn(String address) {
        return address.startsWith(ENGINES) || address.startsWith(SEARCH) || address.startsWith(FEED)
                || address.startsWith(IMAGES);
    }

    /** Reads DIR/engines.txt and the icons it names. */
    void loadEngines(File dir) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "engines.txt").toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            byte[] icon = fields.length == 3 ? Files.readAllBytes(new File(dir, fields[2]).toPath()) : null;
            if (icon == null || fields[0].indexOf("%s") < 0 || PageTranscoder.imageSize(icon) == null
                    || icon.length > 65535) {
                throw new IOException("engines.txt line " + (i + 1) + ": address with %s, title and icon"
                        + " (a PNG of at most 65535 bytes) expected");
            }
            engines.add(new String[] {fields[0], fields[1]});
            icons.add(icon);
        }
    }

    /** The answer to "se:": the engines named, then their records. */
    byte[] engineList(String[] outcome) throws IOException {
        PageTranscoder page = new PageTranscoder(null, new HashMap<String, String>(), 240, false);
        if (engines.isEmpty()) {
            outcome[0] = "no search engines";
            return page.error("No search engines", "The proxy has no search engines (--engines).", "", null);
        }
        String[] names = new String[engines.size() + 1];
        names[0] = "The server offers these search engines:";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(bytes);
        for (int i = 0; i < engines.size(); i++) {
            names[i + 1] = engines.get(i)[1];
            records.write('g');
            records.writeShort(icons.get(i).length);
            records.write(icons.get(i));
            records.writeUTF(engines.get(i)[0]);
            records.writeUTF(engines.get(i)[1]);
        }
        records.write('#');
        outcome[0] = engines.size() + " search engines";
        return page.notice("Search engines", names, null, null, bytes.toByteArray(), "");
    }

    /**
     * The address to fetch for a search, news or images address, as said at the top (a search
     * takes its words out of the request); any other address as it is.
     */
    String target(ProxyServer.Request request, String address) throws IOException {
        if (address.startsWith(SEARCH)) {
            if (engines.isEmpty()) {
                throw new IOException("the proxy has no search engines (--engines)");
            }
            int engine;
            try {
                engine = Integer.parseInt(address.substring(SEARCH.length()));
            } catch (NumberFormatException e) {
                engine = 0;
            }
            String engineAddress = engines.get(engine >= 0 && engine < engines.size() ? engine : 0)[0];
            String words = "";
            String query = request.fields.remove('j');
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("q=") && words.length() == 0) {
                    words = pair.substring(2);
                }
            }
            return engineAddress.replace("%s", words);
        }
        if (address.startsWith(FEED)) {
            int end = address.indexOf("//");
            String name = address.substring(FEED.length(), end < 0 ? address.length() : end);
            String page = feeds.get(name);
            if (page == null) {
                throw new IOException("the proxy has no news page \"" + name + "\" (--feed NAME=URL)");
            }
            return page;
        }
        return address.startsWith(IMAGES) ? address.substring(IMAGES.length()) : address;
    }
}
