package app.text;

/**
 * Clamps numbers. Its instances serve StringSplitIterator as the split strategy and the trimmer.
 */
public final class MathUtil {

    /**
     * value if it lies within min and max, otherwise the nearer bound.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
