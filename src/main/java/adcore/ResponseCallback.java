/*
 * Receives the result of one ad server request, which is either the JSON answer or a LoadingError.
 */
package adcore;

import com.appodeal.ads.LoadingError;

import org.json.JSONObject;

/** The ad server's answer to one request, or why there is none. */
public interface ResponseCallback {
    void onResponse(JSONObject json);

    void onError(LoadingError error);
}
