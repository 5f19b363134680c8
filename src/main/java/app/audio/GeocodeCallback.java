/*
 * Receives the result of an asynchronous Geocoder lookup for a caller that waits on latch and then
 * reads holder.element.
 */
package app.audio;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

/** Puts the first address line of an API 33 lookup into holder and releases the waiting latch. */
public final class GeocodeCallback implements Geocoder.GeocodeListener {
    public final Ref.ObjectRef holder;
    public final CountDownLatch latch;

    public GeocodeCallback(Ref.ObjectRef holder, PhoneSkills phoneSkills, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public void onGeocode(List<Address> addresses) {
        // firstOrNull gives null for an empty list, and that null is passed on to formatAddress.
        holder.element = PhoneSkills.formatAddress((Address) CollectionsKt.firstOrNull(addresses));
        latch.countDown();
    }

    @Override
    public void onError(String errorMessage) {
        // An error leaves holder unchanged but still counts down, so the waiting caller is
        // released either way.
        latch.countDown();
    }
}
