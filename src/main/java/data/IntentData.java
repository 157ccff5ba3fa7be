/*
 * Plain holder with no checks: the code stays null and the flag false until their setters run, and
 * each later set overwrites the last.
 */
package data;

/** The code and the close-on-finish flag that started the app. */
public class IntentData {

    private String intentCode;
    private boolean intentCloseOnFinish;

    public String getIntentCode() {
        return intentCode;
    }

    public void setIntentCode(String intentCode) {
        this.intentCode = intentCode;
    }

    public boolean isIntentCloseOnFinish() {
        return intentCloseOnFinish;
    }

    public void setIntentCloseOnFinish(boolean intentCloseOnFinish) {
        this.intentCloseOnFinish = intentCloseOnFinish;
    }
}
