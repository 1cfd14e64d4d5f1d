// Stand-in for NoHttp's FileBinary (library not served): a file sent as one part of a
// multipart/form-data request, reporting its progress to an OnUploadListener on the main thread.
package com.yanzhenjie.nohttp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileBinary {
    private final File file;
    private final String fileName;
    private int what;
    private OnUploadListener listener;

    public FileBinary(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    public void setUploadListener(int what, OnUploadListener listener) {
        this.what = what;
        this.listener = listener;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    public long length() {
        return file.length();
    }

    /**
     * Streams the file into out. canceled is checked between blocks; once set, onCancel is reported
     * and an IOException ends the request.
     */
    public void writeTo(OutputStream out, AtomicBoolean canceled) throws IOException {
        post(0, 0, null, canceled);
        long total = Math.max(1, file.length());
        long sent = 0;
        int lastProgress = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (canceled.get()) {
                    post(3, 0, null, canceled);
                    throw new IOException("canceled");
                }
                out.write(buf, 0, n);
                sent += n;
                int progress = (int) (sent * 100 / total);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    post(1, progress, null, canceled);
                }
            }
            post(2, 100, null, canceled);
        } catch (IOException e) {
            if (!canceled.get()) {
                post(4, 0, e, canceled);
            }
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    // kind: 0 start, 1 progress, 2 finish, 3 cancel, 4 error; after a cancel only onCancel is told.
    private void post(final int kind, final int progress, final Exception e, final AtomicBoolean canceled) {
        final OnUploadListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (kind != 3 && canceled.get()) {
                    return;
                }
                switch (kind) {
                    case 0: l.onStart(what); break;
                    case 1: l.onProgress(what, progress); break;
                    case 2: l.onFinish(what); break;
                    case 3: l.onCancel(what); break;
                    default: l.onError(what, e); break;
                }
            }
        });
    }
}
