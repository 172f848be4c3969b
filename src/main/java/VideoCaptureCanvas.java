/*
 * Chooses a snapshot encoding from the device's advertised list, runs a camera preview through the
 * mobile media API, and grabs still images from it. The constructor stores the screen in
 * AppResources and fills BrowserScreen.encodings and bestIndex. start() must run before
 * takeSnapshot(), because it creates the player and VideoControl that takeSnapshot reads.
 * release() closes both and gives the display back to the screen. Paint, key and pointer events on
 * this canvas are passed to the shared screen, so the preview canvas acts like it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureCanvas extends Canvas {
  public VideoCaptureCanvas(BrowserScreen screen) {
    AppResources.screen = screen;
    String encodingsProperty = System.getProperty("video.snapshot.encodings");
    Vector encodings                   = new Vector();
    int maxDimension                   = 0;
    // the property is a space-separated list; keep the JPEG encodings that fit maxSize
    for (String encodingsProperties = encodingsProperty; encodingsProperties != null;) {
      String encoding;

      // Each pass takes one token. When no separator is left, the rest is the last token and
      // setting it to null ends the loop.
      int spaceIndex                   = encodingsProperties.indexOf(32);
      if (spaceIndex != -1) {
        encoding           = encodingsProperties.substring(0, spaceIndex);
        encodingsProperties           =
            encodingsProperties.substring(spaceIndex + 1);
      } else {
        encoding           = encodingsProperties;
        encodingsProperties           = null;
      }
      if ((encoding.toLowerCase().indexOf("jpg") != -1) ||
          (encoding.toLowerCase().indexOf("jpeg") != -1)) {
        String param;

        // A JPEG encoding with no width parameter is kept without a size check, but it never
        // becomes bestIndex.
        if ((param = BrowserScreen.getParam(encoding, "width")) == null) {
          encodings.addElement(encoding);
          continue;

        }
        int width = Integer.parseInt(param);
        // A missing height becomes -1, so only the width counts for the size limit and for the
        // best dimension.
        int height = ((param = BrowserScreen.getParam(encoding, "height")) != null) ?
                     Integer.parseInt(param) : -1;
        if ((height > BrowserScreen.maxSize) || (width > BrowserScreen.maxSize)) {
          continue;
        }
        encodings.addElement(encoding);


        // bestIndex follows the largest accepted side, and the strict comparison keeps the earlier
        // one on a tie. For example, widths 160 then 640 with maxSize 640 select index 1.
        int dimension              = Math.max(height, width);
        if (dimension > maxDimension) {
          maxDimension = dimension;
          BrowserScreen.bestIndex                   = (byte) (encodings.size() - 1);
        }
      }
    }

    if (encodings.size() > 0) {
      BrowserScreen.encodings = new String[encodings.size()];
      encodings.copyInto(BrowserScreen.encodings);
    } else {
      // With no JPEG encoding, the array holds a single null entry, which getSnapshot treats as
      // the device default encoding.
      BrowserScreen.encodings = new String[1];
    }


    setFullScreenMode(!AppResources.fullScreen);
    setCommandListener(screen);
  }


  private VideoControl videoControl ;

  private Player player;


  public final void start() throws Exception {
    // Closing any earlier player first means repeated start calls do not leave an old capture
    // open.
    release();
    try {
      // The image-capture locator is tried first, and the video-capture locator is used only if
      // creating that player throws.
      player = Manager.createPlayer("capture://image");
    } catch (Exception e) {
      player = Manager.createPlayer("capture://video");
    }
    player.realize();
    videoControl = (VideoControl) ((Controllable) player).
                   getControl("javax.microedition.media.control.VideoControl");
    if (videoControl != null) {
      if (BrowserScreen.useOwnCanvas) {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
      } else {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppResources.screen);
      }
    }

    int width             = videoControl.getDisplayWidth();
    int height            = videoControl.getDisplayHeight();

    int maxWidth                        = AppResources.screen.getWidth();
    int maxHeight          = AppResources.screen.getHeight() - AppResources.screen.bottomMargin -
                               ((AppResources.screen.titleShown) ? AppResources.screen.titleHeight : 0);
    // Zero sizes fall back to 640x480 before the divisions below. The preview is scaled to fit the
    // free area: for a 640x480 camera with maxWidth 240 and maxHeight 280, 240*480/640 is 180,
    // which fits, so the size becomes 240x180. Otherwise it is fitted to maxHeight.
    if (!BrowserScreen.fixedDisplaySize) {
      if (width == 0)
        width = 640;
      if (height == 0)
        height = 480;
      if ((width > height) && ((maxWidth * height) / width <= maxHeight)) {
        videoControl.setDisplaySize(maxWidth, (maxWidth * height) / width);
      } else {
        videoControl.setDisplaySize( (maxHeight * width) / height, maxHeight);
      }
      // The size is read back because the control may not apply exactly what was asked.
      width                        = videoControl.getDisplayWidth();
      height                       = videoControl.getDisplayHeight();
    }
    // This centres the preview horizontally and centres it vertically in the area below the title,
    // if one is shown.
    videoControl.setDisplayLocation( (maxWidth - width) >> 1,
                                    ( (AppResources.screen.titleShown) ?
                                     AppResources.screen.titleHeight : 0) +
                                    ( (maxHeight - height) >> 1));
    player.start();
    videoControl.setVisible(true);
    if (BrowserScreen.useOwnCanvas) {
      AppResources.screen.display.setCurrent(this);
    }
  }

  public final void release(){
    if (videoControl != null) {
      videoControl.setVisible(false);
    }
    if (player != null) {
      player.close();
    }
    videoControl = null;
    player = null;
    // While the own canvas is in use, the browser screen must become current again.
    if (BrowserScreen.useOwnCanvas) {
      AppResources.screen.display.setCurrent(AppResources.screen);
      // device 2475: toggle full-screen mode back and forth
      if ((BrowserScreen.deviceCode == 2475) && (snapshot != null)) {
        AppResources.screen.setFullScreenMode(AppResources.fullScreen);
        AppResources.screen.setFullScreenMode(!AppResources.fullScreen);
      }
    }
  }


  /**
   * Holds the bytes of the last captured image. release also checks it before the full-screen
   * toggle.
   */
  public byte[] snapshot;
  public int frameCount;
  public int capacity;




  public final void takeSnapshot() throws Exception {
    ((Canvas) AppResources.screen.display.getCurrent()).repaint();
    // If the chosen encoding is rejected, the snapshot is taken again in the default encoding.
    try {
      this.snapshot = videoControl.getSnapshot(BrowserScreen.encodings[BrowserScreen.bestIndex]);
    } catch (MediaException e) {
      this.snapshot = videoControl.getSnapshot(null);
    }
  }

  /**
   * Painting is delegated so the screen's own drawing appears around the direct video.
   */
  public final void paint(Graphics g) {
    AppResources.screen.paint(g);
  }

  public final void keyReleased(int keyCode) {
    AppResources.screen.keyReleased(keyCode);
  }

  public final void keyPressed(int keyCode) {
    AppResources.screen.keyPressed(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    AppResources.screen.keyRepeated(keyCode);
  }

  public final void pointerPressed(int x, int y) {
    AppResources.screen.pointerPressed(x, y);
  }

  public final void pointerDragged(int x, int y) {
    AppResources.screen.pointerDragged(x, y);
  }

  public final void pointerReleased(int x, int y) {
    AppResources.screen.pointerReleased(x, y);
  }


}
