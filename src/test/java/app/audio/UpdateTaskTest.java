/*
 * Runs UpdateTask end to end under Robolectric. A URL stream handler set for the whole process
 * answers https requests from the static served map: a byte[] comes back as a 200 body, a String
 * as a 302 redirect, and a missing entry as 404. A shadow package installer can be told to refuse
 * sessions, which sends the task to its installer intent fallback. setUp grants the install
 * permission and registers archive info with version code 2 for the download path. tearDown resets
 * all the static state, because the handler factory can be set only once per JVM and outlives each
 * test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;

import app.permissions.PermissionStore;
import com.example.willy_mobile.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTaskTest.RefusingInstaller.class)
public class UpdateTaskTest {
    /**
     * A link that the tests map to a redirect: to ASSET in the good path, and to itself or to
     * another host in the failure tests.
     */
    private static final String RELEASE = "https://github.com/willy/app/releases/download/v2/Willy.apk";
    private static final String ASSET = "https://objects.githubusercontent.com/release/Willy.apk";
    /**
     * The payload whose SHA-256 the tests pass as the expected checksum and whose length they pass
     * as the expected size.
     */
    private static final byte[] APK = "Willy 2.0".getBytes();

    /** What this JVM's https URLs answer: a byte[] is served as the body, a String is a redirect to it. */
    private static final Map<String, Object> served = new HashMap<>();
    /**
     * Runs inside getInputStream, so it happens while the task is downloading. Tests use it to
     * call the task again or to move the clock, and tearDown puts the no-op back.
     */
    private static Runnable whileDownloading = () -> { };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh in setUp for each test.
     */
    private PhoneActions actions;

    /** A package installer that refuses sessions when asked to, so the installer intent is used. */
    @Implements(PackageInstaller.class)
    public static class RefusingInstaller extends ShadowPackageInstaller {
        /**
         * Static because Robolectric creates the shadow instances itself. tearDown clears it.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            // Failing here makes session creation throw, which
            // installerIntentAnswersEachLaunchResult relies on to reach the installer intent.
            if (refuse) throw new IOException("no sessions");
            return super.createSession(params);
        }
    }

    @BeforeClass
    public static void serveHttpsLocally() {
        // Only https is answered here. Returning null for any other protocol leaves the JVM's
        // default handler in place for it.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    // No socket is involved, so connect and disconnect do nothing.
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() {
                        Object answer = served.get(url.toString());
                        // Looks up the exact URL string: no entry gives 404, a String gives 302,
                        // and a byte[] gives 200.
                        return answer == null ? 404 : answer instanceof String ? 302 : 200;
                    }
                    @Override public String getHeaderField(String name) {
                        // Location is the only header answered, and it carries the redirect target
                        // stored as a String.
                        return "Location".equals(name) ? (String) served.get(url.toString()) : null;
                    }
                    @Override public InputStream getInputStream() {
                        // The hook runs before the body is returned, so its effects land in the
                        // middle of the download.
                        whileDownloading.run();
                        return new ByteArrayInputStream((byte[]) served.get(url.toString()));
                    }
                };
            }
        });
    }

    @Before
    public void setUp() {
        // The default is that installs may be requested. The permission tests turn this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo update = new PackageInfo();
        update.packageName = app.getPackageName();
        // Version code 2 with the app's own package name is what archive parsing of the downloaded
        // file will report.
        update.setLongVersionCode(2);
        // The path must match the file the task writes under the cache "updates" directory.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updatesDir(), "Willy-update.apk").getPath(), update);
        actions = new PhoneActions(app, new PermissionStore());
    }

    @After
    public void tearDown() {
        // served, the hook, refuse and MainActivity.isResumed are all static, so each one is reset
        // here or it would leak into the next test.
        served.clear();
        whileDownloading = () -> { };
        RefusingInstaller.refuse = false;
        MainActivity.isResumed = false;
    }

    @Test
    public void goodDownloadFollowsTrustedRedirectIntoTheInstallerSession() {
        // RELEASE answers with a 302 to ASSET, and ASSET serves the payload.
        served.put(RELEASE, ASSET);
        served.put(ASSET, APK);
        Object[] second = new Object[1];
        // Starts a second update for the same link while the first is still downloading. The
        // assertion below expects that second call to report pending instead of starting another
        // download.
        whileDownloading = () -> second[0] = update(RELEASE, sha(APK), 0, false);
        Map<String, Object> args = new HashMap<>();
        args.put("url", RELEASE);
        // Passing the checksum in uppercase still leads to an install, so the comparison ignores
        // hex case.
        args.put("sha256", sha(APK).toUpperCase());
        args.put("size", APK.length);
        args.put("version", "2.0");
        args.put("automatic", false);

        Map<String, Object> result = actions.performAction("phone_update", args);

        // The hook stored its result in the array because a lambda cannot assign a local variable.
        assertEquals(true, ((Map<?, ?>) second[0]).get("pending"));
        assertEquals(true, result.get("installing"));
        assertEquals("2.0", result.get("version"));
    }

    @Test
    public void installerIntentAnswersEachLaunchResult() throws Exception {
        // Session creation now fails, so the task has to fall back to the installer intent.
        RefusingInstaller.refuse = true;
        served.put(ASSET, APK);
        // The app counts as in the foreground, and checkActivities makes starting an activity with
        // no resolvable handler fail. That failure is why the first call reports that no installer
        // can be opened.
        MainActivity.isResumed = true;
        shadowOf(app).checkActivities(true);
        assertEquals("This phone has no app installer I can open.", update(ASSET, sha(APK), 0, false).get("error"));

        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
        installer.addDataType("application/vnd.android.package-archive");
        // Registers a handler for viewing a package-archive MIME type, so the intent now resolves.
        handle(installer);
        assertTrue(message(update(ASSET, sha(APK), 0, false)).endsWith("tap Install on your phone."));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The APK is handed over as a file-provider content URI under the updates path, with read
        // permission granted on that URI.
        assertEquals("content://com.example.willy_mobile.fileprovider/updates/Willy-update.apk", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // In the background the reply switches to asking the user to tap a notification.
        MainActivity.isResumed = false;
        assertTrue(message(update(ASSET, sha(APK), 0, false)).endsWith("Tap the Willy notification on your phone to install it."));

        // With notifications disabled, the background path ends in an error instead.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(((String) update(ASSET, sha(APK), 0, false).get("error")).contains("blocked Willy from opening the installer"));
    }

    @Test
    public void automaticRunWaitsForWifiThenForTheInstallPermission() {
        // On mobile data an automatic run does not download and reports that it is waiting for
        // Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(true, update(ASSET, sha(APK), 0, true).get("waiting_for_wifi"));

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi but without the install permission, an automatic run reports the missing
        // permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("install_apps", update(ASSET, sha(APK), 0, true).get("needs_permission"));
    }

    @Test
    public void askedRunWithoutPermissionPostsTheSettingsTap() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Registers a handler for the per-package unknown-sources settings screen, which uses the
        // package scheme, so a tap target can be built for it.
        IntentFilter settings = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        settings.addDataScheme("package");
        handle(settings);

        Map<String, Object> result = update(ASSET, sha(APK), 0, false);

        assertEquals(true, result.get("needs_user_action"));
        assertEquals("install_apps", result.get("needs_permission"));
        // The tap notice is looked up by PhoneActions' own notification id, and its content intent
        // must open that settings screen.
        Notification tap = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PhoneActions.TAP_NOTICE_ID);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(tap.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void refusesUntrustedSourceAndMissingChecksum() {
        // A host outside the allowed download sites is refused.
        assertTrue(((String) update("https://evil.example/Willy.apk", sha(APK), 0, false).get("error")).startsWith("That update isn't on GitHub"));
        // A checksum of only whitespace counts as missing.
        assertEquals("The update came without a checksum, so I won't install it.", update(ASSET, " ", 0, false).get("error"));
    }

    @Test
    public void mismatchedChecksumDeletesTheFileAndPostsTheFailureNotice() {
        served.put(ASSET, APK);
        // Advances the Robolectric clock by 15 seconds in the middle of the download.
        whileDownloading = () -> SystemClock.sleep(15_000);

        // The digest of a different one-byte array cannot match the served payload.
        Object error = update(ASSET, sha(new byte[] {1}), 0, false).get("error");

        assertEquals("The downloaded update didn't match its checksum, so I won't install it.", error);
        // After the mismatch, nothing is left in the updates directory.
        assertEquals(0, updatesDir().list().length);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PhoneResults.UPDATE_NOTICE_ID);
        // The notice's text is the same string as the returned error.
        assertEquals(error, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void downloadStopsOnBadRedirectsAndOversize() {
        // A link that redirects to itself keeps looping until the redirect limit stops it.
        served.put(RELEASE, RELEASE);
        assertEquals("The download link redirected too many times.", update(RELEASE, sha(APK), 0, false).get("error"));
        // A redirect to a host that is not trusted is refused.
        served.put(RELEASE, "https://evil.example/Willy.apk");
        assertEquals("The download moved to a site I won't download from.", update(RELEASE, sha(APK), 0, false).get("error"));
        // A body of 1,000,002 bytes against an expected size of 1 trips the size guard.
        served.put(ASSET, new byte[1_000_002]);
        assertEquals("The update is bigger than expected, so I stopped.", update(ASSET, sha(APK), 1, false).get("error"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> update(String url, String sha256, long size, boolean automatic) {
        // Builds the task with version "2.0" and runs it on the test thread through invoke(),
        // casting the result to the reply map.
        return (Map<String, Object>) new UpdateTask(actions, url, sha256, size, "2.0", automatic).invoke();
    }

    private static String message(Map<String, Object> result) {
        return (String) result.get("message");
    }

    private File updatesDir() {
        return new File(app.getCacheDir(), "updates");
    }

    private void handle(IntentFilter filter) {
        ComponentName handler = new ComponentName("com.example.system", "com.example.system.Handler");
        // An implicit activity start only resolves to filters that carry CATEGORY_DEFAULT, so it
        // is added before the filter is registered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private void network(int type) {
        // Makes the given network type the connected, active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String sha(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Two lowercase hex digits per byte, for example 10 becomes "0a" and -1 becomes
                // "ff". Only the test passes uppercase.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Turns the checked digest exceptions into a test failure.
            throw new AssertionError(e);
        }
    }
}
