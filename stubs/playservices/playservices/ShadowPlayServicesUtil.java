// Stand-in for Google Play services' availability check on the Robolectric device, which has no
// Play services APK: a Robolectric shadow (listed in src/test/resources/robolectric.properties) of
// the check that GoogleApiAvailability and GooglePlayServicesUtil both make. It reports the
// device's Play services status: present and up to date (SUCCESS) unless set otherwise.
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServicesUtil {
    /** The device's Play services status, a ConnectionResult code. */
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }
}
