package runners

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

/** A Firebase app call run on the plugin pool; kind 28 deletes the named app. */
class ApiTask(
    private val kind: Int,
    private val appName: String,
    private val completion: TaskCompletionSource<Void?>
) : Runnable {
    override fun run() {
        try {
            when (kind) {
                28 -> FirebaseApp.getInstance(appName).delete()
                else -> throw IllegalArgumentException("No app call of kind $kind")
            }
            completion.setResult(null)
        } catch (e: Exception) {
            completion.setException(e)
        }
    }
}
