package support;

public final class Ordinals {
    /**
     * The zero-based position of a state numbered from 1.
     */
    public static int ordinal(int state) {
        return state - 1;
    }
}
