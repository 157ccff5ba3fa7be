/*
 * Holds one immutable ad from the ad server. AdFetcher.parse builds it, AdLoader schedules its
 * expiry from expiresAt, and its key routes the display's events through MraidEventRegistry.
 */
package ads;

/**
 * One ad from the ad server: its key (which its display's events carry), its content, and when it
 * expires (SystemClock.elapsedRealtime() time).
 */
public final class Ad {

    private final String key;
    private final String content;
    /**
     * Measured on SystemClock.elapsedRealtime(), not wall time, so a change of the device clock
     * does not move it.
     */
    private final long expiresAt;

    public Ad(String key, String content, long expiresAt) {
        this.key = key;
        this.content = content;
        this.expiresAt = expiresAt;
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
