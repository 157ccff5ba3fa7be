/*
 * Immutable code and message that can only be read through toString; code 3 with message "x"
 * prints as "IronSourceAdError 3: x".
 */
package errors;

/** An error IronSource reports for a failed load or show. */
public class IronSourceAdError {

    private final int code;
    private final String message;

    public IronSourceAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "IronSourceAdError " + code + ": " + message;
    }
}
