/*
 * Downloads, checks and installs an app update, returning a PhoneResults map for every outcome.
 * Automatic runs stop early on a metered network. A shared AtomicBoolean from UpdateInstaller then
 * lets only one run download at a time. Before anything is fetched, the URL must pass
 * isTrustedUrl, the checksum must match the SHA-256 pattern, and install permission is checked on
 * API 26 and above. The APK is downloaded into an emptied cache folder and validated. It is then
 * installed with installSilently on API 31 and above, or else handed to the system installer
 * through a FileProvider URI and the launch helper.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import kotlin.NoWhenBranchMatchedException;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateTask implements Function0 {
    public final PhoneActions phoneActions;
    public final String url;
    public final String checksum;
    public final long expectedSize;
    public final String version;
    /**
     * When automatic is true, the run adds the metered-network check, and a missing install
     * permission yields a plain notice instead of buildInstallPermissionReply.
     */
    public final boolean automatic;

    public UpdateTask(PhoneActions phoneActions, String str, String str2, long j, String str3, boolean z) {
        this.phoneActions = phoneActions;
        this.url = str;
        this.checksum = str2;
        this.expectedSize = j;
        this.version = str3;
        this.automatic = z;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        long expectedSize = this.expectedSize;
        PhoneActions phoneActions = this.phoneActions;
        String url = this.url;
        String checksum = this.checksum;
        String version = this.version;
        // launch wraps PhoneActions' launch method for phoneActions. Its invoke result is an enum
        // whose ordinal selects the reply after the download.
        ActivityLauncher launch = new ActivityLauncher(4, phoneActions, PhoneActions.class, "launch",
                "launch$app_release(Landroid/content/Intent;Ljava/lang/String;Ljava/lang/String;I)Lcom/example/willy_mobile/PhoneActions$Launch;",
                0, 2);
        Context context = phoneActions.context;
        Context applicationContext = context.getApplicationContext();
        boolean automatic = this.automatic;
        if (automatic) {
            boolean activeNetworkMetered;
            try {
                // Any failure to read the network state counts as unmetered, so an automatic
                // update goes ahead rather than waiting.
                ConnectivityManager connectivityManager = applicationContext.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    activeNetworkMetered = connectivityManager.isActiveNetworkMetered();
                } else {
                    activeNetworkMetered = false;
                }
            } catch (Exception e) {
                activeNetworkMetered = false;
            }
            if (activeNetworkMetered) {
                // This return happens before the download flag is claimed, so it never blocks a
                // later attempt.
                return PhoneResults.successResult("I'll download the update when the phone is on Wi-Fi.",
                        new Pair("waiting_for_wifi", Boolean.TRUE));
            }
        }
        AtomicBoolean downloading = UpdateInstaller.INSTANCE.getUpdateRunning();
        LinkedHashMap map;
        // compareAndSet claims the flag atomically. If another run holds it, this call reports
        // pending and does nothing else. The finally below sits inside the else branch, so only
        // the run that claimed the flag releases it.
        if (!downloading.compareAndSet(false, true)) {
            map = PhoneResults.successResult("An update is already downloading. I'll open the installer when it's ready.",
                    new Pair("pending", Boolean.TRUE));
        } else {
            // startedAt is passed to showFailureNotice and is taken once this run has claimed the
            // flag.
            long startedAt = SystemClock.elapsedRealtime();
            File updateDir = new File(applicationContext.getCacheDir(), "updates");
            try {
                URL updateUrl = null;
                try {
                    // A malformed URL leaves updateUrl null, which the next check reports the same
                    // way as an untrusted host.
                    updateUrl = new URL(StringsKt.trim((CharSequence) url).toString());
                } catch (Exception e) {
                }
                try {
                    if (updateUrl == null || !UpdateInstaller.INSTANCE.isTrustedUrl(updateUrl)) {
                        map = PhoneResults.errorResult("That update isn't on GitHub's release servers or Willy's own downloads, so I won't download it.");
                    } else {
                        // Trimmed and lowercased with Locale.ROOT before being matched against
                        // getSha256Pattern and passed to downloadApk, so an uppercase hex digest
                        // is still accepted.
                        String expectedChecksum = StringsKt.trim((CharSequence) checksum).toString().toLowerCase(Locale.ROOT);
                        if (!UpdateInstaller.INSTANCE.getSha256Pattern().matches(expectedChecksum)) {
                            map = PhoneResults.errorResult("The update came without a checksum, so I won't install it.");
                        } else if (Build.VERSION.SDK_INT >= 26
                                && !applicationContext.getPackageManager().canRequestPackageInstalls()) {
                            map = automatic
                                    ? PhoneResults.successResult("Updates need your OK first (Settings, Phone skills, Install updates).",
                                            new Pair("needs_permission", "install_apps"))
                                    : UpdateInstaller.INSTANCE.buildInstallPermissionReply(applicationContext, launch);
                        } else {
                            // Every file left in the updates folder is deleted before downloading;
                            // delete results are ignored.
                            updateDir.mkdirs();
                            File[] files = updateDir.listFiles();
                            if (files != null) {
                                for (File oldFile : files) {
                                    oldFile.delete();
                                }
                            }
                            File apkFile = new File(updateDir, "Willy-update.apk");
                            // The download is given the expected size and checksum, then validateApk
                            // checks the file. If either throws, the catches below clear the
                            // folder again.
                            UpdateInstaller.INSTANCE.downloadApk(updateUrl, apkFile, expectedSize, expectedChecksum);
                            UpdateInstaller.INSTANCE.validateApk(applicationContext, apkFile);
                            String updateName;
                            // A blank version gives the generic name; for example, version "2.3"
                            // gives "Willy 2.3".
                            if (!StringsKt.isBlank(version)) {
                                updateName = "Willy " + version;
                            } else {
                                updateName = "The Willy update";
                            }
                            // A false return from installSilently falls through to the installer
                            // intent below.
                            if (Build.VERSION.SDK_INT >= 31 && UpdateInstaller.INSTANCE.installSilently(applicationContext, apkFile)) {
                                map = PhoneResults.successResult(updateName
                                        + " is downloaded and checked. Installing it now: Willy restarts by itself in a moment.",
                                        new Pair("installing", Boolean.TRUE), new Pair("version", version));
                            } else {
                                // getUriForFile throws IllegalArgumentException if no provider
                                // with this authority covers the file. The general catch below
                                // turns that into an error result.
                                Uri uri = FileProvider.getUriForFile(applicationContext,
                                        applicationContext.getPackageName() + ".fileprovider", apkFile);
                                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the APK
                                // through the content URI.
                                Intent intent = new Intent("android.intent.action.VIEW")
                                        .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                int ordinal = launch.invoke(intent, "Tap to install the Willy update",
                                        updateName + " is downloaded and checked.", android.R.drawable.stat_sys_download_done)
                                        .ordinal();
                                // Ordinals map launch outcomes to replies in enum order. 0 and 1
                                // mean the user must tap, either the installer prompt or a
                                // notification. 2 means no installer app was found. 3 means
                                // Android blocked a background start. Any other value throws
                                // NoWhenBranchMatchedException.
                                switch (ordinal) {
                                    case 0:
                                        map = PhoneResults.needsTapResult(updateName
                                                + " is downloaded and checked. Android is asking you to confirm \u2014 tap Install on your phone.",
                                                new Pair("update_ready", Boolean.TRUE), new Pair("version", version));
                                        break;
                                    case 1:
                                        map = PhoneResults.needsTapResult(updateName
                                                + " is downloaded and checked. Tap the Willy notification on your phone to install it.",
                                                new Pair("update_ready", Boolean.TRUE), new Pair("version", version));
                                        break;
                                    case 2:
                                        map = PhoneResults.errorResult("This phone has no app installer I can open.");
                                        break;
                                    case 3:
                                        map = PhoneResults.errorResult(updateName
                                                + " is downloaded, but Android blocked Willy from opening the installer in the background. Open Willy and ask again.");
                                        break;
                                    default:
                                        throw new NoWhenBranchMatchedException();
                                }
                            }
                        }
                    }
                } catch (ErrorListException e) {
                    // Both catch paths empty the updates folder, so a partial or rejected APK does
                    // not remain for a later run.
                    File[] files = updateDir.listFiles();
                    if (files != null) {
                        for (File oldFile : files) {
                            oldFile.delete();
                        }
                    }
                    String message = e.getMessage();
                    String text = message == null ? "The update didn't work." : message;
                    Pair[] details = e.details;
                    // ErrorListException supplies its own user-facing message and detail pairs, which
                    // are copied into the error result.
                    map = PhoneResults.errorResult(text, Arrays.copyOf(details, details.length));
                    // showFailureNotice receives the raw message, which may be null, while the
                    // result uses the fallback text.
                    UpdateInstaller.INSTANCE.showFailureNotice(startedAt, applicationContext, e.getMessage());
                } catch (Exception e) {
                    // Any other exception is logged with its stack trace and reported by message,
                    // or by class name when the message is null, for example "The update didn't
                    // work (SocketTimeoutException)."
                    Log.w("WillyUpdate", "update failed", e);
                    File[] files = updateDir.listFiles();
                    if (files != null) {
                        for (File oldFile : files) {
                            oldFile.delete();
                        }
                    }
                    String message = e.getMessage();
                    String text = "The update didn't work ("
                            + (message == null ? e.getClass().getSimpleName() : message) + ").";
                    UpdateInstaller.INSTANCE.showFailureNotice(startedAt, applicationContext, text);
                    map = PhoneResults.errorResult(text);
                }
            } finally {
                // Because this is in a finally block, even a throwable not caught above, such as
                // an Error, still frees the flag for the next update.
                downloading.set(false);
            }
        }
        // Every path that reaches here has assigned map.
        return map;
    }
}
