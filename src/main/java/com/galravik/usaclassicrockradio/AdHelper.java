/*
 * Empties and hides the ad container given to loadAd, so no ad space shows; refresh does nothing,
 * and neither method keeps any state.
 */
package com.galravik.usaclassicrockradio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads SDK is part of this build, so the ad space stays empty and
 * hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
