package camera;

import metadata.CameraMetadata;

/** An open camera, with the metadata it reports. */
public final class CameraSession {
    public final CameraMetadata cameraMetadata;

    public CameraSession(CameraMetadata cameraMetadata) {
        this.cameraMetadata = cameraMetadata;
    }
}
