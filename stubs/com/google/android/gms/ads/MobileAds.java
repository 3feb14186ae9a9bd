// Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: initialising finishes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    /**
     * The real listener receives an InitializationStatus.
     */
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
