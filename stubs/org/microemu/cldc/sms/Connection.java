/*
 * Stand-in for the phone's SMS transport (a device and network, not part of the program).
 * MicroEmulator's own `sms` connection (this class name in microemu-jsr-120) sends nothing; this
 * one, compiled into target/classes ahead of that jar, delivers each text message where a person
 * or a test can read it: with the system property sms.outbox set, it appends one line per message
 * to that file, "recipient<TAB>text" (UTF-8; a backslash, tab, CR or LF in the text is written as
 * \\, \t, \r or \n); without it, it prints "SMS to recipient: text" on the console.
 * MicroEmulator's Connector opens it for "sms://number" (client mode); an address that is not a
 * phone number ('+' and digits) is refused with an IllegalArgumentException, as a phone does.
 * Only text messages are sent; this transport receives nothing.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private static final String SCHEME = "sms://";

    private String address;
    private boolean closed;

    /** Called by MicroEmulator's Connector with the whole address, e.g. "sms://+4917012345". */
    public javax.microedition.io.Connection open(String name) throws IOException {
        String number = name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : name;
        if (!isPhoneNumber(number)) {
            throw new IllegalArgumentException("not a phone number: " + name);
        }
        Connection connection = new Connection();
        connection.address = SCHEME + number;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String messageAddress) {
        if (!MessageConnection.TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent: " + type);
        }
        Text message = new Text();
        message.setAddress(messageAddress);
        return message;
    }

    /** GSM segments: 160 characters in one message, 153 per part of a longer one. */
    public int numberOfSegments(Message message) {
        if (!(message instanceof TextMessage)) {
            return 0;
        }
        String text = ((TextMessage) message).getPayloadText();
        int length = text == null ? 0 : text.length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are sent");
        }
        String to = message.getAddress();
        if (to == null || !to.startsWith(SCHEME) || !isPhoneNumber(to.substring(SCHEME.length()))) {
            throw new IllegalArgumentException("no recipient: " + to);
        }
        String text = ((TextMessage) message).getPayloadText();
        deliver(to.substring(SCHEME.length()), text == null ? "" : text);
        ((Text) message).timestamp = new Date();
    }

    public Message receive() throws IOException {
        throw new IOException("this SMS transport only sends");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this SMS transport only sends");
    }

    public void close() {
        closed = true;
    }

    private static boolean isPhoneNumber(String number) {
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() <= start) {
            return false;
        }
        for (int i = start; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static synchronized void deliver(String to, String text) throws IOException {
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null || outbox.length() == 0) {
            System.out.println("SMS to " + to + ": " + text);
            return;
        }
        StringBuilder line = new StringBuilder(to).append('\t');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                line.append("\\\\");
            } else if (c == '\t') {
                line.append("\\t");
            } else if (c == '\r') {
                line.append("\\r");
            } else if (c == '\n') {
                line.append("\\n");
            } else {
                line.append(c);
            }
        }
        line.append('\n');
        try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
            out.write(line.toString());
        }
    }

    /** A text message of this transport. */
    static final class Text implements TextMessage {
        private String address;
        private String payload;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
