package utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test side only: a device whose Google Play services are present, so the Firebase paths run.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS for any context, so code that checks availability takes the Play services
        // path.
        return ConnectionResult.SUCCESS;
    }
}
