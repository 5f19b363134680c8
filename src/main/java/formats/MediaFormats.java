package formats;

import android.media.MediaFormat;

import media.Descriptor;

/** Reads MediaFormat values. */
public final class MediaFormats {

    /** The float under key, or defaultValue when the format has none. */
    public static float getFloat(MediaFormat format, String key, float defaultValue) {
        return format.containsKey(key) ? format.getFloat(key) : defaultValue;
    }

    public static Descriptor toDescriptor(MediaFormat format) {
        return new Descriptor(format.getString(MediaFormat.KEY_MIME));
    }

    private MediaFormats() {
    }
}
