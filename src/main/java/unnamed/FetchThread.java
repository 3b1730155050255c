/*
 * Wraps one SMS send in a Thread: the constructor keeps service, recipient and text, and run
 * passes them to SmsService.sendSmsFrom.
 */
package unnamed;

/**
 * Sends one text message off the caller's thread.
 */
public class FetchThread extends Thread {
    private final SmsService service;
    private final String to;
    private final String text;

    public FetchThread(SmsService service, String to, String text) {
        this.service = service;
        this.to = to;
        this.text = text;
    }

    public void run() {
        SmsService.sendSmsFrom(service, to, text);
    }
}
