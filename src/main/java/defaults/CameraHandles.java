package defaults;

import core.CameraHandle;

/** The camera handles every camera lookup starts from. */
public final class CameraHandles {
    public static final CameraHandle DEFAULT = new CameraHandle();

    private CameraHandles() {
    }
}
