// Stand-in for Google Mobile Ads (not served by any registry): never loads or shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing in this stub, while the real call starts the ads SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
