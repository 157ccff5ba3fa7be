/*
 * Holds the three inputs a network is initialized with. Callers build it once and read its final
 * fields: the request, the network's own JSON settings, and the InitParams.
 */
package adcore;

import com.appodeal.ads.InitParams;

import org.json.JSONObject;

import app.ads.AdCache;

/** What a network is initialized with: the request, the network's own settings, and the init parameters. */
public class NetworkParams {

    /**
     * The request the network is initialized for; any ad object type is accepted.
     */
    public final AdCache<?> request;
    public final JSONObject networkSettings;
    public final InitParams initParams;

    public NetworkParams(AdCache<?> request, JSONObject networkSettings, InitParams initParams) {
        this.request = request;
        this.networkSettings = networkSettings;
        this.initParams = initParams;
    }
}
