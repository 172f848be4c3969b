// Sends a text message to a phone number on a thread of its own (the "tell a
// friend" page 88): through the messaging API (SmsSender), or, with
// viaPlatform, by handing an sms: link to the phone's own messaging program.

public final class NavigationTask extends Thread {

    private final BrowserScreen screen;
    private final String        recipient;
    private final String        text;
    private final boolean       viaPlatform;

    public NavigationTask(BrowserScreen screen, String recipient, String text, boolean viaPlatform) {
        this.screen = screen;
        this.recipient = recipient;
        this.text = text;
        this.viaPlatform = viaPlatform;
    }

    public void run() {
        if (viaPlatform) {
            screen.pendingUrl = "sms:" + recipient;
            new DelayedTask(screen, 7).run();
        } else {
            // SmsSender reports success or failure itself.
            new SmsSender(recipient, text).run();
        }
    }
}
