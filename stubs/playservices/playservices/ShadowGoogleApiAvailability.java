// Stand-in for Google Play services' availability check on the Robolectric device, which has no
// Play services APK: a Robolectric shadow (listed in src/test/resources/robolectric.properties)
// that reports the device's Play services status, present and up to date (SUCCESS) unless set.
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /** The device's Play services status, a ConnectionResult code. */
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
