package encoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Finds a video encoder of a mime type among the device's codecs. */
public final class VideoEncoderInfoFinder {

    /** The first encoder of the mime type, or null when the device has none. */
    public static VideoEncoderInfo find(String mime) {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return new VideoEncoderInfo(codec.getCapabilitiesForType(type).getVideoCapabilities());
                }
            }
        }
        return null;
    }
}
