import javax.microedition.lcdui.Image;

// The glyph images of the bitmap font in one colour pair: glyphs holds one
// image per glyph row, made on first use; key is the foreground and value the
// background colour; palette holds the 8 shades from background to foreground.

public final class PageSection {

    public Image[] glyphs;
    public int     key;
    public int     value;
    public int[]   palette;

    // A section for the colour on itself (a single shade), with the given row
    // images or none made yet.
    public PageSection(Object glyphs, int color) {
        this.glyphs = glyphs instanceof Image[] ? (Image[]) glyphs : new Image[15];
        key = color;
        value = color;
        palette = new int[8];
        for (int i = 0; i < 8; i++) {
            palette[i] = color;
        }
    }
}
