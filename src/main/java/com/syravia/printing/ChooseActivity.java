/*
 * Lets the user browse local photos grouped into buckets, pick some, and upload them one at a time
 * into the album passed in the launching intent. Once storage permission is granted,
 * LoadLocalPhotoTask returns the buckets, which fill both the bucket popup list and the photo
 * grid. Selecting photos only updates a badge, and chooseTo copies newly selected items into the
 * mDataList queue and opens the full-screen upload popup. Uploads run as a chain: uploadNext
 * starts one item, and the YunUpload success or failure callback decides whether to retry it or
 * call uploadNext again. Per-item upload state drives the chain: 0 is picked next, 2 is in
 * progress, 1 is done and -1 has failed.
 */
package com.syravia.printing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syravia.adapter.BucketChooseAdapter;
import com.syravia.adapter.PhotoChooseAdapter;
import com.syravia.adapter.PhotoUploadAdapter;
import com.syravia.decoration.MyItemDecoration;
import com.syravia.entity.IkeAlbum;
import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;
import com.syravia.task.LoadLocalPhotoTask;
import com.syravia.utils.YunUpload;
import com.syravia.view.BadgeView;

import java.util.ArrayList;

public class ChooseActivity extends BaseActivity {

    /**
     * The permission name is passed to requestPermission together with requestPermissionCode, and
     * the same code is matched again in onRequestPermissionsResult.
     */
    public final static String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    public static final int requestPermissionCode = 1;

    /**
     * Read from the "albumData" intent extra; its name titles the upload popup and its id is
     * handed to the uploader.
     */
    private IkeAlbum ikeAlbum;


    private ConstraintLayout mainLayout;

    private LinearLayout chooseTitleLayout;
    private TextView chooseTitle;

    private RecyclerView mPhotoList;
    private PhotoChooseAdapter mPhotoAdapter;

    private GridLayoutManager gridLayoutManager;

    private FrameLayout badgeContainer;
    private BadgeView badgeView;

    /**
     * Backing list of mPhotoAdapter; updateDatas clears and refills it in place so the adapter
     * keeps the same list object.
     */
    ArrayList<PhotoItem> photoLists = new ArrayList<>();

    /**
     * Backing list of the bucket popup: a synthetic "all" entry at index 0, then the loaded
     * buckets.
     */
    ArrayList<PhotoBucket> bucketLists = new ArrayList<>();

    /**
     * Raw task result without the "all" entry; every bucket filter is applied to this list.
     */
    ArrayList<PhotoBucket> allBuckets;

    private LoadLocalPhotoTask loadPhotoTask;

    private PopupWindow popupBucketWindow;
    private PopupWindow popupUploadWindow;

    private RecyclerView mBucketList;
    private LinearLayoutManager linearLayoutManager;
    private BucketChooseAdapter bucketAdapter;


    private TextView uploadTitle;
    private ProgressBar uploadProgressBar;
    private TextView finishTipText;
    private TextView waitCountText;

    private RecyclerView uploadPhotoView;

    private PhotoUploadAdapter adapter;

    /**
     * Upload queue shared with PhotoUploadAdapter; items are only appended, never removed, so it
     * also lists finished and failed uploads.
     */
    private ArrayList<PhotoItem> mDataList = new ArrayList<>();

    /**
     * Counts successes over the activity's lifetime and drives both the remaining count and the
     * percentage.
     */
    private int uploadSuccessImageCount = 0;

    /**
     * Consecutive failures of the current item; reset on success and when the item is given up.
     */
    private int uploadErrCount = 0;
    private final int allowErrCount = 3;

    private YunUpload yunUpload;

    private PhotoItem currentUploadItem;

    /**
     * True while an upload chain is active; it stops chooseTo from starting a second chain and
     * makes back() warn instead of finishing.
     */
    private boolean isUploading = false;
    /**
     * Set once failed items have been put back in the queue; cleared when a chain ends so a later
     * chain gets its own retry pass.
     */
    private boolean isErrRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        ikeAlbum = (IkeAlbum) getIntent().getExtras().getSerializable("albumData");
        initViews();

        // Loading starts here only when requestPermission returns true; otherwise
        // onRequestPermissionsResult starts it after the user grants access.
        if (requestPermission(PERMISSION_READ_EXTERNAL_STORAGE,requestPermissionCode)) {
            initTasks();
        }
    }

    private void initViews() {
        mainLayout = findViewById(R.id.choose_main_layout);

        chooseTitleLayout = findViewById(R.id.photo_title_p);
        chooseTitle = findViewById(R.id.photo_title);

        mPhotoList = findViewById(R.id.photo_list);
        gridLayoutManager = new GridLayoutManager(this , 3);
        mPhotoList.setLayoutManager(gridLayoutManager);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Tile width is the screen width minus 4 dp, split over 3 columns; for example 1080 px at
        // density 3 gives (1080 - 12) / 3 = 356 px.
        int w_size = (int) ((w_screen - dm.density * 4) / 3);

        mPhotoAdapter = new PhotoChooseAdapter(this , photoLists , w_size);
        mPhotoAdapter.setItemClickListener(new PhotoChooseAdapter.OnItemClickListener() {
            @Override
            public void setSelectState(String imgId,boolean select) {
                updateChooseCount();
            }

            @Override
            public boolean canSelectOneMore() {
                // Always true, so this screen places no limit on how many photos can be selected.
                return true;
            }
        });
        mPhotoList.setAdapter(mPhotoAdapter);

        badgeContainer = findViewById(R.id.badge_layout);

        // The badge is attached to badgeContainer only while the selection is non-empty; see
        // updateChooseCount.
        badgeView = new BadgeView(this).setBadgeLayoutParams(32, 32)
                .setBadgeBackgroundColor(Color.argb(255, 9, 186, 7))
                .setTextSize(16);
    }

    private void initTasks() {
        loadPhotoTask = new LoadLocalPhotoTask(this);
        loadPhotoTask.setOnLoadPhotoListener(new LoadLocalPhotoTask.OnLoadPhotoListener() {

            @Override
            public void onLoadPhotoResult(ArrayList<PhotoBucket> photoBuckets) {
                allBuckets = photoBuckets;
                initBucketList(allBuckets);
                updateDatas(allBuckets,null);
            }

        });
        // The result arrives through the listener, which first builds the bucket list and then
        // shows every photo.
        loadPhotoTask.execute(false);
    }

    private void initBucketList(ArrayList<PhotoBucket> buckets) {
        bucketLists.clear();
        // The id "all" is treated by updateDatas the same way as a null id, so picking this entry
        // shows all photos.
        PhotoBucket allBucket = new PhotoBucket();
        allBucket.setBucketId("all");
        allBucket.setBucketName("所有照片");
        // 数量
        int count = 0;
        for(PhotoBucket bucket:buckets) {
            count += bucket.getCount();
        }
        allBucket.setCount(count);
        // 封面
        ArrayList<PhotoItem> tmpList = new ArrayList<>();
        // The cover is the first image of the first bucket; with no buckets, or an empty first
        // bucket, the cover list stays empty.
        if(buckets.size() > 0 && buckets.get(0).getImageList().size() > 0) {
            tmpList.add(buckets.get(0).getImageList().get(0));
        }
        allBucket.setImageList(tmpList);
        // 设置 all
        bucketLists.add(allBucket);
        // 设置其他
        bucketLists.addAll(buckets);
    }

    /**
     * A null or "all" id merges every bucket in order under the default title; any other id shows
     * only the matching bucket and uses its name, and an id matching none leaves the grid empty.
     */
    private void updateDatas(ArrayList<PhotoBucket> buckets,String bucketId) {
        photoLists.clear();
        String name = "手机照片";
        for(PhotoBucket bucket:buckets) {
            if(bucketId == null || bucketId.equals("all")) {
                photoLists.addAll(bucket.getImageList());
            }else {
                if(bucketId.equals(bucket.getBucketId())) {
                    photoLists.addAll(bucket.getImageList());
                    name = bucket.getBucketName();
                }
            }
        }
        mPhotoAdapter.notifyDataSetChanged();
        chooseTitle.setText(name);
        // The badge is recounted because only the photos now shown take part in the count.
        updateChooseCount();
    }

    /**
     * Collects items whose isSelected flag is set, scanning only photoLists, so selections in
     * buckets that are not shown are not returned.
     */
    private ArrayList<PhotoItem> getChoosePhoto() {
        ArrayList<PhotoItem> photos = new ArrayList<>();
        for(PhotoItem item:photoLists) {
            if(item.isSelected()) {
                photos.add(item);
            }
        }
        return photos;
    }

    public void chooseTo(View v) {
        ArrayList<PhotoItem> photos = getChoosePhoto();
        // An empty selection is rejected only before the popup first exists; afterwards the button
        // just reopens the popup.
        if(photos.size() == 0 && popupUploadWindow == null) {
            showAlertMsg("请先选择要上传的照片");
            return ;
        }

        if(popupUploadWindow == null) {
            initUploadWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        popupUploadWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);

        // 获取还未在上传里面的 photos
        ArrayList<PhotoItem> newPhotos = new ArrayList<>();
        for(PhotoItem item:photos) {
            // Items already queued are skipped, so choosing again adds only new photos.
            if(!checkHasInUploadList(item)) {
                newPhotos.add(item);
            }
        }
        if(newPhotos.size() > 0) {
            // 上传
            mDataList.addAll(newPhotos);
            adapter.notifyDataSetChanged();
            // The uploader is created lazily, the first time a non-empty batch is queued.
            if(yunUpload == null) {
                initUpload();
            }
            updateWaitUploadCount();
            // While a chain runs, new items are picked up by the success or failure callbacks, so
            // a second chain is started only when idle.
            if(!isUploading) {
                uploadNext();
            }
        }
    }

    private boolean checkHasInUploadList(PhotoItem item) {
        boolean result = false;
        for(PhotoItem pItem:mDataList) {
            if(pItem.getImageId() == item.getImageId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void initUploadWindow(int width,int height) {
        View uploadView = getLayoutInflater().inflate(R.layout.popup_upload,null,false);
        popupUploadWindow = new PopupWindow(uploadView,width,height);
        popupUploadWindow.setAnimationStyle(R.style.anim_right_to_left);
        initUploadViews(uploadView);
    }

    private void initUploadViews(View view) {
        uploadTitle = view.findViewById(R.id.upload_photo_title);
        uploadTitle.setText(ikeAlbum.getAlbumName());

        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        finishTipText = view.findViewById(R.id.finishTipText);
        waitCountText = view.findViewById(R.id.waitCountText);

        uploadPhotoView = view.findViewById(R.id.upload_photo_list);
        GridLayoutManager manager = new GridLayoutManager(this,3);
        uploadPhotoView.setLayoutManager(manager);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int w_size = (int) ((w_screen - dm.density * 4) / 3);

        adapter = new PhotoUploadAdapter(this,mDataList,w_size);
        uploadPhotoView.setAdapter(adapter);
    }

    public void chooseBucket(View v) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if(popupBucketWindow == null) {
            // The popup is two thirds of the screen wide and shifted right by one sixth, which
            // centres it; at 1080 px that is 720 px wide at x offset 180.
            initBucketWindow(dm.widthPixels * 2/3, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupBucketWindow.showAsDropDown(chooseTitleLayout,dm.widthPixels /6,5);
        // The main layout is dimmed while the popup is open, and the dismiss listener restores
        // alpha 1.0.
        setMainAlpha(0.6f);
    }

    private void initBucketWindow(int width,int height) {
        View bucketView = getLayoutInflater().inflate(R.layout.popup_bucket,null,false);
        popupBucketWindow = new PopupWindow(bucketView,width,height);
        // Being focusable with a background drawable lets a touch outside close the popup, which
        // also fires the dismiss listener.
        popupBucketWindow.setFocusable(true);
        popupBucketWindow.setBackgroundDrawable(new PaintDrawable());
        popupBucketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1.0f);
            }
        });

        mBucketList = bucketView.findViewById(R.id.bucket_list);
        linearLayoutManager = new LinearLayoutManager(this);
        mBucketList.setLayoutManager(linearLayoutManager);

        bucketAdapter = new BucketChooseAdapter(this,bucketLists);
        mBucketList.setAdapter(bucketAdapter);

        mBucketList.addItemDecoration(new MyItemDecoration(this , LinearLayoutManager.VERTICAL , R.drawable.my_list_divider));

        bucketAdapter.setOnItemClickListener(new BucketChooseAdapter.OnItemClickListener() {
            @Override
            public void onSelectBucket(String bucketId) {
                // Filtering works on allBuckets, so the synthetic "all" entry is never scanned as
                // a bucket.
                updateDatas(allBuckets,bucketId);
                if(popupBucketWindow != null && popupBucketWindow.isShowing()) {
                    popupBucketWindow.dismiss();
                }
            }
        });
    }

    public void backTo(View v) {
        back();
    }

    private void back() {
        // While uploading, the first back press only brings the upload popup back; if it is
        // already visible, the user must confirm before the activity finishes.
        if(isUploading) {
            if(!popupUploadWindow.isShowing()) {
                popupUploadWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
            }else {
                showConfirmMsg("正在上传中，离开当前页面将中断上传，是否继续离开？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭
                        finish();
                    }
                });
            }
        }else {
            finish();
        }
    }


    /**
     * 返回到选择窗口
     * @param v
     */
    public void addMore(View v) {
        // Only hides the popup; the queue and any running chain keep going, and chooseTo can add
        // more items.
        if(popupUploadWindow!=null) {
            popupUploadWindow.dismiss();
        }
    }

    /**
     * 上传初始化
     */
    private void initUpload() {
        yunUpload = new YunUpload(this);
        yunUpload.setUploadListener(new YunUpload.UploadListener() {
            @Override
            public void onUploadSuccess(String path, String w, String h) {
                // On success the counter grows, the failure streak resets, the item is marked 1,
                // the counts refresh, and the chain moves on.
                uploadSuccessImageCount++;
                uploadErrCount = 0;
                // 刷新
                currentUploadItem.setUploadState(1);
                adapter.notifyDataSetChanged();
                // 更新待上传数量
                updateWaitUploadCount();
                // 上传下一个
                uploadNext();
            }

            @Override
            public void onUploadFail(String msg) {
                // The counter is reset here and after each success. Below allowErrCount
                // the same item is sent again. On reaching it (3), the item is marked -1 and the
                // queue moves on.
                uploadErrCount++;
                if(uploadErrCount >= allowErrCount) {
                    uploadErrCount=0;
                    currentUploadItem.setUploadState(-1);
                    uploadNext();
                }else {
                    // Sends the same file again, because the uploader still holds the current
                    // item's path.
                    reUpload();
                }
            }

            // Byte progress is ignored; the bar advances only per finished image in
            // updateProgress.
            @Override
            public void onUploadProgress(int progress) {

            }
        });

        yunUpload.setAlbumId(ikeAlbum.getAlbumId());
    }

    private void uploadNext() {
        // May turn failed items back to state 0 on the chain's single retry pass.
        currentUploadItem = getNextForUpload();
        if(currentUploadItem!=null) {
            // 上传
            isUploading = true;
            // State 2 makes getNextForUpload skip this item while it is being sent.
            currentUploadItem.setUploadState(2);
            yunUpload.setUploadFilePath(currentUploadItem.getImagePath());
            yunUpload.runUpload();
        }else {
            // 上传完
            isUploading = false;
            isErrRetried = false;
            Dialog dialog = showAlertMsg("上传完毕！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming leaves the activity only if the upload popup is still visible;
                    // otherwise the user stays on the chooser, and the dialog cannot be cancelled,
                    // so the button must be used.
                    if(popupUploadWindow.isShowing()) {
                        finish();
                    }
                }
            });
            dialog.setCancelable(false);
        }
    }

    private void reUpload() {
        // 上传
        yunUpload.runUpload();
    }

    /**
     * Returns the first item in state 0, skipping items in states 1 and 2. Items in state -1 met
     * before it stay -1. If no state-0 item exists, every failed item is reset to 0 and the first
     * of them is returned, so failures get one more pass in each chain. Example: states [1,-1,0,-1]
     * return the third item.
     */
    private PhotoItem getNextForUpload() {
        PhotoItem photoItem = null;
        ArrayList<PhotoItem> photoErrList = new ArrayList<>();
        for(PhotoItem item:mDataList) {
            if(item.getUploadState() == -1) {
                photoErrList.add(item);
            }else if(item.getUploadState() == 0){
                photoItem = item;
                break;
            }
        }
        if(photoItem == null && photoErrList.size()>0 && !isErrRetried) {
            isErrRetried = true;
            photoItem = photoErrList.get(0);
            // 重置
            for(PhotoItem errItem:photoErrList) {
                errItem.setUploadState(0);
            }
        }
        return photoItem;
    }

    private void updateProgress() {
        // Successes times 100 over the queue size, truncated; for example 2 of 3 gives 66, and
        // failed items keep it below 100.
        int percent = (int)((uploadSuccessImageCount*100.0)/mDataList.size());
        uploadProgressBar.setProgress(percent);
        finishTipText.setText("已完成 "+percent+"%");
    }

    private void updateWaitUploadCount() {
        // Only successes are subtracted, so failed and in-progress items still count as remaining.
        int n = mDataList.size() - uploadSuccessImageCount;
        waitCountText.setText("剩 "+n+" 张");
        updateProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same back() as the on-screen button.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            back();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == requestPermissionCode) {
            // Only one permission is requested, so the first result decides; after a denial
            // nothing is loaded and the grid stays empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"已获得授权！",Toast.LENGTH_SHORT).show();
                initTasks();
            }else {
                Toast.makeText(this,"未获得授权！",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateChooseCount() {
        ArrayList<PhotoItem> photos = getChoosePhoto();
        if(photos.size() == 0) {
            // With nothing selected the badge is detached from its container instead of showing
            // zero.
            badgeView.removebindView();
        }else {
            badgeView.setBadgeText(photos.size(),99,"99+");
            badgeView.setBindView(badgeContainer);
        }
    }
}
