/*
 * Holds the fixed flags of one request: precache, forced, debug, and whether its offers are
 * cached.
 */
package app.ads;

/** What one request is asked for: a precache request, a forced one, debug mode, and whether its offers are kept. */
public class AdRequestParams {

    public final boolean precache;
    public final boolean forced;
    public final boolean debug;
    public final boolean cacheEnabled;

    public AdRequestParams(boolean precache, boolean forced, boolean debug, boolean cacheEnabled) {
        this.precache = precache;
        this.forced = forced;
        this.debug = debug;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Reports the precache flag; the cacheEnabled flag is read through isCacheEnabled.
     */
    public boolean canCache() {
        return precache;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
