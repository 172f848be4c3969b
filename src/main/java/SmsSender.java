/*
 * Sends one SMS text message on a background thread and reports the outcome with an alert.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String url = null; 
    private String message = null;

    public SmsSender(String Recipient, String Text) { 
        StringBuffer sRecipient = new StringBuffer();
        if (Recipient != null) {
            for (int i = 0; i < Recipient.length(); i++) {
                if (Character.isDigit(Recipient.charAt(i)) || (Recipient.charAt(i) == '+' && i == 0)) {
                    sRecipient.append(Recipient.charAt(i));
                }
            }
        }
        Recipient = sRecipient.toString();
        url = new StringBuffer().append("sms://").append(Recipient).toString();
        message = Text;
    }
 
    public final void start() {
        AppResources.startThread(this);
    }

    public final void run() { 
        MessageConnection mc = null; 
        try { 
            mc = (MessageConnection) Connector.open(url);
            TextMessage textMessage = (TextMessage) mc.newMessage("text");
            textMessage.setPayloadText(message); 
            mc.send(textMessage); 
            AppResources.screen.showAlert("SMS", AppResources.getString(71));
        } catch (Exception e) { 
            AppResources.screen.showAlert("SMS", AppResources.getString(92));
        } finally { 
            AppResources.closeQuietly(mc); 
        } 
    }
}
