/*
 * A view handle that a native ad holder keeps for an asset; destroy releases it.
 */
package ads.nativead;

/**
 * A view handle a holder keeps for an asset (advertiser, headline, store); destroy releases it
 * when the holder is destroyed.
 */
public interface NativeAdHandle {

    void destroy();
}
