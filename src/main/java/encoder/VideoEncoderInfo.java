/*
 * Wraps one encoder's VideoCapabilities and answers whether it can encode a given frame size by
 * delegating to isSizeSupported.
 */
package encoder;

import android.media.MediaCodecInfo;

/** The video capabilities of one encoder. */
public final class VideoEncoderInfo {
    private final MediaCodecInfo.VideoCapabilities capabilities;

    public VideoEncoderInfo(MediaCodecInfo.VideoCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public boolean supportsSize(int width, int height) {
        return capabilities.isSizeSupported(width, height);
    }
}
