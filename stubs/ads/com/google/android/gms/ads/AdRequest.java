// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served here): an ad service is
// not rebuilt. It keeps the calls the app makes and requests nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
