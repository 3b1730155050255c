/*
 * Stand-in for the phone's SMS network, which MicroEmulator opens for "sms://" URLs: a message
 * sent is written, one line "address<TAB>text", to the file named by the system property
 * jaldeno.sms (sms.txt by default) and printed, where a user can read it. As on a phone, a
 * connection opened only for reading sends nothing.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;
    private int mode;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        connection.mode = mode;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        return new Text(address, null, null);
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    public void send(Message message) throws IOException {
        if ((mode & Connector.WRITE) == 0) {
            throw new IOException("Opened for reading only: " + address);
        }
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length()) {
            throw new IllegalArgumentException("No address to send to: " + to);
        }
        String line = to.substring("sms://".length()) + "\t" + ((TextMessage) message).getPayloadText();
        try (PrintStream out = new PrintStream(new FileOutputStream(System.getProperty("jaldeno.sms", "sms.txt"), true), true, "UTF-8")) {
            out.println(line);
        }
        System.out.println("SMS sent: " + line);
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("This connection only sends");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("This connection only sends");
    }

    public void close() {
    }
}
