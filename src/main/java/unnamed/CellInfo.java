package unnamed;

/**
 * Messaging for a phone without the messaging API: nothing is received, and a text to send is
 * handed to the phone's own SMS application. SmsService replaces it where the API exists.
 */
public class CellInfo {
    public boolean isEnabled() {
        return false;
    }

    public String getStatus() {
        return "not supported";
    }

    public void sendSmsAsync(String phone, String text) {
        Browser.instance.openExternal("sms:" + phone);
    }
}
