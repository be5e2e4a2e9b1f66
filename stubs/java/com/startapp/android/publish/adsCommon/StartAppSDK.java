// Stand-in for StartApp SDK init (not served by any registry).
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    /**
     * Does nothing in this stub, while the real call starts the SDK.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
