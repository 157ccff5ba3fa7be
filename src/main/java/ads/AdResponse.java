/*
 * Holds the ads of one ad server answer in the order the server listed them; AdFetcher.parse
 * builds it.
 */
package ads;

import java.util.List;

public final class AdResponse {

    private final List<Ad> ads;

    public AdResponse(List<Ad> ads) {
        this.ads = ads;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
