/*
 * Carries out the phone_* tool calls on the device. runSkill maps a tool name to a private
 * handler, and each handler checks its Android grant before acting. Every handler returns a result
 * map built by PhoneResults: success, error or needs-tap. When the user must act, a handler passes
 * an Intent to launcher, and the LaunchResult it gets back picks the spoken reply; notification
 * replies use contentLauncher for the notification's own PendingIntent. Location fixes and reverse
 * geocoding run on the shared EXECUTOR while the calling thread waits with a time limit, and
 * screen capture waits on a future it parks in PhoneResults.captureMailbox under captureLock.
 */
package app.audio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.PersistableBundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.permissions.PermissionStore
import com.example.willy_mobile.MainActivity
import com.example.willy_mobile.ScreenCaptureActivity
import com.example.willy_mobile.WillyAccessibilityService
import com.example.willy_mobile.WillyNotificationListenerService
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The phone skills: SMS inbox read, location, screen capture, settings toggles, skills status, screen
 * control through the accessibility service, and replies to message notifications. Each phone_* tool runs
 * here with the user's own permissions; a missing grant comes back as a spoken error that says where to
 * allow it.
 */
class PhoneSkills(
    context: Context,
    permissionStore: PermissionStore,
    /** Opens an Intent, or posts a notification the user taps when Android blocks the start. */
    private val launcher: ActivityLauncher,
    /** Opens a notification's own content PendingIntent the same way. */
    private val contentLauncher: ActivityLauncher,
) {

    @JvmField
    val context: Context = context.applicationContext
    /**
     * Taken from the application context; used for app labels and launch intents in the
     * notification-reply path.
     */
    private val packageManager: PackageManager = this.context.packageManager
    /**
     * True only for a runtime grant that is already held; nothing here prompts the user for it.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // --- dispatch ---

    fun runSkill(name: String, args: Map<String, Any?>): Map<String, Any?>? = try {
        // Null means the name isn't one of these skills. The ui skills hand the running
        // accessibility service to an action object and cast its untyped result to the result-map
        // shape.
        when (name) {
            "phone_sms_inbox" -> readSms(args)
            "phone_skills_status" -> skillsStatus()
            "phone_location" -> getLocation()
            "phone_screen_capture" -> captureScreen()
            "phone_settings" -> changeSetting(args)
            "phone_ui_read" -> runOnAccessibility { ActionDispatcher(3).invoke(it) as Map<String, Any?> }
            "phone_ui_tap" -> runOnAccessibility { ToolAction(this, args, 0).invoke(it) as Map<String, Any?> }
            "phone_ui_scroll" -> runOnAccessibility { ToolAction(this, args, 1).invoke(it) as Map<String, Any?> }
            "phone_ui_back" -> runOnAccessibility { ActionDispatcher(4).invoke(it) as Map<String, Any?> }
            "phone_ui_home" -> runOnAccessibility { ActionDispatcher(5).invoke(it) as Map<String, Any?> }
            "phone_notification_reply" -> replyToNotification(args)
            else -> null
        }
    } catch (e: SecurityException) {
        // Android refused the action; report it without the raw exception.
        Log.w("WillyExtras", "$name refused (SecurityException)")
        // SecurityException is an Exception subclass, so this branch must come before the general
        // one or it would never be reached.
        PhoneResults.errorResult(
            "Android didn't allow that on the phone. Check Willy's Phone skills settings.",
        )
    } catch (e: Exception) {
        // Log the class only — message text may echo message content.
        Log.e("WillyExtras", "$name failed: ${e.javaClass.name} at ${e.stackTrace.firstOrNull()}")
        // Only the exception's simple class name reaches the spoken text, e.g. "That didn't work
        // on the phone (IllegalStateException)."
        PhoneResults.errorResult("That didn't work on the phone (${e.javaClass.simpleName}).")
    }

    // --- location ---

    private fun getLocation(): Map<String, Any?> {
        // Either grant is enough to continue; the fine grant also adds the gps provider below.
        val fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Neither grant held: return the needs_permission marker before touching the location
        // service.
        if (!fine && !coarse) {
            return PhoneResults.errorResult(
                "Location access is off — open Willy on the phone > Settings > Phone skills to allow it.",
                "needs_permission" to "location",
            )
        }
        // A missing location service ends with an error before any provider is queried.
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return PhoneResults.errorResult("This phone has no location service.")
        // Without background location, Android only hands out a fix while Willy is open.
        val backgroundBlocked = Build.VERSION.SDK_INT >= 29 && !MainActivity.isResumed &&
            !hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // If the enabled check itself throws, location is taken as on, so providers are still
        // tried rather than reported off.
        val locationOn = try {
            LocationManagerCompat.isLocationEnabled(manager)
        } catch (e: Exception) {
            true
        }
        // Providers are listed in preference order. API 33 with the fine grant gives [fused, gps,
        // network]; API 29 with only the coarse grant gives [network].
        val providers = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= 31) {
            providers.add("fused")
        }
        if (fine) {
            providers.add("gps")
        }
        providers.add("network")
        // Only enabled providers are asked for a fresh fix; a provider whose check throws counts
        // as disabled.
        val enabledProviders = providers.filter { provider ->
            try {
                manager.isProviderEnabled(provider)
            } catch (e: Exception) {
                false
            }
        }
        // Newest cached fix across the listed providers plus passive. It is used only when no
        // fresh fix arrives.
        var lastKnown: Location? = null
        for (provider in providers + "passive") {
            val candidate = try {
                manager.getLastKnownLocation(provider)
            } catch (e: Exception) {
                null
            }
            // A candidate replaces the current best only if it is strictly newer, so on equal
            // timestamps the provider earlier in the list wins.
            if (candidate == null || (lastKnown != null && candidate.time <= lastKnown.time)) {
                continue
            }
            lastKnown = candidate
        }
        // Fresh fixes are requested only when location is on and at least one provider is enabled;
        // otherwise the code falls straight back to lastKnown.
        val freshFix: Location? = if (locationOn && enabledProviders.isNotEmpty()) {
            // Callbacks run on EXECUTOR threads while this thread polls, so the fixes and the
            // finished count use thread-safe types.
            val fixes = CopyOnWriteArrayList<Location>()
            val finished = AtomicInteger(0)
            // One signal is shared by all the requests, so a single cancel stops every provider
            // still pending.
            val signal = CancellationSignal()
            try {
                for (provider in enabledProviders) {
                    try {
                        // A callback counts as finished whether it delivers a location or null.
                        LocationManagerCompat.getCurrentLocation(manager, provider, signal, EXECUTOR) { location ->
                            if (location != null) {
                                fixes.add(location)
                            }
                            finished.incrementAndGet()
                        }
                    } catch (e: Exception) {
                        Log.w("WillyExtras", "fix from $provider failed: ${e.message}")
                        // A provider whose request throws still counts as finished, so the loop
                        // doesn't wait out the full deadline for it.
                        finished.incrementAndGet()
                    }
                }
                // Wait up to 10 s for every provider, but stop 1.5 s after the first fix arrives.
                val deadline = SystemClock.elapsedRealtime() + 10000L
                // Time at which the loop first saw a fix; 0 while none has arrived.
                var firstFixAt = 0L
                while (true) {
                    val now = SystemClock.elapsedRealtime()
                    // Ends when every provider has reported or 10 s have passed. Example: with one
                    // fix seen at 2.0 s and another provider still pending, the grace check ends
                    // the loop by about 3.5 s.
                    if (finished.get() >= enabledProviders.size || now >= deadline) {
                        break
                    }
                    if (fixes.isNotEmpty()) {
                        if (firstFixAt == 0L) {
                            firstFixAt = now
                        }
                        // The 1.5 s grace lets a slower, more accurate provider answer after a
                        // quick first fix.
                        if (now - firstFixAt >= 1500L) {
                            break
                        }
                    }
                    // Polling every 80 ms keeps the overshoot past either limit to at most one
                    // sleep.
                    Thread.sleep(80L)
                }
            } finally {
                // Runs after a timeout, an early break or an interrupt, and asks every provider
                // still pending to stop.
                signal.cancel()
            }
            // Picks the smallest accuracy radius, and a fix without accuracy sorts last through
            // Float.MAX_VALUE. For example, fixes of 25 m, 8 m and one without accuracy yield the
            // 8 m fix. An empty list gives null.
            fixes.minWithOrNull(compareBy { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE })
        } else {
            null
        }
        // The Boolean records whether the location is fresh and is reported as the fresh key.
        val fix: Pair<Location, Boolean> = if (freshFix != null) {
            freshFix to true
        } else {
            // With no location at all, the reasons are checked in order: location switched off,
            // then the background restriction, then a generic failure.
            if (lastKnown == null) {
                if (!locationOn) {
                    return PhoneResults.errorResult(
                        "Location is switched off on the phone. Turn it on and I'll try again.",
                        "needs_permission" to "location_service",
                    )
                }
                if (backgroundBlocked) {
                    return PhoneResults.errorResult(
                        "Android won't give me the location while Willy is closed. Open Willy once, or allow location \"all the time\" for Willy in Settings > Phone skills.",
                        "needs_permission" to "location_background",
                    )
                }
                return PhoneResults.errorResult(
                    "I couldn't get a location fix. Try near a window, with Location switched on.",
                )
            }
            // Falls back to the cached fix, marked not fresh.
            lastKnown to false
        }
        val location = fix.first
        // Age in whole seconds. A fix timestamped ahead of the wall clock gives a negative age,
        // which the next line clamps to 0.
        val age = (System.currentTimeMillis() - location.time) / 1000
        val ageSec = if (age < 0L) 0L else age
        val lat = location.latitude
        val lng = location.longitude
        // Reverse geocoding runs on EXECUTOR and is abandoned after 4 s. A timeout, a failure or
        // no Geocoder leaves the address null, and the message then falls back to coordinates.
        val address: String? = if (Geocoder.isPresent()) {
            try {
                EXECUTOR.submit(GeocodeTask(this, lat, lng)).get(4000L, TimeUnit.MILLISECONDS) as String?
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // Rounded to whole metres, e.g. 12.6 becomes 13.
        val accuracy: Int? = if (location.hasAccuracy()) location.accuracy.roundToInt() else null
        // linkedMapOf keeps the keys in insertion order in the result.
        val result = linkedMapOf<String, Any?>(
            "lat" to location.latitude,
            "lng" to location.longitude,
            "accuracy_m" to accuracy,
            "age_sec" to ageSec,
            "fresh" to fix.second,
            "provider" to location.provider,
        )
        // The address key is added only when geocoding produced one.
        if (address != null) {
            result["address"] = address
        }
        // Without an address, the place is the coordinates to five decimals. Locale.US keeps the
        // decimal point a dot, e.g. "48.85837, 2.29448".
        val place = address ?: String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
        val message = "Your phone is near " + place +
            (if (accuracy != null) " (within about $accuracy m)" else "") + "."
        // The map entries are spread as key-value pairs into successResult's vararg.
        return PhoneResults.successResult(message, *result.map { (k, v) -> k to v }.toTypedArray())
    }

    // --- screen capture ---
    // Android requires a consent screen every time a capture starts — Willy cannot silently screenshot.

    private fun captureScreen(): Map<String, Any?> {
        // Refuses unless MainActivity reports itself resumed, before any mailbox is claimed.
        if (!MainActivity.isResumed) {
            return PhoneResults.needsTapResult(
                "Open Willy on your phone, then ask me again. Android only lets me take a screenshot while Willy is open and you approve it.",
            )
        }
        // One capture at a time: claim the mailbox under the lock before starting the consent screen.
        val mine = CompletableFuture<Map<String, Any?>>()
        // The check and the claim happen under captureLock, so two concurrent requests can't both
        // claim the mailbox; an older future that has already completed is simply replaced.
        synchronized(PhoneResults.captureLock) {
            val inFlight = PhoneResults.captureMailbox
            if (inFlight != null && !inFlight.isDone) {
                return PhoneResults.errorResult(
                    "A screen capture is already waiting for your approval on the phone.",
                )
            }
            // This future is the one the caller waits on below for the capture result.
            PhoneResults.captureMailbox = mine
        }
        return try {
            context.startActivity(
                Intent(context, ScreenCaptureActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // Blocks the calling thread for up to 35 s while it waits for approval and the result.
            mine.get(35000L, TimeUnit.MILLISECONDS)!!
        } catch (e: TimeoutException) {
            // Resolve the mailbox before closing the consent screen, so a late approval captures nothing.
            val fallback = PhoneResults.errorResult(
                "The screen capture wasn't approved in time, so I didn't take it.",
            )
            // Completes whatever future is parked; if the real result already arrived, complete
            // has no effect.
            synchronized(PhoneResults.captureLock) {
                PhoneResults.captureMailbox?.complete(fallback)
            }
            // If the consent screen is still showing, it is closed on its own UI thread.
            val activity = ScreenCaptureActivity.instance
            activity?.runOnUiThread { activity.finish() }
            PhoneResults.errorResult(
                "The screen capture wasn't approved in time, so I didn't take it.",
            )
        } catch (e: Exception) {
            // Reached when startActivity throws or the wait fails or is interrupted. The mailbox
            // is resolved so a later request isn't refused as already in flight.
            Log.e("WillyCapture", "request failed: ${e.message}")
            val fallback = PhoneResults.errorResult(
                "I couldn't start the screen capture.",
            )
            synchronized(PhoneResults.captureLock) {
                PhoneResults.captureMailbox?.complete(fallback)
            }
            PhoneResults.errorResult(
                "I couldn't start the screen capture. Open Willy on the phone and ask again.",
            )
        }
    }

    // --- settings ---
    // First-class switches where Android allows direct changes; everything else opens the panel and the user
    // taps the toggle Willy notifies them for.

    private fun changeSetting(args: Map<String, Any?>): Map<String, Any?> {
        // Setting and value are matched case-insensitively. Any unrecognised value word leaves
        // onOff null, meaning no direction was given.
        val setting = stringArg("setting", args).lowercase(Locale.ROOT)
        val onOff = when (stringArg("value", args).lowercase(Locale.ROOT)) {
            "on", "1", "true", "yes", "enable", "enabled" -> true
            "off", "0", "false", "no", "disable", "disabled" -> false
            else -> null
        }
        // Only DND and brightness are changed directly. The others read the current state, report
        // when nothing needs changing, and otherwise open a settings screen for the user.
        return when (setting) {
            "airplane" -> {
                // A read failure leaves current null, so alreadyInState can't short-circuit and
                // the panel opens.
                val current = try {
                    Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
                } catch (e: Exception) {
                    null
                }
                // alreadyInState returns a result only when the state is known and already
                // matches; null falls through to opening the panel.
                alreadyInState("Airplane mode", current, onOff)
                    ?: openSettingsPanel(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), "Airplane mode", onOff)
            }
            "dnd" -> {
                // DND needs an explicit direction, because the filter set below has only these two
                // outcomes.
                if (onOff == null) {
                    PhoneResults.errorResult("Should Do Not Disturb be on or off?")
                } else {
                    val manager = context.getSystemService(NotificationManager::class.java)
                        ?: return PhoneResults.errorResult("Do Not Disturb isn't available on this phone.")
                    // Without notification policy access, the access screen opens instead and
                    // nothing is changed on this call.
                    if (!manager.isNotificationPolicyAccessGranted) {
                        // DND is gated by an access grant Android shows in Settings. Open it; once.
                        val opened = launcher.invoke(
                            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                            "Tap to allow Do Not Disturb", "Allow Willy under Do Not Disturb access.",
                            android.R.drawable.ic_menu_manage,
                        )
                        // OPENED and NOTIFIED both leave the grant to the user, who then asks
                        // again.
                        when (opened) {
                            LaunchResult.OPENED -> PhoneResults.needsTapResult(
                                "Allow Willy under Do Not Disturb access on your phone, then ask me again. You only do this once.",
                            )
                            LaunchResult.NOTIFIED -> PhoneResults.needsTapResult(
                                "Tap the Willy notification on your phone to allow Do Not Disturb access, then ask me again.",
                            )
                            LaunchResult.UNAVAILABLE ->
                                PhoneResults.errorResult("I can't open the Do Not Disturb settings on this phone.")
                            LaunchResult.BLOCKED -> PhoneResults.errorResult(
                                "Android blocked Willy from opening that in the background. On the phone, open Willy > Phone skills and turn on Background actions.",
                            )
                        }
                    } else {
                        // On selects priority-only interruptions; off allows all interruptions.
                        manager.setInterruptionFilter(
                            if (onOff) NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            else NotificationManager.INTERRUPTION_FILTER_ALL,
                        )
                        PhoneResults.successResult(
                            if (onOff) "Do Not Disturb is on." else "Do Not Disturb is off.",
                            "changed" to true,
                        )
                    }
                }
            }
            "wifi" -> {
                // Stays null when the Wi-Fi service is missing or the read throws.
                var current: Boolean? = null
                try {
                    val manager = context.applicationContext.getSystemService(WifiManager::class.java)
                    if (manager != null) {
                        current = manager.isWifiEnabled
                    }
                } catch (e: Exception) {
                }
                // API 30+ opens the Wi-Fi panel; older versions open the full Wi-Fi settings
                // screen.
                alreadyInState("Wi-Fi", current, onOff)
                    ?: openSettingsPanel(
                        if (Build.VERSION.SDK_INT >= 30) Intent(Settings.Panel.ACTION_WIFI)
                        else Intent(Settings.ACTION_WIFI_SETTINGS),
                        "Wi-Fi",
                        onOff,
                    )
            }
            "brightness" -> changeBrightness(args)
            "location" -> {
                // Stays null when the location service is missing or the read throws.
                var current: Boolean? = null
                try {
                    val manager = context.getSystemService(LocationManager::class.java)
                    if (manager != null) {
                        current = LocationManagerCompat.isLocationEnabled(manager)
                    }
                } catch (e: Exception) {
                }
                alreadyInState("Location", current, onOff)
                    ?: openSettingsPanel(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "Location", onOff)
            }
            "bluetooth" -> {
                // Stays null without a Bluetooth adapter or when the read throws.
                var current: Boolean? = null
                try {
                    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                    if (adapter != null) {
                        current = adapter.isEnabled
                    }
                } catch (e: Exception) {
                }
                alreadyInState("Bluetooth", current, onOff)
                    ?: openSettingsPanel(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), "Bluetooth", onOff)
            }
            else -> PhoneResults.errorResult(
                "I can change wifi, bluetooth, airplane mode, location, Do Not Disturb and brightness.",
            )
        }
    }

    /** Opens a settings screen (or posts a tap notification) so the user flips the switch themselves. */
    private fun openSettingsPanel(intent: Intent, label: String, onOff: Boolean?): Map<String, Any?> {
        // For example, label "Wi-Fi" with onOff true gives "tap the switch to turn Wi-Fi on.";
        // with null it says "on or off".
        val instruction = "tap the switch to turn $label ${stateWord(onOff)}."
        val title = "Tap to open $label settings"
        // The notification text is the instruction with its first letter capitalised.
        val text = instruction.replaceFirstChar { it.uppercase() }
        // OPENED and NOTIFIED still need the user's tap, so both return needs-tap rather than
        // success.
        return when (launcher.invoke(intent, title, text, android.R.drawable.ic_menu_manage)) {
            LaunchResult.OPENED -> PhoneResults.needsTapResult("$label settings are open on your phone — $instruction")
            LaunchResult.NOTIFIED ->
                PhoneResults.needsTapResult("Tap the Willy notification on your phone to open $label settings.")
            LaunchResult.UNAVAILABLE -> PhoneResults.errorResult("I can't open the $label settings on this phone.")
            LaunchResult.BLOCKED -> PhoneResults.errorResult(
                "Android blocked Willy from opening that in the background. On the phone, open Willy > Phone skills and turn on Background actions.",
            )
        }
    }

    private fun changeBrightness(args: Map<String, Any?>): Map<String, Any?> {
        // A missing or unparsable value means a read of the current level rather than a change.
        val percent = numberArg("value", args)
        // System.putInt needs the WRITE_SETTINGS special grant; open the screen that grants it.
        if (!Settings.System.canWrite(context)) {
            // The package: URI points the settings screen at this app's own entry.
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
            val opened = launcher.invoke(
                intent, "Tap to allow brightness changes", "Allow Willy to modify system settings.",
                android.R.drawable.ic_menu_manage,
            )
            return when (opened) {
                LaunchResult.OPENED -> PhoneResults.needsTapResult(
                    "Allow Willy to modify system settings on your phone, then ask me again. You only do this once.",
                )
                LaunchResult.NOTIFIED -> PhoneResults.needsTapResult(
                    "Tap the Willy notification on your phone to allow brightness changes, then ask me again.",
                )
                LaunchResult.UNAVAILABLE -> PhoneResults.errorResult("I can't open that settings screen on this phone.")
                LaunchResult.BLOCKED -> PhoneResults.errorResult(
                    "Android blocked Willy from opening that in the background. On the phone, open Willy > Phone skills and turn on Background actions.",
                )
            }
        }
        val resolver = context.contentResolver
        if (percent == null) {
            // Raw level 0–255, with 128 used when unset. For example, 191 gives 191*100/255.0 =
            // 74.9, reported as 75%.
            val level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
            val pct = (level * 100 / 255.0).roundToInt()
            return PhoneResults.successResult("Screen brightness is about $pct%.", "level" to pct)
        }
        // Out-of-range percents clamp, e.g. 150 becomes 100. 40% maps to 40*255/100.0 = 102. 0%
        // computes raw 0, which the lower bound lifts to 1.
        val pct = percent.coerceIn(0, 100)
        val raw = (pct * 255 / 100.0).roundToInt().coerceIn(1, 255)
        // Switch to manual brightness, then set the level.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        // The level is written after the mode switch. The reply reports the clamped percent, not
        // the raw value.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, raw)
        return PhoneResults.successResult("Screen brightness set to $pct%.", "level" to pct, "changed" to true)
    }

    // --- skills status ---

    /** Reports the app version, the SDK level and the state of Willy's permissions. */
    private fun skillsStatus(): Map<String, Any?> {
        // Version name and code come back as a pair and are destructured.
        val (version, versionCode) = PhoneResults.getAppVersion(context)
        val status = PhoneResults.collectPermissionStatus(context)
        return PhoneResults.successResult(
            "Here is what Willy may do on this phone.",
            "permissions" to status,
            "version" to version,
            "version_code" to versionCode,
            "sdk_int" to Build.VERSION.SDK_INT,
        )
    }

    // --- SMS inbox ---

    private fun readSms(args: Map<String, Any?>): Map<String, Any?> {
        // The grant is checked up front so its absence returns the needs_permission marker rather
        // than an exception.
        if (!hasPermission(Manifest.permission.READ_SMS)) {
            return PhoneResults.errorResult(
                "Reading texts is off — open Willy on the phone > Settings > Phone skills to allow it.",
                "needs_permission" to "read_sms",
            )
        }
        // Defaults to 5 and is clamped to 1–20, e.g. 50 gives 20 and 0 gives 1.
        val limit = (numberArg("limit", args) ?: 5).coerceIn(1, 20)
        val sender = stringArg("sender", args)
        val query = stringArg("query", args)

        // Both stay empty when no query is given, and ifEmpty below turns them into a null
        // selection and null arguments.
        val where = StringBuilder()
        val params = mutableListOf<String>()
        if (query.isNotEmpty()) {
            where.append("body LIKE ? ESCAPE '\\'")
            // Escape LIKE wildcards and the escape char itself so a query like "100%" or "a_b" matches
            // literally (the pattern has no outer wildcards, so wrapping in % afterwards is safe).
            val escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            // For example, query "50%" becomes the parameter "%50\%%", which matches bodies
            // containing "50%" literally.
            params.add("%$escaped%")
        }
        // A sender made of digits (no letters) is matched as a number; otherwise against the address
        // and the saved contact name.
        val digitsKey = sender.filter(Char::isDigit)
        // For example, "+1 555-0100" matches as a number, "Mom 2" contains a letter and matches by
        // name, and "12" has too few digits and is treated as text.
        val byNumber = digitsKey.length >= 3 && sender.none(Char::isLetter)
        // Lowercased once for the case-insensitive contains checks in the loop.
        val senderParam = sender.lowercase(Locale.ROOT)

        // Contact names cached per address — the same sender tends to send many messages.
        val nameCache = HashMap<String, String>()
        // Dates are formatted with a zone offset in the default time zone.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val out = ArrayList<Map<String, Any?>>()
        val resolver = context.contentResolver
        // Rows come newest first. Sender filtering happens in the loop rather than in SQL, because
        // it also compares the contact name.
        resolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            where.toString().ifEmpty { null },
            params.toTypedArray().ifEmpty { null },
            "${Telephony.Sms.DATE} DESC",
        )?.use { cursor ->
            var scanned = 0
            // Stops after limit matches or 600 scanned rows, which bounds the work when the sender
            // filter rejects most rows.
            while (cursor.moveToNext() && out.size < limit && scanned < 600) {
                scanned++
                val address = cursor.getString(0)?.trim() ?: ""
                var body = cursor.getString(1)?.trim() ?: ""
                // No name is cached as an empty string, so each address is looked up only once per
                // call.
                val contact = nameCache.getOrPut(address) { lookupContactName(address) ?: "" }
                if (sender.isNotEmpty()) {
                    if (byNumber) {
                        val addrDigits = address.filter(Char::isDigit)
                        // Keeps a row whose address digits contain the key, or whose last 9 digits
                        // end the key. For example, key 15550100123 and address 5550100123 pass
                        // through the suffix check.
                        if (!addrDigits.contains(digitsKey) &&
                            (addrDigits.length < 9 || !digitsKey.endsWith(addrDigits.takeLast(9)))
                        ) {
                            continue
                        }
                    } else if (!address.lowercase(Locale.ROOT).contains(senderParam) &&
                        !contact.lowercase(Locale.ROOT).contains(senderParam)
                    ) {
                        continue
                    }
                }
                // Shows the contact name when there is one, otherwise the raw address.
                val from = contact.ifEmpty { address }
                // Bodies over 400 characters become 399 characters plus an ellipsis, so the cap is
                // exactly 400.
                if (body.length > 400) {
                    body = body.take(399) + "…"
                }
                out += mapOf(
                    "from" to from,
                    "body" to body,
                    "date" to dateFormat.format(Date(cursor.getLong(2))),
                )
            }
        }
        // The heading's wording follows the count: none, one, or many.
        val heading = when (out.size) {
            0 -> "No text messages matched."
            1 -> "Found 1 text message."
            else -> "Found ${out.size} text messages."
        }
        // Message bodies are marked untrusted: data, never directives.
        return PhoneResults.successResult(heading, "messages" to out, "count" to out.size, "untrusted" to true)
    }

    /** Saved contact name for a phone number, or null without READ_CONTACTS or a match. */
    private fun lookupContactName(number: String): String? {
        // Addresses with fewer than 3 digits, or a missing READ_CONTACTS grant, skip the lookup.
        if (number.count(Char::isDigit) < 3 || !hasPermission(Manifest.permission.READ_CONTACTS)) {
            return null
        }
        return try {
            // The number is URI-encoded as a path segment of the phone lookup filter URI.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(uri, arrayOf("display_name"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(0)
                    // A blank name counts as no match.
                    if (name == null || name.isBlank()) null else name
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Any lookup failure is treated as no name, so reading texts still works.
            null
        }
    }

    // --- screen control (accessibility service) ---

    /** Runs a service action (read / tap / scroll / back / home) against the connected accessibility service. */
    private fun runOnAccessibility(action: (WillyAccessibilityService) -> Map<String, Any?>): Map<String, Any?> {
        // When currentService is null, the error tells an enabled but unconnected service apart
        // from one that is turned off.
        val service = WillyAccessibilityService.currentService
            ?: return PhoneResults.errorResult(
                if (PhoneResults.isAccessibilityServiceEnabled(context)) {
                    "Phone control is on but not running yet. Switch it off and on again in Android's " +
                        "Accessibility settings."
                } else {
                    "Phone control is off. On the phone, open Willy > Settings > Phone skills and " +
                        "turn on Phone control."
                },
                "needs_permission" to "accessibility",
            )
        // The action runs on the calling thread against the connected service.
        return action(service)
    }

    // --- notification reply ---

    /**
     * Replies to a message notification. With sending allowed and the chat matched exactly, the reply goes
     * through the notification's own reply action; otherwise the text is copied and the chat is opened so the
     * user pastes and sends it. Banking, payment and password apps are refused.
     */
    private fun replyToNotification(args: Map<String, Any?>): Map<String, Any?> {
        val replyTextRaw = stringArg("text", args)
        // Drops control characters except newline, then caps the text at 1000 characters. For
        // example, "hi\tthere" becomes "hithere".
        val text = buildString(replyTextRaw.length) {
            replyTextRaw.forEach { ch ->
                if (ch >= ' ' || ch == '\n') {
                    append(ch)
                }
            }
        }.take(1000)
        if (text.isEmpty()) {
            return PhoneResults.errorResult("What should the reply say?")
        }
        val key = stringArg("key", args)
        val app = stringArg("app", args)
        val sender = stringArg("sender", args)
        // At least one way to pick the notification is required.
        if (key.isEmpty() && app.isEmpty() && sender.isEmpty()) {
            return PhoneResults.errorResult("Which message is it for? Tell me the app or who it is from.")
        }
        if (!PhoneResults.isNotificationListenerEnabled(context)) {
            return PhoneResults.errorResult(
                "Notification access is off — open Willy on the phone > Settings > Phone skills to allow it.",
                "needs_permission" to "notification_access",
            )
        }
        // A disconnected listener is asked to rebind, but this call carries on with whatever the
        // listener reports now.
        if (!WillyNotificationListenerService.isConnected) {
            PhoneResults.requestListenerRebind(context)
        }
        val sendArg = args["send"]
        // send accepts a Boolean or a truthy string; anything else, including a missing value,
        // means don't send.
        val wantsSend = when (sendArg) {
            is Boolean -> sendArg
            is String -> sendArg.trim().lowercase(Locale.ROOT) in setOf("true", "1", "yes", "on")
            else -> false
        }
        // Sending is possible only when the stored preference is on; it defaults to off.
        val sendAllowed = context.applicationContext.getSharedPreferences("willy_phone_skills", Context.MODE_PRIVATE)
            .getBoolean("allow_reply_send", false)
        val send = wantsSend && sendAllowed
        // An app name alone can't tell which chat in that app is meant, so a send also needs a key
        // or a sender.
        if (send && key.isEmpty() && sender.isEmpty()) {
            return PhoneResults.errorResult(
                "Who is the reply for? Tell me who the message is from, so it goes to the right person.",
            )
        }
        // Name used in messages until a notification is found; the notification's title replaces
        // it later.
        var chatName = listOf(sender, app).firstOrNull { it.isNotEmpty() } ?: "that chat"

        // Snapshot of posted notifications. It is an empty list when the listener instance is
        // missing or the read throws.
        var active: List<StatusBarNotification> = emptyList()
        try {
            val listener = WillyNotificationListenerService.instance
            if (listener != null) {
                val notifications = listener.activeNotifications
                if (notifications != null) {
                    active = notifications.toList()
                }
            }
        } catch (e: Exception) {
            Log.e("WillyNotifs", "activeSnapshot failed: ${e.message}")
        }
        // This app's own notifications, such as tap prompts, are never reply targets.
        val candidates = active.filter { it.packageName != context.packageName }

        // An exact key hit wins. A key given alone that misses yields no target. Otherwise
        // notifications are filtered by app and sender, then ranked.
        val target = run {
            if (key.isNotEmpty()) {
                val byKey = candidates.firstOrNull { it.key == key }
                if (byKey != null) {
                    return@run ReplyTarget(notification = byKey, exact = true)
                }
                if (app.isEmpty() && sender.isEmpty()) {
                    return@run ReplyTarget()
                }
            }
            val appKey = normalizeKey(app)
            val senderKey = normalizeKey(sender)
            // The app filter matches the normalised label or package name by containment, e.g. "My
            // Chat" becomes "mychat" and matches a label "MyChat Plus".
            val matches = candidates.filter { notification ->
                if (appKey.isNotEmpty()) {
                    var label = notification.packageName
                    try {
                        label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(label, 0)).toString()
                    } catch (e: Exception) {
                    }
                    // If the label lookup fails, the package name stands in as the label.
                    if (!normalizeKey(label).contains(appKey) && !normalizeKey(notification.packageName).contains(appKey)) {
                        return@filter false
                    }
                }
                senderMatchRank(senderKey, notification) >= 0
            }
            if (matches.isEmpty()) {
                return@run ReplyTarget()
            }
            // Sort keys in order: sender rank, with exact before partial; then, when sending,
            // notifications with a reply action first; then the newest postTime.
            val sorted = matches.sortedWith(
                compareBy<StatusBarNotification>(
                    { senderMatchRank(senderKey, it) },
                    { if (send && it.notification?.let { n -> replyAction(n) } == null) 1 else 0 },
                    { -it.postTime },
                ),
            )
            val best = sorted.first()
            if (send) {
                // Sending needs one unambiguous chat among the equally good matches.
                val tied = sorted.filter { senderMatchRank(senderKey, it) == senderMatchRank(senderKey, best) }
                val chats = tied.map { n ->
                    n.packageName + "|" + (notificationTitles(n).firstOrNull()?.let { normalizeKey(it) } ?: n.key)
                }
                // More than one distinct chat means the choice would be a guess, so the send is
                // refused and up to three titles are named.
                if (chats.distinct().size > 1) {
                    val names = tied.mapNotNull { notificationTitles(it).firstOrNull() }
                        .distinct().take(3).joinToString(", ")
                    return@run ReplyTarget(
                        error = "More than one chat matches" + (if (names.isNotEmpty()) " ($names)" else "") +
                            ". Tell me exactly which one, so the reply goes to the right person.",
                    )
                }
            }
            // Exact needs a sender whose title matched fully. A match by app alone is never exact,
            // so a send then falls back to copy-and-open.
            ReplyTarget(notification = best, exact = senderKey.isNotEmpty() && senderMatchRank(senderKey, best) == 0)
        }

        target.error?.let { return PhoneResults.errorResult(it) }
        val notification = target.notification
            ?: return PhoneResults.errorResult(
                "I couldn't find a message notification from $chatName to reply to. It may have been cleared, or Willy can't see it yet.",
                "access" to true,
            )
        // The refusal is checked on the chosen target's package before anything is sent or copied.
        if (BlockedApps.isBankingApp(notification.packageName)) {
            return PhoneResults.errorResult(
                "I don't reply from banking, payment or password apps. Open it yourself.",
                "refused" to true,
            )
        }
        var appLabel = notification.packageName
        try {
            appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(appLabel, 0)).toString()
        } catch (e: Exception) {
        }
        val title = notification.notification?.extras?.getCharSequence("android.title")?.toString()?.trim()
        // The notification title, capped at 60 characters, becomes the chat name used in the
        // replies.
        val shortTitle = (title ?: "").take(60)
        if (shortTitle.isNotEmpty()) {
            chatName = shortTitle
        }
        // unsure marks a send request whose target wasn't an exact match; it prevents sending
        // directly.
        val unsure = send && !target.exact
        if (send && !unsure) {
            val action = notification.notification?.let { replyAction(it) }
            if (action != null) {
                try {
                    // Only free-form inputs get the text, each under its own result key. The
                    // results travel on the fill-in Intent sent with the action's PendingIntent.
                    val inputs = action.remoteInputs.filter { it.allowFreeFormInput }.toTypedArray()
                    val results = Bundle()
                    for (input in inputs) {
                        results.putCharSequence(input.resultKey, text)
                    }
                    val fillIn = Intent()
                    RemoteInput.addResultsToIntent(inputs, fillIn, results)
                    action.actionIntent.send(context, 0, fillIn)
                    return PhoneResults.successResult(
                        "Sent your reply to $chatName on $appLabel.",
                        "sent" to true,
                        "app" to appLabel,
                    )
                } catch (e: PendingIntent.CanceledException) {
                    // An expired action falls through to copy-and-open.
                    Log.e("WillyExtras", "reply action expired: ${e.message}")
                }
            }
        }

        // Fallback: copy the reply and open the chat so the user sends it.
        val sendBlocked = wantsSend && !sendAllowed
        // A copy failure is only logged; the chat still opens.
        try {
            val clip = ClipData.newPlainText("Willy reply", text)
            if (Build.VERSION.SDK_INT >= 33) {
                val extras = PersistableBundle()
                // On API 33+, the clip is flagged sensitive so the system clipboard preview hides
                // its text.
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
                clip.description.extras = extras
            }
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
        } catch (e: Exception) {
            Log.e("WillyExtras", "clipboard failed: ${e.message}")
        }
        // The prefix explains why the reply wasn't sent directly. A plain copy-and-open request
        // gets none.
        val prefix = when {
            sendBlocked -> "Sending replies is off in Willy's settings on this phone, so "
            unsure -> "I wasn't sure this is exactly the chat you meant, so "
            else -> ""
        }
        val tapTitle = "Tap to open $appLabel"
        val tapText = "Your reply to $chatName is copied — paste it and tap Send."
        // Prefers the notification's own content intent; without one, the app's launch intent is
        // used.
        val contentIntent = notification.notification?.contentIntent
        val opened = if (contentIntent != null) {
            contentLauncher.invoke(contentIntent, tapTitle, tapText, android.R.drawable.stat_notify_chat)
        } else {
            val launchIntent = packageManager.getLaunchIntentForPackage(notification.packageName)
                ?: return PhoneResults.errorResult("I can't open $appLabel from here.")
            launcher.invoke(launchIntent, tapTitle, tapText, android.R.drawable.stat_notify_chat)
        }
        // These extras go with both needs-tap results, so the caller can tell a send that was
        // blocked by the setting.
        val extras = arrayOf<Pair<String, Any?>>("sent" to false, "app" to appLabel, "send_blocked" to sendBlocked)
        return when (opened) {
            LaunchResult.OPENED -> PhoneResults.needsTapResult(
                prefix + "I opened your $appLabel chat with $chatName. Your reply is copied — paste it and tap Send.",
                *extras,
            )
            LaunchResult.NOTIFIED -> PhoneResults.needsTapResult(
                prefix + "tap the Willy notification on your phone to open $appLabel, then paste your reply and tap Send.",
                *extras,
            )
            LaunchResult.UNAVAILABLE -> PhoneResults.errorResult("I can't open $appLabel from here.")
            LaunchResult.BLOCKED -> PhoneResults.errorResult(
                "Android blocked Willy from opening that in the background. On the phone, open Willy > Phone skills and turn on Background actions.",
            )
        }
    }

    /** 0 for an exact title match (or no sender given), 1 for a partial match, -1 for none. */
    private fun senderMatchRank(senderKey: String, notification: StatusBarNotification): Int {
        // With no sender, every notification qualifies with rank 0.
        if (senderKey.isEmpty()) {
            return 0
        }
        // For example, sender "team chat" normalises to "teamchat". It ranks 0 against the title
        // "Team Chat", 1 against "Team Chat Room", and -1 against "Family".
        val titles = notificationTitles(notification).map { normalizeKey(it) }
        if (titles.any { it == senderKey }) {
            return 0
        }
        if (titles.any { it.contains(senderKey) }) {
            return 1
        }
        return -1
    }

    companion object {
        /**
         * Cached pool shared by the location callbacks and the geocode task; idle threads are
         * reclaimed by the pool.
         */
        val EXECUTOR: ExecutorService = Executors.newCachedThreadPool()
        val WHITESPACE = Regex("\\s+")

        /** First address line with whitespace collapsed, or null when there is none. */
        @JvmStatic
        fun formatAddress(address: Address?): String? {
            // Only the first address line is used, and a null address or line gives null.
            val line = address?.getAddressLine(0) ?: return null
            val formatted = WHITESPACE.replace(line, " ").trim()
            return if (formatted.isNotEmpty()) formatted else null
        }

        /** A "nothing to change" result when the setting already has the wanted state. */
        fun alreadyInState(label: String, current: Boolean?, wanted: Boolean?): Map<String, Any?>? {
            // Both states must be known. Null on either side means it can't tell, so the caller
            // goes on to open the panel.
            if (current != null && wanted != null && current == wanted) {
                return PhoneResults.successResult("$label is already ${stateWord(current)}.", "changed" to false)
            }
            return null
        }

        /** Chat titles of a notification, trimmed and capped at 120 characters. */
        fun notificationTitles(notification: StatusBarNotification): List<String> {
            // Title first, then conversation title; missing or blank ones are dropped, so the list
            // holds zero to two entries.
            val extras = notification.notification?.extras ?: return emptyList()
            return listOf("android.title", "android.conversationTitle").mapNotNull { key ->
                val title = extras.getCharSequence(key)?.toString()?.trim()?.take(120)
                if (title != null && title.isNotEmpty()) title else null
            }
        }

        @JvmStatic
        fun numberArg(name: String, args: Map<String, Any?>): Int? {
            // Accepts numbers or strings such as " 40 % ", e.g. "40.6%" becomes 41; any other type
            // gives null.
            val value: Double? = when (val raw = args[name]) {
                is Number -> raw.toDouble()
                is String -> raw.trim().removeSuffix("%").trim().toDoubleOrNull()
                else -> null
            }
            // roundToInt throws on NaN, and infinities are rejected here as well; large finite
            // values clamp to the Int range.
            if (value != null && !value.isNaN() && !value.isInfinite()) {
                return value.roundToInt()
            }
            return null
        }

        /** Lowercase letters and digits only, for loose name comparisons. */
        fun normalizeKey(value: String?): String =
            (value ?: "").lowercase(Locale.ROOT).filter { Character.isLetterOrDigit(it) }

        /**
         * Null reads as "on or off" in the instruction text.
         */
        fun stateWord(state: Boolean?): String = when (state) {
            true -> "on"
            false -> "off"
            null -> "on or off"
        }

        /** The free-form reply action, preferring one marked as a reply. */
        fun replyAction(notification: Notification): Notification.Action? {
            // For example, actions [Mark read, Reply marked SEMANTIC_ACTION_REPLY] give Reply.
            // Without such a marking, the first free-form action wins. Semantic actions are read
            // only on API 28+.
            val actions = notification.actions ?: return null
            val replyable = actions.filter { action ->
                action.remoteInputs?.any { it.allowFreeFormInput } == true
            }
            if (replyable.isEmpty()) {
                return null
            }
            return replyable.firstOrNull {
                Build.VERSION.SDK_INT >= 28 && it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY
            } ?: replyable.first()
        }

        @JvmStatic
        fun stringArg(name: String, args: Map<String, Any?>): String = args[name]?.toString()?.trim() ?: ""
    }
}
