/*
 * Fixed set of sound categories, each with a short key and a readable description phrase.
 */
package app.audio;

public enum SoundCategory {
    VOICE("voice", "a voice"),
    MUSIC("music", "music"),
    VEHICLE("vehicle", "traffic or an engine"),
    WIND("wind", "wind or air noise"),
    NATURE("nature", "rain or water"),
    CROWD("crowd", "people talking around"),
    QUIET("quiet", "quiet"),
    OTHER("other", "background noise");

    public final String description;
    public final String key;

    /**
     * The first argument sets key, the second description.
     */
    SoundCategory(String str, String str2) {
        this.key = str;
        this.description = str2;
    }
}
