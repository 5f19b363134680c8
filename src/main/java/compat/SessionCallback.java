package compat;

/** Hears of a camera session; kept in registry.CameraSessionRegistry. */
public interface SessionCallback {
}
