/*
 * Contract for an image capture source: snapshot support, diagnostic output, and the control
 * receiving images.
 */
package unnamed;

public interface Callback {
    public boolean isSnapshotSupported();
    public void writeDiagnostics(Browser browser);
    public void setListener(InputControl listener);
}
