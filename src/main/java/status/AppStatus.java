/*
 * Immutable result of the status fetch; ConfigUtils.fetch builds it with the back button shown and
 * an empty url when there is no usable answer.
 */
package status;

/** What the status server says of the app: safe mode (the back button) and the url it gives. */
public class AppStatus {

    private final boolean showBackButton;
    private final String url;

    public AppStatus(boolean showBackButton, String url) {
        this.showBackButton = showBackButton;
        this.url = url;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public String getUrl() {
        return url;
    }
}
