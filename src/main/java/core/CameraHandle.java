package core;

/** A camera to work with; CameraHandles.DEFAULT is the device's default one. */
public final class CameraHandle {
}
