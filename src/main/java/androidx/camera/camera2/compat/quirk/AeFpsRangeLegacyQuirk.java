package androidx.camera.camera2.compat.quirk;

/**
 * Marks a legacy camera that may list its AE target FPS ranges in thousandths, such as
 * [15000, 30000]; DispatchTask case 5 picks its range.
 */
public final class AeFpsRangeLegacyQuirk {
}
