package app.audio;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import geo.GeocoderCompat;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reverse-geocodes one coordinate to a single address line, in the device's default locale.
 */
public final class GeocodeTask implements Callable {
    public final PhoneSkills skills;
    public final double latitude;
    public final double longitude;

    public GeocodeTask(PhoneSkills phoneSkills, double latitude, double longitude) {
        this.skills = phoneSkills;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException, InterruptedException {
        PhoneSkills phoneSkills = this.skills;
        Geocoder geocoder = new Geocoder(phoneSkills.context, Locale.getDefault());
        double latitude = this.latitude;
        double longitude = this.longitude;
        // From API 33 the lookup is asynchronous; the latch caps the wait at 3.5 seconds.
        if (Build.VERSION.SDK_INT >= 33) {
            Ref.ObjectRef holder = new Ref.ObjectRef();
            CountDownLatch latch = new CountDownLatch(1);
            GeocoderCompat.getFromLocation(geocoder, latitude, longitude, new GeocodeCallback(holder, phoneSkills, latch));
            // The timeout result is ignored: whatever the holder holds at that moment is returned,
            // and a later answer is lost.
            latch.await(3500L, TimeUnit.MILLISECONDS);
            return (String) holder.element;
        }
        // Older versions block on the call and ask for one address only; a null list passes null
        // to formatAddress.
        List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
        return PhoneSkills.formatAddress(fromLocation != null ? (Address) CollectionsKt.firstOrNull(fromLocation) : null);
    }
}
