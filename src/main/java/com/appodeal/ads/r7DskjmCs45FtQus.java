package com.appodeal.ads;

/** The result recorded for one ad unit of a request. */
public enum r7DskjmCs45FtQus {
    Successful,
    NoFill,
    TimeOutReached,
    Canceled,
    Exception
}
