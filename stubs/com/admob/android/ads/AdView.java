/*
 * Stand-in for the ad banner of the old AdMob SDK (com.admob.android.ads), which no registry
 * serves. Ads are not rebuilt here: this is a plain View with only the members that myactivity
 * calls. It loads and shows no ad, and like a banner with no ad loaded it takes no height.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** Asks for a new ad; the stand-in has none to fetch. */
    public void requestFreshAd() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height here stays 0 for good, whereas the SDK's banner takes height once an ad arrives.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }
}
