/*
 * Lists the ad types, each with a bit code, a display name for logs, and a type name that AdLoader
 * uses as the request path and body type. getNotifyType returns the same code as getCode. The
 * codes are single bits so they combine into masks; for example, Banner | NonSkippableVideo = 132.
 */
package com.appodeal.ads;

/** The ad types; a type's code is its bit in the facade's type masks (interstitial 3 = 1 | 2). */
public enum AdType {
    Interstitial(1, "Interstitial", "interstitial"),
    FallbackInterstitial(2, "Fallback Interstitial", "fallback_interstitial"),
    Banner(4, "Banner", "banner"),
    NonSkippableVideo(128, "Non Skippable Video", "non_skippable_video");

    public final int code;
    public final String displayName;
    public final String typeName;

    AdType(int code, String displayName, String typeName) {
        this.code = code;
        this.displayName = displayName;
        this.typeName = typeName;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getNotifyType() {
        return code;
    }
}
