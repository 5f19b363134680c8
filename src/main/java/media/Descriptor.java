package media;

/** Describes the media of a recording entry. */
public final class Descriptor {
    public final String mime;

    public Descriptor(String mime) {
        this.mime = mime;
    }
}
