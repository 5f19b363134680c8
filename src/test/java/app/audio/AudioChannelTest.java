/*
 * Drives the app's platform channel end to end under Robolectric. Calls arrive as if Dart had sent
 * them, and every call the app sends back toward Dart is captured in sent. Audio is fed through
 * ShadowAudioRecord sources, and content URIs are served by FolderProvider from the activity's
 * files folder. Replies and outgoing calls land on the main looper, so callApp idles it once and
 * await keeps idling it until a condition holds. The fields answered, answer and errorCode
 * describe only the latest call.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.example.willy_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {
    /**
     * Every call the app sent toward Dart, in send order; sentAs filters this list by method name.
     */
    private final List<MethodCall> sent = new ArrayList<>();
    private MainActivity activity;
    /**
     * Reset by callApp and set by any of the three result callbacks, so it reflects only the most
     * recent call.
     */
    private boolean answered;
    private Object answer;
    private String errorCode;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Outgoing channel messages are recorded here instead of being delivered, and their
        // results are never answered.
        activity.getFlutterEngine().getDartExecutor().setDartSide((channel, call, result) -> sent.add(call));
        // The recording permission is granted so the audio calls can run against the shadow
        // recorder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The provider reads this static folder on each query, so it must be set before any URI is
        // resolved.
        FolderProvider.folder = activity.getFilesDir();
        Robolectric.setupContentProvider(FolderProvider.class, "app.audio.test");
    }

    @After
    public void tearDown() {
        // The audio source is shared state, so it is cleared to keep one test's samples out of the
        // next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneFramesReachTheChannel() {
        // 3200 bytes of a ramp that wraps every 256 values, easy to compare byte for byte.
        byte[] pcm = new byte[3200];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        AtomicBoolean fed = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only the first read delivers data; later reads sleep 5 ms and return 0 bytes, so
                // exactly one frame should reach the channel.
                if (fed.getAndSet(true)) {
                    LockSupport.parkNanos(5_000_000);
                    return 0;
                }
                // Copies the first size bytes of the ramp, and the assertions below expect the one
                // frame to equal the whole ramp.
                System.arraycopy(pcm, 0, data, offset, size);
                return size;
            }
        });
        callApp("audioStart", null);
        await(() -> !sentAs("audioFrame").isEmpty());
        callApp("audioStop", null);
        // The count is checked after stopping, so a frame sent during shutdown would also fail the
        // test.
        assertEquals(1, sentAs("audioFrame").size());
        assertArrayEquals(pcm, (byte[]) sentAs("audioFrame").get(0));
    }

    @Test
    public void soundSceneReachesTheChannelOnceWithItsCategory() {
        // A steady loud 200 Hz tone, which the classifier stand-in hears as speech.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter persists across reads, so the sine wave stays continuous from one
            // buffer to the next.
            int t;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first; t/16000 is the time in
                // seconds at 16000 samples per second, giving 200 Hz at amplitude 10000.
                for (int i = offset; i < offset + size; i += 2, t++) {
                    short sample = (short) (10000 * Math.sin(2 * Math.PI * 200 * t / 16000));
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                // Every read reports a full buffer, so the sound never stops while the scene runs.
                return size;
            }
        });
        callApp("soundSceneStart", null);
        await(() -> !sentAs("soundScene").isEmpty());
        callApp("soundSceneStop", null);
        List<Object> scenes = sentAs("soundScene");
        // The tone keeps going, yet only one scene may be sent for it.
        assertEquals(1, scenes.size());
        Map<?, ?> scene = (Map<?, ?>) scenes.get(0);
        // Each scene map carries a broad category next to the detailed label.
        assertEquals("voice", scene.get("category"));
        assertEquals("Speech", scene.get("label"));
    }

    @Test
    public void resolvingAContentUriCopiesTheFileWithProgress() throws Exception {
        // 150000 seeded random bytes, large enough that the copy reports progress more than once.
        byte[] content = new byte[150_000];
        new Random(7).nextBytes(content);
        File clip = new File(activity.getFilesDir(), "clip.bin");
        Files.write(clip.toPath(), content);
        // Robolectric's ParcelFileDescriptor can't close on JDK 17 without --add-opens, so the
        // provider's bytes come through a registered stream.
        shadowOf(activity.getContentResolver()).registerInputStream(
                Uri.parse("content://app.audio.test/clip.bin"), new FileInputStream(clip));
        // The id passed in is echoed in the progress events, tying them to this transfer.
        callApp("resolveFileUri", Map.of("uri", "content://app.audio.test/clip.bin", "id", "t1"));
        await(() -> answered);
        List<Object> progress = sentAs("onTransferProgress");
        assertTrue(progress.size() > 1);
        // The last progress event reports done equal to total, both as long values.
        assertEquals(Map.of("id", "t1", "done", 150_000L, "total", 150_000L), progress.get(progress.size() - 1));
        // The answer is a local path, and the bytes at that path must match the source exactly.
        assertArrayEquals(content, Files.readAllBytes(Paths.get((String) answer)));
    }

    @Test
    public void resolvingAMissingUriAnswersAnError() {
        // No stream is registered and no file exists for gone.bin, so the call must end in
        // resolve_failed without any progress events.
        callApp("resolveFileUri", Map.of("uri", "content://app.audio.test/gone.bin", "id", "t2"));
        await(() -> answered);
        assertEquals("resolve_failed", errorCode);
        assertTrue(sentAs("onTransferProgress").isEmpty());
    }

    /** Serves the files of one folder as content://app.audio.test/NAME, with their name and size. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp points it at the
         * activity's files folder.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Every URI gets one row, even for a missing file, whose length File.length then
            // reports as 0.
            File file = new File(folder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only, and ParcelFileDescriptor.open throws FileNotFoundException for a
            // missing file.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Type and write operations are unused and answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The arguments of each call the app made on the channel with this method. */
    private List<Object> sentAs(String method) {
        // Matches on the method name and keeps send order; the list is empty when nothing matched.
        List<Object> arguments = new ArrayList<>();
        for (MethodCall call : sent) {
            if (call.method.equals(method)) {
                arguments.add(call.arguments);
            }
        }
        return arguments;
    }

    private void callApp(String method, Object arguments) {
        // Cleared first so that await(() -> answered) waits for this call's reply rather than an
        // earlier one.
        answered = false;
        activity.getFlutterEngine().getDartExecutor().callFromDart("willy/phone", new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answered = true;
                        answer = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answered = true;
                        errorCode = code;
                    }

                    @Override
                    public void notImplemented() {
                        answered = true;
                    }
                });
        // Runs the queued main-thread work once, so handlers that answer at once have replied
        // before callApp returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the app's replies and channel calls land, until done holds. */
    private void await(BooleanSupplier done) {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so that
        // background work can post its results; the final assert fails the test on a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
