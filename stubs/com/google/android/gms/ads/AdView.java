// Stand-in for Google Mobile Ads' AdView: it inflates from a layout, fetches nothing, and once an
// ad is requested shows a plain placeholder banner, so one can see that an ad was asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest loadedRequest;

    /**
     * Unlike the real view, only this constructor exists.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loadedRequest = request;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#ffe082"));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    /** The request last given to loadAd, or null while none was. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }
}
