package app.aldenix;

import java.io.Serializable;

/**
 * Immutable: all three fields are final and set only by the constructor.
 */
public class TaggedValue implements Serializable {

    private final int code;
    private final int index;
    private final String label;

    public TaggedValue (int code, int index, String label) {
        this.code = code;
        this.index = index;
        this.label = label;
    }
}
