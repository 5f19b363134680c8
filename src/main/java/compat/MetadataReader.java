package compat;

import android.hardware.camera2.CameraCharacteristics;

import metadata.CameraMetadata;

/** Camera metadata read from CameraCharacteristics. */
public final class MetadataReader implements CameraMetadata {
    private final CameraCharacteristics characteristics;

    public MetadataReader(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /** The value under key, or null when the camera does not report it. */
    public <T> T get(CameraCharacteristics.Key<T> key) {
        return characteristics.get(key);
    }
}
