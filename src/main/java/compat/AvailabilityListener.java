package compat;

import android.hardware.camera2.CameraManager;

/** Hears when cameras become available or unavailable. */
public class AvailabilityListener extends CameraManager.AvailabilityCallback {
}
