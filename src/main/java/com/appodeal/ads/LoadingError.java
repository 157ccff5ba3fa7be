/*
 * Maps every failure to a numeric code and to the result recorded for the ad unit. Codes run from
 * 2 to 11 in declaration order.
 */
package com.appodeal.ads;

/** Why a request, an ad unit or a show failed. */
public enum LoadingError {
    /**
     * Several errors collapse into one result: for example ConnectionError and ShowFailed both
     * record Exception, and only NoFill, TimeoutError and Canceled have their own results.
     */
    NoFill(2, RequestResult.NoFill),
    ConnectionError(3, RequestResult.Exception),
    RequestError(4, RequestResult.Exception),
    TimeoutError(5, RequestResult.TimeOutReached),
    IncorrectAdunit(6, RequestResult.Exception),
    AdapterNotFound(7, RequestResult.Exception),
    AdTypeNotSupportedInAdapter(8, RequestResult.Exception),
    Canceled(9, RequestResult.Canceled),
    ShowFailed(10, RequestResult.Exception),
    InternalError(11, RequestResult.Exception);

    /**
     * The code is fixed per constant and does not depend on ordinal(), so reordering the constants
     * leaves the codes unchanged.
     */
    public final int code;
    public final RequestResult requestResult;

    LoadingError(int code, RequestResult requestResult) {
        this.code = code;
        this.requestResult = requestResult;
    }

    public int getCode() {
        return code;
    }

    public RequestResult getRequestResult() {
        return requestResult;
    }
}
