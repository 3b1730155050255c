/*
 * Checks that a request aborted before fetch starts fails with an IOException. Its message is
 * "Connection aborted - " followed by the state name from the array given to fetch, here "queued".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/** How a request ends when it is stopped. */
public class HttpRequestTest {
    @Test
    public void aRequestAbortedBeforeItsFirstTryFailsAsAborted() throws Exception {
        HttpRequest request = new HttpRequest("http://portal.test/", null);
        request.abort();
        try {
            request.fetch(new Hashtable(), null, new String[] {"queued"}, 0);
            fail();
        } catch (IOException e) {
            assertEquals("Connection aborted - queued", e.getMessage());
        }
    }
}
