package app.firebase.bridge

/** The options of one app as the Flutter side sends them with initializeApp. */
class CoreFirebaseOptions(
    val apiKey: String?,
    val appId: String?,
    val senderId: String?,
    val projectId: String?,
    val authDomain: String?,
    val databaseUrl: String?,
    val storageBucket: String?,
    val gaTrackingId: String?
)
