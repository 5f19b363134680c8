package app.firebase.bridge

import android.content.Context
import apps.AppOptions
import apps.AppRegistry
import tasks.TaskCompletion

/**
 * The constructor picks the job: (context, api, completion) lists the registered apps
 * (initializeCore), (context, completion, api) reads the options from the app's resources.
 */
class ExecutorTask : Runnable {
    private val context: Context
    private val api: CapabilitiesResult
    private val completion: TaskCompletion<Any?>
    private val listApps: Boolean

    constructor(context: Context, api: CapabilitiesResult, completion: TaskCompletion<Any?>) {
        this.context = context
        this.api = api
        this.completion = completion
        this.listApps = true
    }

    constructor(context: Context, completion: TaskCompletion<Any?>, api: CapabilitiesResult) {
        this.context = context
        this.api = api
        this.completion = completion
        this.listApps = false
    }

    override fun run() {
        try {
            if (listApps) {
                completion.succeed(AppRegistry.getApps().map { api.appToMap(it) })
            } else {
                val options = AppOptions.fromResource(context)
                    ?: throw IllegalStateException(
                        "Failed to load FirebaseOptions from resource. Check that you have defined values.xml correctly."
                    )
                completion.succeed(api.optionsToMap(options))
            }
        } catch (e: Exception) {
            completion.fail(e)
        }
    }
}
