package geo;

import android.location.Geocoder;

/** The API 33 asynchronous reverse lookup, asking for one address. */
public final class GeocoderCompat {
    private GeocoderCompat() {
    }

    public static void getFromLocation(Geocoder geocoder, double latitude, double longitude, Geocoder.GeocodeListener listener) {
        geocoder.getFromLocation(latitude, longitude, 1, listener);
    }
}
