// Stand-in for Google Play services' OAuth2 token service on the Robolectric device: a Robolectric
// shadow of GoogleAuthUtil (listed in src/test/resources/robolectric.properties). It hands out an
// access token for an account and scope, kept until cleared, when Play services is available
// (ShadowPlayServicesUtil.status) and the account has granted access; an account in
// needsConsent has not, and gets the consent request. The token carries the account and scope,
// which the Google API stand-in (stubs/googleapis) reads.
package playservices;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** Tokens handed out, by account name and scope ("name scope"). */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Accounts that have not yet granted the app access. */
    public static final Set<String> needsConsent = ConcurrentHashMap.newKeySet();

    public static void reset() {
        tokens.clear();
        needsConsent.clear();
        ShadowPlayServicesUtil.status = ConnectionResult.SUCCESS;
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        int status = ShadowPlayServicesUtil.status;
        if (status != ConnectionResult.SUCCESS) {
            try {
                Constructor<GooglePlayServicesAvailabilityException> c = GooglePlayServicesAvailabilityException.class
                        .getDeclaredConstructor(int.class, String.class, Intent.class);
                c.setAccessible(true);
                throw c.newInstance(status, "GooglePlayServicesNotAvailable",
                        GoogleApiAvailability.getInstance().getErrorResolutionIntent(context, status, null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (needsConsent.contains(accountName)) {
            Intent consent = new Intent("playservices.GRANT_ACCESS").putExtra("account", accountName).putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "ya29.standin." + Base64.encodeToString((accountName + "\n" + scope + "\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP | Base64.URL_SAFE);
            tokens.put(key, token);
        }
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
