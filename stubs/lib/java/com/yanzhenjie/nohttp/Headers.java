// Stand-in for NoHttp's Headers (library not served): the response headers of a download.
package com.yanzhenjie.nohttp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This stub only stores and prints headers, without NoHttp's lookups such as getContentLength.
 */
public class Headers {
    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Headers(Map<String, List<String>> headerFields) {
        for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
            if (e.getKey() != null) {
                values.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
