/*
 * Answers Flutter BasicMessageChannel messages for Firebase core work, with caseId, fixed at
 * construction, choosing the operation that every message on this handler performs. Each case
 * decodes the message list and creates a fresh TaskCompletionSource. It then hands a task holding
 * that source to FlutterFirebasePlugin.cachedThreadPool. The same source, together with a
 * MediaBridge wrapping the reply, then goes to CapabilitiesResult.Companion.respond. The pooled
 * work and the reply are linked only through that completion source.
 */
package app.firebase.bridge

import runners.ApiTask
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.common.BasicMessageChannel
import replies.MediaBridge
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

/**
 * api supplies the context that case 3, case 4 and the default case pass to their tasks, and it is
 * also passed into those tasks.
 */
class CoreMessageHandler(
    @JvmField val api: CapabilitiesResult,
    @JvmField val caseId: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (caseId) {
            0 -> {
                // The message must be a list with the app name first and a Boolean second; any
                // other shape throws ClassCastException here, before anything is scheduled.
                val args = message as List<Any?>
                val appName = args[0] as String
                val enabled = args[1] as Boolean
                val bridge = MediaBridge(reply, 10)
                val taskCompletionSource = TaskCompletionSource<Void?>()
                val earlySducerFlare = CachedTask(
                    appName,
                    enabled,
                    taskCompletionSource,
                    1
                )
                FlutterFirebasePlugin.cachedThreadPool.execute(earlySducerFlare)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }

            1 -> {
                val args = message as List<Any?>
                val appName = args[0] as String
                val enabled = args[1] as Boolean
                val bridge = MediaBridge(reply, 11)
                val taskCompletionSource = TaskCompletionSource<Void?>()
                // Cases 0 and 1 differ only in the last CachedTask argument and the MediaBridge
                // number.
                val earlySducerFlare = CachedTask(
                    appName,
                    enabled,
                    taskCompletionSource,
                    0
                )
                FlutterFirebasePlugin.cachedThreadPool.execute(earlySducerFlare)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }

            2 -> {
                val appName = (message as List<Any?>)[0] as String
                val bridge = MediaBridge(reply, 9)
                val taskCompletionSource = TaskCompletionSource<Void?>()
                val snapshotSignal = ApiTask(28, appName, taskCompletionSource)
                FlutterFirebasePlugin.cachedThreadPool.execute(snapshotSignal)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }

            3 -> {
                val args = message as List<Any?>
                val appName = args[0] as String
                // The second element must already have been decoded as CoreFirebaseOptions by the
                // channel's codec.
                val options = args[1] as CoreFirebaseOptions
                val bridge = MediaBridge(reply, 13)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                // This uses BackgroundTask's registration mode; a null api.context fails the
                // completion source inside the task rather than throwing here.
                val earlySignalCompletion = BackgroundTask(
                    api.context,
                    options,
                    appName,
                    taskCompletionSource,
                    api
                )
                FlutterFirebasePlugin.cachedThreadPool
                    .execute(earlySignalCompletion)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }

            4 -> {
                val bridge = MediaBridge(reply, 14)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                val earlySignalCompletion = ExecutorTask(
                    api.context,
                    api,
                    taskCompletionSource
                )
                FlutterFirebasePlugin.cachedThreadPool
                    .execute(earlySignalCompletion)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }

            else -> {
                val bridge = MediaBridge(reply, 12)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                // Same as case 4 but with the completion source and api swapped, which selects a
                // different ExecutorTask constructor; any caseId outside 0 to 4 lands here.
                val executor = ExecutorTask(
                    api.context,
                    taskCompletionSource,
                    api
                )
                FlutterFirebasePlugin.cachedThreadPool.execute(executor)
                CapabilitiesResult.Companion.respond(taskCompletionSource, bridge)
            }
        }
    }
}
