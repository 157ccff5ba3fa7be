/*
 * Fixed event names for log lines. They are compile-time constants, so their values are copied
 * into the classes that use them, and changing one needs those classes recompiled.
 */
package com.appodeal.ads.utils;

/** Events the SDK logs. */
public class LogConstants {
    public static final String EVENT_NOTIFY_LOADED = "Notify Loaded";
    public static final String EVENT_NOTIFY_LOAD_FAILED = "Notify Load Failed";
    public static final String EVENT_NOTIFY_EXPIRED = "Notify Expired";
    public static final String EVENT_NOTIFY_SHOW_FAILED = "Notify Show Failed";
    public static final String EVENT_NOTIFY_SHOWN = "Notify Shown";
    public static final String EVENT_NOTIFY_CLOSED = "Notify Closed";
    public static final String EVENT_NOTIFY_CLICKED = "Notify Clicked";
}
