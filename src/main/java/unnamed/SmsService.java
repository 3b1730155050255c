/*
 * Sends text SMS messages and receives cell broadcast messages, keeping the latest receive result
 * as a status string. Each send opens its own write-only sms connection, and sendSmsAsync runs it
 * off the calling thread. The first getStatus call opens a broadcast listener. Each
 * incoming-message callback then starts a thread that vibrates, receives the message and stores
 * its text or an error for later getStatus calls.
 */
package unnamed;

import com.jaldeno.JaldenoBrowser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsService extends CellInfo implements Runnable, MessageListener {
    private MessageConnection connection;
    String status;

    public boolean isEnabled() {
        return true;
    }

    public void sendSmsAsync(String phone, String text) { new FetchThread(this, phone, text).start(); }
    /**
     * Static route into the private sendSms for code outside the class.
     */
    static void sendSmsFrom(SmsService service, String to, String text) { service.sendSms(to, text); }

    /**
     * Failures are only printed, so the caller gets no result. The connection is closed either
     * way.
     */
    private void sendSms(String to, String text) {
        String uri = "sms://" + to;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(uri, Connector.WRITE);

            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HttpUtil.closeConnection(connection);
        }
    }

    /**
     * Opens the listener lazily on the first call. If the open fails, connection stays null, so
     * the next call resets status to Waiting... and tries again.
     */
    public String getStatus() {
        if (this.connection == null) {
            status = "Waiting...";
            try {
                this.connection = (MessageConnection) Connector.open("cbs://:50");
                this.connection.setMessageListener(this);
            } catch (Throwable e) {
                status = "Failed to open: " + e.toString();
            }
        }
        return status;
    }

    public void notifyIncomingMessage(MessageConnection conn) {
        // Receiving runs on a new thread so the callback returns at once, since receive blocks
        // until a message is available.
        new Thread(this).start();
    }

    public void run() {
        String incomingText;
        status = "Receiving...";
        Display.getDisplay(JaldenoBrowser.instance).vibrate(500);

        try {
            Message message = this.connection.receive();
            incomingText = extractText(message);
            status = incomingText;
        } catch (Throwable e) {
            status = "Error: " + e.toString();
        }
    }

    /**
     * Returns null for message types other than text and binary, and run then stores that null as
     * status. Binary payloads decode as UTF-8, falling back to the platform default.
     */
    private String extractText(Message message) {
        String text = null;
        if (message instanceof TextMessage) {
            text = ((TextMessage) message).getPayloadText().trim();
        } else if (message instanceof BinaryMessage) {
            byte[] data = ((BinaryMessage) message).getPayloadData();
            try {
                text = new String(data, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                text = new String(data).trim();
            }
        }
        return text;
    }
}
