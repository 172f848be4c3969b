/*
 * Part of the proxy stand-in (see ProxyServer): turns one fetched HTML document (or a plain text
 * document, an image, or an error) into the page stream that PageRequest.loadPage reads. All
 * counts in the header are computed from what was written.
 *
 * Stream = u8 version 0x1D, tag '3', the header, '+' 'T' title, body tags, 'Q'.
 * Integers are big-endian (DataOutputStream); UTF = writeUTF (u16 byte length + modified UTF-8).
 *
 * Header after '3' (39 bytes and the UTF redirect; slots whose order the reader does not fix get the
 * same value twice; in parentheses the reader's fields, AppResources.readHeader):
 *   i32 size          body length + 1000 + 3 x title length (width of tag '3' / recordId)
 *   i32 size          same value
 *   u16 items         max(links, images)     (recordType / endIndex, either order)
 *   u16 5             skipped
 *   u16 formElements  x p h c r s u count    (writtenCount)
 *   u16 items         same as above
 *   u16 3000          skipped
 *   i32 15000         skipped
 *   u16 lineCapacity  estimated lines + 32   (topInset: the line arrays never grow)
 *   u16 1             page number           (lineWidth)
 *   u16 1             page total            (itemCount)
 *   u16 0             skipped
 *   u16 0             server-defined fonts  (bottomInset; none are defined, so no 'S' tags)
 *   u16 anchors       max(1, 'A' count)      (bufferPos / lineCount, either order; non-zero)
 *   u8  0             initially focused entry (textWidth)
 *   u16 anchors       same as above
 *   u16 groups        group capacity        (viewSize): 2 per foldable section, at least 2
 *   UTF redirect      final address when it differs from the requested one (HTTP redirect or
 *                     GET form submission), plus "#frag" when the request had one; else ""
 *
 * Body tags written here (every one of them has a fixed layout):
 *   '+' 43  (no fields)  next element is the title: '+' 'T' right after the header, then '+' 'I'
 *                        with the page icon (<link rel="icon">, made a 12x12 PNG) when there is one
 *   'T' 84  UTF text     at most 512 chars per tag (the reader's char buffer); also the title
 *   'Y' 89  u8 font      0 normal, 1 bold, 7 link, 8 bold link; written when the font changes
 *   'B' 66  (no fields)  line break
 *   'V' 86  (no fields)  5 px gap (paragraphs, headings, blank lines)
 *   'v' 118 (no fields)  1 px line (horizontal rule, as the local writeSeparator does)
 *   'D' 68  i32 RGB      line colour (horizontal rule only; reset to 0xFFFFFF after it)
 *   'L' 76  UTF url      link start (absolute url, or "#name" for in-page links; at most 512
 *                        chars, so it fits the reader's char buffer); content follows
 *   'P' 80  UTF url      phone link start: a tel: href, percent-decoded ("tel:+49 30 123");
 *                        the client asks (page 104) and hands it to the phone
 *   'W' 87  UTF url      phone link start for a WTAI "wtai://wp/mc;number" href (same handling)
 *   'm' 109 UTF "to\0subject\0body"  SMS link start from an sms: href (RFC 5724: first recipient
 *                        and the body= value, percent-decoded; subject ""); the client asks (page
 *                        105), keeps the digits and a leading '+' of the recipient and sends it
 *   'E' 69  (no fields)  link end (of any of the link kinds)
 *   'A' 65  UTF label    named anchor (<a name>, or an id attribute) at the current line
 *   'I' 73  u16 width, u16 height, u16 length, UTF alt (always "", the reader drops it),
 *                        length bytes of PNG/GIF/JPEG data (no flags byte: remote pages have none)
 *   'J' 74  u16 width, u16 height   image placeholder frame: an image that is not sent (images
 *                        off, or not fetchable or too large) and whose size is known from its
 *                        width/height attributes or its data (scaled down to the line width)
 *   'Z' 90  UTF "alt\0url"  image link: a link whose first content is an image with alt text
 *                        (instead of 'L'; the client pops the alt text up); content and 'E' follow
 *   '(' 40 ... ')' 41, '{' 123 ... ')' 41   foldable section (<details>, outermost ones only):
 *                        '(' L "0/togglefold:2k+1,2k" "[-] summary" E B content ')' (hidden at
 *                        first), then '{' L "0/togglefold:2k,2k+1" "[+] summary" E ')' B (shown
 *                        at first; the client adds the line count). Each link shows its group
 *                        pair the other way round.
 *   'n' 110, 'w' 119     server theme and logo (see Brand), right after the title, when the
 *                        ProxyServer was given a brand and the request's logo keys ask for it
 *   'F' 70  UTF action, u8 method (0 GET, 1 POST), UTF "" (the extra field the local pages write)
 *   'f' 102 (no fields)  form end
 *   'x' 120 u8 kind (0 text, 1 number, 2 tel, 3 url), UTF name, UTF value   text input/textarea
 *   'p' 112 UTF name, UTF value                                              password input
 *   'h' 104 UTF name, UTF value                                              hidden input
 *   'c' 99  u16 id, UTF name, UTF value, u8 checked                          checkbox
 *   'r' 114 u16 id, UTF name, UTF value, u8 checked                          radio (same as 'c')
 *   's' 115 UTF name, u8 multiple, u16 count, then count x
 *   'o' 111 UTF label, UTF value, u8 selected                                select + options
 *   'u' 117 UTF name, UTF value (the value is also the button caption)       submit button
 *   '*' 42  (no fields)  the license is accepted (only in the answer to the license's accept link)
 *   'g' 103 u16 n, n bytes of a 12x12 PNG icon, UTF address (%s = the search words), UTF title:
 *                        a search engine; '#' 35 (no fields) ends the list (only in the answer
 *                        to "se:", see ServerPages)
 *   'Q' 81  (no fields)  end of page
 * Fields the tokenizer fills from them (as processElement reads them): T, L, P, W, m: charScratch/charCount;
 * Y: size; D: width; A: label; I: width, height, size (processElement then reads the data);
 * J: width, height; Z: charScratch/charCount; F: name (action), width (method); x: width (kind), name,
 * label (value); p, h, u: name, label;
 * c, r: width (id), name, label, selected; s: name, selected (multiple), width (count);
 * o: name (label), label (value), selected.
 * The 'c'/'r' id is the element's index within its form. A submit without a name is sent with
 * name "" (the client must skip empty names when it builds the query, or send "=value"). A 'T'
 * may hold only a space (between inline elements); the reader drops a space at a line start.
 * Inputs outside a form, nameless fields, reset/button/file inputs are left out; images that are
 * not sent and whose size is not known become "[alt]" text.
 */
package proxy;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class PageTranscoder {
    static final int VERSION = 0x1D;
    static final int FONT_NORMAL = 0;
    static final int FONT_BOLD = 1;
    static final int FONT_LINK = 7;
    static final int FONT_BOLD_LINK = 8;
    private static final int MAX_TEXT = 512;
    private static final int MAX_LINK = 512;
    private static final int MAX_FIELD = 2000;
    private static final int MAX_IMAGE_BYTES = 65535;
    private static final int MAX_IMAGES = 40;
    private static final int MAX_OPTIONS = 300;
    private static final int MAX_BODY = 200000;
    private static final int MAX_LINES = 60000;
    private static final int MAX_FOLDS = 100;
    private static final int ICON_SIZE = 12;

    /** Gives the transcoder the bytes behind an image address, or null when it cannot be fetched. */
    interface ImageSource {
        byte[] fetchImage(String url);
    }

    private final ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bodyBytes);
    private final ImageSource imageSource;
    private final Map<String, String> formMethods;
    private final int usableWidth;
    private final boolean loadImages;

    private String baseUrl;
    private String title = "";
    private final StringBuilder pending = new StringBuilder();
    private boolean lastSpace = true;
    private boolean lineHasContent;
    private boolean gapDone = true;
    private int lastFont = -1;
    private int boldDepth;
    private int preDepth;
    private int skipDepth;
    private boolean inHead;
    private String linkUrl;
    private int linkTag = 'L';
    private boolean linkWritten;
    private boolean inForm;
    private int formItemIndex;
    private boolean inSelect;
    private String selectName;
    private boolean selectMultiple;
    private List<String[]> options;
    private StringBuilder optionText;
    private String optionValue;
    private boolean optionSelected;
    private StringBuilder buttonText;
    private String buttonName;
    private String buttonValue;
    private boolean buttonSubmit;
    private String textareaName;
    private final List<int[]> lists = new ArrayList<>();
    private boolean firstCell = true;
    private byte[] pageIcon;
    private byte[] brandTags;
    private int detailsDepth;
    private boolean folding;
    private boolean foldHeaderPending;
    private StringBuilder summaryText;
    private String foldLabel;
    private int folds;

    private int links;
    private int imageCount;
    private int formElements;
    private int anchors;
    private int lines;

    /**
     * screenWidth is the client's width in pixels (request key 'd', "w:"); it only sizes the line
     * estimate. loadImages false (request 'd' "i:2") writes alt text instead of images.
     */
    PageTranscoder(ImageSource imageSource, Map<String, String> formMethods, int screenWidth, boolean loadImages) {
        this.imageSource = imageSource;
        this.formMethods = formMethods;
        this.usableWidth = Math.max(60, screenWidth - 16);
        this.loadImages = loadImages;
    }

    /** Tags written right after the title: the theme and logo the request asked for (Brand). */
    void setBrandTags(byte[] tags) {
        brandTags = tags;
    }

    /** Transcodes an HTML document fetched from pageUrl. */
    byte[] html(String html, String pageUrl, String redirect) throws IOException {
        baseUrl = pageUrl;
        HtmlTokenizer tokens = new HtmlTokenizer(html);
        boolean truncated = false;
        while (tokens.next() != HtmlTokenizer.EOF) {
            if (bodyBytes.size() > MAX_BODY || lines > MAX_LINES) {
                truncated = true;
                break;
            }
            switch (tokens.type) {
                case HtmlTokenizer.TEXT:
                    if (skipDepth == 0) {
                        addText(tokens.text);
                    }
                    break;
                case HtmlTokenizer.RAW:
                    raw(tokens.name, tokens.text, pageUrl);
                    break;
                case HtmlTokenizer.START:
                    if (skipDepth > 0) {
                        if (isSkipped(tokens.name) && !tokens.selfClosing) {
                            skipDepth++;
                        }
                    } else {
                        startTag(tokens, pageUrl);
                    }
                    break;
                case HtmlTokenizer.END:
                    if (skipDepth > 0) {
                        if (isSkipped(tokens.name)) {
                            skipDepth--;
                        }
                    } else {
                        endTag(tokens.name);
                    }
                    break;
                default:
                    break;
            }
        }
        closeAll();
        if (truncated) {
            gap();
            addText("[page truncated]");
        }
        if (title.length() == 0) {
            title = pageUrl;
        }
        return finish(redirect);
    }

    /** A text/plain document: one line per line, blank lines as gaps. */
    byte[] text(String text, String pageUrl, String redirect) throws IOException {
        baseUrl = pageUrl;
        title = pageUrl;
        preDepth = 1;
        int max = Math.min(text.length(), MAX_BODY);
        addText(text.substring(0, max));
        preDepth = 0;
        closeAll();
        if (max < text.length()) {
            gap();
            addText("[page truncated]");
        }
        return finish(redirect);
    }

    /** An image document: the image on its own, or a note when the client cannot show it. */
    byte[] image(byte[] data, String pageUrl, String redirect) throws IOException {
        baseUrl = pageUrl;
        title = pageUrl.substring(pageUrl.lastIndexOf('/') + 1);
        if (title.length() == 0) {
            title = pageUrl;
        }
        if (!writeImage(data)) {
            addText("[image of " + data.length + " bytes that cannot be shown]");
        }
        closeAll();
        return finish(redirect);
    }

    /** An error page: bold heading, message, the address; `link` (may be null) becomes a link. */
    byte[] error(String heading, String message, String pageUrl, String link) throws IOException {
        baseUrl = pageUrl;
        title = heading;
        boldDepth++;
        addText(heading);
        flushText();
        boldDepth--;
        gap();
        addText(message);
        lineBreak();
        if (pageUrl != null && pageUrl.length() > 0) {
            addText(pageUrl);
            lineBreak();
        }
        if (link != null && link.length() > 0 && link.length() <= MAX_LINK) {
            linkUrl = link;
            addText(link);
            closeLink();
            lineBreak();
        }
        closeAll();
        return finish("");
    }

    /**
     * A page of the proxy itself (the license, see Eula; the search engines, see ServerPages): bold
     * heading, paragraphs, then a link when `link` is not null; `records` (may be null) end the
     * page: the acceptance tag '*', or the search engine records.
     */
    byte[] notice(String heading, String[] paragraphs, String link, String linkText, byte[] records,
                  String redirect) throws IOException {
        title = heading;
        boldDepth++;
        addText(heading);
        flushText();
        boldDepth--;
        for (int i = 0; i < paragraphs.length; i++) {
            gap();
            addText(paragraphs[i]);
        }
        if (link != null && link.length() <= MAX_LINK) {
            gap();
            linkUrl = link;
            addText(linkText);
            closeLink();
            lineBreak();
        }
        closeAll();
        if (records != null) {
            out.write(records);
        }
        return finish(redirect);
    }

    /**
     * The images of an HTML document fetched from pageUrl (the server address "<imgs>" + pageUrl):
     * each of its <img> in order, under its alt text or else its file name, written as image()
     * writes it.
     */
    byte[] imageList(String html, String pageUrl) throws IOException {
        baseUrl = pageUrl;
        title = pageUrl;
        HtmlTokenizer tokens = new HtmlTokenizer(html);
        while (tokens.next() != HtmlTokenizer.EOF) {
            if (tokens.type == HtmlTokenizer.START && tokens.name.equals("img")) {
                String alt = collapse(attribute(tokens, "alt")).trim();
                String source = attribute(tokens, "src");
                gap();
                addText(alt.length() > 0 ? alt : source.substring(source.lastIndexOf('/') + 1));
                lineBreak();
                image(tokens);
            }
        }
        closeAll();
        return finish("");
    }

    // ── Tags ──────────────────────────────────────────────────────────────────

    private static boolean isSkipped(String name) {
        return name.equals("svg") || name.equals("math") || name.equals("template") || name.equals("object")
                || name.equals("video") || name.equals("audio") || name.equals("canvas") || name.equals("map")
                || name.equals("datalist");
    }

    private static boolean isHeadElement(String name) {
        return name.equals("title") || name.equals("meta") || name.equals("link") || name.equals("style")
                || name.equals("script") || name.equals("base") || name.equals("noscript");
    }

    private static boolean isBlock(String name) {
        return name.equals("div") || name.equals("center") || name.equals("section") || name.equals("article")
                || name.equals("header") || name.equals("footer") || name.equals("nav") || name.equals("main")
                || name.equals("aside") || name.equals("figure") || name.equals("figcaption")
                || name.equals("address") || name.equals("caption") || name.equals("fieldset")
                || name.equals("legend") || name.equals("dl") || name.equals("dt") || name.equals("dd")
                || name.equals("table") || name.equals("body") || name.equals("noscript");
    }

    private static boolean isGapBlock(String name) {
        return name.equals("p") || name.equals("blockquote") || name.equals("pre") || (name.length() == 2
                && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6');
    }

    private static boolean isBold(String name) {
        return name.equals("b") || name.equals("strong") || name.equals("th") || (name.length() == 2
                && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6');
    }

    private void startTag(HtmlTokenizer tag, String pageUrl) throws IOException {
        String name = tag.name;
        flushText();
        if (isSkipped(name)) {
            if (!tag.selfClosing) {
                skipDepth++;
            }
            return;
        }
        if (name.equals("head")) {
            inHead = true;
            return;
        }
        if (inHead && !isHeadElement(name)) {
            // A document that never closes its head: the first body element ends it.
            inHead = false;
        }
        if (foldHeaderPending && !name.equals("summary")) {
            // A section without a summary, or with content before it, gets a header of its own.
            writeFoldHeader("Details");
        }
        if (isGapBlock(name)) {
            gap();
        } else if (isBlock(name)) {
            lineBreak();
        }
        if (isBold(name)) {
            boldDepth++;
        }
        if (name.equals("pre")) {
            preDepth++;
        }
        String id = tag.attributes.get("id");
        if (name.equals("a") && tag.attributes.get("name") != null) {
            id = tag.attributes.get("name");
        }
        if (id != null && id.length() > 0 && id.length() <= 200) {
            out.write('A');
            writeUtf(id, 200);
            anchors++;
        }
        if (name.equals("a")) {
            closeLink();
            String href = tag.attributes.get("href");
            if (href != null) {
                href = href.trim();
                String target = href.startsWith("#") && href.length() > 1 ? href : resolve(href);
                if (target != null && target.length() <= MAX_LINK && utfLength(target) <= 1500) {
                    linkUrl = target;
                } else {
                    phoneLink(href);
                }
            }
        } else if (name.equals("br")) {
            flushText();
            if (lineHasContent) {
                out.write('B');
                lines++;
                lineHasContent = false;
            } else if (!gapDone) {
                out.write('V');
                lines += 2;
                gapDone = true;
            }
            lastSpace = true;
        } else if (name.equals("hr")) {
            lineBreak();
            int[] colours = {11842740, 14606046, 15658734};
            for (int i = 0; i < colours.length; i++) {
                out.write('B');
                out.write('D');
                out.writeInt(colours[i]);
                out.write('v');
            }
            out.write('D');
            out.writeInt(16777215);
            lines += 4;
            gapDone = true;
        } else if (name.equals("ul") || name.equals("ol")) {
            lineBreak();
            lists.add(new int[] {name.equals("ol") ? 1 : 0});
        } else if (name.equals("li")) {
            lineBreak();
            int[] list = lists.isEmpty() ? null : lists.get(lists.size() - 1);
            if (list != null && list[0] > 0) {
                addText(list[0]++ + ". ");
            } else {
                addText("- ");
            }
        } else if (name.equals("tr")) {
            lineBreak();
            firstCell = true;
        } else if (name.equals("td") || name.equals("th")) {
            if (!firstCell && !lastSpace) {
                addText(" ");
            }
            firstCell = false;
        } else if (name.equals("img")) {
            image(tag);
        } else if (name.equals("link")) {
            pageIcon(tag);
        } else if (name.equals("details")) {
            detailsDepth++;
            if (detailsDepth == 1 && folds < MAX_FOLDS) {
                closeLink();
                lineBreak();
                out.write('(');
                folding = true;
                foldHeaderPending = true;
                foldLabel = "Details";
            } else {
                lineBreak();
            }
        } else if (name.equals("summary")) {
            if (foldHeaderPending) {
                startFoldHeader();
                summaryText = new StringBuilder();
            } else {
                lineBreak();
            }
        } else if (name.equals("iframe") || name.equals("frame")) {
            String target = resolve(tag.attributes.get("src"));
            if (target != null && target.length() <= MAX_LINK) {
                closeLink();
                String label = tag.attributes.get("title");
                if (label == null || label.length() == 0) {
                    label = tag.attributes.get("name");
                }
                linkUrl = target;
                addText("[" + (label == null || label.length() == 0 ? "frame" : label) + "]");
                closeLink();
            }
        } else if (name.equals("base")) {
            String href = resolve(tag.attributes.get("href"));
            if (href != null) {
                baseUrl = href;
            }
        } else if (name.equals("form")) {
            closeForm();
            lineBreak();
            String action = tag.attributes.get("action");
            String target = action == null || action.trim().length() == 0 ? stripFragment(pageUrl) : resolve(action);
            if (target == null) {
                target = stripFragment(pageUrl);
            }
            int method = "post".equalsIgnoreCase(tag.attributes.get("method")) ? 1 : 0;
            formMethods.put(formKey(target), method == 1 ? "POST" : "GET");
            out.write('F');
            writeUtf(target, MAX_FIELD);
            out.write(method);
            writeUtf("", 0);
            inForm = true;
            formItemIndex = 0;
        } else if (name.equals("input")) {
            input(tag);
        } else if (name.equals("select")) {
            closeSelect();
            inSelect = true;
            selectName = attribute(tag, "name");
            selectMultiple = tag.attributes.containsKey("multiple");
            options = new ArrayList<>();
        } else if (name.equals("option")) {
            finishOption();
            if (inSelect) {
                optionText = new StringBuilder();
                optionValue = tag.attributes.get("value");
                optionSelected = tag.attributes.containsKey("selected");
            }
        } else if (name.equals("textarea")) {
            textareaName = attribute(tag, "name");
        } else if (name.equals("button")) {
            finishButton();
            String type = attribute(tag, "type").toLowerCase();
            buttonSubmit = type.length() == 0 || type.equals("submit");
            buttonName = attribute(tag, "name");
            buttonValue = tag.attributes.get("value");
            buttonText = new StringBuilder();
        }
    }

    private void endTag(String name) throws IOException {
        flushText();
        if (name.equals("head")) {
            inHead = false;
            return;
        }
        if (isBold(name) && boldDepth > 0) {
            boldDepth--;
        }
        if (name.equals("pre") && preDepth > 0) {
            preDepth--;
        }
        if (name.equals("a")) {
            closeLink();
        } else if (name.equals("ul") || name.equals("ol")) {
            if (!lists.isEmpty()) {
                lists.remove(lists.size() - 1);
            }
            lineBreak();
        } else if (name.equals("li") || name.equals("tr")) {
            lineBreak();
        } else if (name.equals("form")) {
            closeForm();
        } else if (name.equals("select")) {
            closeSelect();
        } else if (name.equals("option")) {
            finishOption();
        } else if (name.equals("button")) {
            finishButton();
        } else if (name.equals("summary")) {
            if (summaryText != null) {
                endSummary();
            } else {
                lineBreak();
            }
        } else if (name.equals("details")) {
            if (detailsDepth > 0) {
                detailsDepth--;
            }
            if (detailsDepth == 0 && folding) {
                closeFold();
            } else {
                lineBreak();
            }
        }
        if (isGapBlock(name)) {
            gap();
        } else if (isBlock(name)) {
            lineBreak();
        }
    }

    private void raw(String element, String text, String pageUrl) throws IOException {
        if (element.equals("title")) {
            if (title.length() == 0) {
                title = collapse(text).trim();
            }
        } else if (element.equals("textarea")) {
            if (inForm && textareaName != null && textareaName.length() > 0) {
                String value = text.startsWith("\r\n") ? text.substring(2)
                        : text.startsWith("\n") ? text.substring(1) : text;
                startFormElement();
                out.write('x');
                out.write(0);
                writeUtf(textareaName, MAX_FIELD);
                writeUtf(value, MAX_FIELD);
                endFormElement();
            }
            textareaName = null;
        }
        // script and style content is dropped.
    }

    // ── Forms ─────────────────────────────────────────────────────────────────

    private void input(HtmlTokenizer tag) throws IOException {
        if (!inForm) {
            return;
        }
        String type = attribute(tag, "type").toLowerCase();
        String name = attribute(tag, "name");
        String value = attribute(tag, "value");
        if (type.equals("submit") || type.equals("image")) {
            if (value.length() == 0) {
                value = type.equals("image") && attribute(tag, "alt").length() > 0 ? attribute(tag, "alt") : "Submit";
            }
            startFormElement();
            out.write('u');
            writeUtf(name, MAX_FIELD);
            writeUtf(value, MAX_FIELD);
            endFormElement();
            return;
        }
        if (name.length() == 0 || type.equals("reset") || type.equals("button") || type.equals("file")) {
            return;
        }
        if (type.equals("hidden")) {
            out.write('h');
            writeUtf(name, MAX_FIELD);
            writeUtf(value, MAX_FIELD);
            formElements++;
            formItemIndex++;
            return;
        }
        startFormElement();
        if (type.equals("password")) {
            out.write('p');
            writeUtf(name, MAX_FIELD);
            writeUtf(value, MAX_FIELD);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            out.write(type.equals("checkbox") ? 'c' : 'r');
            out.writeShort(formItemIndex);
            writeUtf(name, MAX_FIELD);
            writeUtf(tag.attributes.containsKey("value") ? value : "on", MAX_FIELD);
            out.write(tag.attributes.containsKey("checked") ? 1 : 0);
        } else {
            int kind = 0;
            if (type.equals("number")) {
                kind = 1;
            } else if (type.equals("tel")) {
                kind = 2;
            } else if (type.equals("url")) {
                kind = 3;
            }
            out.write('x');
            out.write(kind);
            writeUtf(name, MAX_FIELD);
            writeUtf(value, MAX_FIELD);
        }
        endFormElement();
    }

    private void startFormElement() throws IOException {
        flushText();
    }

    private void endFormElement() {
        formElements++;
        formItemIndex++;
        lines += 2;
        lineHasContent = true;
        gapDone = false;
        lastSpace = false;
    }

    private void finishOption() {
        if (inSelect && optionText != null) {
            if (options.size() < MAX_OPTIONS) {
                String label = truncate(collapse(optionText.toString()).trim(), 200);
                String value = optionValue != null ? optionValue : label;
                options.add(new String[] {label, value, optionSelected ? "1" : "0"});
            }
            optionText = null;
        }
    }

    private void closeSelect() throws IOException {
        finishOption();
        if (!inSelect) {
            return;
        }
        inSelect = false;
        if (!inForm || selectName.length() == 0) {
            return;
        }
        boolean any = false;
        for (int i = 0; i < options.size(); i++) {
            any |= options.get(i)[2].equals("1");
        }
        if (!any && !selectMultiple && !options.isEmpty()) {
            options.get(0)[2] = "1";
        }
        startFormElement();
        out.write('s');
        writeUtf(selectName, MAX_FIELD);
        out.write(selectMultiple ? 1 : 0);
        out.writeShort(options.size());
        for (int i = 0; i < options.size(); i++) {
            String[] option = options.get(i);
            out.write('o');
            writeUtf(option[0], 200);
            writeUtf(option[1], MAX_FIELD);
            out.write(option[2].equals("1") ? 1 : 0);
        }
        endFormElement();
    }

    private void finishButton() throws IOException {
        if (buttonText == null) {
            return;
        }
        String caption = collapse(buttonText.toString()).trim();
        buttonText = null;
        if (!buttonSubmit || !inForm) {
            return;
        }
        String value = caption.length() > 0 ? caption : buttonValue != null && buttonValue.length() > 0
                ? buttonValue : "Submit";
        startFormElement();
        out.write('u');
        writeUtf(buttonName, MAX_FIELD);
        writeUtf(value, MAX_FIELD);
        endFormElement();
    }

    private void closeForm() throws IOException {
        closeSelect();
        finishButton();
        if (inForm) {
            flushText();
            out.write('f');
            inForm = false;
            lineBreak();
        }
    }

    private void closeAll() throws IOException {
        flushText();
        closeLink();
        if (folding) {
            closeFold();
        }
        closeForm();
        closeSelect();
        finishButton();
        flushText();
    }

    // ── Text, links, images ───────────────────────────────────────────────────

    private void addText(String s) throws IOException {
        if (inSelect) {
            if (optionText != null) {
                optionText.append(s);
            }
            return;
        }
        if (buttonText != null) {
            buttonText.append(s);
            return;
        }
        if (inHead) {
            return;
        }
        if (foldHeaderPending && s.trim().length() > 0) {
            writeFoldHeader("Details");
        }
        if (summaryText != null) {
            summaryText.append(s);
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (preDepth > 0) {
                if (c == '\n') {
                    flushText();
                    if (lineHasContent) {
                        out.write('B');
                        lines++;
                        lineHasContent = false;
                    } else {
                        out.write('V');
                        lines += 2;
                    }
                    lastSpace = true;
                } else if (c != '\r') {
                    pending.append(c == '\t' ? ' ' : c);
                    lastSpace = c <= ' ';
                }
            } else if (c <= ' ') {
                if (!lastSpace) {
                    pending.append(' ');
                    lastSpace = true;
                }
            } else {
                pending.append(c);
                lastSpace = false;
            }
        }
    }

    private int currentFont() {
        if (linkUrl != null) {
            return boldDepth > 0 ? FONT_BOLD_LINK : FONT_LINK;
        }
        return boldDepth > 0 ? FONT_BOLD : FONT_NORMAL;
    }

    private void flushText() throws IOException {
        if (pending.length() == 0) {
            return;
        }
        String s = pending.toString();
        pending.setLength(0);
        openLink();
        int font = currentFont();
        if (font != lastFont) {
            out.write('Y');
            out.write(font);
            lastFont = font;
        }
        int start = 0;
        while (start < s.length()) {
            int end = Math.min(s.length(), start + MAX_TEXT);
            if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) {
                end--;
            }
            out.write('T');
            out.writeUTF(s.substring(start, end));
            lines += 1 + (end - start) * 16 / usableWidth;
            start = end;
        }
        lineHasContent = true;
        gapDone = false;
    }

    private void lineBreak() throws IOException {
        flushText();
        if (lineHasContent) {
            out.write('B');
            lines++;
            lineHasContent = false;
        }
        lastSpace = true;
    }

    private void gap() throws IOException {
        lineBreak();
        if (!gapDone) {
            out.write('V');
            lines += 2;
            gapDone = true;
        }
    }

    private void openLink() throws IOException {
        openLink(null);
    }

    /** Writes the pending link start: 'Z' "alt\0url" when an image with alt text comes first, else 'L'. */
    private void openLink(String imageAlt) throws IOException {
        if (linkUrl != null && !linkWritten) {
            String alt = imageAlt == null ? "" : truncate(imageAlt, Math.max(0, MAX_LINK - 1 - linkUrl.length()));
            if (linkTag == 'L' && alt.length() > 0 && utfLength(alt) + 2 + utfLength(linkUrl) <= 1500) {
                out.write('Z');
                out.writeUTF(alt + '\0' + linkUrl);
            } else {
                out.write(linkTag);
                out.writeUTF(linkUrl);
            }
            linkWritten = true;
            links++;
        }
    }

    private void closeLink() throws IOException {
        flushText();
        if (linkWritten) {
            out.write('E');
        }
        linkUrl = null;
        linkTag = 'L';
        linkWritten = false;
    }

    /** A tel:, WTAI call or sms: href becomes a 'P', 'W' or 'm' link; other schemes stay text. */
    private void phoneLink(String href) {
        String lower = href.toLowerCase();
        if (lower.startsWith("tel:")) {
            linkTag = 'P';
            linkUrl = truncate("tel:" + decode(href.substring(4)), MAX_LINK);
        } else if (lower.startsWith("wtai://wp/mc;")) {
            linkTag = 'W';
            linkUrl = truncate(href.substring(0, 13) + decode(href.substring(13)), MAX_LINK);
        } else if (lower.startsWith("sms:")) {
            String rest = href.substring(4);
            int query = rest.indexOf('?');
            String to = query < 0 ? rest : rest.substring(0, query);
            if (to.indexOf(',') >= 0) {
                to = to.substring(0, to.indexOf(','));
            }
            String body = "";
            if (query >= 0) {
                for (String pair : rest.substring(query + 1).split("&")) {
                    if (pair.toLowerCase().startsWith("body=")) {
                        body = decode(pair.substring(5).replace('+', ' '));
                    }
                }
            }
            linkTag = 'm';
            // The client reads at most 512 characters of a link (its char buffer).
            to = truncate(decode(to), 100);
            linkUrl = to + "\0\0" + truncate(body, MAX_LINK - 2 - to.length());
        }
    }

    /** Percent-decodes UTF-8 (a '+' stays a '+'); a malformed escape leaves the text as it is. */
    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** An <img>: the image, else a placeholder frame when its size is known, else "[alt]". */
    private void image(HtmlTokenizer tag) throws IOException {
        String alt = collapse(attribute(tag, "alt")).trim();
        String target = resolve(tag.attributes.get("src"));
        byte[] data = null;
        if (loadImages && target != null && target.startsWith("http://") && imageCount < MAX_IMAGES) {
            data = imageSource.fetchImage(target);
        }
        if (data != null && writeImage(data, alt)) {
            return;
        }
        int[] size = data != null ? imageSize(data) : null;
        if (size == null) {
            size = attributeSize(tag);
        }
        if (size != null) {
            placeholder(size[0], size[1]);
        } else if (alt.length() > 0) {
            addText("[" + alt + "]");
        }
    }

    /** Width and height from the width and height attributes (pixels), or null. */
    private static int[] attributeSize(HtmlTokenizer tag) {
        int width = pixels(attribute(tag, "width"));
        int height = pixels(attribute(tag, "height"));
        return width > 0 && height > 0 ? new int[] {width, height} : null;
    }

    private static int pixels(String value) {
        String digits = value.trim().toLowerCase();
        if (digits.endsWith("px")) {
            digits = digits.substring(0, digits.length() - 2).trim();
        }
        try {
            return digits.length() > 0 && digits.length() < 6 ? Integer.parseInt(digits) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A 'J' frame for an image that is not sent, scaled down to fit the line. */
    private void placeholder(int width, int height) throws IOException {
        if (width > usableWidth) {
            height = (int) Math.max(1, (long) height * usableWidth / width);
            width = usableWidth;
        }
        flushText();
        openLink();
        out.write('J');
        out.writeShort(width);
        out.writeShort(Math.min(height, 1000));
        lines += 2;
        lineHasContent = true;
        gapDone = false;
        lastSpace = false;
    }

    /** <link rel="icon">: the first page icon, fetched and made a 12x12 PNG, written after the title. */
    private void pageIcon(HtmlTokenizer tag) {
        String rel = " " + collapse(attribute(tag, "rel")).toLowerCase() + " ";
        if (pageIcon != null || !loadImages || imageSource == null || rel.indexOf(" icon ") < 0) {
            return;
        }
        String target = resolve(tag.attributes.get("href"));
        byte[] data = target != null && target.startsWith("http://") ? imageSource.fetchImage(target) : null;
        if (data == null) {
            return;
        }
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
            if (source == null) {
                return;
            }
            BufferedImage icon = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = icon.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, ICON_SIZE, ICON_SIZE, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (ImageIO.write(icon, "png", png) && png.size() <= MAX_IMAGE_BYTES) {
                pageIcon = png.toByteArray();
                imageCount++;
            }
        } catch (IOException | RuntimeException e) {
            pageIcon = null;
        }
    }

    // ── Foldable sections ─────────────────────────────────────────────────────

    /** Starts the "[-]" link of the open section's first group; the summary text follows in it. */
    private void startFoldHeader() throws IOException {
        foldHeaderPending = false;
        closeLink();
        linkUrl = "0/togglefold:" + (2 * folds + 1) + "," + (2 * folds);
        pending.append("[-] ");
        lastSpace = true;
    }

    private void writeFoldHeader(String label) throws IOException {
        startFoldHeader();
        pending.append(label);
        foldLabel = label;
        closeLink();
        lineBreak();
    }

    private void endSummary() throws IOException {
        String label = collapse(summaryText.toString()).trim();
        summaryText = null;
        foldLabel = truncate(label.length() > 0 ? label : "Details", 200);
        closeLink();
        lineBreak();
    }

    /** Ends the section's hidden group and writes the shown one: its "[+]" link on one line. */
    private void closeFold() throws IOException {
        if (foldHeaderPending) {
            writeFoldHeader("Details");
        }
        if (summaryText != null) {
            endSummary();
        }
        closeLink();
        lineBreak();
        out.write(')');
        out.write('{');
        linkUrl = "0/togglefold:" + (2 * folds) + "," + (2 * folds + 1);
        pending.append("[+] ").append(foldLabel);
        closeLink();
        out.write(')');
        lineBreak();
        lines += 2;
        folds++;
        folding = false;
    }

    private boolean writeImage(byte[] data) throws IOException {
        return writeImage(data, null);
    }

    /**
     * Writes an 'I' tag for PNG/GIF/JPEG data of at most 65535 bytes; false when it cannot. An image
     * that starts a link with alt text makes it an image link ('Z').
     */
    private boolean writeImage(byte[] data, String alt) throws IOException {
        int[] size = imageSize(data);
        if (size == null || data.length > MAX_IMAGE_BYTES) {
            return false;
        }
        flushText();
        openLink(alt);
        out.write('I');
        out.writeShort(size[0]);
        out.writeShort(size[1]);
        out.writeShort(data.length);
        out.writeUTF("");
        out.write(data);
        imageCount++;
        lines += 2;
        lineHasContent = true;
        gapDone = false;
        lastSpace = false;
        return true;
    }

    /** Width and height from a PNG, GIF or JPEG header; null for anything else. */
    static int[] imageSize(byte[] d) {
        if (d == null || d.length < 10) {
            return null;
        }
        int width = -1;
        int height = -1;
        if (d.length >= 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            width = readInt(d, 16);
            height = readInt(d, 20);
        } else if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            width = (d[6] & 0xff) | (d[7] & 0xff) << 8;
            height = (d[8] & 0xff) | (d[9] & 0xff) << 8;
        } else if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 8 < d.length) {
                if ((d[i] & 0xff) != 0xff) {
                    i++;
                    continue;
                }
                int marker = d[i + 1] & 0xff;
                if (marker == 0xff) {
                    i++;
                    continue;
                }
                if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                    i += 2;
                    continue;
                }
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    height = readShort(d, i + 5);
                    width = readShort(d, i + 7);
                    break;
                }
                i += 2 + readShort(d, i + 2);
            }
        }
        if (width <= 0 || height <= 0 || width > 65535 || height > 65535) {
            return null;
        }
        return new int[] {width, height};
    }

    private static int readInt(byte[] d, int at) {
        return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
    }

    private static int readShort(byte[] d, int at) {
        return (d[at] & 0xff) << 8 | (d[at + 1] & 0xff);
    }

    // ── Output ────────────────────────────────────────────────────────────────

    private byte[] finish(String redirect) throws IOException {
        flushText();
        ByteArrayOutputStream all = new ByteArrayOutputStream(bodyBytes.size() + 200);
        DataOutputStream o = new DataOutputStream(all);
        String shownTitle = truncate(collapse(title).trim(), MAX_TEXT);
        int size = bodyBytes.size() + 1000 + 3 * shownTitle.length();
        int items = Math.min(65535, Math.max(links, imageCount));
        int anchorSlots = Math.min(65535, Math.max(1, anchors));
        o.write(VERSION);
        o.write('3');
        o.writeInt(size);
        o.writeInt(size);
        o.writeShort(items);
        o.writeShort(5);
        o.writeShort(Math.min(65535, formElements));
        o.writeShort(items);
        o.writeShort(3000);
        o.writeInt(15000);
        o.writeShort(Math.min(65535, lines + 32));
        o.writeShort(1);
        o.writeShort(1);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(anchorSlots);
        o.write(0);
        o.writeShort(anchorSlots);
        o.writeShort(Math.max(2, 2 * folds));
        o.writeUTF(redirect == null ? "" : truncate(redirect, MAX_FIELD));
        o.write('+');
        o.write('T');
        o.writeUTF(shownTitle);
        if (pageIcon != null) {
            o.write('+');
            o.write('I');
            o.writeShort(ICON_SIZE);
            o.writeShort(ICON_SIZE);
            o.writeShort(pageIcon.length);
            o.writeUTF("");
            o.write(pageIcon);
        }
        if (brandTags != null) {
            o.write(brandTags);
        }
        bodyBytes.writeTo(o);
        o.write('Q');
        o.flush();
        return all.toByteArray();
    }

    private void writeUtf(String s, int maxChars) throws IOException {
        out.writeUTF(truncate(s == null ? "" : s, maxChars));
    }

    private static String truncate(String s, int maxChars) {
        if (s.length() <= maxChars) {
            return s;
        }
        int end = maxChars;
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    private static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return n;
    }

    private static String collapse(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    private static String attribute(HtmlTokenizer tag, String name) {
        String value = tag.attributes.get(name);
        return value == null ? "" : value;
    }

    /** Absolute http(s) address of href against the base address, or null. */
    private String resolve(String href) {
        if (href == null) {
            return null;
        }
        href = href.trim();
        if (href.length() == 0) {
            return null;
        }
        try {
            URL url = baseUrl != null ? new URL(new URL(baseUrl), href) : new URL(href);
            String protocol = url.getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return url.toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /** The key under which a form's method is remembered: the action without query and fragment. */
    static String formKey(String url) {
        String key = stripFragment(url);
        int query = key.indexOf('?');
        return query < 0 ? key : key.substring(0, query);
    }
}
