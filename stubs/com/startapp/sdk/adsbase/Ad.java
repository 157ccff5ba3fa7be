/* Stand-in for StartApp's Ad (an ad SDK): the ad handed to the listeners. */
package com.startapp.sdk.adsbase;

public abstract class Ad {
}
