/*
 * Checks a server for a newer app build and, if the user agrees, downloads and installs it.
 * checkVersionForUpdate sends a GET through the hosting BaseActivity, reads versionCode, version,
 * versionDesc and downloadUrl from the data object, and compares the code with the installed
 * versionCode. A higher server code opens a dialog whose update button starts a download queue;
 * its callbacks drive a progress dialog, and the finished file is installed only if its package
 * name and signature set match the running app. The response fields persist in instance fields
 * between the check, the dialog and the download.
 */
package com.syravia.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.syravia.printing.BaseActivity;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class CheckUpdateVersion {
    /**
     * Endpoint queried by checkVersionForUpdate; its JSON must hold a data object with the four
     * fields read in onSucceed.
     */
    private String checkUrl; //获取新版本的URL
    private Context mContext;//上下文
    /*服务器返回的更新版本信息*/
    private String versionName;
    private String versionDesc;
    private String downloadUrl;
    /**
     * Created in the download's onStart and dismissed on finish, error or cancel.
     */
    private ProgressDialog pd; //进度条对话框

    //构造函数
    public CheckUpdateVersion(Context c, String serverUrl) {
        // c must be a BaseActivity, since checkVersionForUpdate casts it to send the request.
        this.mContext = c;
        checkUrl = serverUrl;
    }
    // 用户方法: 检查是否有版本更新
    public void checkVersionForUpdate() {
        //使用GET方式请求服务端
            Request<JSONObject> request = NoHttp.createJsonObjectRequest(checkUrl,
                RequestMethod.GET);
            // Skips any cache so each check sees the server's current version.
            request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);//设置缓存模式
            ((BaseActivity)mContext).addServerRequest(0, request, new OnResponseListener<JSONObject>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<JSONObject> response) {
                    // Non-200 responses and onFailed are ignored, so a failed check shows nothing.
                    if(response.responseCode() == 200) {
                        JSONObject object = response.get();
                        try {
                            // A missing field or wrong type throws, is only logged, and no dialog
                            // appears.
                            JSONObject data = object.getJSONObject("data");
                            int serverCode = data.getInt("versionCode"); //版本号
                            versionName = data.getString("version");
                            versionDesc = data.getString("versionDesc");
                            downloadUrl = data.getString("downloadUrl"); //下载地址
                            int currentVersion = getVersion();//获取当前版本代码
                            // Only a strictly higher server code prompts: installed 12 with server
                            // 13 shows the dialog, while 13 with 13 stays silent.
                            if (currentVersion < serverCode) {
                                showUpdateDialog(); // 显示版本升级对话框,用户选择是否升级
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailed(int what, Response<JSONObject> response) {}
                @Override
                public void onFinish(int what) {}
            });
    }

    /* 检查当前版本
     * @return 应用版本号
     * @throws NameNotFoundException
     */
    private int getVersion() throws Exception {
        // Reads the running package's versionCode; version names play no part in the comparison.
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        return packInfo.versionCode;
    }

    private void showUpdateDialog() {
        //对话框事件监听器
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the negative one just closes the dialog.
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE: //更新按钮
                        downloadApk();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE: //下次再说按钮
                        break;
                }
            }
        };
        AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
        builer.setTitle("版本升级");
        builer.setMessage(versionDesc);
        builer.setPositiveButton("马上更新", listener);
        builer.setNegativeButton("下次再说", listener);
        // Not cancellable, so the user must pick one of the two buttons.
        builer.setCancelable(false);
        builer.show();
    }

    /* 使用下载队列下载文件 */
    private void downloadApk() {
        File storeDir = null;
        // The external cache directory is used only when external storage is mounted; otherwise
        // storeDir stays null and the File is built from the name alone.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storeDir = mContext.getExternalCacheDir();
        }
        File file = new File(storeDir, "update");
        String fileName = file.getAbsolutePath();
        //下载服务的使用
        DownloadRequest downloadRequest = NoHttp.createDownloadRequest(downloadUrl, fileName, true);
        //what区分下载
        NoHttp.newDownloadQueue().add(0, downloadRequest, new DownloadListener() {
            @Override
            public void onDownloadError(int what, Exception exception) {
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(mContext, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                //准备下载,这个方法运行后,后面两个回调方法才会执行
                pd = new ProgressDialog(mContext);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMessage("正在下载更新"); //设置进度条对话框//内容
                // Progress is tracked in kilobytes: a 5242880-byte download gives a maximum of
                // 5120. The cast to int applies to allCount before the division.
                pd.setMax((int)allCount / 1024);//文件大小
                pd.setCancelable(false); //设置是否可以用back取消
                pd.show();
            }

            @Override
            public void onProgress(int what, int progress, long fileCount, long speed) {
                //下载中触发
                pd.setProgress((int) fileCount / 1024);
            }

            @Override
            public void onFinish(int what, String filePath) {
                //下载完成
                pd.dismiss();
                // 下载完成之后,开始安装
                File file = new File(filePath);
                if (file.exists()) {
                    // A file whose package name or signatures differ from the running app is
                    // deleted rather than installed.
                    if (matchesInstalledPackage(file)) {
                        installApk(file);
                    } else {
                        file.delete();
                        Toast.makeText(mContext, "安装包校验失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onCancel(int what) {
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(mContext,"下载过程被中断", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* 校验安装包的包名和签名与当前应用一致 */
    private boolean matchesInstalledPackage(File file) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An unreadable archive, no signatures, or a different package name fails before the
            // installed signatures are read.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !mContext.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            // Sets ignore order and duplicates, so the check passes only when both sides hold the
            // same distinct signatures.
            return new HashSet<>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /* 安装文件,一旦下载完成,即开始安装*/
    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(mContext,"com.syravia.printing.fileProvider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

}
