/*
 * Uploads one local image in three chained network steps and reports the outcome to one listener.
 * runUpload asks the album API for upload credentials. uploadPost sends the file with those
 * credentials as a multipart POST to the returned postUrl. uploadFinish then registers the stored
 * image with the album API, optionally under albumId. Each step starts the next only from its
 * success callback, and every failure path ends in errCall; uploadPath, fileName and fileLength
 * are filled in by uploadPost and read by uploadFinish, so the steps must run in that order.
 */
package com.syravia.utils;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.syravia.printing.BaseActivity;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OnUploadListener;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YunUpload {
    private final String LOG_TAG = "YunUpload";
    private BaseActivity activity;
    private String filePath;
    private String fileName;
    private long fileLength;
    private String uploadPath;

    /**
     * Empty means no album, and uploadFinish then leaves out the album_id field.
     */
    private String albumId = "";

    /**
     * May stay null; progress, success and failure are then only logged.
     */
    private UploadListener uploadListerner;

    /**
     * Attached to the file part in uploadPost; only onProgress reaches the listener, onFinish is
     * logged and the other events are ignored.
     */
    private OnUploadListener mOnUploadListener = new OnUploadListener() {
        @Override
        public void onStart(int what) {

        }

        @Override
        public void onCancel(int what) {

        }

        @Override
        public void onProgress(int what, int progress) {
            Log.v(LOG_TAG, "Upload: " + progress);
            if (uploadListerner != null) {
                uploadListerner.onUploadProgress(progress);
            }
        }

        @Override
        public void onFinish(int what) {
            Log.v(LOG_TAG, "Upload: finished!!!");
        }

        @Override
        public void onError(int what, Exception exception) {
        }
    };

    public YunUpload(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Same as the one-argument constructor followed by setUploadFilePath.
     */
    public YunUpload(BaseActivity activity, String filePath) {
        this(activity);
        this.setUploadFilePath(filePath);
    }

    public void setUploadFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setAlbumId(String album_id) {
        albumId = album_id;
    }

    /**
     * Set the file path, and the listener if one is wanted, before calling this; the outcome
     * arrives through the listener, not as a return value.
     */
    public void runUpload(){
        uploadAuth();
    }

    private void uploadAuth(){
        String url = "https://m.photo-print.example/api2/album/image/upload_auth";
        // Step one: a JSON request for the credentials that step two needs, sent straight to the
        // network and never answered from cache.
        Request<JSONObject> req = NoHttp.createJsonObjectRequest(url);
        req.setPriority(Priority.HIGHEST);
        req.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        activity.addServerRequest(0, req, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                // Only a 200 continues the chain. Any other code is reported as a failure.
                if (response.responseCode() == 200) {
                    JSONObject result = response.get();
                    // The whole JSON body is handed on; uploadPost reads policy, Signature,
                    // OSSAccessKeyId, postUrl and fileName from it.
                    uploadPost(result);
                } else {
                    errCall("获取上传权限失败！");
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                errCall("获取上传权限失败！");
            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    /**
     * Step two. A missing key in resultData throws JSONException, which the catch below reports
     * with the same message as a failed credentials request. The credentials are read before the
     * file check, so a missing file is only detected after step one has succeeded.
     */
    private void uploadPost(JSONObject resultData) {
        try {
            String policy = resultData.getString("policy");
            String Signature = resultData.getString("Signature");
            String OSSAccessKeyId = resultData.getString("OSSAccessKeyId");
            String postUrl = resultData.getString("postUrl");
            // The storage key chosen by the server; it is sent as key here, later as src, and
            // passed to the success callback, so the stored name never comes from the local file
            // name.
            uploadPath = resultData.getString("fileName");
            // 31536000 seconds is 365 days, sent as the Cache-Control form field.
            String CacheControl = "max-age=31536000";
            File file = new File(filePath);
            if (!file.exists()){
                errCall("上传的图片不存在");
                return;
            }
            fileName = file.getName();
            FileBinary fileB = new FileBinary(file, fileName);
            // Kept for the size field in uploadFinish.
            fileLength = file.length();
            // The id 0 matches the request id used by every call in this class.
            fileB.setUploadListener(0, mOnUploadListener);

            Request<String> req = NoHttp.createStringRequest(postUrl, RequestMethod.POST);
            req.add("OSSAccessKeyId", OSSAccessKeyId);
            req.add("policy", policy);
            req.add("Signature", Signature);
            req.add("key", uploadPath);
            req.add("Cache-Control", CacheControl);
            req.add("file", fileB);
            req.setPriority(Priority.HIGHEST);
            req.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
            activity.addServerRequest(0, req, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    // Any 2xx answer counts as stored. The body is not checked.
                    if (response.responseCode() >= 200 && response.responseCode() < 300) {
                        uploadFinish();
                    } else {
                        errCall("图片上传失败！");
                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    errCall("图片上传失败！");
                }

                @Override
                public void onFinish(int what) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            errCall("获取上传权限失败！");
        }
    }

    /**
     * Step three, run after a 2xx storage reply. It reads fileName, uploadPath and fileLength set
     * by uploadPost, so a call before a successful uploadPost finds them still unset (null, null
     * and 0).
     */
    public void uploadFinish() {
        String url = "https://m.photo-print.example/api2/album/image/add";
        Request<JSONObject> req = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        req.add("name", fileName);
        req.add("src", uploadPath);

        // Width and height come from the image header as strings, and the same strings go to the
        // listener on success.
        Map<String, String> info = getFileInfo(filePath);
        String w = info.get("w");
        String h = info.get("h");

        req.add("mimetype",info.get("type"));
        req.add("width", w);
        req.add("height", h);
        req.add("size", fileLength);
        if (!"".equals(albumId)) {
            req.add("album_id", albumId);
        }
        req.setPriority(Priority.HIGHEST);
        req.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        activity.addServerRequest(0, req, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();
                try {
                    // Any status other than error counts as success; a missing status key or an
                    // empty body throws and ends in the same failure message.
                    if (!result.getString("status").equals("error")){
                        successCall(uploadPath, w, h);
                    }else{
                        errCall("图片上传成功，但保存数据时出错了！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errCall("图片上传成功，但保存数据时出错了！");
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                errCall("图片上传成功，但保存数据时出错了！");
            }

            @Override
            public void onFinish(int what) {

            }
        });

    }

    /**
     * With inJustDecodeBounds set, decodeFile only fills in options from the header and allocates
     * no pixels. For a 4000x3000 JPEG the map holds w 4000, h 3000 and type image/jpeg.
     */
    private Map<String, String> getFileInfo(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        Map<String, String> map = new HashMap<String, String>();
        map.put("w", String.valueOf(options.outWidth));
        map.put("h", String.valueOf(options.outHeight));
        map.put("type", options.outMimeType);
        return map;
    }

    private void successCall(String path, String w, String h){
        Log.v(LOG_TAG, "上传成功: " + path);
        if (uploadListerner != null) {
            uploadListerner.onUploadSuccess(path, w, h);
        }
    }

    /**
     * Single end point for every failure path: logs the message and forwards it unchanged.
     */
    private void errCall(String msg) {
        Log.e(LOG_TAG, msg);
        if (uploadListerner != null) {
            uploadListerner.onUploadFail(msg);
        }
    }

    public void setUploadListener(UploadListener uploadListener) {
        uploadListerner = uploadListener;
    }

    public interface UploadListener{
        public void onUploadFail(String msg);

        public void onUploadSuccess(String path, String w, String h);

        public void onUploadProgress(int progress);
    }
}
