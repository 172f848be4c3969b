/*
 * Stand-in for a phone camera (a device, not part of the phone program). MicroEmulator has no
 * camera: its Manager.createPlayer answers null for "capture://image" and "capture://video", and it
 * lacks the JSR-135 VideoControl. This capture Player is what the stand-in Manager
 * (stubs/javax/microedition/media/Manager.java) hands out for those locators. Its VideoControl
 * takes the picture file stubs/camera/picture.png (on the class path as /camera/picture.png; the
 * system property camera.picture names another picture file, PNG/JPEG/GIF/BMP) as what the lens
 * sees, and getSnapshot answers a real baseline JPEG of it, encoded with javax.imageio of the
 * host JVM. Snapshot types: null (the default, the picture at its own size) or
 * "encoding=jpeg" / "encoding=jpg", optionally with "&width=W&height=H" (the picture is scaled to
 * that size); other encodings throw a MediaException, as a camera without them does.
 * The viewfinder is not drawn: while the camera runs, the screen shows the program's own photo page.
 */
package camera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player, VideoControl {
    private static final String VIDEO_CONTROL = "javax.microedition.media.control.VideoControl";
    private static final float JPEG_QUALITY = 0.85f;

    private final String locator;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private BufferedImage picture;
    private Object display;
    private int displayWidth;
    private int displayHeight;

    public CameraPlayer(String locator) {
        this.locator = locator;
    }

    // ── Player ────────────────────────────────────────────────────────────────

    /** Opens the "lens": reads the picture file. */
    public void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) {
            return;
        }
        try {
            picture = readPicture();
        } catch (IOException e) {
            throw new MediaException("camera: " + e.getMessage());
        }
        displayWidth = picture.getWidth();
        displayHeight = picture.getHeight();
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            notify(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            notify(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    /**
     * Unlike a JSR-135 Player, which throws IllegalStateException when deallocate is called in the
     * CLOSED state, this stub returns quietly.
     */
    public void deallocate() {
        if (state == STARTED) {
            state = PREFETCHED;
            notify(PlayerListener.STOPPED, Long.valueOf(0));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        picture = null;
        display = null;
        state = CLOSED;
        notify(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        throw new MediaException("camera: a live capture has no media time to set");
    }

    /**
     * JSR-135 throws IllegalStateException from getMediaTime and getDuration on a closed Player;
     * this stub returns TIME_UNKNOWN in every state.
     */
    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    /** A live capture does not loop; the count is only checked. */
    public void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) {
            throw new IllegalStateException("camera: player started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("camera: loop count 0");
        }
    }

    /**
     * JSR-135 throws IllegalStateException when a listener is added to or removed from a closed
     * Player; this stub has no state check here.
     */
    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    public Control getControl(String type) {
        checkRealized();
        if (type.equals(VIDEO_CONTROL) || type.equals("VideoControl") || type.equals("GUIControl")
                || type.equals("javax.microedition.media.control.GUIControl")) {
            return this;
        }
        return null;
    }

    // ── VideoControl ──────────────────────────────────────────────────────────

    public Object initDisplayMode(int mode, Object canvas) {
        if (mode != USE_DIRECT_VIDEO || canvas == null) {
            throw new IllegalArgumentException("camera: only USE_DIRECT_VIDEO on a Canvas");
        }
        if (display != null) {
            throw new IllegalStateException("camera: display mode already set");
        }
        display = canvas;
        return null;
    }

    /** The viewfinder is not drawn, so its place is only checked. */
    public void setDisplayLocation(int x, int y) {
        checkDisplay();
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("camera: display size " + width + "x" + height);
        }
        displayWidth = width;
        displayHeight = height;
    }

    public void setVisible(boolean visible) {
        // The flag is ignored. In JSR-135 it shows or hides the video, but this stub draws nothing
        // either way.
        checkDisplay();
    }

    public int getDisplayWidth() {
        checkDisplay();
        return displayWidth;
    }

    public int getDisplayHeight() {
        checkDisplay();
        return displayHeight;
    }

    /** The picture the camera sees now, as JPEG bytes of the asked size. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        checkOpen();
        if (picture == null) {
            throw new IllegalStateException("camera: not realized");
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (imageType != null) {
            String encoding = parameter(imageType, "encoding");
            if (encoding == null || !(encoding.equalsIgnoreCase("jpeg") || encoding.equalsIgnoreCase("jpg"))) {
                throw new MediaException("camera: unsupported snapshot type " + imageType);
            }
            String w = parameter(imageType, "width");
            String h = parameter(imageType, "height");
            try {
                if (w != null) {
                    width = Integer.parseInt(w);
                    height = h != null ? Integer.parseInt(h) : width * picture.getHeight() / picture.getWidth();
                } else if (h != null) {
                    height = Integer.parseInt(h);
                    width = height * picture.getWidth() / picture.getHeight();
                }
            } catch (NumberFormatException e) {
                throw new MediaException("camera: bad snapshot size in " + imageType);
            }
            if (width < 1 || height < 1) {
                throw new MediaException("camera: bad snapshot size in " + imageType);
            }
        }
        try {
            return encodeJpeg(scaled(width, height));
        } catch (IOException e) {
            throw new MediaException("camera: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static BufferedImage readPicture() throws IOException {
        String file = System.getProperty("camera.picture");
        BufferedImage image;
        if (file != null && file.length() > 0) {
            image = ImageIO.read(new File(file));
            if (image == null) {
                throw new IOException("not a picture file: " + file);
            }
        } else {
            InputStream in = CameraPlayer.class.getResourceAsStream("/camera/picture.png");
            if (in == null) {
                throw new IOException("picture /camera/picture.png not on the class path");
            }
            try {
                image = ImageIO.read(in);
            } finally {
                in.close();
            }
            if (image == null) {
                throw new IOException("/camera/picture.png cannot be read");
            }
        }
        return image;
    }

    private BufferedImage scaled(int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    private static byte[] encodeJpeg(BufferedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG encoder in this JVM");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
            out.close();
        }
        return bytes.toByteArray();
    }

    /** The value of key in a "k=v&k=v" snapshot type, or null. */
    private static String parameter(String type, String key) {
        String[] pairs = type.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).trim().equalsIgnoreCase(key)) {
                return pairs[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    private void notify(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).playerUpdate(this, event, data);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("camera: player closed (" + locator + ")");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("camera: player not realized");
        }
    }

    private void checkDisplay() {
        if (display == null) {
            throw new IllegalStateException("camera: initDisplayMode not called");
        }
    }
}
