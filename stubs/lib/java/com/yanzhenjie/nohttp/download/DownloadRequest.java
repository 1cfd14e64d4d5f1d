// Stand-in for NoHttp's DownloadRequest (library not served): a GET whose body is saved into
// fileFolder under the name the server gives (Content-Disposition) or the URL's last segment.
package com.yanzhenjie.nohttp.download;

public class DownloadRequest {
    final String url;
    final String fileFolder;
    final boolean deleteOld;

    /** deleteOld: replace a file of the same name; otherwise a complete one is kept as it is. */
    public DownloadRequest(String url, String fileFolder, boolean deleteOld) {
        this.url = url;
        this.fileFolder = fileFolder;
        this.deleteOld = deleteOld;
    }
}
