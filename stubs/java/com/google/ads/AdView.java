/*
 * Stand-in for the ads SDK's banner view, which is not rebuilt here: a plain, empty ViewGroup
 * that can stand in layouts. It loads and shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * Attributes only reach FrameLayout; the SDK's view reads its ad settings from them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
