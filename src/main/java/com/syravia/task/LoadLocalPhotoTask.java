/*
 * Queries MediaStore for image rows on a background thread and skips rows whose file is missing.
 * It fills in unknown sizes from the file header, applies the optional size limit and appends each
 * remaining photo to its bucket in a LinkedHashMap. The limits are public fields and must be set
 * before execute. An exception partway through is logged and ends the scan, and the buckets built
 * up to then are still returned.
 */
package com.syravia.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's gallery (MediaStore images, newest first) off the main thread and groups the
 * photos into buckets in the order they are first met. execute(true) keeps only photos of at least
 * limitWidth x limitHeight; execute(false) keeps every photo. The result reaches the listener on
 * the main thread.
 */
public class LoadLocalPhotoTask extends AsyncTask<Boolean, Void, ArrayList<PhotoBucket>> {
    private static final String LOG_TAG = LoadLocalPhotoTask.class.getName();

    private Context mContext;
    private OnLoadPhotoListener mListener;

    public int limitWidth = 0; //最小宽度
    public int limitHeight = 0; //最小高度

    public LoadLocalPhotoTask(Context context) {
        // Holding the application context keeps the task from holding on to a screen while it
        // runs.
        mContext = context.getApplicationContext();
    }

    public void setOnLoadPhotoListener(OnLoadPhotoListener listener) {
        mListener = listener;
    }

    @Override
    protected ArrayList<PhotoBucket> doInBackground(Boolean... params) {
        // A missing or null argument means no limit, the same as false.
        boolean checkLimit = params.length > 0 && params[0] != null && params[0];
        // Insertion order is kept and rows arrive newest first, so buckets are ordered by their
        // newest photo and each bucket's list stays newest first.
        LinkedHashMap<String, PhotoBucket> buckets = new LinkedHashMap<String, PhotoBucket>();

        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = getString(cursor, MediaStore.Images.Media.DATA);
                // Rows whose file is gone cannot be shown or uploaded.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                int width = getInt(cursor, MediaStore.Images.Media.WIDTH);
                int height = getInt(cursor, MediaStore.Images.Media.HEIGHT);
                // getInt gives 0 for a missing column, a null value or a stored zero, and all
                // three lead to reading the file.
                if (width <= 0 || height <= 0) {
                    // 图库没有记录尺寸时读取文件头
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Decoding bounds reads only the header, no pixels; a file the decoder cannot
                    // read leaves -1 in both sizes.
                    BitmapFactory.decodeFile(path, options);
                    width = options.outWidth;
                    height = options.outHeight;
                }
                // With limits of 600 x 400, an 800 x 300 photo is dropped because its height is
                // under 400; an unreadable file at -1 fails even zero limits.
                if (checkLimit && (width < limitWidth || height < limitHeight)) {
                    continue;
                }

                PhotoItem item = new PhotoItem();
                item.setImageId(getString(cursor, MediaStore.Images.Media._ID));
                item.setImagePath(path);
                item.setImageWidth(width);
                item.setImageHeight(height);

                File folder = new File(path).getParentFile();
                String bucketId = getString(cursor, MediaStore.Images.Media.BUCKET_ID);
                // Without a gallery bucket id, the parent folder's path is the key, so photos of
                // one folder still share a bucket.
                if (bucketId == null) {
                    bucketId = folder.getAbsolutePath();
                }
                PhotoBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    String name = getString(cursor, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    bucket = new PhotoBucket();
                    bucket.setBucketId(bucketId);
                    // The folder's own name is used when the gallery gives no display name.
                    bucket.setBucketName(name != null ? name : folder.getName());
                    buckets.put(bucketId, bucket);
                }
                bucket.getImageList().add(item);
                // Refreshed on each add, so the count matches the list size.
                bucket.setCount(bucket.getImageList().size());
            }
        } catch (Exception e) {
            // No permission or no gallery: the result is simply empty.
            Log.e(LOG_TAG, "读取本地图库失败", e);
        } finally {
            if (cursor != null) {
                // Closing in finally frees the cursor on the error path too.
                cursor.close();
            }
        }
        // Returns a new list of the buckets; it is empty when the query gave nothing or failed
        // before the first kept photo.
        return new ArrayList<PhotoBucket>(buckets.values());
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL null both give null.
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    @Override
    protected void onPostExecute(ArrayList<PhotoBucket> photoBuckets) {
        // Without a listener the result is dropped.
        if (mListener != null) {
            mListener.onLoadPhotoResult(photoBuckets);
        }
    }

    public interface OnLoadPhotoListener {
        void onLoadPhotoResult(ArrayList<PhotoBucket> photoBuckets);
    }
}
