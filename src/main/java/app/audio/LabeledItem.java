package app.audio;

/**
 * One tappable thing on the screen, known by its label.
 */
public final class LabeledItem {
    public final String label;

    public LabeledItem(String label) {
        this.label = label;
    }
}
