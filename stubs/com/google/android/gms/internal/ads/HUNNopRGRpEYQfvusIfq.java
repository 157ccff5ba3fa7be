/*
 * Stand-in for Google's internal wrapped native-ad reference (not served): a native-ad reference that
 * carries the mapper's reference and, for unified ads, the unified mapper.
 */
package com.google.android.gms.internal.ads;

public final class HUNNopRGRpEYQfvusIfq implements kINX2eplh4JPm8RgabXmsNkhOC {

    final kINX2eplh4JPm8RgabXmsNkhOC nativeAdRef;

    final K24g4jz4NYQzsIBizkD unifiedAd;

    public HUNNopRGRpEYQfvusIfq(kINX2eplh4JPm8RgabXmsNkhOC nativeAdRef, K24g4jz4NYQzsIBizkD unifiedAd) {
        this.nativeAdRef = nativeAdRef;
        this.unifiedAd = unifiedAd;
    }
}
