// Stand-in for the ad SDK's AdView, which no registry reached here serves: loadAd shows a plain
// placeholder banner, so that one can see whether an ad was asked for. No ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This stub extends TextView, unlike the SDK's AdView, which is a ViewGroup.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Publicité");
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 213, 79));
    }
}
