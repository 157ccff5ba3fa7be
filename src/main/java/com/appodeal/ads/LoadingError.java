package com.appodeal.ads;

/** Why a request, an ad unit or a show failed. */
public enum LoadingError {
    NoFill(2, r7DskjmCs45FtQus.NoFill),
    ConnectionError(3, r7DskjmCs45FtQus.Exception),
    RequestError(4, r7DskjmCs45FtQus.Exception),
    TimeoutError(5, r7DskjmCs45FtQus.TimeOutReached),
    IncorrectAdunit(6, r7DskjmCs45FtQus.Exception),
    AdapterNotFound(7, r7DskjmCs45FtQus.Exception),
    AdTypeNotSupportedInAdapter(8, r7DskjmCs45FtQus.Exception),
    Canceled(9, r7DskjmCs45FtQus.Canceled),
    ShowFailed(10, r7DskjmCs45FtQus.Exception),
    InternalError(11, r7DskjmCs45FtQus.Exception);

    public final int code;
    public final r7DskjmCs45FtQus requestResult;

    LoadingError(int code, r7DskjmCs45FtQus requestResult) {
        this.code = code;
        this.requestResult = requestResult;
    }

    public int getCode() {
        return code;
    }

    public r7DskjmCs45FtQus getRequestResult() {
        return requestResult;
    }
}
