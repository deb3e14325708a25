// Stand-in for Google's app indexing API (Google services are not rebuilt).
package com.google.android.gms.appindexing;

public final class AppIndex {
    /**
     * A plain Object here. In the SDK, API is an Api instance.
     */
    public static final Object API = new Object();
}
