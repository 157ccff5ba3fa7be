/*
 * An immutable holder of one test-mode flag; DEFAULT has test mode off.
 */
package com.appodeal.ads;

/** Parameters a network is initialized with. */
public class InitParams {

    /**
     * Callers can share this single instance because its only field is final.
     */
    public static final InitParams DEFAULT = new InitParams(false);

    public final boolean testMode;

    public InitParams(boolean testMode) {
        this.testMode = testMode;
    }
}
