package profiles;

import android.util.Size;

import java.util.Arrays;
import java.util.List;

/** A recording size class with its typical sizes, most common first. */
public final class ProfileSize {
    /** Full HD. */
    public static final ProfileSize DEFAULT = new ProfileSize(new Size(1920, 1080), new Size(1440, 1080));

    /** Every size class, largest first. */
    public static final List<ProfileSize> sizeProfiles = Arrays.asList(
            new ProfileSize(new Size(3840, 2160), new Size(4096, 2160)),
            DEFAULT,
            new ProfileSize(new Size(1280, 720), new Size(960, 720)),
            new ProfileSize(new Size(720, 480), new Size(640, 480)));

    public final List<Size> typicalSizes;

    private ProfileSize(Size... typicalSizes) {
        this.typicalSizes = Arrays.asList(typicalSizes);
    }
}
