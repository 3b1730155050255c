/*
 * Stand-in for the phone's cell broadcasts, which MicroEmulator opens for "cbs://" URLs: the
 * broadcast is the text of the file named by the system property jaldeno.cbs (cbs.txt by
 * default); each time that text changes, a listener is told a message waits and receive
 * returns it.
 */
package org.microemu.cldc.cbs;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;
import org.microemu.cldc.sms.Text;

public class Connection implements MessageConnection, ClosedConnection, Runnable {
    private String address;
    private MessageListener listener;
    private String waiting;
    private volatile boolean open = true;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        Thread watcher = new Thread(connection, "cbs");
        watcher.setDaemon(true);
        watcher.start();
        return connection;
    }

    /** Watches the broadcast file. */
    public void run() {
        File file = new File(System.getProperty("jaldeno.cbs", "cbs.txt"));
        String last = null;
        while (open) {
            try {
                String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
                if (!text.isEmpty() && !text.equals(last)) {
                    last = text;
                    MessageListener told;
                    synchronized (this) {
                        waiting = text;
                        told = listener;
                        notifyAll();
                    }
                    if (told != null) {
                        told.notifyIncomingMessage(this);
                    }
                }
                Thread.sleep(500);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    public Message newMessage(String type) {
        throw new IllegalArgumentException("Broadcasts are only received");
    }

    public Message newMessage(String type, String address) {
        throw new IllegalArgumentException("Broadcasts are only received");
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public synchronized Message receive() throws IOException, InterruptedIOException {
        try {
            while (waiting == null && open) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        // Closing during the wait ends it here with a plain IOException, where JSR-120 throws
        // InterruptedIOException, and a message still waiting is returned even after close.
        if (waiting == null) {
            throw new IOException("Connection closed");
        }
        Message message = new Text(address, waiting, new Date());
        waiting = null;
        return message;
    }

    public void send(Message message) throws IOException {
        throw new IOException("Broadcasts are only received");
    }

    public synchronized void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public synchronized void close() {
        open = false;
        notifyAll();
    }
}
