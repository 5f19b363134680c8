package camera;

public final class CameraRequest {
}
