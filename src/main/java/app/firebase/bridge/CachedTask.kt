package app.firebase.bridge

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

/** Sets one switch of a named app: kind 1 automatic data collection, kind 0 automatic resource management. */
class CachedTask(
    private val appName: String,
    private val enabled: Boolean,
    private val completion: TaskCompletionSource<Void?>,
    private val kind: Int
) : Runnable {
    override fun run() {
        try {
            val app = FirebaseApp.getInstance(appName)
            if (kind == 1) {
                app.setDataCollectionDefaultEnabled(enabled)
            } else {
                app.setAutomaticResourceManagementEnabled(enabled)
            }
            completion.setResult(null)
        } catch (e: Exception) {
            completion.setException(e)
        }
    }
}
