package core;

/** A stream a camera session is to open, with the spec it was asked with. */
public final class StreamInfo {
    public final Spec spec;

    public StreamInfo(Spec spec) {
        this.spec = spec;
    }

    /** The settings a stream was asked with. */
    public static final class Spec {
        /** One of CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_*. */
        public final long useCase;

        public Spec(long useCase) {
            this.useCase = useCase;
        }
    }
}
