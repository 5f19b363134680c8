package recording;

/** A recording could not take what it was given. */
public final class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
