/*
 * Holds the width and height, in dp, of an IronSource banner.
 */
package adsize;

/** An IronSource banner size in dp. */
public class IronSourceAdSize {

    /**
     * The standard 320 by 50 dp banner.
     */
    public static final IronSourceAdSize BANNER = new IronSourceAdSize(320, 50);

    private final int width;
    private final int height;

    public IronSourceAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
