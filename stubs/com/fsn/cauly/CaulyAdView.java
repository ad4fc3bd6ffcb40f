// Stand-in for the Cauly ad SDK's banner view, which no registry here serves; an ad service is not
// rebuilt. It shows nothing.
package com.fsn.cauly;

import android.content.Context;
import android.widget.FrameLayout;

public class CaulyAdView extends FrameLayout {
    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
    }

    public void reload() {
    }
}
