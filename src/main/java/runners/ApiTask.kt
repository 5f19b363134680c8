package runners

import apps.AppRegistry
import tasks.TaskCompletion

/** A Firebase app call run on the plugin pool; kind 28 deletes the named app. */
class ApiTask(
    private val kind: Int,
    private val appName: String,
    private val completion: TaskCompletion<Void?>
) : Runnable {
    override fun run() {
        try {
            when (kind) {
                28 -> AppRegistry.getInstance(appName).delete()
                else -> throw IllegalArgumentException("No app call of kind $kind")
            }
            completion.succeed(null)
        } catch (e: Exception) {
            completion.fail(e)
        }
    }
}
