// Stand-in for NoHttp's CacheMode (library not served). The stand-in keeps no cache: every request
// goes to the network, which is what ONLY_REQUEST_NETWORK asks for.
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    ONLY_REQUEST_NETWORK
}
