/*
 * Runs DispatchTask, which picks an action from an integer case number, applies it to two operands
 * and returns the result of run(). The cases covered are cleanup of a partial recording file,
 * publishing of pending media, filtering of encoder profiles, adding track formats to a capture
 * configuration, checks of stream use cases, the choice of an auto-exposure fps range, and removal
 * of session and camera-availability callbacks. Each test builds real or Robolectric-shadowed
 * Android objects, runs one or more cases and checks results or side effects on those objects.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Range;
import android.util.Size;

import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk;

import camera.CameraSession;
import compat.AvailabilityListener;
import compat.CameraManagerHolder;
import compat.MetadataReader;
import compat.SessionCallback;
import core.CameraInfoHolder;
import core.StreamInfo;
import encoder.VideoEncoderInfoFinder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Ref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import profiles.ProfileRequest;
import profiles.ProfileResult;
import profiles.ProfileSize;
import recording.CaptureConfig;
import recording.ConfigBuilder;
import recording.ConfigSink;
import registry.CameraSessionRegistry;
import session.CaptureSessionHolder;
import util.DynamicRangeEntry;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {

    /**
     * Every call gets a new task, and the case number picks the action.
     */
    private static Object run(int which, Object primary, Object secondary) {
        return new DispatchTask(which, primary, secondary).run();
    }

    @Test
    public void partialFileIsClosedAndDeletedAndPendingMediaIsPublished() throws Exception {
        File file = File.createTempFile("partial", ".mp4");
        // The file reaches case 0 through a Kotlin ObjectRef next to its open stream, and
        // afterwards the file must be gone.
        Ref.ObjectRef<File> holder = new Ref.ObjectRef<>();
        holder.element = file;
        run(0, new FileOutputStream(file), holder);
        assertFalse(file.exists());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://media/external/video/media/7");
        // Case 1 returns the URI it was given, and the first update the shadow resolver recorded
        // must set is_pending to 0.
        assertEquals(uri, run(1, resolver, uri));
        assertEquals(0, shadowOf(resolver).getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending").intValue());
    }

    @Test
    public void profilesNeedEncoderSharedDynamicRangeAndSize() {
        // Registers one HEVC encoder with a single Main-profile level and a 1920x1080 video
        // format.
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.HEVCProfileMain;
        level.level = CodecProfileLevel.HEVCMainTierLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.enc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(new int[] {0x7F420888})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {level}).build()).build());
        // The camera lists 4K, 1080p and 720p for PRIVATE-format output.
        Map<Integer, List<Size>> sizes = Collections.singletonMap(ImageFormat.PRIVATE,
                Arrays.asList(new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720)));
        EnumSet<DynamicRangeEntry> ranges = EnumSet.of(DynamicRangeEntry.SDR, DynamicRangeEntry.HDR10_10_BIT,
                DynamicRangeEntry.DOLBY_VISION_8_BIT);

        // The camera supports SDR, HDR10 and an 8-bit range with no HEVC profile.
        ProfileResult result = profiles("video/hevc", new CameraInfoHolder(ranges, sizes));
        // Dolby Vision has no HEVC profile; 4K is above the encoder; the SD sizes are not the camera's.
        assertEquals(EnumSet.of(DynamicRangeEntry.SDR, DynamicRangeEntry.HDR10_10_BIT), result.dynamicRanges);
        // Two sizes survive, and the DEFAULT entry is 1080p.
        assertEquals(2, result.sizes.size());
        assertEquals(new Size(1920, 1080), result.sizes.get(ProfileSize.DEFAULT));
        // With no AVC encoder registered, no size qualifies.
        assertTrue(profiles("video/avc", new CameraInfoHolder(ranges, sizes)).sizes.isEmpty());
    }

    private static ProfileResult profiles(String mime, CameraInfoHolder camera) {
        // Case 2 takes the encoder finder and a request made of a MIME type and the camera info.
        return (ProfileResult) run(2, new VideoEncoderInfoFinder(), new ProfileRequest(mime, camera));
    }

    @Test
    public void captureRateBecomesFloatOptionAndEntriesGetIndexes() {
        // Builder, config and session are chained so the builder's options and sink can be
        // inspected after case 3.
        ConfigBuilder builder = new ConfigBuilder(new ConfigSink());
        CaptureConfig config = new CaptureConfig(builder);
        CaptureSessionHolder session = new CaptureSessionHolder(config);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setFloat("capture-rate", 30f);

        // Case 3 returns the index assigned to each added format: 0 for video, then 1 for audio.
        assertEquals(0, run(3, session, video));
        assertEquals(1, run(3, session, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)));
        // Only the video format sets capture-rate, so there is one option, whose bytes are 30f as
        // a big-endian IEEE 754 float.
        assertEquals(1, builder.options.size());
        assertArrayEquals(new byte[] {0x41, (byte) 0xF0, 0, 0}, builder.options.get(0).bytes);
        // Sorted entries place the audio track at index 1.
        assertEquals("audio/mp4a-latm", builder.sink.sortedEntries.get(1).descriptor.mime);
        // Once the config is closed, adding another format throws IllegalStateException.
        config.closed = true;
        assertThrows(IllegalStateException.class, () -> run(3, session, video));
    }

    @Test
    public void streamUseCasesAndLegacyFpsRange() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        MetadataReader metadata = new MetadataReader(characteristics);
        CameraSession session = new CameraSession(metadata);
        List<StreamInfo> streams = Arrays.asList(stream(1), stream(3));
        AeFpsRangeLegacyQuirk quirk = new AeFpsRangeLegacyQuirk();
        // Before the camera reports fps ranges, case 5 returns null.
        assertNull(run(5, metadata, quirk));

        // The camera supports use cases 0, 1 and 3.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES, new long[] {0, 1, 3});
        // Most ranges are plain frames per second, but 15000 to 30000 is in thousandths.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
                new Range<>(30, 30), new Range<>(15000, 30000), new Range<>(20, 30), new Range<>(7, 15)});
        // Case 4 accepts streams with use cases 1 and 3 and rejects a set that includes 4, which
        // the camera lacks.
        assertEquals(true, run(4, session, streams));
        assertEquals(false, run(4, session, Arrays.asList(stream(1), stream(4))));
        // Case 5 returns the thousandths range, scaled down to 15 to 30.
        assertEquals(new Range<>(15, 30), run(5, metadata, quirk));
    }

    private static StreamInfo stream(long useCase) {
        // A stream whose spec carries only the given use case.
        return new StreamInfo(new StreamInfo.Spec(useCase));
    }

    @Test
    public void unregisterCases() {
        CameraSessionRegistry registry = new CameraSessionRegistry();
        SessionCallback callback = new SessionCallback() { };
        registry.callbacks.add(callback);
        // Case 6 removes the callback from the registry's list.
        run(6, registry, callback);
        assertTrue(registry.callbacks.isEmpty());

        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Counts availability calls that still arrive after the three removal cases.
        int[] heard = {0};
        AvailabilityListener[] listeners = new AvailabilityListener[4];
        for (int i = 0; i < 4; i++) {
            listeners[i] = new AvailabilityListener() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    heard[0]++;
                }
            };
            manager.registerAvailabilityCallback(listeners[i], null);
        }
        // Cases 7, 8 and 9 each remove one listener, case 8 through a manager holder, which leaves
        // listeners[3] registered.
        run(7, manager, listeners[0]);
        run(8, new CameraManagerHolder(manager), listeners[1]);
        run(9, manager, listeners[2]);
        // Adding a camera then reaches only that remaining listener, so exactly one call is heard.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(1, heard[0]);
    }
}
