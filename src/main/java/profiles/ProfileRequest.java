package profiles;

import core.CameraInfoHolder;

/** Asks which size profiles a camera can record with an encoder of the given mime type. */
public final class ProfileRequest {
    public final String mime;
    public final CameraInfoHolder info;

    public ProfileRequest(String mime, CameraInfoHolder info) {
        this.mime = mime;
        this.info = info;
    }
}
