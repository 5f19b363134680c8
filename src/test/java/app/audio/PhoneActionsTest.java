/*
 * Exercises PhoneActions.performAction, which takes an action name and an argument map. It answers
 * with a result map holding message or error text and flags such as needs_permission, fresh,
 * refused, send_blocked or needs_user_action. Tests build the arguments through act and steer the
 * outcome with Robolectric shadows: granted permissions, a provider serving SMS and contacts, a
 * geocoder that returns one address, location providers, system settings, notification policy and
 * an active notification listener. MainActivity.isResumed is a static flag that changes how the
 * location and settings actions behave, so notResumed resets it after each test.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;

import app.permissions.PermissionStore;

import com.example.willy_mobile.MainActivity;
import com.example.willy_mobile.WillyNotificationListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

/**
 * The geocoder shadow applies to every test in the class, and native graphics give the photo test
 * real pixel decoding and scaling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneActionsTest.OneAddress.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneActionsTest {
    /**
     * Each test instance gets a new PhoneActions over the test application with a new
     * PermissionStore.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final PhoneActions actions = new PhoneActions(app, new PermissionStore());

    @After
    public void notResumed() {
        // The flag is static, so leaving it true would leak into the next test.
        MainActivity.isResumed = false;
    }

    /**
     * Turns alternating key and value arguments into an ordered map; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    Map<String, Object> act(String action, Object... keysAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return actions.performAction(action, args);
    }

    static String text(Map<String, Object> result) {
        // Failures carry their text under error, successes under message.
        return (String) (result.containsKey("error") ? result.get("error") : result.get("message"));
    }

    /** The SMS inbox and the contacts, as the skill's two queries see them. */
    public static class Inbox extends ContentProvider {
        /**
         * Static because Robolectric creates the provider; they hold the last SMS query's
         * selection and arguments for the assertions.
         */
        static String selection;
        static String[] selectionArgs;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Contact lookups answer Alice only for numbers ending in 7911123456, and an empty
            // cursor otherwise.
            if (uri.getAuthority().equals("com.android.contacts")) {
                MatrixCursor names = new MatrixCursor(new String[]{"display_name"});
                return uri.getLastPathSegment().endsWith("7911123456") ? addRow(names, "Alice") : names;
            }
            Inbox.selection = selection;
            Inbox.selectionArgs = selectionArgs;
            MatrixCursor rows = new MatrixCursor(new String[]{"address", "body", "date"});
            // Three messages, newest first by date: Alice's number, an unknown number and a
            // text-named sender.
            return addRow(addRow(addRow(rows, "+447911123456", "Rent is 100% paid", 3000L), "5550001", "lunch?", 2000L), "BANK", "code", 1000L);
        }

        static MatrixCursor addRow(MatrixCursor cursor, Object... row) {
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    List<Object> senders(Map<String, Object> result) {
        // The from field of each returned message, in the returned order.
        return ((List<Map<String, Object>>) result.get("messages")).stream().map(m -> m.get("from")).collect(Collectors.toList());
    }

    @Test
    public void smsInboxFiltersByLimitSenderAndEscapedQuery() {
        // Without READ_SMS the action asks for the permission instead of reading.
        assertEquals("read_sms", act("phone_sms_inbox").get("needs_permission"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // One provider serves both authorities and tells them apart in query.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        Robolectric.setupContentProvider(Inbox.class, "com.android.contacts");

        // The sender filter matches the contact name Alice, and the query text is escaped for
        // LIKE.
        assertEquals(List.of("Alice"), senders(act("phone_sms_inbox", "sender", "alice", "query", "100%_\\")));
        assertEquals("body LIKE ? ESCAPE '\\'", Inbox.selection);
        // The query is wrapped in % wildcards with %, _ and backslash each escaped: 100%_\ becomes
        // %100\%\_\\%.
        assertArrayEquals(new String[]{"%100\\%\\_\\\\%"}, Inbox.selectionArgs);
        // A differently formatted number, 07911 123456, still finds Alice's messages.
        assertEquals(List.of("Alice"), senders(act("phone_sms_inbox", "sender", "07911 123456")));
        // limit 2 keeps the two newest messages, and the unknown number is shown as it is.
        assertEquals(List.of("Alice", "5550001"), senders(act("phone_sms_inbox", "limit", 2)));
    }

    @Implements(Geocoder.class)
    public static class OneAddress {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Answers the listener at once with one address whose line has extra spaces and a newline.
         */
        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, " 1  Main\n St ");
            listener.onGeocode(List.of(address));
        }
    }

    @Test
    public void locationFreshOrCachedFixWithAddressElseTheErrors() {
        // No location permission has been granted yet.
        assertEquals("location", act("phone_location").get("needs_permission"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // With every provider and location itself off, the action points to the location service.
        for (String provider : new String[]{"fused", "gps", "network"}) {
            locations.setProviderEnabled(provider, false);
        }
        locations.setLocationEnabled(false);
        assertEquals("location_service", act("phone_location").get("needs_permission"));
        locations.setLocationEnabled(true);
        // With location on but the activity not resumed, it asks for background location.
        assertEquals("location_background", act("phone_location").get("needs_permission"));
        MainActivity.isResumed = true;
        // Resumed but with no fix available, it reports that no fix was found.
        assertTrue(text(act("phone_location")).startsWith("I couldn't get a location fix."));

        // A gps fix stamped with the current wall-clock and elapsed times, accurate to 4.6 m.
        Location fix = new Location("gps");
        fix.setLatitude(52.52);
        fix.setLongitude(13.4);
        fix.setAccuracy(4.6f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.setLastKnownLocation("gps", fix);
        locations.setProviderEnabled("gps", true);
        Map<String, Object> fresh = act("phone_location");
        // Accuracy 4.6 is rounded to about 5 m, and the geocoded line is collapsed to single
        // spaces.
        assertEquals("Your phone is near 1 Main St (within about 5 m).", text(fresh));
        assertEquals(true, fresh.get("fresh"));
        locations.setLocationEnabled(false);
        // With location off again, the cached fix is still reported but marked as not fresh.
        assertEquals(false, act("phone_location").get("fresh"));
    }

    @Test
    public void settingsChangedDirectlyOrAlreadyInState() {
        // Airplane mode is already on, so the action only reports that.
        ShadowSettings.setAirplaneMode(true);
        assertEquals("Airplane mode is already on.", text(act("phone_settings", "setting", "airplane", "value", "on")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // "DND" and "yes" are accepted, and with policy access granted the interruption filter is
        // set to priority directly.
        assertEquals("Do Not Disturb is on.", text(act("phone_settings", "setting", "DND", "value", "yes")));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        // "50 %" is read as 50 and stored as 128 on the 0-255 brightness scale: 50 × 255 / 100 =
        // 127.5, rounded up.
        assertEquals(50, act("phone_settings", "setting", "brightness", "value", "50 %").get("level"));
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // Requests that match the current state get an already-on or already-off reply, and "0"
        // counts as off.
        assertEquals("Wi-Fi is already off.", text(act("phone_settings", "setting", "wifi", "value", "off")));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertEquals("Location is already on.", text(act("phone_settings", "setting", "location", "value", "on")));
        assertEquals("Bluetooth is already off.", text(act("phone_settings", "setting", "bluetooth", "value", "0")));
        // An unsupported setting is answered with the list of settings that can be changed.
        assertTrue(text(act("phone_settings", "setting", "nfc", "value", "on")).startsWith("I can change wifi"));
    }

    @Test
    public void settingsPanelOpensOrNotifiesElseFails() {
        // Wi-Fi starts off, so turning it on needs the user.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);

        // When the activity is resumed, the Wi-Fi panel is started and the reply asks the user to
        // tap the switch.
        MainActivity.isResumed = true;
        Map<String, Object> opened = act("phone_settings", "setting", "wifi", "value", "on");
        assertEquals("Wi-Fi settings are open on your phone — tap the switch to turn Wi-Fi on.", text(opened));
        assertEquals(true, opened.get("needs_user_action"));
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());

        // When the activity is not resumed, a notification with a fixed id offers to open the
        // panel instead.
        MainActivity.isResumed = false;
        assertEquals("Tap the Willy notification on your phone to open Wi-Fi settings.",
                text(act("phone_settings", "setting", "wifi", "value", "on")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notifications).getNotification(PhoneActions.TAP_NOTICE_ID);
        assertEquals("willy_actions", notice.getChannelId());
        assertEquals("Tap to open Wi-Fi settings", notice.extras.getString(Notification.EXTRA_TITLE));

        // With notifications disabled, neither path is available, so the reply reports the block.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertTrue(text(act("phone_settings", "setting", "wifi", "value", "on")).startsWith("Android blocked Willy"));
        MainActivity.isResumed = true;
        // checkActivities(true) makes starting an unresolvable intent fail, so the Bluetooth panel
        // cannot open.
        shadowOf(app).checkActivities(true);
        assertEquals("I can't open the Bluetooth settings on this phone.",
                text(act("phone_settings", "setting", "bluetooth", "value", "on")));
    }

    /**
     * A chat notification titled with the sender, whose Reply action takes free text under
     * reply_text.
     */
    Notification chat(String title, PendingIntent reply) {
        return new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent("OPEN_" + title), PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").build()).build())
                .build();
    }

    @Test
    public void notificationReplySendsCopiesRefusesOrAsksWhichChat() {
        // The listener service is marked as enabled, so the action reports access and requests one
        // rebind.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WillyNotificationListenerService.class).flattenToString());
        assertEquals(true, act("phone_notification_reply", "text", "On my way", "sender", "Bob").get("access"));
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());

        // Two chats with similar sender names in a messaging app and one in a payment app, all
        // sharing the same reply intent.
        WillyNotificationListenerService listener = Robolectric.setupService(WillyNotificationListenerService.class);
        listener.onListenerConnected();
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("REPLY"), PendingIntent.FLAG_MUTABLE);
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, chat("Bob", reply));
        shadowOf(listener).addActiveNotification("com.whatsapp", 2, chat("Bobby", reply));
        shadowOf(listener).addActiveNotification("com.paypal.android.p2pmobile", 3, chat("Bob", reply));

        // Replies in payment apps are refused outright.
        assertEquals(true, act("phone_notification_reply", "text", "hi", "app", "paypal").get("refused"));
        // Sending is switched on through the shared preference.
        app.getSharedPreferences("willy_phone_skills", 0).edit().putBoolean("allow_reply_send", true).commit();
        // "bo" matches both Bob and Bobby, so the action asks which chat is meant.
        assertTrue(text(act("phone_notification_reply", "text", "hi", "sender", "bo", "send", true))
                .startsWith("More than one chat matches"));
        // Exact sender and app narrow the match to one chat, and "yes" counts as true for send.
        Map<String, Object> sent = act("phone_notification_reply", "text", "On my way", "sender", "Bob", "app", "whatsapp", "send", "yes");
        assertEquals("Sent your reply to Bob on com.whatsapp.", text(sent));
        // The last broadcast carries the text as the reply_text remote input result.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("On my way", RemoteInput.getResultsFromIntent(broadcasts.get(broadcasts.size() - 1)).getCharSequence("reply_text"));

        // With sending off, the text goes to the clipboard, the result is flagged send_blocked,
        // and the user is told to tap the notification.
        app.getSharedPreferences("willy_phone_skills", 0).edit().putBoolean("allow_reply_send", false).commit();
        Map<String, Object> copied = act("phone_notification_reply", "text", "Late", "sender", "Bob", "app", "whatsapp", "send", true);
        assertTrue(text(copied).startsWith("Sending replies is off in Willy's settings on this phone, so tap the Willy notification"));
        assertEquals(true, copied.get("send_blocked"));
        assertEquals("Late", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void photoIsTurnedScaledAndItsQualityClamped() throws Exception {
        // A 200x400 portrait JPEG.
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF orientation 6 means the image is rotated 90 degrees, so it is handled as 400x200.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // Rotated to 400x200 and scaled so the longer side is 150, the photo becomes 150x75.
        Map<String, Object> high = act("phone_photo_prepare", "path", file.getPath(), "max_size", 150, "quality", 150);
        assertEquals(List.of(150, 75), List.of(high.get("width"), high.get("height")));
        // Quality 150 is clamped to 95, so both requests encode identically.
        assertEquals(high.get("image_base64"), act("phone_photo_prepare", "path", file.getPath(), "max_size", 150, "quality", 95).get("image_base64"));
        // Quality 10 is clamped up to 30, and the two ends of the clamped range still give
        // different output.
        Object low = act("phone_photo_prepare", "path", file.getPath(), "max_size", 150, "quality", 10).get("image_base64");
        assertEquals(low, act("phone_photo_prepare", "path", file.getPath(), "max_size", 150, "quality", 30).get("image_base64"));
        assertNotEquals(low, high.get("image_base64"));
    }
}
