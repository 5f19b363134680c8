/*
 * Stand-in for Firebase's FirebaseOptions (not served by any registry here): the settings one named
 * app is registered with, given directly or read from the app's string resources.
 */
package apps;

import android.content.Context;
import android.content.res.Resources;

public final class AppOptions {
    private final String applicationId;
    private final String apiKey;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String projectId;
    private final String gaTrackingId;
    private final String storageBucket;

    /** The seventh place is one the caller always leaves null; nothing is kept from it. */
    public AppOptions(String applicationId, String apiKey, String databaseUrl, String gcmSenderId,
                      String projectId, String gaTrackingId, String unused, String storageBucket) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
        this.gaTrackingId = gaTrackingId;
        this.storageBucket = storageBucket;
    }

    /** The options in the app's string resources, or null when google_app_id is not among them. */
    public static AppOptions fromResource(Context context) {
        String applicationId = readString(context, "google_app_id");
        if (applicationId == null || applicationId.isEmpty()) {
            return null;
        }
        return new AppOptions(applicationId, readString(context, "google_api_key"),
                readString(context, "firebase_database_url"), readString(context, "gcm_defaultSenderId"),
                readString(context, "project_id"), readString(context, "ga_trackingId"), null,
                readString(context, "google_storage_bucket"));
    }

    private static String readString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getGaTrackingId() {
        return gaTrackingId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }
}
