package app.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.permissions.PermissionStore
import com.example.willy_mobile.MainActivity
import logs.Logger

/**
 * The phone actions the Dart side asks for on the channel. Screens are opened directly while
 * Android allows it; otherwise a "willy_actions" notification lets the user open them with a tap.
 */
class PhoneActions(activity: Context, store: PermissionStore) {
    @JvmField
    val context: Context = activity.applicationContext

    private val skills = PhoneSkills(
        context,
        store,
        ActivityLauncher(
            4, this, PhoneActions::class.java, "launch",
            "launch(Landroid/content/Intent;Ljava/lang/String;Ljava/lang/String;I)Lapp/audio/LaunchResult;", 0, 0,
        ),
        ActivityLauncher(
            4, this, PhoneActions::class.java, "launch",
            "launch(Landroid/app/PendingIntent;Ljava/lang/String;Ljava/lang/String;I)Lapp/audio/LaunchResult;", 0, 1,
        ),
    )

    /** Runs one action; a name that is no phone action gives an error result. */
    @Suppress("UNCHECKED_CAST")
    fun performAction(action: String, args: Map<String, Any?>): Map<String, Any?> = when (action) {
        "phone_update" -> UpdateTask(
            this,
            PhoneSkills.stringArg("url", args),
            PhoneSkills.stringArg("sha256", args),
            (args["size"] as? Number)?.toLong() ?: 0L,
            PhoneSkills.stringArg("version", args),
            args["automatic"] == true,
        ).invoke() as Map<String, Any?>
        "phone_photo_prepare" -> PhotoEncoder(
            PhoneSkills.numberArg("max_size", args) ?: 1600,
            PhoneSkills.numberArg("quality", args) ?: 80,
            PhoneSkills.stringArg("path", args),
        ).invoke() as Map<String, Any?>
        else -> skills.runSkill(action, args) ?: PhoneResults.errorResult("Unknown phone action: $action")
    }

    /**
     * Starts the screen while Willy is in front or may draw over other apps; otherwise, or when
     * Android refuses the start, posts a notification that opens it on a tap. UNAVAILABLE when no
     * app has that screen.
     */
    fun launch(intent: Intent, title: String, text: String, icon: Int): LaunchResult {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (MainActivity.isResumed || Settings.canDrawOverlays(context)) {
            try {
                context.startActivity(intent)
                return LaunchResult.OPENED
            } catch (e: ActivityNotFoundException) {
                return LaunchResult.UNAVAILABLE
            } catch (e: Exception) {
                Logger.log("Direct start refused, posting a tap notification: ", e.message, "WillyPhone")
            }
        }
        val pending = PendingIntent.getActivity(
            context, TAP_NOTICE_ID, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return if (postTapNotification(pending, title, text, icon)) LaunchResult.NOTIFIED else LaunchResult.BLOCKED
    }

    /** False when notifications are off for Willy, so nothing could be shown. */
    fun postTapNotification(intent: PendingIntent, title: String, text: String, icon: Int): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }
        if (NotificationChannels.findActionsChannel(manager) == null) {
            val channel = NotificationChannels.createActionsChannel()
            NotificationChannels.describeTapToFinish(channel)
            manager.createNotificationChannel(channel)
        }
        val notification = Notification.Builder(context, "willy_actions")
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        return try {
            manager.notify(TAP_NOTICE_ID, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    companion object {
        /** One tap notice at a time: a newer one replaces the last. */
        const val TAP_NOTICE_ID = 9042
    }
}
