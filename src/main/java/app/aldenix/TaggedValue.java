/*
 * Serializable holder of two ints and an address string, set once in the constructor; it declares
 * no getters.
 */
package app.aldenix;

import java.io.Serializable;

public class TaggedValue implements Serializable {

    private final int metric;
    private final int type;
    private final String address;

    public TaggedValue (int metric, int type, String address) {
        this.metric = metric;
        this.type = type;
        this.address = address;
    }
}
