// Stand-in for Google Analytics v3's EasyTracker, a remote service that no registry serves: it logs each hit
// it is sent, under the tag "EasyTracker", and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return sInstance;
    }

    public void send(Map<String, String> params) {
        Log.i("EasyTracker", params.toString());
    }
}
