/*
 * Downloads, checks and installs an update of the running app, and reports the outcome.
 * downloadApk streams the file from an https URL that isTrustedUrl accepts, following at most five
 * redirects, and checks its size and SHA-256 as it goes. validateApk compares the file's package
 * name, version and signing certificate hashes (from getSignatureHashes) with the installed
 * package. installSilently hands the file to PackageInstaller and returns false when the session
 * can't be started. buildInstallPermissionReply, showNotice and showFailureNotice turn permission
 * needs and outcomes into replies and notifications.
 */
package app.audio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import logs.Logger
import com.example.willy_mobile.R
import com.example.willy_mobile.UpdateStatusReceiver
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

object UpdateInstaller {
    /**
     * Matches exactly 64 lowercase hex digits, the same form that downloadApk builds with "%02x",
     * so a value passing this pattern can compare equal there.
     */
    val sha256Pattern = Regex("^[0-9a-f]{64}$")
    /**
     * Hosts that isTrustedUrl accepts on any path; one further host is accepted only under a fixed
     * path prefix.
     */
    val allowedHosts = setOf("github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com")
 
    /**
     * Atomic, so threads can read and flip this flag without a lock.
     */
    val updateRunning = AtomicBoolean(false)
 
    /**
     * Maps each LaunchResult to a reply. OPENED and NOTIFIED both report needs_permission so the
     * caller can ask again once the user has switched it on.
     */
    fun buildInstallPermissionReply(ctx: Context, launcher: ActivityLauncher): LinkedHashMap<String, Any?> {
        // The "package:" URI points the unknown-sources settings screen at this app's own entry.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"))
        // The launcher's result picks one of four replies; the when has no else branch, so every
        // LaunchResult value must be handled here.
        return when (launcher.invoke(intent,
            "Tap to allow Willy to install updates",
            "Switch on \"Allow from this source\" for Willy, then ask me to update again.",
            android.R.drawable.ic_menu_manage)) {
            LaunchResult.OPENED -> PhoneResults.needsTapResult(
                "Android needs your OK before Willy can install updates. Switch on \"Allow from this source\" for " +
                "Willy, then ask me to update again.",
                "needs_permission" to "install_apps")
            LaunchResult.NOTIFIED -> PhoneResults.needsTapResult(
                "Tap the Willy notification on your phone to allow installing updates, then ask me again.",
                "needs_permission" to "install_apps")
            LaunchResult.UNAVAILABLE -> PhoneResults.errorResult(
                "I can't open that settings screen on this phone.")
            LaunchResult.BLOCKED -> PhoneResults.errorResult(
                "Android blocked Willy from opening that in the background. Open Willy > Settings > Phone skills " +
                "and allow installing updates.")
        }
    }

    fun validateApk(ctx: Context, apk: File) {
        val pm = ctx.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Returns null when the file can't be parsed as a package, which is turned into an error.
        val info = pm.getPackageArchiveInfo(apk.path, flags)
            ?: throw ErrorListException("The downloaded file isn't a valid app.")
        if (info.packageName != ctx.packageName)
            throw ErrorListException("The downloaded file isn't Willy, so I won't install it.")
        // Reads the installed package with the same flags so both sides carry comparable signing
        // data.
        val current = pm.getPackageInfo(ctx.packageName, flags)
        val newVersion = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        val oldVersion = if (Build.VERSION.SDK_INT >= 28) current.longVersionCode else current.versionCode.toLong()
        // Only a lower version is refused; an equal version passes, so the same build can be
        // reinstalled.
        if (newVersion < oldVersion)
            throw ErrorListException("The update is older than the Willy on your phone, so I won't install it.")
        // A release may carry several certificates (key rotation lineage); it is accepted as long as it
        // shares at least one with what's installed. If either set is empty the check is skipped.
        val newSigs = getSignatureHashes(info)
        val curSigs = getSignatureHashes(current)
        if (newSigs.isNotEmpty() && curSigs.isNotEmpty() &&
            newSigs.intersect(curSigs).isEmpty()) {
            throw ErrorListException(
                "This update is signed with a different key than the Willy on your phone " +
                "(for example an official release against a test build), so Android won't update it in place. " +
                "Uninstall Willy and install the new one, or reinstall from the same place you got this one.",
                "signature_differs" to true)
        }
    }
 
    fun downloadApk(url: URL, out: File, expectedSize: Long, expectedSha: String) {
        // 400 MiB absolute ceiling. With a known size the limit is that size plus 5% plus
        // 1,000,000 bytes, e.g. 10,000,000 gives 11,500,000, still under the ceiling.
        val hardCap = 400L * 1024 * 1024
        val maxBytes = if (expectedSize > 0)
            minOf(hardCap, expectedSize + expectedSize / 20 + 1_000_000)
        else
            hardCap
        var current = url
        var redirects = 0
        while (true) {
            val conn = current.openConnection() as HttpURLConnection
            try {
                // Redirects are followed by hand so each new Location can be checked with
                // isTrustedUrl before it is opened.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("User-Agent", "WillyAndroid")
                conn.setRequestProperty("Accept", "application/octet-stream")
                val code = conn.responseCode
                if (code in 300..399) {
                    val next = conn.getHeaderField("Location")
                        ?: throw ErrorListException("The download link sent me nowhere.")
                    // The counter rises before the check, so five redirects are followed and the
                    // sixth fails.
                    redirects++
                    if (redirects > 5)
                        throw ErrorListException("The download link redirected too many times.")
                    // Resolves the Location against the current URL, so a relative path like
                    // "/file.apk" keeps the current host.
                    current = URL(current, next)
                    if (!isTrustedUrl(current))
                        throw ErrorListException("The download moved to a site I won't download from.")
                    continue
                }
                if (code != 200)
                    throw ErrorListException("The download server answered $code.")
                // contentLengthLong is -1 when the server sends no length, which passes this
                // check; the running byte count below still enforces the cap.
                if (conn.contentLengthLong > maxBytes)
                    throw ErrorListException("The update is bigger than expected, so I stopped.")
                // If the free space can't be read, the value becomes Long.MAX_VALUE and the space
                // check passes.
                val free = try { StatFs(out.parentFile!!.path).availableBytes } catch (ignored: Exception) { Long.MAX_VALUE }
                val needed = conn.contentLengthLong
                // Needs twice the reported size free, e.g. 11 MB of download requires 22 MB
                // available.
                if (needed > 0 && free < needed * 2)
                    throw ErrorListException("There isn't enough free space on the phone for the update.")
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            written += n
                            // Checked before writing, so the file never gets more than one buffer
                            // past the cap.
                            if (written > maxBytes)
                                throw ErrorListException("The update is bigger than expected, so I stopped.")
                            digest.update(buf, 0, n)
                            output.write(buf, 0, n)
                        }
                    }
                }
                // Catches a stream that ended before the announced length.
                if (conn.contentLengthLong > 0 && written < conn.contentLengthLong)
                    throw ErrorListException("The download stopped early. Try again.")
                // Only enforced when a positive expected size was given; zero or negative skips
                // it.
                if (expectedSize > 0 && written != expectedSize)
                    throw ErrorListException(
                        "The downloaded update isn't the size the hub promised, so I won't install it.")
                // Lowercase two-digit hex per byte gives a 64-character string, so expectedSha
                // must be lowercase to match.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                // MessageDigest.isEqual compares the full arrays rather than stopping at the first
                // differing byte; a different length is always unequal.
                if (!MessageDigest.isEqual(hash.toByteArray(), expectedSha.toByteArray()))
                    throw ErrorListException(
                        "The downloaded update didn't match its checksum, so I won't install it.")
                return
            } catch (e: IOException) {
                throw ErrorListException("I couldn't download the update (${e.message ?: "network problem"}).")
            } finally {
                // Runs after every attempt, including each redirect hop, since continue also
                // passes through finally.
                conn.disconnect()
            }
        }
    }

    fun installSilently(ctx: Context, apk: File): Boolean {
        val installer = ctx.packageManager.packageInstaller
        // -1 marks that no session exists yet, so the catch block only abandons a session that was
        // created.
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            // From API 31 the session asks to skip the confirmation prompt; on older versions this
            // setting is not made.
            if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                apk.inputStream().use { input ->
                    session.openWrite("Willy.apk", 0, apk.length()).use { output ->
                        input.copyTo(output, 65536)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
                val statusIntent = Intent(ctx, UpdateStatusReceiver::class.java)
                    .setAction("com.example.willy_mobile.UPDATE_STATUS")
                // From API 31 the status PendingIntent must be mutable so the installer can add
                // its result extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // Using sessionId as the request code gives each session its own PendingIntent
                // instead of reusing one.
                val pending = PendingIntent.getBroadcast(ctx, sessionId, statusIntent, flags)
                // Commit only starts the install; the outcome arrives later as a broadcast to
                // UpdateStatusReceiver, so true here does not mean the install finished.
                session.commit(pending.intentSender)
            } finally {
                session.close()
            }
            return true
        } catch (e: Exception) {
            // Log only the exception type, never its message.
            android.util.Log.w("WillyUpdate",
                "silent install didn't start (${e.javaClass.simpleName}); using the installer screen")
            // Abandons a half-built session so it does not stay open; an error while abandoning is
            // ignored.
            if (sessionId >= 0) try { installer.abandonSession(sessionId) } catch (ignored: Exception) {}
            return false
        }
    }

    fun isTrustedUrl(url: URL): Boolean {
        // Only plain https without user:password credentials is accepted.
        if (url.protocol != "https" || url.userInfo != null) return false
        // -1 means no explicit port; an explicit port other than 443 is refused.
        if (url.port != -1 && url.port != 443) return false
        val host = url.host.lowercase()
        if (host in allowedHosts) return true
        // The extra host is limited to paths under "/downloads/" and any path containing ".." is
        // refused.
        return host == "app-downloads.example" && url.path.startsWith("/downloads/") && !url.path.contains("..")
    }

    fun showFailureNotice(deadline: Long, ctx: Context, aiNote: String?) {
        // The notice is only posted when at least 15,000 ms of elapsed realtime have passed since
        // deadline; otherwise nothing is shown.
        if (SystemClock.elapsedRealtime() - deadline >= 15_000L) try {
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                PhoneResults.createAlertsChannel(ctx)
                val note = NotificationCompat.Builder(ctx, "willy_alerts")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Willy update didn't finish")
                    .setContentText(aiNote ?: "Try again from Willy.")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(aiNote ?: "Try again from Willy."))
                    .setAutoCancel(true)
                    .build()
                // Uses the same notification id as showNotice, so either notice replaces the
                // previous one.
                NotificationManagerCompat.from(ctx).notify(PhoneResults.UPDATE_NOTICE_ID, note)
            }
        } catch (e: Exception) { Logger.log("failure notice failed: ", e.message, "WillyUpdate") }
    }

    /**
     * Posts a notice only when notifications are enabled; any exception is logged instead of
     * thrown.
     */
    fun showNotice(ctx: Context, title: String, text: String, tap: PendingIntent?) {
        try {
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                PhoneResults.createAlertsChannel(ctx)
                val builder = NotificationCompat.Builder(ctx, "willy_alerts")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                // Without a tap intent the notice can still be dismissed, but tapping it opens
                // nothing.
                tap?.let { builder.setContentIntent(it) }
                NotificationManagerCompat.from(ctx).notify(PhoneResults.UPDATE_NOTICE_ID, builder.build())
            }
        } catch (e: Exception) { Logger.log("update notice failed: ", e.message, "WillyUpdate") }
    }
 
    /**
     * Returns SHA-256 hex hashes of the package's signing certificates, or an empty set when no
     * signing data is present.
     */
    fun getSignatureHashes(info: PackageInfo): Set<String> {
        val sigs: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= 28) {
                val signing = info.signingInfo
                when {
                    signing == null -> null
                    // With several signers, the current signers are used; with one signer,
                    // signingCertificateHistory also includes certificates from earlier key
                    // rotations, which lets validateApk match across a rotation.
                    signing.hasMultipleSigners() -> signing.apkContentsSigners
                    else -> signing.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION") info.signatures
            }
        return sigs?.map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }?.toSet() ?: emptySet()
    }
}
