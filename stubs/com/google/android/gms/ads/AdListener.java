// Stand-in for Google Mobile Ads' AdListener: the callbacks of an ad, none of them called here.
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
