package unnamed;

/**
 * Stores response metadata and bodies keyed by URL. lookup also marks the entry as the most
 * recently used.
 */
public abstract class CacheStore {
    public final ResponseMetadata lookup(String url) {
        return lookupEntry(url, true);
    }

    public abstract ResponseMetadata lookupEntry(String url,
                                                    boolean touch);

    public abstract byte[] readBody(String url);

    public abstract void storeEntry(String url, ResponseMetadata resp);

    public abstract void storeWithBody(String url, ResponseMetadata r,
                                                        byte[] responseBody);

    public abstract void remove(String url);

    public abstract void sync();

    public abstract void trim();
}
