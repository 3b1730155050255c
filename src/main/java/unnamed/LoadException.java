package unnamed;

/**
 * Thrown when a page has no content to load.
 */
public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }
}
