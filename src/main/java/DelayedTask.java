import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// One job of the main screen, run by the screen's timer or on a thread of its
// own. The code picks the job:
//   7  hand the link in screen.pendingUrl to the phone (platformRequest)
//   9  test the proxy servers one after another (server page 80)
//   11 request timeout: cancel `request`
//   13 show the alt text of the focused image link (row)
//   20 close the streams and connections in `resources`
//   22 end the feedback of a shortcut key
//   23 decode the camera photo for the preview of the photo page (117)
//   25 wake the network with a short HTTP connection before the first request

public final class DelayedTask extends TimerTask {

    public int         row;
    public PageRequest request;
    public Vector      resources;

    private final BrowserScreen screen;
    private final int           code;

    public DelayedTask(BrowserScreen screen, int code) {
        this.screen = screen;
        this.code = code;
        resources = new Vector();
    }

    public void run() {
        switch (code) {
            case 7:
                openExternal();
                break;
            case 9:
                testServers();
                break;
            case 11: {
                PageRequest timedOut = request;
                if (timedOut != null) {
                    timedOut.cancelRequest();
                }
                break;
            }
            case 13:
                // Only the task still pending for the focused row shows the popup.
                if (screen.pendingTask == this) {
                    screen.taskActive = true;
                    screen.redraw();
                }
                break;
            case 20:
                for (int i = 0; i < resources.size(); i++) {
                    AppResources.closeQuietly(resources.elementAt(i));
                }
                resources.removeAllElements();
                break;
            case 22:
                screen.working = false;
                screen.redraw();
                break;
            case 23:
                decodePhoto();
                break;
            case 25:
                wakeNetwork();
                break;
            default:
                break;
        }
    }

    // Decodes page image data; null only when memory ran out, so that the
    // caller can free memory and try again.
    public static Image createImage(byte[] data, int offset, int length) {
        try {
            try {
                return Image.createImage(data, offset, length);
            } catch (IllegalArgumentException rejected) {
                if (length < 4 || data[offset] != (byte) 0xFF || data[offset + 1] != (byte) 0xD8) {
                    throw rejected;
                }
                ProgressiveJpegDecoder decoder = new ProgressiveJpegDecoder();
                try {
                    decoder.decode(data, offset, length, 0, false);
                } catch (RuntimeException broken) {
                    throw rejected;
                }
                if (decoder.pixels == null || decoder.scaledWidth <= 0 || decoder.scaledHeight <= 0) {
                    throw rejected;
                }
                return Image.createRGBImage(decoder.pixels, decoder.scaledWidth, decoder.scaledHeight, false);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    private void openExternal() {
        String url = screen.pendingUrl;
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            if (screen.midlet.platformRequest(url)) {
                // The phone handles the request only after the program has ended.
                AppResources.exiting = true;
                screen.midlet.destroyApp(false);
                screen.midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            screen.showError(e.getMessage() != null ? e.getMessage() : AppResources.getString(63));
        }
    }

    // Sends a plain probe request to each proxy in turn until one answers.
    // Page 80 shows the progress (registrationState 1, serverIndex) and then
    // the result (registrationState 2, the working server has state 1).
    private void testServers() {
        String[] urls = AppResources.serverUrls;
        AppResources.serverStates = new int[urls.length];
        AppResources.registrationState = 1;
        for (int i = 0; i < urls.length && AppResources.registrationState == 1; i++) {
            AppResources.serverIndex = i;
            showServerPage(i == 0);
            PageRequest probe = new PageRequest(screen, screen.view, AppResources.formatTag(80), null, null, null, 0);
            // A server that does not answer within 30 s counts as not working.
            DelayedTask timeout = new DelayedTask(screen, 11);
            timeout.request = probe;
            screen.timer.schedule(timeout, 30000L);
            AppResources.plainRequest = true;
            try {
                probe.openConnection(AppResources.formatTag(80), -1, -1, false, urls[i]);
                AppResources.serverStates[i] = probe.headerFlag == 0 && !probe.cancelled ? 1 : 2;
            } catch (Throwable e) {
                AppResources.serverStates[i] = 2;
            } finally {
                timeout.cancel();
                AppResources.plainRequest = false;
                probe.flushRequest();
            }
            if (AppResources.serverStates[i] == 1) {
                break;
            }
        }
        if (AppResources.registrationState == 1) {
            AppResources.registrationState = 2;
            showServerPage(false);
        }
    }

    // Shows page 80 again when it is the current page; open also opens it
    // from any other page.
    private void showServerPage(boolean open) {
        if (!reloadPage(80) && open) {
            screen.navigate(AppResources.formatTag(80));
        }
    }

    // Builds the local page pageId again if the view shows it, after waiting
    // (at most 5 s) for a load of that page that is still under way.
    private boolean reloadPage(int pageId) {
        AppResources view = screen.view;
        if (view == null) {
            return false;
        }
        for (int wait = 0; wait < 100; wait++) {
            PageRequest loading = view.currentRequest;
            if (loading == null || loading == view.currentPage || loading.stage == 10
                    || AppResources.commandCode(loading.getUrl()) != pageId) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        PageRequest shown = view.currentPage;
        if (shown != null && AppResources.commandCode(shown.getUrl()) == pageId) {
            view.reload(false);
            return true;
        }
        return false;
    }

    // Header first for the size, then a decode scaled down by a power of two
    // until the preview fits the screen.
    private void decodePhoto() {
        ImageLoader photo = screen.photo;
        try {
            if (photo == null || photo.data == null) {
                return;
            }
            byte[] data = photo.data;
            int maxWidth = screen.getWidth() - 12;
            int maxHeight = screen.getHeight() - 12;
            Image preview = null;
            JpegDecoder decoder = new JpegDecoder();
            int size = decoder.decode(data, 0, data.length, 0, true);
            int width = size >>> 16;
            int height = size & 0xffff;
            if (width > 0 && height > 0) {
                photo.width = width;
                photo.height = height;
                int shift = 0;
                while (shift < 3 && ((width >> shift) > maxWidth || (height >> shift) > maxHeight)) {
                    shift++;
                }
                try {
                    decoder = new JpegDecoder();
                    decoder.decode(data, 0, data.length, shift, false);
                    if (decoder.outputPixels != null && decoder.scaledWidth > 0 && decoder.scaledHeight > 0) {
                        preview = Image.createRGBImage(decoder.outputPixels, decoder.scaledWidth,
                                decoder.scaledHeight, false);
                    }
                } catch (RuntimeException e) {
                    preview = null;
                }
            }
            if (preview == null) {
                // Data this decoder cannot read goes through the platform decoder.
                try {
                    preview = createImage(data, 0, data.length);
                } catch (IllegalArgumentException e) {
                    preview = null;
                }
                if (preview != null) {
                    if (photo.width == 0) {
                        photo.width = preview.getWidth();
                        photo.height = preview.getHeight();
                    }
                    int targetHeight = Math.min(preview.getHeight(),
                            Math.min(maxHeight, maxWidth * preview.getHeight() / preview.getWidth()));
                    if (targetHeight > 0 && targetHeight < preview.getHeight()) {
                        preview = AppResources.resizeImage(preview, 0, targetHeight);
                    }
                }
            }
            AppResources.frameImages[2] = preview;
        } catch (Throwable e) {
            System.gc();
        } finally {
            reloadPage(117);
        }
    }

    // Opens and reads an HTTP connection to the proxy so that the phone sets up
    // its data connection; the waiting request is woken after the open and at
    // the end.
    private void wakeNetwork() {
        String url = AppResources.defaultProxyUrl;
        if (url == null || !url.startsWith("http")) {
            url = null;
            for (int i = 0; i < AppResources.serverUrls.length && url == null; i++) {
                if (AppResources.serverUrls[i].startsWith("http")) {
                    url = AppResources.serverUrls[i];
                }
            }
        }
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            if (url != null) {
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                AppResources.wakeUp(AppResources.stateLock);
                stream = connection.openInputStream();
                stream.read();
            }
        } catch (Throwable e) {
        } finally {
            AppResources.closeQuietly(stream);
            AppResources.closeQuietly(connection);
            AppResources.wakeUp(AppResources.stateLock);
        }
    }
}
