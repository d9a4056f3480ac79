package brarevo.minecraft.modsforminecraftpe.event;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test side only: the device answers that Google Play services are present, so the app takes its
 * Firebase paths (Remote Config, dynamic links).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
