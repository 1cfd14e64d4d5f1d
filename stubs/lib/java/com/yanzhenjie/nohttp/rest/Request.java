// Stand-in for NoHttp's Request (library not served): URL, method, parameters (a FileBinary
// value makes the body multipart), priority and cancel sign; subclasses parse the body.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Request<T> {
    final String url;
    final RequestMethod method;
    final List<Object[]> params = new ArrayList<>();
    CacheMode cacheMode = CacheMode.ONLY_REQUEST_NETWORK;
    Priority priority = Priority.DEFAULT;
    Object cancelSign;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    /** Turns the body text into the result; an exception makes the request fail. */
    protected abstract T parse(String body) throws Exception;

    public void add(String key, String value) {
        params.add(new Object[]{key, value == null ? "" : value});
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, FileBinary value) {
        params.add(new Object[]{key, value});
    }

    /** Replaces every earlier value of key. */
    public void set(String key, String value) {
        Iterator<Object[]> it = params.iterator();
        while (it.hasNext()) {
            if (it.next()[0].equals(key)) {
                it.remove();
            }
        }
        add(key, value);
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setCancelSign(Object sign) {
        this.cancelSign = sign;
    }

    boolean hasFile() {
        for (Object[] p : params) {
            if (p[1] instanceof FileBinary) {
                return true;
            }
        }
        return false;
    }
}
