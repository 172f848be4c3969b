import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that copies JAD properties into the AppResources and BrowserScreen static
 * settings before the main screen is built.
 */
public class Browser extends MIDlet {
    private boolean paused;

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        BrowserScreen.display = Display.getDisplay(this);

        // Returning from pauseApp only clears the flag, so settings are read and the main screen
        // is created once per run.
        if (paused) {
            paused = false;

            return;
        }

        if (AppResources.initialized) {
            return;
        }

        AppResources.initialized = true;

        AppResources.languageCode = getAppProperty("Operette-Locale");
        // A missing locale or one shorter than two characters falls back to "de"; lowercasing
        // follows so "MK" also selects the mk variant.
        if (AppResources.languageCode == null || AppResources.languageCode.length() < 2) {
            AppResources.languageCode = "de";
        }
        AppResources.languageCode = AppResources.languageCode.toLowerCase();
        if ("mk".equals(AppResources.languageCode)) {
            AppResources.currentLanguage = "mk";
        }

        AppResources.datagramEnabled = AppResources.hasAppProperty("Operette-PDP", "yes", this);
        AppResources.hasAppProperty("Operette-Backlight", "yes", this);
        // Without encryption the header shrinks to 4 bytes and the payload limit becomes 65535 - 4
        // + 2 = 65533.
        AppResources.encryptionEnabled = AppResources.hasAppProperty("Operette-Encryption", "yes", this);
        if (!AppResources.encryptionEnabled) {
            SocketInputStream.encryptionOverhead = 0;
            SocketInputStream.requestHeaderSize = 4;
            SocketInputStream.answerHeaderSize = SocketInputStream.requestHeaderSize;
            SocketInputStream.maxPayloadSize = 65535 - SocketInputStream.answerHeaderSize + 2;
        }
        boolean useHttp = AppResources.hasAppProperty("Operette-Connection", "http", this);
        boolean useSocket = AppResources.hasAppProperty("Operette-Connection", "socket", this);

        // Force a single connection type when only one is configured
        if (useHttp && !useSocket) {
            // Copying one slot over the other leaves both entries the same type, so either index
            // picks the configured connection.
            AppResources.connectionTypes[0] = AppResources.connectionTypes[1];
        } else if (useSocket && !useHttp) {
            AppResources.connectionTypes[1] = AppResources.connectionTypes[0];
        }

        BrowserScreen.noConnectionDialog = !AppResources.hasAppProperty("Operette-ConnectionDialog", "yes", this);

        new BrowserScreen(this);
    }

    public void destroyApp(boolean unconditional) {
        // Set first so the screen can tell shutdown apart from normal operation.
        AppResources.exiting = true;
        if (AppResources.screen != null) {
            AppResources.screen.shutdown();
            PageRequest.saveRecords("h1", AppResources.screen.view.history);
            if (!BrowserScreen.keepTimer) {
                AppResources.screen.timer.cancel();
            }
        }
        // Cleared so a later startApp on this class runs the full setup again.
        AppResources.initialized = false;
    }
}
