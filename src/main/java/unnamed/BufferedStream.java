package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a buffering InputStream. Its main purpose is to wrap
 * a system {@link InputStream} to provide buffering, in case the platform
 * implementation is unbuffered.
 */
public class BufferedStream extends InputStream {

    /**
     * The default size of an I/O buffer.
     */
    private static int DEFAULT_BUFFER_SIZE = 256;
    /**
     * The InputStream from which data is read.
     */
    protected InputStream in;
    /**
     * The buffer storing data.
     */
    protected byte buf[];
    /**
     * The number of valid bytes in the buffer. <code>count</code> is the index
     * of the maximum valid byte within <code>buf</code>.
     */
    protected int count;
    /**
     * The current read position within <code>buf</code>. <code>pos</code> is
     * the index of the next character to read from <code>buf</code>.
     */
    protected int pos;
    /**
     * Stores the value of <code>pos</code> when <code>mark</code> is called,
     * or <code>-1</code> if there is no valid mark.
     */
    protected int markPos = -1;
    /**
     * Stores the read limit passed to <code>mark</code>.
     */
    protected int markLimit;

    private void ensureOpen() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
    }

    public BufferedStream(InputStream inputstream) {
        this(inputstream, DEFAULT_BUFFER_SIZE);
    }

    public BufferedStream(InputStream inputstream, int buffersize) {
        in = inputstream;
        if (buffersize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buf = new byte[buffersize];
    }

    private void fill() throws IOException {
        // If there are no marks, fill up the buffer as much as possible.
        if (markPos < 0) {
            pos = 0; //no mark
        } else if (pos >= buf.length) {
            // The mark is still valid but the buffer is full, so the marked bytes slide to the
            // front.
            if (markPos > 0) {
                int sz = pos - markPos;
                System.arraycopy(buf, markPos, buf, 0, sz);
                pos = sz;
                markPos = 0;
            } else if (buf.length >= markLimit) {
                markPos = -1; //mark too long, invalidate
                pos = 0;
            } else {
                // Doubles the buffer, capped at the read limit: pos 256 with limit 300 gives 300.
                int nsz = pos * 2;
                if (nsz > markLimit) {
                    nsz = markLimit;
                }
                byte nbuf[] = new byte[nsz];
                System.arraycopy(buf, 0, nbuf, 0, pos);
                buf = nbuf;
            }
        }
        // count is set first, so a read that returns 0 or -1 leaves no new bytes visible.
        count = pos;

        int n = in.read(buf, pos, buf.length - pos);
        if (n > 0) {
            count = n + pos;
        }
    }
    
    public int read() throws IOException {
        if (pos >= count) {
            ensureOpen();
            fill();

            if (pos >= count) {
                return -1;
            }
        }
        return ((buf[pos++]) & 255);
    }

    /**
     * Reads bytes from the buffer, refilling it if it is empty.
     */
    private int readBuffered(byte[] b, int off, int len) throws IOException {
        // read from the buffered data first if any is available
        int avail = count - pos;

        if (avail <= 0) {
            // Reads at least a buffer long with no mark go straight to the stream and skip the
            // copy.
            if (len >= buf.length && markPos < 0) {
                //large read & unbuffered
                return in.read(b, off, len);
            }
            // otherwise refill the buffer from the stream
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return -1;
            }
        }

        int cnt = (avail < len) ? avail : len;
        System.arraycopy(buf, pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();

        // One OR catches a negative off or len, an overflowing off + len, or an end past b.length.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }

        // try to read using the buffer
        int n = readBuffered(b, off, len);
        if (n <= 0) {
            return n;
        }

        while (n < len) {
            // Reads go on only while the stream reports data, so one call does not block after the
            // first chunk.
            if (in.available() <= 0) {
                break;
            }

            // try to read using the buffer
            int n1 = readBuffered(b, off + n, len - n);
            if (n1 <= 0) {
                break;
            }
            n += n1;
        }

        return n;
    }

    public long skip(long n) throws IOException {
        ensureOpen();
        if (n <= 0) {
            return 0;
        }

        long avail = count - pos;

        if (avail <= 0) {
            // With no mark and an empty buffer, skip goes directly to the wrapped stream.
            if (markPos < 0) {
                // unbuffered
                return in.skip(n);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return 0;
            }
        }

        long skipped = (avail < n) ? avail : n;
        pos += skipped;
        return skipped;
    }

    public int available() throws IOException {
        ensureOpen();
        return (count - pos) + in.available();
    }

    public void mark(int readlimit) {
        markLimit = readlimit;
        markPos = pos;
    }

    public void reset() throws IOException {
        ensureOpen();
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        // This only works while fill has not dropped the mark.
        pos = markPos;
    }

    public boolean markSupported() {
        return true;
    }

    public void close() throws IOException {
        if (in == null) {
            return;
        }
        in.close();
        in = null;
        buf = null;
        count = pos = 0;
    }
}
