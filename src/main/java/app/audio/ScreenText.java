package app.audio;

import java.util.List;

/**
 * What the screen shows: its texts in reading order, the labels that can be tapped, and whether
 * the texts stopped at their limit.
 */
public final class ScreenText {
    public final List<String> texts;
    public final List<String> tappable;
    public final boolean truncated;

    public ScreenText(List<String> texts, List<String> tappable, boolean truncated) {
        this.texts = texts;
        this.tappable = tappable;
        this.truncated = truncated;
    }
}
