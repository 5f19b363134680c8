package app.firebase.bridge

import apps.AppRegistry
import tasks.TaskCompletion

/** Sets one switch of a named app: kind 1 automatic data collection, kind 0 automatic resource management. */
class CachedTask(
    private val appName: String,
    private val enabled: Boolean,
    private val completion: TaskCompletion<Void?>,
    private val kind: Int
) : Runnable {
    override fun run() {
        try {
            val app = AppRegistry.getInstance(appName)
            if (kind == 1) {
                app.isDataCollectionDefaultEnabled = enabled
            } else {
                app.isAutomaticResourceManagementEnabled = enabled
            }
            completion.succeed(null)
        } catch (e: Exception) {
            completion.fail(e)
        }
    }
}
