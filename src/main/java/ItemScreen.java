// A photo-upload field (type 85) of a form, kept while the photo page (117)
// takes the picture for it. attach() puts the photo into the field, which the
// form then sends with its upload payload.

public final class ItemScreen {

    public final PageItem item;

    private final BrowserScreen screen;

    public ItemScreen(BrowserScreen screen, PageItem item) {
        this.screen = screen;
        this.item = item;
    }

    // Stores the photo into the field; false when there is no photo yet.
    public boolean attach(ImageLoader photo) {
        if (photo == null || photo.data == null) {
            return false;
        }
        item.data = photo.data;
        item.value = AppResources.getString(124);
        if (item.label == null) {
            item.label = item.name;
        }
        item.wrappedText = null;
        if (screen.itemScreen == this) {
            screen.itemScreen = null;
        }
        return true;
    }
}
