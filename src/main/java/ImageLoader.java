import java.io.IOException;

// The photo of the photo page (117): drives the camera viewfinder
// (BrowserScreen.camera), keeps the JPEG snapshot and its size, and puts it
// into its upload field.

public final class ImageLoader {

    public byte[]   data;
    public int      width;
    public int      height;
    public PageItem item;      // the upload field (type 85) that carries data

    // The camera belongs to the screen (BrowserScreen.camera).
    public ImageLoader(BrowserScreen screen, PageItem item) {
        this.item = item;
    }

    // Shows the camera viewfinder.
    public void capture() throws Exception {
        BrowserScreen.camera.start();
    }

    // Takes the picture shown in the viewfinder and closes the camera. The
    // preview image of the page is made again from the new data.
    public void takeSnapshot() throws Exception {
        VideoCaptureCanvas camera = BrowserScreen.camera;
        try {
            camera.takeSnapshot();
            byte[] snapshot = camera.snapshot;
            if (snapshot == null || snapshot.length == 0) {
                throw new IOException("no snapshot");
            }
            data = snapshot;
            width = 0;
            height = 0;
            readSize();
            AppResources.frameImages[2] = null;
            item.data = data;
            item.value = AppResources.getString(124);
            item.wrappedText = null;
            if (item.label == null) {
                item.label = item.name;
            }
        } finally {
            camera.release();
        }
    }

    // Size from the image header: JPEG through the decoder's header mode, PNG
    // from its IHDR chunk.
    private void readSize() {
        if (data.length > 24 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            width = AppResources.readInt(data, 16);
            height = AppResources.readInt(data, 20);
            return;
        }
        try {
            int size = new JpegDecoder().decode(data, 0, data.length, 0, true);
            if (size >>> 16 > 0) {
                width = size >>> 16;
                height = size & 0xffff;
            }
        } catch (RuntimeException e) {
            width = 0;
            height = 0;
        }
    }

    public void close() {
        if (BrowserScreen.camera != null) {
            BrowserScreen.camera.release();
        }
    }
}
