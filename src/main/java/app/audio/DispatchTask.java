/*
 * Runs one action chosen by caseIndex, treating primary and secondary as that action's two inputs
 * and casting them to the types the case expects, so each index must be paired with matching
 * objects or the cast throws ClassCastException. The actions cover temp-file cleanup, publishing a
 * pending media item, choosing video profiles and sizes for an encoder, adding a track format to a
 * capture config, checking stream use-case support, picking a 30 fps target range and
 * unregistering camera callbacks. Cleanup and unregister branches return Unit; the others return
 * their computed value, which may be null.
 */
package app.audio;

import core.CameraHandle;
import core.CameraInfoHolder;
import core.EntryOrder;
import core.StreamInfo;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import dynamicrange.DynamicRangeMapping;
import dynamicrange.DynamicRangeProfiles;
import dynamicrange.DynamicRangeTable;
import media.Descriptor;
import encoder.VideoEncoderInfo;
import encoder.VideoEncoderInfoFinder;
import formats.MediaFormats;
import formats.VendorKeys;
import options.CaptureOption;
import recording.CaptureConfig;
import recording.ConfigBuilder;
import recording.ConfigEntry;
import recording.ConfigException;
import recording.ConfigSink;
import session.CaptureSessionHolder;
import profiles.ProfileRequest;
import profiles.ProfileResult;
import profiles.ProfileSize;
import camera.CameraSession;
import functions.ResultCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import registry.CameraSessionRegistry;
import defaults.CameraHandles;
import metadata.CameraMetadata;
import compat.AvailabilityListener;
import compat.CameraManagerHolder;
import compat.MetadataReader;
import compat.SessionCallback;
import com.google.common.base.Preconditions;
import util.DynamicRangeEntry;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DispatchTask implements ResultCallback {

    /**
     * Selects the branch in run; any value outside 0 to 8 takes the default branch.
     */
    public final int caseIndex;
    /**
     * First input of the chosen branch, for example the stream to close or the resolver to update.
     */
    public final Object primary;
    /**
     * Second input, for example the Ref holding the file to delete or the Uri to publish.
     */
    public final Object secondary;

    public DispatchTask(int i, Object obj, Object obj2) {
        this.caseIndex = i;
        this.primary = obj;
        this.secondary = obj2;
    }

    @Override
    public final Object run() {
        Object profileSize;
        // i starts at 0 because case 4 uses it as the result flag and case 5 uses it as the array
        // index.
        int i = 0;
        Unit unit = Unit.INSTANCE;
        Object obj = this.secondary;
        Object obj2 = this.primary;
        switch (this.caseIndex) {
            case 0:
                // The stream is closed before the delete so the file is no longer held open; a
                // close failure is swallowed so the delete is still attempted.
                FileOutputStream fileOutputStream = (FileOutputStream) obj2;
                try {
                    fileOutputStream.close();
                } catch (Exception unused) {
                }
                ((File) ((Ref.ObjectRef) obj).element).delete();
                return unit;
            case 1:
                // Clearing the MediaStore is_pending column on the row makes the item visible to
                // other apps; the same Uri is returned to the caller.
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_pending", (Integer) 0);
                ContentResolver contentResolver = (ContentResolver) obj2;
                Uri uri = (Uri) obj;
                contentResolver.update(uri, contentValues, null, null);
                return uri;
            case 2:
                ProfileRequest profileRequest = (ProfileRequest) obj;
                String mime = profileRequest.mime;
                ((VideoEncoderInfoFinder) obj2).getClass();
                // With no encoder for the mime type, the branch falls through to an empty
                // ProfileResult.
                VideoEncoderInfo encoderInfo = VideoEncoderInfoFinder.find(mime);
                if (encoderInfo != null) {
                    CameraInfoHolder cameraInfoHolder = profileRequest.info;
                    Set dynamicRanges = cameraInfoHolder.getDynamicRanges();
                    Intrinsics.checkNotNullExpressionValue(dynamicRanges, "getSupportedDynamicRanges(...)");
                    // An empty set of camera dynamic ranges is treated like no support and also
                    // leads to the empty result.
                    Set set = dynamicRanges.isEmpty() ? null : dynamicRanges;
                    if (set != null) {
                        LinkedHashMap profileTable = DynamicRangeProfiles.table;
                        String mime2 = profileRequest.mime;
                        Intrinsics.checkNotNullParameter(mime2, "mime");
                        String tag = DynamicRangeTable.tag;
                        // dynamic ranges that have at least one profile for this mime type
                        Set supportedMappings = new LinkedHashSet<>();
                        // A dynamic range counts as supported when any profile in its mapping
                        // lists at least one entry for the requested mime type.
                        for (Map.Entry entry : (Set<Map.Entry>) ((Map) DynamicRangeTable.mappings.getValue()).entrySet()) {
                            DynamicRangeEntry dynamicRange = (DynamicRangeEntry) entry.getKey();
                            DynamicRangeMapping mapping = (DynamicRangeMapping) entry.getValue();
                            mapping.getClass();
                            ArrayList profiles = new ArrayList<>();
                            for (Map byMime : (Collection<Map>) mapping.byProfile.values()) {
                                Set mimeProfiles = (Set) byMime.get(mime2);
                                if (mimeProfiles != null) {
                                    profiles.addAll(mimeProfiles);
                                }
                            }
                            if (!profiles.isEmpty()) {
                                supportedMappings.add(dynamicRange);
                            }
                        }
                        // Keeps only ranges that both the camera reports and the table can encode;
                        // camera {A, B} and table {B, C} give {B}.
                        Set intersect = CollectionsKt.intersect(set, supportedMappings);
                        if (!intersect.isEmpty()) {
                            List<Size> supportedSizes = cameraInfoHolder.getSupportedSizes(ImageFormat.PRIVATE);
                            Intrinsics.checkNotNullExpressionValue(supportedSizes, "getSupportedResolutions(...)");
                            // Resolutions the camera offers for the PRIVATE format are copied into
                            // a hash set so each lookup below is constant time.
                            HashSet resolutions = new HashSet<>(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(supportedSizes, 12)));
                            CollectionsKt.toCollection(supportedSizes, resolutions);
                            ProfileSize defaultProfile = ProfileSize.DEFAULT;
                            List sizeProfiles = ProfileSize.sizeProfiles;
                            ArrayList profileCopy = new ArrayList<>(sizeProfiles);
                            ArrayList arrayList = new ArrayList();
                            // Works on a copy of sizeProfiles and keeps only the ProfileSize
                            // elements.
                            for (Object obj3 : profileCopy) {
                                if (obj3 instanceof ProfileSize) {
                                    arrayList.add(obj3);
                                }
                            }
                            ArrayList arrayList2 = new ArrayList();
                            Iterator it = arrayList.iterator();
                            // Each profile is paired with its first typical size that the camera
                            // offers and the encoder accepts; profiles with no such size are left
                            // out of the map.
                            while (it.hasNext()) {
                                ProfileSize profileSize2 = (ProfileSize) it.next();
                                Iterable typicalSizes = profileSize2.typicalSizes;
                                Intrinsics.checkNotNullExpressionValue(typicalSizes, "getTypicalSizes(...)");
                                Iterator it2 = typicalSizes.iterator();
                                // The loop leaves profileSize holding the matching size, or null
                                // when the typical sizes run out.
                                while (true) {
                                    if (!it2.hasNext()) {
                                        profileSize = null;
                                        break;
                                    }
                                    profileSize = it2.next();
                                    Size size = (Size) profileSize;
                                    if (resolutions.contains(size)) {
                                        if (encoderInfo.supportsSize(size.getWidth(), size.getHeight())) {
                                            break;
                                        }
                                    }
                                }
                                Size profileSize3 = (Size) profileSize;
                                Pair pair = profileSize3 != null ? new Pair(profileSize2, profileSize3) : null;
                                if (pair != null) {
                                    arrayList2.add(pair);
                                }
                            }
                            Map map = MapsKt.toMap(arrayList2);
                            // If no profile found a size, the result is empty even though dynamic
                            // ranges matched.
                            if (!map.isEmpty()) {
                                return new ProfileResult(intersect, map);
                            }
                        }
                    }
                }
                return new ProfileResult();
            case 3:
                MediaFormat mediaFormat = (MediaFormat) obj;
                // The config must exist and must not be closed; otherwise checkNotNull or
                // checkState throws before anything is added.
                CaptureConfig captureConfig = (CaptureConfig) ((CaptureSessionHolder) obj2).config;
                Intrinsics.checkNotNull(captureConfig);
                Preconditions.checkState(!captureConfig.closed);
                try {
                    // -Float.MAX_VALUE is the default passed for a missing capture-rate, so the
                    // option is only added when the format sets one.
                    float f = MediaFormats.getFloat(mediaFormat, "capture-rate", -Float.MAX_VALUE);
                    ConfigBuilder configBuilder = (ConfigBuilder) captureConfig.builder;
                    if (f != -Float.MAX_VALUE) {
                        HashMap keys = VendorKeys.keys;
                        // The float's IEEE 754 bits are split into four bytes, most significant
                        // first, so 30.0f (bits 0x41F00000) becomes 0x41, 0xF0, 0x00, 0x00.
                        int floatBits = Float.floatToIntBits(f);
                        // big-endian bytes of the capture rate
                        byte[] rawBytes = {(byte) (floatBits >> 24), (byte) (floatBits >> 16),
                                (byte) (floatBits >> 8), (byte) floatBits};
                        configBuilder.addOption(new CaptureOption("com.android.capture.fps", rawBytes, 23));
                    }
                    Descriptor descriptor = MediaFormats.toDescriptor(mediaFormat);
                    // Indexes are handed out in increasing order from nextIndex, and the returned
                    // index identifies the new track entry.
                    int index = configBuilder.nextIndex;
                    configBuilder.nextIndex = index + 1;
                    ConfigSink sink = configBuilder.sink;
                    sink.getClass();
                    ConfigEntry configEntry = new ConfigEntry(index, descriptor);
                    ArrayList sortedEntries = sink.sortedEntries;
                    // The entry goes into the sink's list, which is re-sorted with EntryOrder
                    // after every insert, and is also appended to the builder's own list in
                    // insertion order.
                    sortedEntries.add(configEntry);
                    Collections.sort(sortedEntries, new EntryOrder(1));
                    configBuilder.entries.add(configEntry);
                    return Integer.valueOf(index);
                } catch (ConfigException e) {
                    // ConfigException is rethrown wrapped in a RuntimeException so run keeps its
                    // signature.
                    throw new RuntimeException(e);
                }
            case 4:
                CameraHandle cameraHandle = CameraHandles.DEFAULT;
                CameraMetadata metadata = ((CameraSession) obj2).cameraMetadata;
                Intrinsics.checkNotNullParameter(metadata, "cameraMetadata");
                List streams = (List) obj;
                // Use cases are only checked on API 33 and above; on older devices, or when the
                // key is missing or empty, the result stays false.
                if (Build.VERSION.SDK_INT >= 33) {
                    CameraCharacteristics.Key KEY = CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES;
                    Intrinsics.checkNotNullExpressionValue(KEY, "SCALER_AVAILABLE_STREAM_USE_CASES");
                    long[] jArr = (long[]) ((MetadataReader) metadata).get(KEY);
                    if (jArr != null && jArr.length != 0) {
                        HashSet set2 = new HashSet<>();
                        for (long j : jArr) {
                            set2.add(Long.valueOf(j));
                        }
                        // The loop breaks with i still 0 at the first stream whose use case the
                        // camera does not list; reaching the end sets i to 1, so an empty stream
                        // list yields true.
                        Iterator it3 = streams.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                i = 1;
                                break;
                            } else if (!set2.contains(Long.valueOf(((StreamInfo) it3.next()).spec.useCase))) {
                                break;
                            }
                        }
                    }
                }
                return Boolean.valueOf(i != 0);
            case 5:
                CameraCharacteristics.Key KEY2 = CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
                Intrinsics.checkNotNullExpressionValue(KEY2, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES");
                // Reads the AE target fps ranges; a null or empty array makes the branch return
                // null.
                Range[] rangeArr = (Range[]) ((MetadataReader) ((CameraMetadata) obj2)).get(KEY2);
                ((AeFpsRangeLegacyQuirk) obj).getClass();
                if (rangeArr != null && rangeArr.length != 0) {
                    int length = rangeArr.length;
                    Range<Integer> range = null;
                    while (i < length) {
                        Range<Integer> range2 = rangeArr[i];
                        Integer r10 = (Integer) range2.getUpper();
                        Integer r11 = (Integer) range2.getLower();
                        // Bounds of 1000 or more are divided by 1000 with integer division, so a
                        // range reported as [15000, 30000] becomes [15, 30]; smaller bounds stay
                        // as they are.
                        if (((Number) range2.getUpper()).intValue() >= 1000) {
                            r10 = Integer.valueOf(((Number) range2.getUpper()).intValue() / 1000);
                        }
                        if (((Number) range2.getLower()).intValue() >= 1000) {
                            r11 = Integer.valueOf(((Number) range2.getLower()).intValue() / 1000);
                        }
                        Range<Integer> range3 = new Range<>(r11, r10);
                        Integer num = (Integer) range3.getUpper();
                        // Among ranges whose upper bound is 30, the one with the lowest lower
                        // bound wins; [24, 30], [15, 30] and [30, 60] yield [15, 30], and on a tie
                        // the earlier range is kept.
                        if (num != null && num.intValue() == 30 && (range == null || ((Number) range3.getLower()).intValue() < ((Number) range.getLower()).intValue())) {
                            range = range3;
                        }
                        i++;
                    }
                    return range;
                }
                return null;
            // Cases 6 to 8 and the default branch each detach a callback and return Unit; case 7
            // and the default do the same thing, while case 8 reaches the manager through its
            // holder.
            case 6:
                ((CameraSessionRegistry) obj2).unregister((SessionCallback) obj);
                return unit;
            case 7:
                ((CameraManager) obj2).unregisterAvailabilityCallback((AvailabilityListener) obj);
                return unit;
            case 8:
                ((CameraManagerHolder) obj2).manager.unregisterAvailabilityCallback((AvailabilityListener) obj);
                return unit;
            default:
                ((CameraManager) obj2).unregisterAvailabilityCallback((AvailabilityListener) obj);
                return unit;
        }
    }
}
