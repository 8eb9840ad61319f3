// Stand-in for Google Places (not served here): only what the app calls.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private Places() {
    }

    /** Takes the key; the stand-in asks no server, so nothing more is needed. */
    public static void initialize(Context context, String apiKey) {
    }
}
