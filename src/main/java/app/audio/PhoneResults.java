/*
 * Builds the ordered reply maps the phone actions return: "success", then "error" or "message",
 * then any extra pairs in the order given. Also reads the phone's permission and special-access
 * state, creates the alerts channel on demand, reads the installed version and asks for a listener
 * rebind. The capture mailbox and its lock are only declared here, as shared static state.
 */
package app.audio;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.example.willy_mobile.WillyAccessibilityService;
import com.example.willy_mobile.WillyNotificationListenerService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kotlin.Pair;

/**
 * The result maps every phone action answers with, and the phone's permission state they report.
 */
public final class PhoneResults {
    /** Shared by every update notice, so each one replaces the one before it. */
    public static final int UPDATE_NOTICE_ID = 9041;

    /** Guards captureMailbox. */
    public static final Object captureLock = new Object();

    /** The screen capture waiting for its result, completed by the capture activity or service. */
    public static CompletableFuture<Map<String, Object>> captureMailbox;

    private PhoneResults() {
    }

    /**
     * For example, errorResult("No contact", new Pair("count", 0)) gives {success=false, error=No
     * contact, count=0} in that order.
     */
    public static LinkedHashMap<String, Object> errorResult(String error, Pair... extras) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("error", error);
        // Extras are put after the fixed keys. An extra keyed "success" or "error" overwrites that
        // value but keeps its first position in the map.
        return putAll(result, extras);
    }

    public static LinkedHashMap<String, Object> successResult(String message, Pair... extras) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("message", message);
        return putAll(result, extras);
    }

    /** Done as far as the phone can go: the user has to tap something to finish it. */
    public static LinkedHashMap<String, Object> needsTapResult(String message, Pair... extras) {
        // Built on successResult, so success is true and this flag comes last, after any extras.
        LinkedHashMap<String, Object> result = successResult(message, extras);
        result.put("needs_user_action", Boolean.TRUE);
        return result;
    }

    private static LinkedHashMap<String, Object> putAll(LinkedHashMap<String, Object> result, Pair[] extras) {
        for (Pair extra : extras) {
            // The cast throws ClassCastException when a pair's first element is not a String. An
            // empty extras array leaves the map as it was.
            result.put((String) extra.getFirst(), extra.getSecond());
        }
        return result;
    }

    public static void createAlertsChannel(Context ctx) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // Nothing is created when the manager is null or the channel already exists; otherwise the
        // channel is described before it is registered.
        if (manager != null && NotificationChannels.findAlertsChannel(manager) == null) {
            NotificationChannel channel = NotificationChannels.createAlertsChannel();
            NotificationChannels.describeReminders(channel);
            manager.createNotificationChannel(channel);
        }
    }

    /** The version name and code of the installed app. */
    public static Pair<String, Long> getAppVersion(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            // A null version name becomes an empty string; a package that cannot be found gives an
            // empty name with code 0.
            return new Pair<>(info.versionName == null ? "" : info.versionName, code);
        } catch (PackageManager.NameNotFoundException e) {
            return new Pair<>("", 0L);
        }
    }

    /** Each permission the phone skills use, keyed by the name their needs_permission replies give. */
    public static LinkedHashMap<String, Object> collectPermissionStatus(Context ctx) {
        LinkedHashMap<String, Object> status = new LinkedHashMap<>();
        status.put("read_sms", granted(ctx, Manifest.permission.READ_SMS));
        status.put("read_contacts", granted(ctx, Manifest.permission.READ_CONTACTS));
        // Location counts as granted when either fine or coarse location is held.
        status.put("location", granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION));
        // Below API 29 there is no separate background location permission, so it is reported as
        // granted.
        status.put("location_background", Build.VERSION.SDK_INT < 29 || granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        status.put("notification_access", isNotificationListenerEnabled(ctx));
        status.put("accessibility", isAccessibilityServiceEnabled(ctx));
        // canWrite, canRequestPackageInstalls and canDrawOverlays report special-access settings
        // that the user grants in system screens, not runtime permissions.
        status.put("write_settings", Settings.System.canWrite(ctx));
        status.put("install_apps", ctx.getPackageManager().canRequestPackageInstalls());
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        status.put("dnd_access", manager != null && manager.isNotificationPolicyAccessGranted());
        status.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        status.put("background_actions", Settings.canDrawOverlays(ctx));
        // Not a system permission: a preference in "willy_phone_skills" that reads false until
        // true is stored.
        status.put("allow_reply_send", ctx.getSharedPreferences("willy_phone_skills", Context.MODE_PRIVATE).getBoolean("allow_reply_send", false));
        return status;
    }

    private static boolean granted(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAccessibilityServiceEnabled(Context ctx) {
        // The setting holds flattened component names joined by ':'; it is null when none is set.
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName own = new ComponentName(ctx, WillyAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            // Comparing parsed ComponentNames rather than strings matches both the full and the
            // short class form of an entry. An unparsable entry gives null and never matches.
            if (own.equals(ComponentName.unflattenFromString(entry))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotificationListenerEnabled(Context ctx) {
        // Checks by package only, so any enabled listener of this app counts.
        return NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
    }

    public static void requestListenerRebind(Context ctx) {
        try {
            NotificationListenerService.requestRebind(new ComponentName(ctx, WillyNotificationListenerService.class));
        } catch (Exception e) {
            logs.Logger.log("listener rebind failed: ", e.getMessage(), "WillyNotifs");
        }
    }
}
