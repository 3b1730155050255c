/*
 * Discards every byte written to it and only keeps a running total, which getCount reads back.
 */
package unnamed;

import java.io.OutputStream;

public class ByteCounter extends OutputStream {
    private int count = 0;

    @Override
    public void write(int b) {
        this.count++;
    }

    @Override
    public void write(byte b[]) {
        this.count += b.length;
    }

    @Override
    public void write(byte b[], int off, int len) {
        // Only len is added; off and the array contents are not read.
        this.count += len;
    }

    public int getCount() {
        return this.count;
    }
}
