/*
 * Plain mutable holder for ad settings. AdManager.init fills it once through the setters, and ad
 * code reads it through the getters. Only the four network flags change while the app runs, when
 * clicks and CTR decide whether a network may serve. No setter checks its input, so every value is
 * used exactly as given.
 */
package config;

/**
 * Ad settings read from remote config by AdManager.init: network IDs, splash modes, banner click
 * blocking, the AdMob tier and lockdown, CTR tracking, and which networks are enabled at the moment.
 */
public class AdConfig {

    /**
     * False until set, like every other boolean here except the four network flags.
     */
    private boolean nonPersonalized;
    // Remote config "forceCT": CTR tracking on.
    private boolean forceCt;
    // Remote config "ironsourceForceCT": IronSource counts as ready for the QR screen.
    private boolean ironSourceForceCt;
    /**
     * The ID strings stay null until set, and no getter substitutes a default for a missing ID.
     */
    private String adMobId;
    private String adMobBannerId;
    private String adMobInterstitialId;
    private String adMobRewardedId;
    private String ironSourceId;
    private String appodealId;
    private String startAppId;
    private boolean splashOnOpen;
    private boolean splashOnExit;
    /**
     * Both numbers are 0 until set and are stored without any range or unit conversion.
     */
    private long splashOnResumeFreq;
    private long bannerPreventTime;
    // Remote config "bannerCtLower": share of sessions, in percent, whose banner clicks are blocked.
    private long bannerCtLower;
    /**
     * Stored as given and 0 until set; nothing here compares it with the tier country lists.
     */
    private long adMobMinTier;
    /**
     * The tier country lists are kept as the raw strings received and are never split or parsed
     * here.
     */
    private String tier1Countries;
    private String tier2Countries;
    // Remote config "admobLockdown", in minutes.
    private long adMobLockdown;
    // A click disables a network until its impressions since that click pass the CTR threshold.
    private boolean adMobEnabled = true;
    /**
     * Every network starts enabled, so until the first click all four count as available.
     */
    private boolean ironSourceEnabled = true;
    private boolean appodealEnabled = true;
    private boolean startAppEnabled = true;

    public boolean isNonPersonalized() {
        return nonPersonalized;
    }

    public void setNonPersonalized(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }

    /**
     * The getter's name differs from the setter's name, which follows the remote config key, but
     * both use the same forceCt flag.
     */
    public boolean isCtrTrackingEnabled() {
        return forceCt;
    }

    public void setForceCt(boolean forceCt) {
        this.forceCt = forceCt;
    }

    /**
     * Reads the flag that setIronSourceForceCt writes; only the names differ.
     */
    public boolean isIronSourceCtEnabled() {
        return ironSourceForceCt;
    }

    public void setIronSourceForceCt(boolean ironSourceForceCt) {
        this.ironSourceForceCt = ironSourceForceCt;
    }

    public String getAdMobId() {
        return adMobId;
    }

    public void setAdMobId(String adMobId) {
        this.adMobId = adMobId;
    }

    public String getAdMobBannerId() {
        return adMobBannerId;
    }

    public void setAdMobBannerId(String adMobBannerId) {
        this.adMobBannerId = adMobBannerId;
    }

    public String getAdMobInterstitialId() {
        return adMobInterstitialId;
    }

    public void setAdMobInterstitialId(String adMobInterstitialId) {
        this.adMobInterstitialId = adMobInterstitialId;
    }

    public String getAdMobRewardedId() {
        return adMobRewardedId;
    }

    public void setAdMobRewardedId(String adMobRewardedId) {
        this.adMobRewardedId = adMobRewardedId;
    }

    public String getIronSourceId() {
        return ironSourceId;
    }

    public void setIronSourceId(String ironSourceId) {
        this.ironSourceId = ironSourceId;
    }

    public String getAppodealId() {
        return appodealId;
    }

    public void setAppodealId(String appodealId) {
        this.appodealId = appodealId;
    }

    public String getStartAppId() {
        return startAppId;
    }

    public void setStartAppId(String startAppId) {
        this.startAppId = startAppId;
    }

    public boolean isSplashOnOpen() {
        return splashOnOpen;
    }

    public void setSplashOnOpen(boolean splashOnOpen) {
        this.splashOnOpen = splashOnOpen;
    }

    public boolean isSplashOnExit() {
        return splashOnExit;
    }

    public void setSplashOnExit(boolean splashOnExit) {
        this.splashOnExit = splashOnExit;
    }

    public long getSplashOnResumeFreq() {
        return splashOnResumeFreq;
    }

    public void setSplashOnResumeFreq(long splashOnResumeFreq) {
        this.splashOnResumeFreq = splashOnResumeFreq;
    }

    public long getBannerPreventTime() {
        return bannerPreventTime;
    }

    public void setBannerPreventTime(long bannerPreventTime) {
        this.bannerPreventTime = bannerPreventTime;
    }

    /**
     * Returns bannerCtLower unchanged, with no clamping, so a value below 0 or above 100 reaches
     * callers as it is.
     */
    public long getBannerClickBlockPercent() {
        return bannerCtLower;
    }

    public void setBannerCtLower(long bannerCtLower) {
        this.bannerCtLower = bannerCtLower;
    }

    public long getAdMobMinTier() {
        return adMobMinTier;
    }

    public void setAdMobMinTier(long adMobMinTier) {
        this.adMobMinTier = adMobMinTier;
    }

    public String getTier1Countries() {
        return tier1Countries;
    }

    public void setTier1Countries(String tier1Countries) {
        this.tier1Countries = tier1Countries;
    }

    public String getTier2Countries() {
        return tier2Countries;
    }

    public void setTier2Countries(String tier2Countries) {
        this.tier2Countries = tier2Countries;
    }

    /**
     * Gives back the stored minutes; any conversion to milliseconds is left to the caller.
     */
    public long getAdMobLockdownMinutes() {
        return adMobLockdown;
    }

    public void setAdMobLockdown(long adMobLockdown) {
        this.adMobLockdown = adMobLockdown;
    }

    public boolean isAdMobEnabled() {
        return adMobEnabled;
    }

    public void setAdMobEnabled(boolean adMobEnabled) {
        this.adMobEnabled = adMobEnabled;
    }

    public boolean isIronSourceEnabled() {
        return ironSourceEnabled;
    }

    public void setIronSourceEnabled(boolean ironSourceEnabled) {
        this.ironSourceEnabled = ironSourceEnabled;
    }

    public boolean isAppodealEnabled() {
        return appodealEnabled;
    }

    public void setAppodealEnabled(boolean appodealEnabled) {
        this.appodealEnabled = appodealEnabled;
    }

    public boolean isStartAppEnabled() {
        return startAppEnabled;
    }

    public void setStartAppEnabled(boolean startAppEnabled) {
        this.startAppEnabled = startAppEnabled;
    }
}
