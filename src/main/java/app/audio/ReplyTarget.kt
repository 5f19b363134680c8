package app.audio

import android.service.notification.StatusBarNotification

/** The notification a reply goes to, whether it matched exactly, or why none could be picked. */
class ReplyTarget(
    val notification: StatusBarNotification? = null,
    val exact: Boolean = false,
    val error: String? = null,
)
