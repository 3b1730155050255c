/*
 * Maps i linearly from 0..scale onto offset..end using integer arithmetic.
 */
package unnamed;

public class LinearScale {
    private int span = 0;
    private int offset = 0;
    private int scale = 1;

    public LinearScale(int offset, int end, int scale) {
        this.span = end - offset;
        this.offset = offset;
        this.scale = scale;
    }

    /**
     * Example: offset 10, end 30, scale 4 gives map(2) = 20*2/4 + 10 = 20.
     */
    public int map(int i) {
        return (span * i) / scale + offset;
    }
}
