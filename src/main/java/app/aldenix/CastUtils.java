package app.aldenix;

/**
 * Holds only static helpers and is abstract, so it cannot be instantiated directly.
 */
public abstract class CastUtils {
    /** Throws a ClassCastException unless the given object is null. */
    public static void requireNull(Object obj) {
        if (obj != null) throw new ClassCastException();
    }
}
