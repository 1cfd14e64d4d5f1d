// Stand-in for NoHttp's download queue (library not served): worker threads save each body to a
// file, reporting size, progress and the saved path to the DownloadListener on the main thread.
package com.yanzhenjie.nohttp.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadQueue {
    private final ExecutorService workers;

    public DownloadQueue(int threadCount) {
        workers = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NoHttp-download");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                download(what, request, new MainThreadListener(listener));
            }
        });
    }

    private static void download(int what, DownloadRequest request, DownloadListener listener) {
        File temp = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new IOException("下载失败，服务器返回" + code);
            }
            long allCount = conn.getContentLengthLong();
            Headers headers = new Headers(conn.getHeaderFields());
            File folder = new File(request.fileFolder);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("无法创建下载目录：" + folder);
            }
            File target = new File(folder, fileName(request.url));
            // This stub always deletes an existing file and ignores the deleteOld given to
            // NoHttp.createDownloadRequest, while NoHttp with deleteOld false keeps that file and
            // reports it as finished.
            target.delete();
            // isResume is always false and rangeSize always 0 here, because this stub never
            // continues a partial file, while NoHttp can resume a download by range.
            listener.onStart(what, false, 0, headers, allCount);
            temp = new File(folder, target.getName() + ".download");
            long started = System.currentTimeMillis();
            long count = 0;
            int lastProgress = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    count += n;
                    int progress = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                    if (progress != lastProgress || allCount <= 0) {
                        lastProgress = progress;
                        long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - started);
                        listener.onProgress(what, progress, count, speed);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (allCount >= 0 && count != allCount) {
                throw new IOException("下载不完整：" + count + "/" + allCount);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("无法保存文件：" + target);
            }
            listener.onFinish(what, target.getAbsolutePath());
        } catch (Exception e) {
            if (temp != null) {
                temp.delete();
            }
            listener.onDownloadError(what, e);
        }
    }

    private static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null ? "" : new File(name).getName();
        return name.length() == 0 ? "download" : name;
    }

    /** Hands every callback to the main thread, in the order the worker made them. */
    private static class MainThreadListener implements DownloadListener {
        private final DownloadListener target;

        MainThreadListener(DownloadListener target) {
            this.target = target;
        }

        private void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        @Override
        public void onDownloadError(final int what, final Exception exception) {
            post(new Runnable() {
                @Override
                public void run() {
                    target.onDownloadError(what, exception);
                }
            });
        }

        @Override
        public void onStart(final int what, final boolean isResume, final long rangeSize, final Headers headers,
                            final long allCount) {
            post(new Runnable() {
                @Override
                public void run() {
                    target.onStart(what, isResume, rangeSize, headers, allCount);
                }
            });
        }

        @Override
        public void onProgress(final int what, final int progress, final long fileCount, final long speed) {
            post(new Runnable() {
                @Override
                public void run() {
                    target.onProgress(what, progress, fileCount, speed);
                }
            });
        }

        @Override
        public void onFinish(final int what, final String filePath) {
            post(new Runnable() {
                @Override
                public void run() {
                    target.onFinish(what, filePath);
                }
            });
        }

        @Override
        public void onCancel(final int what) {
            post(new Runnable() {
                @Override
                public void run() {
                    target.onCancel(what);
                }
            });
        }
    }
}
