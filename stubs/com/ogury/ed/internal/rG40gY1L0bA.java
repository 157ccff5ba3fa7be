/*
 * Stand-in for the ad SDK's ad type (outside code): which kind of full-screen ad a controller
 * loads; its name goes into the ad request.
 */
package com.ogury.ed.internal;

public enum rG40gY1L0bA {
    INTERSTITIAL,
    REWARDED
}
