/*
 * Holds the state of one page or form element whose behaviour is selected by the numeric type
 * code. The constructors fill in name, value and URL, and derive a hint, label or image from
 * special URLs. getItemHeight and getItemWidth measure the element, and paint uses those sizes to
 * draw its box, icon or text within a saved clip. toQueryString serialises it as URL-encoded
 * name=value pairs. addValue fills the option arrays that only the capacity constructor allocates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageItem {
  public int type;
  public int totalLength;
  public int width;
  public int fixedWidth;
  public int fixedHeight;
  /**
   * Starts at -1 and is never changed here.
   */
  public int selectedIndex = -1;
  public int yOffset;
  public boolean visible;
  public String name;
  public String value;
  public String url;
  public String label;
  public boolean highlighted;
  public int layoutWeight;
  private String hint;
  public java.lang.String[] keys;
  public java.lang.String[] values;
  public boolean[] selected;
  public int itemCount;
  /**
   * Number of slots in keys, values, selected and hidden. addValue stops accepting options at this
   * count.
   */
  private int capacity;
  public boolean multiSelect;
  public byte[] data;
  public int maxChars;
  /**
   * Multiplier applied to the width of "x" when type 115 is measured. addValue resets it to 13.
   */
  public int charWidth = 13;
  public boolean[] hidden;
  /**
   * Upper bound on the measured width. A search URL shrinks it by the item height plus one.
   */
  private int limit;
  public Image image;
  /**
   * Wrapped once on the first paint and reused afterwards, so it must be set back to null whenever
   * the text or width changes.
   */
  public String wrappedText;
  public boolean isPending;
  public int spacing;
  /**
   * Set from the disabled flag of the page element; a read-only text field does not open the
   * text editor when it is selected.
   */
  public boolean readOnly;
  /**
   * Position of this element in the page's item array, which the option page uses to find the
   * select element again.
   */
  public int index;

  /**
   * Does nothing when selected is null; only the capacity constructor allocates it.
   */
  public final void clearSelection () {
    if (this.selected != null) {
      for (int n = 0; n < this.selected.length; ++n)
        this.selected[n] = false;
    }
  }

  /**
   * Builds an element that holds options: the base constructor runs with layoutWeight 0, then all
   * four parallel arrays are sized to aCapacity.
   */
  public PageItem (int aType,String aName,String aValue,String aUrl,int aWidth,int aLimit,boolean aMulti,int aCapacity) {
    this (aType,aName,aValue,aUrl,aWidth,aLimit,0);
    this.multiSelect = aMulti;
    this.capacity = aCapacity;
    this.keys = new java.lang.String[aCapacity];
    this.values = new java.lang.String[aCapacity];
    this.selected = new boolean[aCapacity];
    this.hidden = new boolean[aCapacity];
  }

  public PageItem (int aType,String aName,String aValue,String aUrl,boolean aHighlighted,int aWidth,int aLimit,int aMaxChars) {
    this (aType,aName,aValue,aUrl,aWidth,aLimit,0);
    this.highlighted = aHighlighted;
    this.maxChars = aMaxChars;
  }

  /**
   * Base constructor. Special URLs set the image, hint and label, and type 85 always ends with its
   * own hint, overriding any hint set here.
   */
  public PageItem (int aType,String aName,String aValue,String aUrl,int aWidth,int aLimit,int aLayoutWeight) {
    this.type = aType;
    this.name = aName;
    this.value = aValue;
    this.url = aUrl;
    this.width = aWidth;
    this.limit = aLimit;
    this.layoutWeight = aLayoutWeight;
    if (aUrl != null) {
      if (aUrl.equals ("goto:///")) {
        this.image = AppResources.loadCachedImage (aUrl,null);
        this.hint = "www.";
      }
      else if ((aUrl.startsWith ("search:///")) && (aType == 120)) {
        // An id of -1 means plain search text. -2 marks the element pending with no label. Any
        // other id loads its label and icon bytes from cache entries 1 and 2.
        int id = AppResources.parseIdFromName (aUrl);
        if (id == -1) {
          this.hint = AppResources.getString (90);
          this.label = AppResources.getString (50);
        }
        else {
          if (id == -2)
            this.isPending = true;
          else {
            this.label = (java.lang.String)AppResources.getSearchEngineField (id,1);
            this.hint = this.label;
            byte [] data = (byte []) AppResources.getSearchEngineField (id,2);
            if (data != null) {
              aUrl = new StringBuffer ().append ("setsrh:///").append (id).toString ();
              this.image = AppResources.loadCachedImage (aUrl,data);
            }
          }
          // Runs for every id except -1, after the image is loaded, so the icon counts in the
          // height. For example, limit 200 with height 20 becomes 179.
          this.limit -= getItemHeight () + 1;
        }
      }
      else if (aUrl.equals (AppResources.formatTag (101)) && (aName.equals ("t")) && (AppResources.checksum != null) && (AppResources.checksum.length > 0)) {
        // Decodes the image from the whole checksum byte array, which is guaranteed non-empty by
        // the check above.
        this.image = javax.microedition.lcdui.Image.createImage (AppResources.checksum,0,AppResources.checksum.length);
      }
    }
    if (aType == 85)
      this.hint = AppResources.getString (123);

  }

  public final java.lang.String getLabel () {
    // Falls back to string 43 when no label was set.
    return this.label != null ? this.label : AppResources.getString (43);
  }

  /**
   * Returns null when plainControls is on, or for types other than 99 and 114. In that case
   * callers draw the control themselves.
   */
  private Image getIcon () {
    if ((this.type == 99) && (!AppResources.plainControls)) {
      if (!this.highlighted) return AppResources.icons [0]; 
      return AppResources.icons [1];
    }
    if ((this.type == 114) && (!AppResources.plainControls)) {
      if (!this.highlighted) return AppResources.icons [2]; 
      return AppResources.icons [3];
    }
    return null;
  }

  /**
   * Types 104 and 105 take zero or a fixed height. 99 and 114 use the icon height plus 2, or the
   * text measure when there is no icon.
   */
  public final int getItemHeight () {
    if (this.type == 104)
      return 0;
    if (this.type == 105)
      return this.fixedHeight;

    if ((this.type != 99) && (this.type != 114)){
      short h;
      // The bold font's height is the base. A type-120 image raises it to the larger of its
      // height and width, and type 37 has a minimum of 12. Then 8 is added. Example: measure 14
      // with a 16×20 image gives 20 + 8 = 28.
      int n = AppResources.getFontHeight (AppResources.boldFont,false);
      if ((this.type == 120) && (this.image != null)) {
        h = (short)Math.max (this.image.getHeight (),n);
        n = (short)Math.max (h,this.image.getWidth ());
      }
      if (this.type == 37)
        n = (short)Math.max (12,n);
      return (short)(n + 8);
    }
    Image icon = getIcon ();
    if (icon != null)
      return icon.getHeight () + 2;
    else
      return AppResources.getFontHeight (AppResources.boldFont,false);
  }

  /**
   * The flag picks 1 or 5 pixels of padding after an icon. Type 37 is square, and the input-like
   * types 120, 112 and 97 always fill the limit.
   */
  public final int getItemWidth (boolean bool) {
    if (this.type == 104)
      return 0;

    if (this.type == 105)
      return this.fixedWidth;

    if (this.type == 37)
      return getItemHeight ();

    if ((this.type == 120) || (this.type == 112) || (this.type == 97))
      return this.limit;

    if ((this.type == 99) || (this.type == 114)) {
      Image icon = getIcon ();
      if (icon != null)
        return icon.getWidth () + (bool ? 1 : 5);
      else
        return AppResources.getFontHeight (AppResources.boldFont,false);
    }
    // Type 115 measures "x", scales it by charWidth and adds the height for the drop-down box. For
    // example, "x" at 6 pixels with height 20 gives 78 + 20 = 98, then 107 after padding, capped
    // at limit. Type 85 measures string 124 plus ", XXX KB" and adds the height.
    int n = this.type == 85 ?
    AppResources.stringWidth (AppResources.boldFont,new StringBuffer ().append (AppResources.getString (124)).append (", XXX KB").toString (),false) + getItemHeight () :
    AppResources.stringWidth (AppResources.boldFont,this.type == 115 ? "x" : this.value,false);
    if (this.type == 115)
      n = n * this.charWidth + getItemHeight ();

    return Math.min (n + 9,this.limit);
  }

  public final void paint (Graphics graphics,int x,int y,int height) {
    if ((this.type == 104) || (this.type == 105))
      return;

    // The outer one-pixel edge is skipped by moving in one pixel and shrinking both sizes by two.
    int w = getItemWidth (false) - 1;
    int h = getItemHeight () - 1;

    x++;
    y++;
    w -= 2;
    h -= 2;

    int outlineColor = 0;
    int backgroundColor = 0x00F8F8F8;
    int textColor = 13421772;
    int borderColor = 2236962;
    if ((this.type == 98) || (this.type == 117) || (this.type == 101))
      backgroundColor = 0x00FFFFFF;

    if ((this.type == 115) || (this.type == 37) || (this.type == 85))
      outlineColor = 5592405;

    if (this.type == 99) {
      // Subtraction binds before the shift, so this centres the control vertically: height 30 and
      // item height 20 give yOffset 5. The value is kept on the field.
      this.yOffset = height - getItemHeight () >> 1;
      y += this.yOffset;
      Image icon = getIcon ();
      if (icon != null) {
        graphics.drawImage (icon,x,y,20);
        return;
      }
      AppResources.drawImageFrame (graphics,backgroundColor,x,y,w,h,this.image);
      // A highlighted control without an icon gets a cross drawn as two diagonals, two pixels
      // inside its box.
      if (this.highlighted) {
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        graphics.setColor (borderColor);
        graphics.drawLine (x,y,x + w + 0,y + h + 0);
        graphics.drawLine (x + w,y,x - 0,y + h + 0);
      }
      return;
    }

    if (this.type == 114) {
      Image icon = getIcon ();
      if (icon != null) {
        graphics.drawImage (icon,x,y,20);
        return;
      }
      // The fallback control is a circle of radius 4, filled, outlined, and given a filled inner
      // dot when highlighted.
      int n = 4;
      x += w - (n << 1) >> 1;
      y += w - (n << 1) >> 1;
      graphics.setColor (backgroundColor);
      graphics.fillArc (x,y,(n << 1) + 0,n << 1,0,360);
      graphics.setColor (outlineColor);
      graphics.drawArc (x,y,n << 1,n << 1,0,360);
      if (this.highlighted) {
        graphics.setColor (borderColor);
        graphics.fillArc (x + 1 + 0,y + 1 + 0,(n << 1) - 2 - 0,(n << 1) - 2 - 0,0,360);
      }

      return;
    }
    String text = this.value;
    // An empty value shows the hint instead, drawn in the lighter colour. A non-empty value
    // switches the text colour to 0.
    if (this.hint != null) {
      if ((text == null) || (text.length () == 0)) {
        text = this.hint;
        borderColor = 8947848;
      }
      else
        borderColor = 0;
    }

    // Type 112 shows one '*' per character and needs a non-null value.
    if (this.type == 112) {
      StringBuffer buffer = new StringBuffer ();
      for (int m = 0;m < this.value.length ();++m)
        buffer.append ('*');
      text = buffer.toString ();
    }

    if ((this.type == 120) || (this.type == 112) || (this.type == 97) || (this.type == 115) || (this.type == 37) || (this.type == 85)) {
      if (this.type != 37)
        AppResources.drawImageFrame (graphics,this.isPending ? textColor : backgroundColor,x,y,w,h,this.image);

      // Types 115, 37 and 85 reserve a square box of side h at the right edge. w shrinks by h
      // afterwards, so text does not run into it.
      if ((this.type == 115) || (this.type == 37) || (this.type == 85)) {
        if (this.type == 115)
          AppResources.fillBox (graphics,x + w - h + 1,y,h,h);
        else
          AppResources.fillBox (graphics,x + w - h,y,h + 1,h);

        graphics.setColor (0);
        if (this.type == 85) {
          if ((this.value != null) && (this.data != null))
            text = new StringBuffer ().append (text).append (", ").append (AppResources.formatSize (this.data.length)).toString ();
          // Type 85 builds its icon from two inset borders and a filled round rectangle, all sized
          // from fractions of h (h>>2 and h>>3).
          int n = h + 1 - (h >> 3 << 1);
          int m = h + 1 - (h >> 2 << 1);
          int size = h + 1 - ((h >> 3) + (h >> 2) << 1);
          AppResources.drawInsetBorder (graphics,x + w - h + (h >> 3),y + (h >> 2),n,m,0);
          AppResources.drawInsetBorder (graphics,x + w - h + (h >> 3) + (h >> 2),y + (h >> 3),size,h >> 2,0);
          graphics.setColor (-1);
          graphics.fillRoundRect (x + w - h + (h >> 3) + (h >> 2),y + (h >> 2) + (h >> 3),size,size,size,size);
        }
        else {
          // Drop-down arrow drawn as shrinking horizontal lines
          int lineX = x + w - (h >> 1) - 3;
          int lineY = y + (h >> 1) - 1;
          // Lines of length 6, 4, 2 and 0, each shifted one pixel right and down, form a downward
          // triangle.
          for (int m = 6;m >= 0;m -= 2) {
            graphics.drawLine (lineX,lineY,lineX + m,lineY);
            lineX++;
            lineY++;
          }

        }
        w -= h;
      }
      // Text is inset three pixels on every side inside the drawn box.
      x += 3;
      y += 3;
      w -= 6;
      h -= 6;

    }

    if ((this.type == 98) || (this.type == 117) || (this.type == 101)) {
      AppResources.fillBox (graphics,x,y,w + 1,h);
      x += 3;
      y += 3;
      w -= 6;
      h -= 6;
    }

    graphics.setColor (borderColor);
    // The current clip is saved and restored at the end, so text clipped to this element does not
    // limit later drawing.
    int clipX = graphics.getClipX ();
    int clipY = graphics.getClipY ();
    int clipWidth = graphics.getClipWidth ();
    int clipHeight = graphics.getClipHeight ();
    graphics.clipRect (x,y,w + 1,h + 1);
    // Shows the key of the single selected option, or "..." as soon as a second selected option is
    // found. With nothing selected, the value or hint stays.
    if ((this.type == 115) && (this.selected != null) && (this.keys != null)) {
      boolean found = false;
      for (int p = 0;p < this.selected.length;++p) {
        if (this.selected [p] && (this.keys [p] != null)) {
          if (found) {
            text = "...";
            break;
          }
          found = true;
          text = this.keys [p];
        }
      }
    }
    if (text != null) {
      if (this.wrappedText == null)
        this.wrappedText = AppResources.wrapText (AppResources.boldFont,text,w,false,null);

      // Text starts three pixels past the image when there is one.
      AppResources.drawStyledText (graphics,AppResources.boldFont,this.wrappedText,this.image != null ? x + this.image.getWidth () + 3 : x,y,Graphics.TOP | Graphics.LEFT,backgroundColor,false,false);
    }
    graphics.setClip (clipX,clipY,clipWidth,clipHeight);
  }

  public final java.lang.String toQueryString () {
    // Every selected option becomes its own pair under the same name: name "c" with "a" and "b"
    // selected gives "c=a&c=b" after encoding. With nothing selected the result is empty.
    if (this.type == 115) {
      StringBuffer sb = new StringBuffer ();
      for (int n = 0; n < this.itemCount; ++n) {
        java.lang.String value = this.values [n];
        if (this.selected [n]) {
          if (sb.length () > 0)
            sb.append ('&');

          sb.append (AppResources.convertUrlEncoding (this.name,true,true)).append ('=').append (AppResources.convertUrlEncoding (value,true,true));
        }
      }
      return sb.toString ();
    }
    // A null name or value, and types 111 and 85, contribute nothing.
    if ((this.name == null) || (this.value == null) || (this.type == 111) || (this.type == 85))
      return "";

    StringBuffer buffer = new StringBuffer ();
    buffer.append (AppResources.convertUrlEncoding (name,true,true)).append ("=").append (AppResources.convertUrlEncoding (this.value,true,true));
    return buffer.toString ();
  }

  /**
   * Silently ignores null text or value, types other than 115, and calls once capacity is reached.
   */
  public final void addValue (String theText,String theValue,boolean theSelected) {
    if ((theText == null) || (theValue == null))
      return;

    if ((this.type == 115) && (this.keys != null) && (this.values != null) && (this.selected != null) && (this.itemCount < this.capacity)) {
      this.keys [this.itemCount] = theText;
      this.values [this.itemCount] = theValue;
      this.selected [this.itemCount] = theSelected;
      // hidden starts as a copy of the option's selected state.
      this.hidden [this.itemCount] = theSelected;
      // Adds twice the option text's length to the running total.
      this.totalLength += theText.length () << 1;
      ++this.itemCount;
      this.charWidth = 13;
    }
  }
}
