import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// The full-screen editor of a text or password field of a form. OK
// (BrowserScreen.commands[10]) stores the text into the field, any other
// command leaves the field as it was; both return to the main screen. The
// screen is the box's command listener and passes its commands on to
// commandAction here.

public final class ItemTextBox extends TextBox implements CommandListener {

    public final PageItem item;

    public ItemTextBox(String title, String text, int max, int constraints, PageItem item) {
        super(title, text, max, constraints);
        this.item = item;
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        BrowserScreen screen = AppResources.screen;
        if (command == BrowserScreen.commands[10]) {
            item.value = getString();
            item.wrappedText = null;
        }
        screen.display.setCurrent(screen);
        screen.redraw();
    }
}
