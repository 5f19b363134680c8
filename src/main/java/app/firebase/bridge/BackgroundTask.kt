/*
 * Runs one of three background jobs, chosen by the constructor used and recorded in mode:
 * registering a named Firebase app (0), running a phone action for a Flutter method call (1), or
 * posting an assistant query to a command endpoint (2). The constructors pack their arguments into
 * the untyped save, payload, channel, url and reply fields. run casts them back according to mode,
 * so each constructor's field order must match its branch in run. Each job reports asynchronously,
 * through a completion source, the activity's main handler or the session's handler.
 */
package app.firebase.bridge

import steps.StepRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.common.MethodChannel
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import app.audio.PhoneActions
import app.audio.WillyAssistSession
import android.content.Context
import android.os.Looper
import android.util.Log
import com.example.willy_mobile.MainActivity
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import com.google.common.base.Preconditions
import com.google.android.gms.tasks.Tasks

class BackgroundTask : Runnable {
    /**
     * Mode 1: run reads channel back as Map<String, Any?>, so the argument map's keys are taken to
     * be strings.
     */
    constructor(
        holder: PhoneActions,
        action: String,
        args: Map<*, *>,
        activity: MainActivity,
        resultHandler: MethodChannel.Result
    ) {
        this.mode = 1
        this.save = holder
        this.payload = action
        this.channel = args
        this.url = activity
        this.reply = resultHandler
    }

    /**
     * Mode 0: the context may be null here, because the null check happens inside the job and the
     * failure reaches the completion source instead of the caller.
     */
    constructor(
        appContext: Context?,
        binding: CoreFirebaseOptions,
        name: String,
        promise: TaskCompletionSource<*>,
        app: CapabilitiesResult
    ) {
        this.mode = 0
        this.save = appContext
        this.channel = binding
        this.payload = name
        this.url = promise
        this.reply = app
    }

    /**
     * Mode 2 puts baseUrl in payload and the token in save, which differs from the slot layout of
     * the other two constructors.
     */
    constructor(
        baseUrl: String,
        token: String,
        query: String,
        sessionId: String,
        session: WillyAssistSession
    ) {
        this.mode = 2
        this.payload = baseUrl
        this.save = token
        this.channel = query
        this.url = sessionId
        this.reply = session
    }


    private fun buildAppRegistrationTaskDetails(
        context: Context?, binding: CoreFirebaseOptions, name: String,
        promise: TaskCompletionSource<Any?>, app: CapabilitiesResult
    ) {
        try {
            if (context == null) {
                throw IllegalStateException("FlutterFirebaseCorePlugin is not attached to an engine")
            }

            val apiKey = binding.apiKey
            // checkNotNull throws NullPointerException for a missing key or id, and the outer
            // catch turns it into a failed promise.
            Preconditions.checkNotNull(apiKey, "ApiKey must be set.")
            val applicationId = binding.appId
            Preconditions.checkNotNull(applicationId, "ApplicationId must be set.")
            val databaseUrl = binding.databaseUrl
            val projectId = binding.projectId
            val storageBucket = binding.storageBucket
            val trackingId = binding.gaTrackingId
            val messagingSenderId = binding.senderId
            val builder = FirebaseOptions.Builder()
                .setApplicationId(applicationId!!).setApiKey(apiKey!!).setDatabaseUrl(databaseUrl)
                .setGcmSenderId(messagingSenderId).setProjectId(projectId).setGaTrackingId(trackingId)
                .setStorageBucket(storageBucket).build()
            // Looper.prepare throws if this pool thread already has a looper, as a reused thread
            // will; the empty catch tolerates that.
            try {
                Looper.prepare()
            } catch (ignored: Exception) {
            }

            val authDomain = binding.authDomain
            // The auth domain is stored under the app name only when present, so an existing entry
            // for that name is otherwise left as it is.
            if (authDomain != null) {
                FlutterFirebasePlugin.customAuthDomain.put(name, authDomain)
            }
            val registeredRef = FirebaseApp.initializeApp(context, builder, name)
            // Runs the follow-up step on the pool and blocks until it completes
            val pluginsCompletion = TaskCompletionSource<Any?>()
            FlutterFirebasePlugin.cachedThreadPool.execute(
                StepRunnable(registeredRef, pluginsCompletion, app, 7)
            )
            // Tasks.await blocks this pool thread and throws if the follow-up step fails, so the
            // promise gets either that result or the exception through the catch; it must not run
            // on the main thread.
            promise.setResult(Tasks.await(pluginsCompletion.task))
        } catch (e: Exception) {
            promise.setException(e)
        }
    }


    private fun buildPluginTaskDetails(
        holder: PhoneActions, action: String, args: Map<String, Any?>,
        activity: MainActivity, resultHandler: MethodChannel.Result
    ) {
        // Throwable is caught, not just Exception, so that any crash in the action still yields a
        // map with success false and the Flutter call is always answered.
        val r: Map<String, Any?> = try {
            holder.performAction(action, args)
        } catch (e: Throwable) {
            Log.e(activity.tag, "phoneAction $action crashed", e)
            mapOf("success" to false, "error" to "That didn't work on the phone.")
        }

        // The result returns through the main handler because Flutter expects MethodChannel
        // results on the platform thread.
        activity.mainHandler.post(StepRunnable(resultHandler, r, activity, 12))
    }

    /**
     * Sends the query to the command endpoint and posts the reply text
     * back through the session's handler.
     */
    private fun buildRequestTaskDetails(
        baseUrl: String, token: String, query: String,
        sessionId: String, session: WillyAssistSession
    ) {
        var reply: String
        try {
            val connection = URL("$baseUrl/api/v1/command").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 60000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Willy-Client", "assistant")
            val body = JSONObject()
                .put("query", query)
                .put("session_id", sessionId)
                .put("source", "assistant")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }

            val responseCode = connection.responseCode
            // errorStream can be null, which leaves raw null; JSONObject("") then throws and text
            // stays empty.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val raw = stream?.bufferedReader()?.use { it.readText() }

            // First non-empty of reply, message, detail, error; empty if the body isn't JSON
            var text = ""
            try {
                val json = JSONObject(raw ?: "")
                var found = json.optString("reply")
                if (found.isEmpty()) {
                    found = json.optString("message")
                }
                if (found.isEmpty()) {
                    found = json.optString("detail")
                }
                if (found.isEmpty()) {
                    found = json.optString("error")
                }
                text = found
            } catch (ignored: Exception) {
            }
            reply = text
            // Example: a 401 whose body has only an empty detail gives the sign-in message, and a
            // 500 with no body gives the retry message.
            if (reply.isEmpty()) {
                reply = if (responseCode == 401) "Willy needs you to sign in again."
                else "I didn't get an answer. Try again."
            }
        } catch (e: Exception) {
            // Reached on a bad URL, an unreachable host, or a connect timeout of 10 s or read
            // timeout of 60 s.
            reply = "I couldn't reach Willy. Check the connection."
        }

        // The reply is posted even on failure, so onReply runs once per request on the handler's
        // thread.
        session.handler.post { session.onReply(reply) }
    }

    /**
     * Any mode other than 0 or 1 is treated as the command request.
     */
    override fun run() {
        when (mode) {
            0 -> buildAppRegistrationTaskDetails(
                save as Context?,
                channel as CoreFirebaseOptions,
                payload,
                url as TaskCompletionSource<Any?>,
                reply as CapabilitiesResult
            )

            1 -> buildPluginTaskDetails(
                save as PhoneActions, payload,
                channel as Map<String, Any?>, url as MainActivity, reply as MethodChannel.Result
            )

            else -> buildRequestTaskDetails(
                payload,
                save as String, channel as String,
                url as String, reply as WillyAssistSession
            )
        }
    }

    @JvmField
    val mode: Int
    /**
     * What each untyped slot holds depends on mode, and a mismatch surfaces only as a
     * ClassCastException in run.
     */
    @JvmField
    val save: Any?
    @JvmField
    val payload: String
    @JvmField
    val channel: Any?
    @JvmField
    val url: Any?
    @JvmField
    val reply: Any?
}
