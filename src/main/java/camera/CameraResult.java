package camera;

public final class CameraResult {
}
