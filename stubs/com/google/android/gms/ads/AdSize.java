// Stand-in for play-services-ads' banner size (see AdView).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
