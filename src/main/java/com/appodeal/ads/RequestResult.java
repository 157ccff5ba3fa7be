/*
 * Lists the outcomes recorded for one ad unit of a request.
 */
package com.appodeal.ads;

/** The result recorded for one ad unit of a request. */
public enum RequestResult {
    Successful,
    NoFill,
    TimeOutReached,
    Canceled,
    Exception
}
