package app.aldenix;

/**
 * Holds only static helpers and is abstract, so it cannot be instantiated directly.
 */
public abstract class CastUtils {
    /** Throws a ClassCastException unless the given object is null. */
    public static void requireNull(Object obj) {
        if (obj != null) throw new ClassCastException();
    }

    /** Unchecked cast to the type the caller expects. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }
}
