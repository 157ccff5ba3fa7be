/* Stand-in for Firebase Remote Config (not served): one value as the stand-in holds it. */
package com.google.firebase.remoteconfig;

/**
 * Firebase's value also has asBoolean, asDouble and asByteArray.
 */
public interface FirebaseRemoteConfigValue {
    long asLong();

    String asString();

    int getSource();
}
