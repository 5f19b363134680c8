package metadata;

/** The metadata a camera reports; compat.MetadataReader reads it. */
public interface CameraMetadata {
}
