/*
 * Stand-in for the phone's SMS network: a text message of the messaging API (JSR-120).
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class Text implements TextMessage {
    private String address;
    private String payload;
    private final Date timestamp;

    public Text(String address, String payload, Date timestamp) {
        this.address = address;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Takes any string, where JSR-120 rejects an invalid address with IllegalArgumentException.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return payload;
    }

    public void setPayloadText(String payload) {
        this.payload = payload;
    }
}
