/*
 * Callbacks through which a request delivers body data, redirect locations and errors.
 */
package unnamed;

import java.io.InputStream;

public interface RequestListener {
    public void onData(HttpRequest request, InputStream in);
    public void onLocation(HttpRequest request, String location);
    public void onError(HttpRequest request, int status, String message);
}
