package app.firebase.bridge

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The constructor picks the job: (context, api, completion) lists the registered apps
 * (initializeCore), (context, completion, api) reads the options from the app's resources.
 */
class ExecutorTask : Runnable {
    private val context: Context
    private val api: CapabilitiesResult
    private val completion: TaskCompletionSource<Any?>
    private val listApps: Boolean

    constructor(context: Context, api: CapabilitiesResult, completion: TaskCompletionSource<Any?>) {
        this.context = context
        this.api = api
        this.completion = completion
        this.listApps = true
    }

    constructor(context: Context, completion: TaskCompletionSource<Any?>, api: CapabilitiesResult) {
        this.context = context
        this.api = api
        this.completion = completion
        this.listApps = false
    }

    override fun run() {
        try {
            if (listApps) {
                completion.setResult(FirebaseApp.getApps(context).map { api.appToMap(it) })
            } else {
                val options = FirebaseOptions.fromResource(context)
                    ?: throw IllegalStateException(
                        "Failed to load FirebaseOptions from resource. Check that you have defined values.xml correctly."
                    )
                completion.setResult(api.optionsToMap(options))
            }
        } catch (e: Exception) {
            completion.setException(e)
        }
    }
}
