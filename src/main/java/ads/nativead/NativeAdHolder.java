/*
 * Gathers one native ad's assets into a mutable holder. Text values are kept by name in
 * textAssets, and images, views and wrappers are kept in fields. The static factories read every
 * value from an app-install, content or unified source object and unwrap wrapped views with
 * unwrapView. They then fill a new holder either directly (fromAppInstallAd, fromContentAd) or
 * through buildNativeAd. A RemoteException during those reads is logged and the factory returns
 * null. Every instance method except getFirstImage locks on the holder, and destroy destroys the
 * three NativeAdHandle objects before clearing references.
 */
package ads.nativead;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.HUNNopRGRpEYQfvusIfq;
import com.google.android.gms.internal.ads.K24g4jz4NYQzsIBizkD;
import com.google.android.gms.internal.ads.kINX2eplh4JPm8RgabXmsNkhOC;
import com.google.android.gms.internal.ads.kIzQ2SoxwngK2zSiW6MSceBic48;
import com.google.android.gms.internal.ads.nb3eKfoFvF9KqLd34OG23;
import com.google.android.gms.internal.ads.oSI6ZQugQU1Bah;

import java.util.Collections;
import java.util.List;

/**
 * The fields are public and also have synchronized accessors; only the accessors take the holder's
 * lock.
 */
public final class NativeAdHolder {

    /**
     * The factories set 1 (fromContentAd), 2 (fromAppInstallAd) or 6 (buildNativeAd and every
     * factory that calls it); destroy leaves the value unchanged.
     */
    public int mappingType;

    /**
     * May be null even on a built holder, because wrapNativeAd turns a null reference from the
     * source into null.
     */
    public kINX2eplh4JPm8RgabXmsNkhOC nativeAdRef;

    public com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg icon;

    public View headlineView;

    /**
     * Raw list from the source; getFirstImage converts only an IBinder element at index 0.
     */
    public List<?> images;

    public Bundle extras;

    public View mediaView;

    public View adChoicesView;

    public IObjectWrapper priceWrapper;

    public IObjectWrapper storeWrapper;

    public com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a image;

    public com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a logo;

    public String mediationAdapterName;

    public String mediationAdapterClassName;

    public NativeAdHandle advertiserAdView;

    public NativeAdHandle headlineAdView;

    public NativeAdHandle storeAdView;

    /**
     * fromContentAssets stores -1.0 here; fromContentAd never sets it, so that path leaves the
     * default 0.0.
     */
    public double starRating;

    public kIzQ2SoxwngK2zSiW6MSceBic48 mediaContent;

    /**
     * The app-install and content factories pass 0.0f; only fromUnifiedAd supplies a value read
     * from the source.
     */
    public float mediaAspectRatio;

    /**
     * Starts as the shared immutable empty list, so adding to it before setMediaContents replaces
     * it throws UnsupportedOperationException.
     */
    public List<kIzQ2SoxwngK2zSiW6MSceBic48> mediaContents = Collections.emptyList();

    public final SimpleArrayMap<String, com.google.android.gms.internal.ads.gpLHBQGjbWbNtH8MP> imageAssets =
            new SimpleArrayMap<>();

    /**
     * Holds only non-null strings: putAsset removes a key instead of storing null, so an absent
     * key and a null value read the same through getTextAsset.
     */
    public final SimpleArrayMap<String, String> textAssets =
            new SimpleArrayMap<>();
    /**
     * Returns null for a null reference instead of building a wrapper around it. unifiedAd may be
     * null, and only fromUnifiedAd passes a non-null one.
     */
    public static HUNNopRGRpEYQfvusIfq wrapNativeAd(
            kINX2eplh4JPm8RgabXmsNkhOC nativeAdRef,
            K24g4jz4NYQzsIBizkD unifiedAd) {
        if (nativeAdRef == null) {
            return null;
        }
        return new HUNNopRGRpEYQfvusIfq(nativeAdRef, unifiedAd);
    }
    /**
     * Fills the holder field by field without buildNativeAd, so mappingType is 2, no advertiser
     * text is stored and mediaAspectRatio stays 0.0f. All source reads finish before the holder is
     * created, so a RemoteException on any read returns null, never a half-filled holder.
     */
    public static NativeAdHolder fromAppInstallAd(nb3eKfoFvF9KqLd34OG23 appInstallAd) {
        try {
            HUNNopRGRpEYQfvusIfq wrappedAd = wrapNativeAd(appInstallAd.NwRLqC9m4e0eb(), null);
            com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg icon = appInstallAd.zPSHZlSL5sNJ();
            View headlineView = unwrapView(appInstallAd.zzu());
            String headline = appInstallAd.zze();
            List imagesList = appInstallAd.zzf();
            String body = appInstallAd.zzg();
            Bundle extrasBundle = appInstallAd.sbt4lQU1VK();
            String callToAction = appInstallAd.zzi();
            View mediaView = unwrapView(appInstallAd.Epw906Nb0VSVca44L2tyFd());
            IObjectWrapper storeWrapper = appInstallAd.u5qM0OmR7fUhuKcsaD();
            String store = appInstallAd.zzk();
            String price = appInstallAd.zzl();
            double starRating = appInstallAd.cqbvIbmZwAxU5();
            com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a image = appInstallAd.zzh();

            NativeAdHolder holder = new NativeAdHolder();
            holder.mappingType = 2;
            holder.nativeAdRef = wrappedAd;
            holder.icon = icon;
            holder.headlineView = headlineView;
            holder.putAsset("headline", headline);
            holder.images = imagesList;
            holder.putAsset("body", body);
            holder.extras = extrasBundle;
            holder.putAsset("call_to_action", callToAction);
            holder.mediaView = mediaView;
            holder.storeWrapper = storeWrapper;
            holder.putAsset("store", store);
            holder.putAsset("price", price);
            holder.starRating = starRating;
            holder.image = image;
            return holder;
        } catch (RemoteException e) {
            // Only RemoteException is caught; any other exception thrown by the source object
            // reaches the caller.
            AdLog.logFailure("Failed to get native ad from app install ad mapper", e);
            return null;
        }
    }
    /**
     * Marks every result with mappingType 6, whatever the source. Each string goes through
     * putAsset, so a null argument leaves that key out. For example, fromAppInstallAssets passes
     * null for advertiser, so getAdvertiser then returns null. logo, mediaContent, mediaContents
     * and the three view handles are not set here.
     */
    public static NativeAdHolder buildNativeAd(kINX2eplh4JPm8RgabXmsNkhOC nativeAdRef, com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg icon, View headlineView, String headline, List images, String body, Bundle extras, String callToAction, View mediaView, IObjectWrapper storeWrapper,
            String store, String price, double starRating, com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a image,
            String advertiser, float mediaAspectRatio) {
        NativeAdHolder newAd = new NativeAdHolder();
        newAd.mappingType = 6;
        newAd.nativeAdRef = nativeAdRef;
        newAd.icon = icon;
        newAd.headlineView = headlineView;
        newAd.putAsset("headline", headline);
        newAd.images = images;
        newAd.putAsset("body", body);
        newAd.extras = extras;
        newAd.putAsset("call_to_action", callToAction);
        newAd.mediaView = mediaView;
        newAd.storeWrapper = storeWrapper;
        newAd.putAsset("store", store);
        newAd.putAsset("price", price);
        newAd.starRating = starRating;
        newAd.image = image;
        newAd.putAsset("advertiser", advertiser);
        newAd.setMediaAspectRatio(mediaAspectRatio);
        return newAd;
    }

    /**
     * Makes the same source calls as fromAppInstallAd but routes the values through buildNativeAd,
     * giving mappingType 6, no advertiser and an aspect ratio of 0.0f.
     */
    public static NativeAdHolder fromAppInstallAssets(nb3eKfoFvF9KqLd34OG23 appInstallAd) {
        try {
            // Java evaluates every argument before buildNativeAd runs, so a RemoteException from
            // any read skips construction entirely.
            return buildNativeAd(wrapNativeAd(appInstallAd.NwRLqC9m4e0eb(), null),
                    appInstallAd.zPSHZlSL5sNJ(),
                    unwrapView(appInstallAd.zzu()),
                    appInstallAd.zze(),
                    appInstallAd.zzf(),
                    appInstallAd.zzg(),
                    appInstallAd.sbt4lQU1VK(),
                    appInstallAd.zzi(),
                    unwrapView(appInstallAd.Epw906Nb0VSVca44L2tyFd()),
                    appInstallAd.u5qM0OmR7fUhuKcsaD(),
                    appInstallAd.zzk(),
                    appInstallAd.zzl(),
                    appInstallAd.cqbvIbmZwAxU5(),
                    appInstallAd.zzh(),
                    null,
                    0.0f);
        } catch (RemoteException e) {
            AdLog.logFailure("Failed to get native ad assets from app install ad mapper", e);
            return null;
        }
    }

    /**
     * Same shape as fromAppInstallAd but with mappingType 1. It stores advertiser text and a logo,
     * but sets no store, price or star rating, so starRating keeps 0.0.
     */
    public static NativeAdHolder fromContentAd(oSI6ZQugQU1Bah contentAd) {
        try {
            HUNNopRGRpEYQfvusIfq wrappedAd = wrapNativeAd(contentAd.TDwBSoQGrIKOKkCvN(), null);
            com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg icon = contentAd.NwRLqC9m4e0eb();
            View headlineView = unwrapView(contentAd.zzr());
            String headline = contentAd.zze();
            List imagesList = contentAd.zzf();
            String body = contentAd.zzg();
            Bundle extrasBundle = contentAd.sbt4lQU1VK();
            String callToAction = contentAd.zzi();
            View mediaView = unwrapView(contentAd.zzu());
            IObjectWrapper storeWrapper = contentAd.zzv();
            String advertiserText = contentAd.zzj();
            com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a logo = contentAd.zzh();

            NativeAdHolder holder = new NativeAdHolder();
            holder.mappingType = 1;
            holder.nativeAdRef = wrappedAd;
            holder.icon = icon;
            holder.headlineView = headlineView;
            holder.putAsset("headline", headline);
            holder.images = imagesList;
            holder.putAsset("body", body);
            holder.extras = extrasBundle;
            holder.putAsset("call_to_action", callToAction);
            holder.mediaView = mediaView;
            holder.storeWrapper = storeWrapper;
            holder.putAsset("advertiser", advertiserText);
            holder.logo = logo;
            return holder;
        } catch (RemoteException e) {
            AdLog.logFailure("Failed to get native ad from content ad mapper", e);
            return null;
        }
    }

    /**
     * Generic so a caller can assign the result to any type. The cast is unchecked, so a wrapped
     * object of another type fails with ClassCastException at the caller's assignment, not here. A
     * null wrapper yields null, which the factories store as a missing view.
     */
    public static <T> T unwrapView(IObjectWrapper wrapper) {
        if (wrapper == null) {
            return null;
        }
        return ObjectWrapper.unwrap(wrapper);
    }


    /**
     * Passes null store and price, so both keys are absent, and -1.0 as the star rating. The zzh
     * result is given as the image argument, so logo stays null on this path.
     */
    public static NativeAdHolder fromContentAssets(oSI6ZQugQU1Bah contentAd) {
        try {
            return buildNativeAd(wrapNativeAd(contentAd.TDwBSoQGrIKOKkCvN(), null),
                    contentAd.NwRLqC9m4e0eb(),
                    unwrapView(contentAd.zzr()),
                    contentAd.zze(),
                    contentAd.zzf(),
                    contentAd.zzg(),
                    contentAd.sbt4lQU1VK(),
                    contentAd.zzi(),
                    unwrapView(contentAd.zzu()),
                    contentAd.zzv(),
                    null,
                    null,
                    -1.0,
                    contentAd.zzh(),
                    contentAd.zzj(),
                    0.0f);
        } catch (RemoteException e) {
            AdLog.logFailure("Failed to get native ad assets from content ad mapper", e);
            return null;
        }
    }

    /**
     * The only factory that hands the source object itself to wrapNativeAd, and the only one that
     * reads advertiser, star rating and aspect ratio all from the source. A null zzn result still
     * leaves nativeAdRef null, because wrapNativeAd returns before using the source.
     */
    public static NativeAdHolder fromUnifiedAd(K24g4jz4NYQzsIBizkD unifiedAd) {
        try {
            return buildNativeAd(wrapNativeAd(unifiedAd.zzn(), unifiedAd),
                    unifiedAd.zzo(),
                    unwrapView(unifiedAd.zzp()),
                    unifiedAd.zze(),
                    unifiedAd.zzf(),
                    unifiedAd.zzg(),
                    unifiedAd.zzs(),
                    unifiedAd.zzi(),
                    unwrapView(unifiedAd.zzq()),
                    unifiedAd.zzr(),
                    unifiedAd.zzl(),
                    unifiedAd.zzm(),
                    unifiedAd.zzk(),
                    unifiedAd.zzh(),
                    unifiedAd.zzj(),
                    unifiedAd.zzz()
            );
        } catch (RemoteException e) {
            AdLog.logFailure("Failed to get native ad assets from unified ad mapper", e);
            return null;
        }
    }

    /**
     * Like the other named text getters, this reads textAssets under a fixed key. The key must
     * match the one the factories pass to putAsset, otherwise the getter returns null. Java
     * monitors are reentrant, so calling the synchronized getTextAsset while holding the lock is
     * fine.
     */
    public final synchronized String getCallToAction() {
        return this.getTextAsset("call_to_action");
    }

    public final synchronized String getPrice() {
        return this.getTextAsset("price");
    }

    public final synchronized String getAdvertiser() {
        return this.getTextAsset("advertiser");
    }
    public final synchronized String getStore() {
        return this.getTextAsset("store");
    }

    /**
     * Each handle is destroyed before its reference is dropped, then references are nulled and
     * both asset maps emptied. mappingType, starRating, mediaAspectRatio, mediaContent,
     * mediaContents and mediationAdapterName keep their values, so their getters still return data
     * afterwards. Because the getters share this lock, a reader sees either the full state or the
     * cleared state, never a mix.
     */
    public final synchronized void destroy() {
        if (this.advertiserAdView != null) {
            this.advertiserAdView.destroy();
            this.advertiserAdView = null;
        }
        if (this.headlineAdView != null) {
            this.headlineAdView.destroy();
            this.headlineAdView = null;
        }
        if (this.storeAdView != null) {
            this.storeAdView.destroy();
            this.storeAdView = null;
        }
        this.priceWrapper = null;
        // clear empties the same map objects that getImageAssets and getTextAssets hand out, so
        // any caller holding one of them sees the removal.
        this.imageAssets.clear();
        this.textAssets.clear();
        this.nativeAdRef = null;
        this.icon = null;
        this.headlineView = null;
        this.images = null;
        this.extras = null;
        this.mediaView = null;
        this.adChoicesView = null;
        this.storeWrapper = null;
        this.image = null;
        this.logo = null;
        this.mediationAdapterClassName = null;
    }

    /**
     * Example: after putAsset("price", "1.99"), a later putAsset("price", null) removes the entry
     * and getPrice returns null.
     */
    public final synchronized void putAsset(String name, String asset) {
        if (asset == null) {
            this.textAssets.remove(name);
            return;
        }
        this.textAssets.put(name, asset);
    }

    /**
     * Returns null for any key that was never stored or was removed by putAsset.
     */
    public final synchronized String getTextAsset(String name) {
        return this.textAssets.get(name);
    }

    /**
     * Never returns null: a missing bundle is created and kept, so later calls and direct readers
     * of extras see the same object. After destroy sets extras to null, the next call creates a
     * fresh empty bundle.
     */
    public final synchronized Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public final synchronized String getBody() {
        return this.getTextAsset("body");
    }

    /**
     * Same rule as putAsset: null removes the entry from imageAssets, the map that
     * getImageAssets hands out.
     */
    public final synchronized void putImageAsset(String name, com.google.android.gms.internal.ads.gpLHBQGjbWbNtH8MP asset) {
        if (asset == null) {
            this.imageAssets.remove(name);
            return;
        }
        this.imageAssets.put(name, asset);
    }
    /**
     * Takes no lock, unlike the other instance methods. It copies images into a local first so the
     * null check, the size check and the get all use the same list. Only index 0 is examined; an
     * empty or missing list, or a first element that is not an IBinder, yields null.
     */
    public final com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a getFirstImage() {
        List imagesList = this.images;
        if (imagesList == null || imagesList.size() == 0) {
            return null;
        }
        Object imageObject = imagesList.get(0);
        if (imageObject instanceof IBinder) {
            return com.google.android.gms.internal.ads.y6fsC20tkx.zPSHZlSL5sNJ((IBinder) imageObject);
        }
        return null;
    }

    public final synchronized String getHeadline() {
        return this.getTextAsset("headline");
    }

    public final synchronized String getMediationAdapterName() {
        return this.mediationAdapterName;
    }

    public final synchronized IObjectWrapper getPriceWrapper() {
        return this.priceWrapper;
    }

    /**
     * No factory sets this view, so it stays null until this setter runs; destroy clears it again.
     */
    public final synchronized void setAdChoicesView(View view) {
        this.adChoicesView = view;
    }

    public final synchronized View getHeadlineView() {
        return this.headlineView;
    }

    public final synchronized int getMappingType() {
        return this.mappingType;
    }

    public final synchronized double getStarRating() {
        return this.starRating;
    }

    public final synchronized void setMediationAdapterName(String name) {
        this.mediationAdapterName = name;
    }

    public final synchronized com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg getIcon() {
        return this.icon;
    }

    /**
     * Never null unless setMediaContents was given null, since the field starts as an empty list
     * and destroy does not touch it.
     */
    public final synchronized List<kIzQ2SoxwngK2zSiW6MSceBic48> getMediaContents() {
        return this.mediaContents;
    }

    /**
     * destroy calls destroy() on whatever handle is stored here. Replacing a handle through this
     * setter drops the old one without destroying it.
     */
    public final synchronized void setAdvertiserAdView(NativeAdHandle handle) {
        this.advertiserAdView = handle;
    }

    public final synchronized void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    /**
     * No factory sets mediaContent, and destroy leaves it in place.
     */
    public final synchronized void setMediaContent(kIzQ2SoxwngK2zSiW6MSceBic48 content) {
        this.mediaContent = content;
    }

    public final synchronized View getMediaView() {
        return this.mediaView;
    }

    public final synchronized String getMediationAdapterClassName() {
        return this.mediationAdapterClassName;
    }

    public final synchronized void setMappingType(int type) {
        this.mappingType = type;
    }

    public final synchronized View getAdChoicesView() {
        return this.adChoicesView;
    }

    public final synchronized NativeAdHandle getHeadlineAdView() {
        return this.headlineAdView;
    }

    /**
     * Returns the live imageAssets map, not a copy; the lock covers only this call.
     */
    public final synchronized SimpleArrayMap<String, com.google.android.gms.internal.ads.gpLHBQGjbWbNtH8MP> getImageAssets() {
        return this.imageAssets;
    }

    public final synchronized void setHeadlineAdView(NativeAdHandle handle) {
        this.headlineAdView = handle;
    }

    /**
     * No factory sets priceWrapper, so getPriceWrapper returns null until this setter is called.
     */
    public final synchronized void setPriceWrapper(IObjectWrapper wrapper) {
        this.priceWrapper = wrapper;
    }

    public final synchronized float getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    public final synchronized kINX2eplh4JPm8RgabXmsNkhOC getNativeAdRef() {
        return this.nativeAdRef;
    }

    public final synchronized NativeAdHandle getStoreAdView() {
        return this.storeAdView;
    }

    public final synchronized IObjectWrapper getStoreWrapper() {
        return this.storeWrapper;
    }

    /**
     * getFirstImage converts an element of this list only if it is an IBinder.
     */
    public final synchronized void setImages(List<com.google.android.gms.internal.ads.gpLHBQGjbWbNtH8MP> imagesList) {
        this.images = imagesList;
    }

    /**
     * Returns the live map, as getImageAssets does. Writes made directly through it skip
     * putAsset's rule that null removes the key.
     */
    public final synchronized SimpleArrayMap<String, String> getTextAssets() {
        return this.textAssets;
    }

    public final synchronized void setMediationAdapterClassName(String className) {
        this.mediationAdapterClassName = className;
    }

    public final synchronized com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a getImage() {
        return this.image;
    }

    public final synchronized void setImage(com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a adImage) {
        this.image = adImage;
    }

    public final synchronized kIzQ2SoxwngK2zSiW6MSceBic48 getMediaContent() {
        return this.mediaContent;
    }

    public final synchronized void setNativeAdRef(kINX2eplh4JPm8RgabXmsNkhOC adRef) {
        this.nativeAdRef = adRef;
    }

    public final synchronized void setIcon(com.google.android.gms.internal.ads.ftDhxSjOj3R6uXt7CWg adIcon) {
        this.icon = adIcon;
    }

    public final synchronized List<?> getImages() {
        return this.images;
    }

    public final synchronized NativeAdHandle getAdvertiserAdView() {
        return this.advertiserAdView;
    }

    /**
     * buildNativeAd calls this on a holder no other thread can see yet; later callers change the
     * value that getMediaAspectRatio reports.
     */
    public final synchronized void setMediaAspectRatio(float aspectRatio) {
        this.mediaAspectRatio = aspectRatio;
    }

    public final synchronized void setStoreAdView(NativeAdHandle handle) {
        this.storeAdView = handle;
    }

    public final synchronized void setMediaView(View view) {
        this.mediaView = view;
    }

    /**
     * Replacing the list with null makes getMediaContents return null, because nothing restores
     * the empty default.
     */
    public final synchronized void setMediaContents(List<kIzQ2SoxwngK2zSiW6MSceBic48> contents) {
        this.mediaContents = contents;
    }

    public final synchronized com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a getLogo() {
        return this.logo;
    }

    public final synchronized void setLogo(com.google.android.gms.internal.ads.RR8rP8335xT3MjOfJ7lD1a adLogo) {
        this.logo = adLogo;
    }
}
