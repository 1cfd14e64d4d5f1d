// Stand-in for NoHttp's JSON request (library not served): the body becomes a JSONObject.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {
    public JsonObjectRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected JSONObject parse(String body) throws Exception {
        return new JSONObject(body);
    }
}
