/*
 * Keeps one CameraManager in a final field so it can be passed around as one object.
 */
package compat;

import android.hardware.camera2.CameraManager;

/** Holds the system's CameraManager. */
public final class CameraManagerHolder {
    public final CameraManager manager;

    public CameraManagerHolder(CameraManager manager) {
        this.manager = manager;
    }
}
