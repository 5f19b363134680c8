package app.firebase.bridge

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.flutter.plugin.common.BinaryMessenger
import replies.MediaBridge

/** The Firebase core plugin: its message channels, and the maps its answers are made of. */
class CapabilitiesResult(val context: Context) {

    /** Puts one CoreMessageHandler on each channel the Flutter side sends the core calls to. */
    fun register(messenger: BinaryMessenger) {
        CHANNELS.forEachIndexed { caseId, channel ->
            val handler = CoreMessageHandler(this, caseId)
            messenger.setMethodCallHandler(channel) { call, result ->
                handler.onMessage(call.arguments) { result.success(it) }
            }
        }
    }

    fun appToMap(app: FirebaseApp): Map<String, Any?> = mapOf(
        "name" to app.name,
        "options" to optionsToMap(app.options),
        "isAutomaticDataCollectionEnabled" to app.isDataCollectionDefaultEnabled
    )

    fun optionsToMap(options: FirebaseOptions): Map<String, Any?> = mapOf(
        "apiKey" to options.apiKey,
        "appId" to options.applicationId,
        "messagingSenderId" to options.gcmSenderId,
        "projectId" to options.projectId,
        "databaseURL" to options.databaseUrl,
        "storageBucket" to options.storageBucket,
        "trackingId" to options.gaTrackingId
    )

    companion object {
        /** The channels in CoreMessageHandler's case order. */
        private val CHANNELS = listOf(
            "dev.flutter.pigeon.FirebaseAppHostApi.setAutomaticDataCollectionEnabled",
            "dev.flutter.pigeon.FirebaseAppHostApi.setAutomaticResourceManagementEnabled",
            "dev.flutter.pigeon.FirebaseAppHostApi.delete",
            "dev.flutter.pigeon.FirebaseCoreHostApi.initializeApp",
            "dev.flutter.pigeon.FirebaseCoreHostApi.initializeCore",
            "dev.flutter.pigeon.FirebaseCoreHostApi.optionsFromResource"
        )

        /** Answers through bridge once the task is settled. */
        fun <T> respond(taskCompletion: TaskCompletionSource<T>, bridge: MediaBridge) {
            taskCompletion.task.addOnCompleteListener(Runnable::run) { task ->
                if (task.isSuccessful) bridge.success(task.result) else bridge.error(task.exception!!)
            }
        }
    }
}
