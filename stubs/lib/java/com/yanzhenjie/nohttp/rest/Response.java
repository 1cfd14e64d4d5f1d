// Stand-in for NoHttp's Response (library not served): the HTTP code and the parsed body.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final int code;
    private final T result;
    private final Exception exception;

    Response(int code, T result, Exception exception) {
        this.code = code;
        this.result = result;
        this.exception = exception;
    }

    /** The HTTP status code, or -1 when no answer came. */
    public int responseCode() {
        return code;
    }

    /** The parsed body; null for a failed request. */
    public T get() {
        return result;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", result=" + result + ", exception=" + exception + "}";
    }
}
