// Stand-in for Google's API client (Google services are not rebuilt): built, never connected.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Can only be built. It has no connect or disconnect, which the SDK's client offers.
 */
public class GoogleApiClient {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
