/*
 * Collects the statistics of one request in a mutable builder; it offers no build step, so readers
 * use the public fields directly.
 */
package stats;

import org.json.JSONArray;
import org.json.JSONObject;

/** Statistics of one request: its times, outcome and the ad units it tried. */
public class RequestParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The fields are public and set independently, so 0 or false can mean either not set or a real
     * value.
     */
    public static class Builder {
        public long startTime;
        public long finishTime;
        public boolean successful;
        public boolean shouldRetry;
        /**
         * Ad units are appended in the order they were tried and are never removed.
         */
        public final JSONArray adUnits = new JSONArray();

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setFinishTime(long finishTime) {
            this.finishTime = finishTime;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public void setShouldRetry(boolean shouldRetry) {
            this.shouldRetry = shouldRetry;
        }

        public void addAdUnits(JSONObject adUnit) {
            adUnits.put(adUnit);
        }
    }
}
