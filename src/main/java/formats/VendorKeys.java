package formats;

import java.util.HashMap;

/** The vendor metadata keys a recording takes, each with the type indicator of its value. */
public final class VendorKeys {
    /** 23 marks a big-endian 32-bit float. */
    public static final HashMap<String, Integer> keys = new HashMap<>();

    static {
        keys.put("com.android.capture.fps", 23);
    }

    private VendorKeys() {
    }
}
