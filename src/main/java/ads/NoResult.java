/*
 * The single value returned by functions that have no result.
 */
package ads;

/**
 * The result of a function that returns nothing.
 */
public final class NoResult {

    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }
}
