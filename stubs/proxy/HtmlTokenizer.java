/*
 * Part of the proxy stand-in (see ProxyServer): a tolerant hand-written HTML tokenizer. It splits a
 * document into text, start tags (lower-case name, attributes, self-closing flag) and end tags,
 * skips comments, doctypes and processing instructions, decodes character references, and returns
 * the content of script, style, title and textarea as one raw token. Broken markup never throws:
 * an unclosed tag or comment simply runs to the end of the document.
 */
package proxy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits the HTML into tokens one next() call at a time, keeping only a read position and a
 * pending raw element between calls. Each call resets attributes, selfClosing and text, so the
 * caller must read type, text, name and attributes before calling again. A start tag of script,
 * style, title or textarea that is not self-closing makes the following call return RAW: the text
 * up to the next "</name" in any case, or to the end. Only title and textarea content is decoded.
 * A repeated attribute keeps its first value. decode turns a non-breaking space into a plain space
 * and drops a soft hyphen or a reference to character zero.
 */
final class HtmlTokenizer {
    static final int EOF = 0;
    static final int TEXT = 1;
    static final int START = 2;
    static final int END = 3;
    /** Content of script/style/title/textarea; `name` says which element it belongs to. */
    static final int RAW = 4;

    private static final Map<String, Character> ENTITIES = new HashMap<>();

    static {
        String[] table = {
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
            "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "middot", "\u00b7", "bull", "\u2022",
            "hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013", "laquo", "\u00ab", "raquo", "\u00bb",
            "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d", "euro", "\u20ac",
            "pound", "\u00a3", "yen", "\u00a5", "cent", "\u00a2", "sect", "\u00a7", "deg", "\u00b0",
            "times", "\u00d7", "divide", "\u00f7", "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc",
            "Auml", "\u00c4", "Ouml", "\u00d6", "Uuml", "\u00dc", "szlig", "\u00df", "eacute", "\u00e9",
            "egrave", "\u00e8", "agrave", "\u00e0", "aacute", "\u00e1", "ccedil", "\u00e7", "shy", ""
        };
        for (int i = 0; i < table.length; i += 2) {
            ENTITIES.put(table[i], table[i + 1].length() == 0 ? Character.valueOf((char) 0)
                    : Character.valueOf(table[i + 1].charAt(0)));
        }
    }

    private final String html;
    private int pos;
    private String rawElement;

    int type;
    /** Decoded text of a TEXT or RAW token. */
    String text;
    /** Lower-case element name of a START, END or RAW token. */
    String name;
    Map<String, String> attributes = new LinkedHashMap<>();
    boolean selfClosing;

    HtmlTokenizer(String html) {
        this.html = html;
    }

    /** Reads the next token and returns its type (EOF at the end). */
    int next() {
        attributes = new LinkedHashMap<>();
        selfClosing = false;
        text = null;
        if (rawElement != null) {
            name = rawElement;
            rawElement = null;
            int end = indexOfIgnoreCase("</" + name, pos);
            if (end < 0) {
                end = html.length();
            }
            String raw = html.substring(pos, end);
            pos = end;
            text = name.equals("title") || name.equals("textarea") ? decode(raw) : raw;
            return type = RAW;
        }
        int length = html.length();
        while (pos < length) {
            char c = html.charAt(pos);
            if (c != '<' || !startsMarkup(pos)) {
                // Text up to the next markup; a lone '<' (or one at the very end) is plain text.
                int end = html.indexOf('<', c == '<' ? pos + 1 : pos);
                while (end >= 0 && end + 1 < length && !startsMarkup(end)) {
                    end = html.indexOf('<', end + 1);
                }
                if (end < 0) {
                    end = length;
                }
                text = decode(html.substring(pos, end));
                pos = end;
                return type = TEXT;
            }
            if (html.startsWith("<!--", pos)) {
                int end = html.indexOf("-->", pos + 4);
                pos = end < 0 ? length : end + 3;
                continue;
            }
            char second = html.charAt(pos + 1);
            if (second == '!' || second == '?') {
                int end = html.indexOf('>', pos + 2);
                pos = end < 0 ? length : end + 1;
                continue;
            }
            if (second == '/') {
                int start = pos + 2;
                int i = start;
                while (i < length && isNameChar(html.charAt(i))) {
                    i++;
                }
                name = html.substring(start, i).toLowerCase();
                int end = html.indexOf('>', i);
                pos = end < 0 ? length : end + 1;
                return type = END;
            }
            readStartTag();
            return type = START;
        }
        return type = EOF;
    }

    /** '<' followed by a letter, '/' + letter, '!' or '?' begins markup; anything else is text. */
    private boolean startsMarkup(int at) {
        if (at + 1 >= html.length()) {
            return false;
        }
        char c = html.charAt(at + 1);
        if (Character.isLetter(c) || c == '!' || c == '?') {
            return true;
        }
        return c == '/' && at + 2 < html.length() && Character.isLetter(html.charAt(at + 2));
    }

    private void readStartTag() {
        int length = html.length();
        int i = pos + 1;
        int start = i;
        while (i < length && isNameChar(html.charAt(i))) {
            i++;
        }
        name = html.substring(start, i).toLowerCase();
        while (i < length) {
            char c = html.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/' && i + 1 < length && html.charAt(i + 1) == '>') {
                selfClosing = true;
                i += 2;
                break;
            }
            if (Character.isWhitespace(c) || c == '/' || c == '"' || c == '\'' || c == '=') {
                i++;
                continue;
            }
            int nameStart = i;
            while (i < length && !Character.isWhitespace(html.charAt(i)) && "=>/".indexOf(html.charAt(i)) < 0) {
                i++;
            }
            String attribute = html.substring(nameStart, i).toLowerCase();
            while (i < length && Character.isWhitespace(html.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < length && html.charAt(i) == '=') {
                i++;
                while (i < length && Character.isWhitespace(html.charAt(i))) {
                    i++;
                }
                if (i < length && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                    char quote = html.charAt(i);
                    int end = html.indexOf(quote, i + 1);
                    if (end < 0) {
                        end = length;
                    }
                    value = html.substring(i + 1, end);
                    i = Math.min(length, end + 1);
                } else {
                    int valueStart = i;
                    while (i < length && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>') {
                        i++;
                    }
                    value = html.substring(valueStart, i);
                }
            }
            if (!attributes.containsKey(attribute)) {
                attributes.put(attribute, decode(value));
            }
        }
        pos = i;
        if (!selfClosing && (name.equals("script") || name.equals("style") || name.equals("title")
                || name.equals("textarea"))) {
            rawElement = name;
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':';
    }

    private int indexOfIgnoreCase(String what, int from) {
        int last = html.length() - what.length();
        for (int i = from; i <= last; i++) {
            if (html.regionMatches(true, i, what, 0, what.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Decodes named (a common subset) and numeric character references; unknown ones stay as they are. */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s, i, amp);
            int semi = s.indexOf(';', amp);
            int replaced = -1;
            if (semi > amp + 1 && semi - amp <= 10) {
                String ref = s.substring(amp + 1, semi);
                try {
                    if (ref.startsWith("#x") || ref.startsWith("#X")) {
                        replaced = Integer.parseInt(ref.substring(2), 16);
                    } else if (ref.startsWith("#")) {
                        replaced = Integer.parseInt(ref.substring(1));
                    } else if (ENTITIES.containsKey(ref)) {
                        replaced = ENTITIES.get(ref).charValue();
                    }
                } catch (NumberFormatException e) {
                    replaced = -1;
                }
            }
            if (replaced >= 0 && replaced <= Character.MAX_CODE_POINT) {
                if (replaced == 0xa0) {
                    sb.append(' ');
                } else if (replaced != 0) {
                    sb.appendCodePoint(replaced);
                }
                i = semi + 1;
            } else {
                sb.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s, i, s.length());
        return sb.toString();
    }
}
