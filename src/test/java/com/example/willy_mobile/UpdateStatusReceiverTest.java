/*
 * Checks the receiver that handles package-installer status broadcasts for a self-update. Each
 * test starts with an empty file at the download path. The receiver is called directly with a
 * status, a message and an optional confirmation intent, and the notice posted under
 * `PhoneResults.UPDATE_NOTICE_ID` is checked together with whether the file still exists. An abort
 * is expected to keep the download, success and every failure to delete it, and a pending user
 * action to both open the confirmation and post a notice the user can tap.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.audio.PhoneResults;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateStatusReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download location the receiver is expected to keep or delete; it lies under the app cache in
     * an "updates" folder.
     */
    private final File apk = new File(new File(app.getCacheDir(), "updates"), "Willy-update.apk");

    @Before
    public void setUp() throws IOException {
        apk.getParentFile().mkdirs();
        apk.createNewFile();
    }

    @Test
    public void abortKeepsTheDownloadAndSuccessDeletesIt() {
        // Neither an abort nor a success posts a notice; they differ only in whether the file
        // stays.
        assertNull(receive(PackageInstaller.STATUS_FAILURE_ABORTED, null, null));
        assertTrue(apk.exists());
        assertNull(receive(PackageInstaller.STATUS_SUCCESS, null, null));
        assertFalse(apk.exists());
    }

    @Test
    public void pendingUserActionOpensTheConfirmationAndPostsItsTap() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");

        Notification tap = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);

        assertEquals("Tap to finish the Willy update", text(tap, Notification.EXTRA_TITLE));
        // The notice's tap must open the same confirmation action the installer supplied.
        assertEquals(confirm.getAction(), shadowOf(tap.contentIntent).getSavedIntent().getAction());
        // The confirmation is also started right away, so the user does not have to tap the notice
        // to reach it.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void failuresDeleteTheDownloadAndPostTheirMessage() throws IOException {
        int[] statuses = {PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE};
        String[] messages = {"Android blocked the update.", "Android won't update Willy in place",
                "There isn't enough free space", "Try again from Willy. INSTALL_FAILED_INTERNAL_ERROR"};
        // Each status maps by index to the expected start of its message. The generic failure also
        // appends the installer's message, shown here with the sample
        // "INSTALL_FAILED_INTERNAL_ERROR".
        for (int i = 0; i < statuses.length; i++) {
            // Recreated on each pass because the previous failure deleted it; otherwise the
            // deletion check would pass without proving anything.
            apk.createNewFile();
            Notification notice = receive(statuses[i], "INSTALL_FAILED_INTERNAL_ERROR", null);
            assertTrue(text(notice, Notification.EXTRA_TEXT).startsWith(messages[i]));
            assertFalse(apk.exists());
        }
    }

    private Notification receive(int status, String message, Intent confirm) {
        Intent intent = new Intent("com.example.willy_mobile.UPDATE_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        new UpdateStatusReceiver().onReceive(app, intent);
        // Returns null when the receiver posted nothing under the update notice ID.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PhoneResults.UPDATE_NOTICE_ID);
    }

    private static String text(Notification notification, String key) {
        // `String.valueOf` turns a missing extra into "null", so the assertion fails with a
        // message instead of a NullPointerException.
        return String.valueOf(notification.extras.getCharSequence(key));
    }
}
