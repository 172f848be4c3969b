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
  public VideoCaptureCanvas(AppMidlet midlet, AppHost host) {
    AppMidlet.midlet = midlet;
    AppMidlet.host = host;
    String encodingsProperty = System.getProperty("video.snapshot.encodings");
    Vector encodings                   = new Vector();
    int maxDimension                   = 0;
    // the property is a space-separated list; keep the JPEG encodings that fit maxSize
    for (String encodingsProperties = encodingsProperty; encodingsProperties != null;) {
      String encoding;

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

        if ((param = AppMidlet.getParam(encoding, "width")) == null) {
          encodings.addElement(encoding);
          continue;

        }
        int width = Integer.parseInt(param);
        int height = ((param = AppMidlet.getParam(encoding, "height")) != null) ?
                     Integer.parseInt(param) : -1;
        if ((height > AppMidlet.maxSize) || (width > AppMidlet.maxSize)) {
          continue;
        }
        encodings.addElement(encoding);


        int dimension              = Math.max(height, width);
        if (dimension > maxDimension) {
          maxDimension = dimension;
          AppMidlet.bestIndex                   = (byte) (encodings.size() - 1);
        }
      }
    }

    if (encodings.size() > 0) {
      AppMidlet.encodings = new String[encodings.size()];
      encodings.copyInto(AppMidlet.encodings);
    } else {
      AppMidlet.encodings = new String[1];
    }


    setFullScreenMode(!AppMidlet.fullScreen);
    setCommandListener(midlet);
  }


  private VideoControl videoControl ;

  private Player player;


  public final void start() throws Exception {
    release();
    try {
      player = Manager.createPlayer("capture://image");
    } catch (Exception e) {
      player = Manager.createPlayer("capture://video");
    }
    player.realize();
    videoControl = (VideoControl) ((Controllable) player).
                   getControl("javax.microedition.media.control.VideoControl");
    if (videoControl != null) {
      if (AppMidlet.useOwnCanvas) {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
      } else {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppMidlet.midlet);
      }
    }

    int width             = videoControl.getDisplayWidth();
    int height            = videoControl.getDisplayHeight();

    int maxWidth                        = AppMidlet.midlet.getWidth();
    int maxHeight          = AppMidlet.midlet.getHeight() - AppMidlet.midlet.bottomMargin -
                               ((AppMidlet.midlet.titleShown) ? AppMidlet.midlet.titleHeight : 0);
    if (!AppMidlet.fixedDisplaySize) {
      if (width == 0)
        width = 640;
      if (height == 0)
        height = 480;
      if ((width > height) && ((maxWidth * height) / width <= maxHeight)) {
        videoControl.setDisplaySize(maxWidth, (maxWidth * height) / width);
      } else {
        videoControl.setDisplaySize( (maxHeight * width) / height, maxHeight);
      }
      width                        = videoControl.getDisplayWidth();
      height                       = videoControl.getDisplayHeight();
    }
    videoControl.setDisplayLocation( (maxWidth - width) >> 1,
                                    ( (AppMidlet.midlet.titleShown) ?
                                     AppMidlet.midlet.titleHeight : 0) +
                                    ( (maxHeight - height) >> 1));
    player.start();
    videoControl.setVisible(true);
    if (AppMidlet.useOwnCanvas) {
      AppMidlet.midlet.display.setCurrent(this);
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
    if (AppMidlet.useOwnCanvas) {
      AppMidlet.midlet.display.setCurrent(AppMidlet.midlet);
      // device 2475: toggle full-screen mode back and forth
      if ((AppMidlet.deviceCode == 2475) && (snapshot != null)) {
        AppMidlet.midlet.setFullScreenMode(AppMidlet.fullScreen);
        AppMidlet.midlet.setFullScreenMode(!AppMidlet.fullScreen);
      }
    }
  }


  public byte[] snapshot;
  public int frameCount;
  public int capacity;




  public final void takeSnapshot() throws Exception {
    ((Canvas) AppMidlet.midlet.display.getCurrent()).repaint();
    try {
      this.snapshot = videoControl.getSnapshot(AppMidlet.encodings[AppMidlet.bestIndex]);
    } catch (MediaException e) {
      this.snapshot = videoControl.getSnapshot(null);
    }
  }

  public final void paint(Graphics g) {
    AppMidlet.midlet.paint(g);
  }

  public final void keyReleased(int keyCode) {
    AppMidlet.midlet.keyReleased(keyCode);
  }

  public final void keyPressed(int keyCode) {
    AppMidlet.midlet.keyPressed(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    AppMidlet.midlet.keyRepeated(keyCode);
  }

  public final void pointerPressed(int x, int y) {
    AppMidlet.midlet.pointerPressed(x, y);
  }

  public final void pointerDragged(int x, int y) {
    AppMidlet.midlet.pointerDragged(x, y);
  }

  public final void pointerReleased(int x, int y) {
    AppMidlet.midlet.pointerReleased(x, y);
  }


}
