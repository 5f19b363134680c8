/*
 * Registers CapabilitiesResult's host-API handlers on a DartExecutor's binary messenger and calls
 * them by channel name, as Dart would, each with a list argument. post completes a future with the
 * success value, the error code or a "notImplemented" marker. send waits up to five seconds for
 * that value and casts it to a list. Replies come back as [value] on success or as [exception
 * class name, message, details] on failure. Each test uses its own Firebase app name.
 */
package app.firebase.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreMessageHandlerTest {
    /**
     * Channel prefixes. The method name is appended to form the full channel.
     */
    private static final String APP = "dev.flutter.pigeon.FirebaseAppHostApi.";
    private static final String CORE = "dev.flutter.pigeon.FirebaseCoreHostApi.";
    private final DartExecutor dart = new DartExecutor();

    @Before
    public void setUp() {
        // A new handler set is registered on a new executor for each test instance.
        new CapabilitiesResult(RuntimeEnvironment.getApplication()).register(dart.getBinaryMessenger());
    }

    private CompletableFuture<Object> post(String channel, Object message) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        // Error codes and the not-implemented case are folded into the future's value, so a test
        // can compare them the same way as a success.
        dart.callFromDart(channel, new MethodCall(channel, message), new MethodChannel.Result() {
            public void success(Object result) { reply.complete(result); }
            public void error(String code, String message, Object details) { reply.complete(code); }
            public void notImplemented() { reply.complete("notImplemented"); }
        });
        return reply;
    }

    private List<?> send(String channel, Object message) throws Exception {
        return (List<?>) post(channel, message).get(5, TimeUnit.SECONDS);
    }

    private List<?> initializeApp(String name, String apiKey, String appId) throws Exception {
        // The third argument comes back as messagingSenderId and the seventh as storageBucket.
        CoreFirebaseOptions options = new CoreFirebaseOptions(apiKey, appId, "1234", "willy-test",
                "willy.example.com", null, "willy-test.appspot.com", null);
        // The message is [app name, options].
        return send(CORE + "initializeApp", Arrays.asList(name, options));
    }

    @Test
    public void initializeAppAnswersTheAppsMap() throws Exception {
        Map<?, ?> app = (Map<?, ?>) initializeApp("good", "key-1", "1:1234:android:ab").get(0);
        assertEquals("good", app.get("name"));
        // A newly created app reports automatic data collection as enabled.
        assertEquals(true, app.get("isAutomaticDataCollectionEnabled"));
        Map<?, ?> options = (Map<?, ?>) app.get("options");
        assertEquals("key-1", options.get("apiKey"));
        assertEquals("1:1234:android:ab", options.get("appId"));
        assertEquals("1234", options.get("messagingSenderId"));
        assertEquals("willy-test.appspot.com", options.get("storageBucket"));
    }

    @Test
    public void initializeAppWithoutApiKeyAnswersTheError() throws Exception {
        // A missing API key does not reach the error callback. It is answered as a list holding
        // the exception's simple name, its message and null details.
        assertEquals(Arrays.asList("NullPointerException", "ApiKey must be set.", null),
                initializeApp("nokey", null, "1:1234:android:ab"));
    }

    @Test
    public void theTwoSwitchesSetTheAppsFlags() throws Exception {
        initializeApp("flags", "key-1", "1:1234:android:ab");
        // Both setters answer [null]. Only the data-collection flag is then checked on the
        // FirebaseApp.
        assertEquals(Arrays.asList((Object) null), send(APP + "setAutomaticDataCollectionEnabled", Arrays.asList("flags", false)));
        assertEquals(Arrays.asList((Object) null), send(APP + "setAutomaticResourceManagementEnabled", Arrays.asList("flags", true)));
        assertFalse(FirebaseApp.getInstance("flags").isDataCollectionDefaultEnabled());
    }

    @Test
    public void deleteRemovesTheApp() throws Exception {
        initializeApp("gone", "key-1", "1:1234:android:ab");
        assertEquals(Arrays.asList((Object) null), send(APP + "delete", Arrays.asList("gone")));
        // Deleting the same name again answers IllegalStateException as the first element.
        assertEquals("IllegalStateException", send(APP + "delete", Arrays.asList("gone")).get(0));
    }

    @Test
    public void initializeCoreListsTheApps() throws Exception {
        initializeApp("listed", "key-1", "1:1234:android:ab");
        // initializeCore takes no argument and answers a list of app maps.
        List<?> apps = (List<?>) send(CORE + "initializeCore", null).get(0);
        assertTrue(apps.stream().anyMatch(app -> "listed".equals(((Map<?, ?>) app).get("name"))));
    }

    @Test
    public void optionsFromResourceWithoutValuesAnswersTheError() throws Exception {
        // With no option values in the resources, the reply is an IllegalStateException entry
        // whose message starts with the load failure text.
        List<?> reply = send(CORE + "optionsFromResource", null);
        assertEquals("IllegalStateException", reply.get(0));
        assertTrue(((String) reply.get(1)).startsWith("Failed to load FirebaseOptions from resource."));
    }

    @Test
    public void aMessageOfTheWrongShapeThrowsBeforeAnyTaskStarts() throws Exception {
        initializeApp("shape", "key-1", "1:1234:android:ab");
        // The String "false" where a Boolean is expected throws ClassCastException straight out of
        // post. The app's flag stays true, so nothing was applied.
        assertThrows(ClassCastException.class,
                () -> post(APP + "setAutomaticDataCollectionEnabled", Arrays.asList("shape", "false")));
        assertTrue(FirebaseApp.getInstance("shape").isDataCollectionDefaultEnabled());
    }
}
