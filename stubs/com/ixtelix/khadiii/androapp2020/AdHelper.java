// A plain stand-in for the ad service: it loads no ad and leaves the ad layout empty and hidden.
package com.ixtelix.khadiii.androapp2020;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
