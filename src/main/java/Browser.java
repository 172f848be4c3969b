import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that copies JAD properties into Engine and Gui static settings before the
 * Engine is built.
 */
public class Browser extends MIDlet {
    private boolean paused;

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        Engine.midlet = this;

        Gui.display =  Display.getDisplay(this);

        // Returning from pauseApp only clears the flag, so settings are read and the Engine is
        // created once per run.
        if (paused) {
            paused = false;

            return;
        }

        if (Engine.started) {
            return;
        }

        Engine.started = true;

        Engine.locale = getAppProperty("Operette-Locale");
        // A missing locale or one shorter than two characters falls back to "de"; lowercasing
        // follows so "MK" also selects the mk variant.
        if (Engine.locale == null || Engine.locale.length() < 2) {
            Engine.locale = "de";
        }
        Engine.locale = Engine.locale.toLowerCase();
        if ("mk".equals(Engine.locale)) {
            Engine.localeVariant = "mk";
        }

        Engine.pdpEnabled = Engine.appPropertyEquals("Operette-PDP", "yes", this);
        Engine.appPropertyEquals("Operette-Backlight", "yes", this);
        // Without encryption the header shrinks to 4 bytes and the payload limit becomes 65535 - 4
        // + 2 = 65533.
        if ((Engine.encryptionEnabled = Engine.appPropertyEquals("Operette-Encryption", "yes", this)) == false) {
            Engine.encryptionOverhead = 0;
            Engine.headerSize = 4;
            Engine.packetHeaderSize = Engine.headerSize;
            Engine.maxPayloadSize = 65535 - Engine.packetHeaderSize + 2;
        }
        boolean useHttp = Engine.appPropertyEquals("Operette-Connection", "http", this);
        boolean useSocket = Engine.appPropertyEquals("Operette-Connection", "socket", this);

        // Force a single connection type when only one is configured
        if (useHttp && !useSocket) {
            // Copying one slot over the other leaves both entries the same type, so either index
            // picks the configured connection.
            Engine.connectionTypes[0] = Engine.connectionTypes[1];
        } else if (useSocket && !useHttp) {
            Engine.connectionTypes[1] = Engine.connectionTypes[0];
        }

        if (!Engine.appPropertyEquals("Operette-ConnectionDialog", "yes", this)) {
            Gui.noConnectionDialog = true;
        } else {
            Gui.noConnectionDialog = false;
        }

        new Engine();
    }

    public void destroyApp(boolean unconditional) {
        // Set first so Gui can tell shutdown apart from normal operation.
        Gui.exiting = true;
        if (Engine.instance != null) {
            Gui.shutdown();
            Gui.store("h1", Gui.storedData);
            if (!Gui.keepTimer) {
                Engine.instance.timer.cancel();
            }
        }
        // Cleared so a later startApp on this class runs the full setup again.
        Engine.started = false;
    }
}
