// Stand-in for StartApp ads (not served by any registry): never shows an ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void onResume() {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }
}
