/*
 * Holds three int arrays given at construction and returns each one unchanged through its getter.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * 3つのint配列を保持する構造体
 */
public class IndexArrays implements Serializable {
    private final int[] first;
    private final int[] second;
    private final int[] third;

    /**
     * The arrays are kept by reference, so a change made through any getter is seen by every
     * holder of this object.
     */
    IndexArrays(int[] first, int[] second, int[] third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public int[] getFirst() {
        return first;
    }

    public int[] getSecond() {
        return second;
    }

    public int[] getThird() {
        return third;
    }
}
