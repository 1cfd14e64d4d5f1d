// Stand-in for NoHttp's DownloadRequest (library not served): a GET whose body is saved into
// fileFolder under the URL's last segment, replacing a file of that name.
package com.yanzhenjie.nohttp.download;

public class DownloadRequest {
    final String url;
    final String fileFolder;

    public DownloadRequest(String url, String fileFolder) {
        this.url = url;
        this.fileFolder = fileFolder;
    }
}
