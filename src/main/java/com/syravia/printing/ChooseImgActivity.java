/*
 * Shows the device's photos in a three-column grid so the user can pick several and hand them back
 * to the caller as the activity result. Once storage permission is granted, LoadLocalPhotoTask
 * loads the photo buckets. The callback keeps them in allBuckets, builds the bucket menu list with
 * a synthetic "all" entry, and fills the grid. Picking a bucket from the drop-down popup refilters
 * the same photoLists from allBuckets. Each selection change recounts the selected items in
 * photoLists to update a badge, and chooseTo returns them.
 */
package com.syravia.printing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syravia.adapter.BucketChooseAdapter;
import com.syravia.adapter.PhotoChooseAdapter;
import com.syravia.decoration.MyItemDecoration;
import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;
import com.syravia.task.LoadLocalPhotoTask;
import com.syravia.view.BadgeView;

import java.util.ArrayList;

public class ChooseImgActivity extends BaseActivity {

    public static final int PHOTO_LIMIT_WIDTH = 800;
    public static final int PHOTO_LIMIT_HEIGHT = 800;

    public static final int requestPermissionCode = 1;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;

    private RecyclerView mPhotoList;
    private RecyclerView mBucketList;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private PhotoChooseAdapter mPhotoAdapter;
    private BucketChooseAdapter bucketAdapter;

    private FrameLayout badgeContainer;
    private BadgeView badgeView;

    private TextView chooseTitle;
    private LinearLayout chooseTitleLayout;

    ArrayList<PhotoItem> photoLists = new ArrayList<>();

    private PopupWindow popupBucketWindow;
    ArrayList<PhotoBucket> bucketLists = new ArrayList<>();

    private LoadLocalPhotoTask loadPhotoTask;
    ArrayList<PhotoBucket> allBuckets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        initViews();

        // initTasks runs here only when requestPermission returns true; otherwise loading waits
        // until onRequestPermissionsResult reports a grant.
        if (requestPermission(PERMISSION_READ_EXTERNAL_STORAGE, requestPermissionCode)) {
            initTasks();
        }
    }

    private void initViews(){

        chooseTitleLayout = (LinearLayout)findViewById(R.id.photo_title_p);
        chooseTitle = (TextView)findViewById(R.id.photo_title);

        mPhotoList = (RecyclerView)findViewById(R.id.photo_list);
        gridLayoutManager = new GridLayoutManager(this, 3);
        mPhotoList.setLayoutManager(gridLayoutManager);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Splits the screen width among three columns after 4 dp of gaps, e.g. 1080 px at density
        // 3 gives (1080 - 12) / 3 = 356 px per cell.
        int w_size = (int)((w_screen - (dm.density * 4)) / 3);
        mPhotoAdapter = new PhotoChooseAdapter(this, photoLists, w_size);
        mPhotoAdapter.setItemClickListener(new PhotoChooseAdapter.OnItemClickListener() {
            @Override
            public boolean canSelectOneMore() {
                return true;
            }

            @Override
            public void setSelectState(String imgId, boolean selected) {
                // The listener ignores the id and flag and recounts everything in photoLists, so
                // the badge follows the actual selection state of the items.
                updateChooseCount();
            }
        });
        mPhotoList.setAdapter(mPhotoAdapter);

        badgeContainer = (FrameLayout)findViewById(R.id.badge_layout);
        // The badge is only configured here; updateChooseCount attaches it to badgeContainer or
        // removes it.
        badgeView = new BadgeView(this)
                .setBadgeLayoutParams(32,32)
                .setBadgeBackgroundColor(Color.argb(255,9,186,7))
                .setTextSize(16);
    }

    private void initTasks(){

        loadPhotoTask = new LoadLocalPhotoTask(ChooseImgActivity.this);
        loadPhotoTask.limitWidth = PHOTO_LIMIT_WIDTH;
        loadPhotoTask.limitHeight = PHOTO_LIMIT_HEIGHT;
        loadPhotoTask.setOnLoadPhotoListener(new LoadLocalPhotoTask.OnLoadPhotoListener() {
            @Override
            public void onLoadPhotoResult(ArrayList<PhotoBucket> list) {
                // Kept as the unfiltered source, so a later bucket pick can refilter from it
                // rather than from the already filtered photoLists.
                allBuckets = list;

                initBucketList(allBuckets);

                // A null bucket id takes the same branch as "all", so the first display shows
                // every photo with the default title.
                updateDatas(allBuckets, null);
            }
        });
        loadPhotoTask.execute(false);
    }

    /**
     * The cover of the "all" entry is the first photo of the first bucket, and none when there is
     * no photo. The synthetic "all" entry always sits at index 0, and its count is the sum of every
     * bucket.
     */
    private void initBucketList(ArrayList<PhotoBucket> buckets){
        // The list is filled in place, and the same reference is later handed to
        // BucketChooseAdapter in initBucketWindow.
        bucketLists.clear();

        PhotoBucket allBucket = new PhotoBucket();
        allBucket.setBucketId("all");
        allBucket.setBucketName("所有照片");
        int allCount = 0;
        for(PhotoBucket b : buckets)
            allCount += b.getCount();
        allBucket.setCount(allCount);
        ArrayList<PhotoItem> allTmp = new ArrayList<>();

        if(buckets.size() > 0 && buckets.get(0).getImageList().size() > 0)
            allTmp.add(buckets.get(0).getImageList().get(0));
        allBucket.setImageList(allTmp);
        bucketLists.add(allBucket);

        bucketLists.addAll(buckets);
    }

    private void updateDatas(ArrayList<PhotoBucket> buckets, String bucketId){
        // With null or "all", every bucket's images are concatenated. Otherwise only the bucket
        // with the matching id contributes, and its name becomes the title. An id that matches no
        // bucket leaves the grid empty under the default title.
        photoLists.clear();

        String title = "手机照片";
        for(PhotoBucket b : buckets){
            if(bucketId == null || bucketId.equals("all")){
                photoLists.addAll(b.getImageList());
            }
            else if(bucketId.equals(b.getBucketId())){
                photoLists.addAll(b.getImageList());
                title = b.getBucketName();
            }
        }

        // photoLists is the same list given to the adapter at construction, so after this in-place
        // change the adapter must be told to redraw.
        mPhotoAdapter.notifyDataSetChanged();
        chooseTitle.setText(title);

        // The count is taken only over the items now shown. Selected items in buckets filtered out
        // of view are not counted and are not returned by chooseTo.
        updateChooseCount();
    }

    private ArrayList<PhotoItem> getChoosePhoto(){
        ArrayList<PhotoItem> photos = new ArrayList<>();

        for(PhotoItem item : photoLists){
            if(item.isSelected())
                photos.add(item);
        }

        return photos;
    }

    private void updateChooseCount(){
        ArrayList<PhotoItem> photos = getChoosePhoto();

        if(photos.size() == 0)
            badgeView.removebindView();
        else {
            badgeView.setBadgeText(photos.size(), 99, "99+");
            badgeView.setBindView(badgeContainer);
        }
    }

    public void chooseTo(View view){
        ArrayList<PhotoItem> photos = getChoosePhoto();
        if(photos.size() == 0){
            showAlertMsg("请先选择要上传的照片");
        }
        else{
            Intent intent = new Intent();
            // An ArrayList matches the Serializable overload of putExtra, so each PhotoItem must
            // be serializable when the intent is marshalled.
            intent.putExtra("photos", photos);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void chooseBucket(View view){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if(popupBucketWindow == null)
            initBucketWindow(dm.widthPixels * 2/3, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With a width of two thirds of the screen, an x offset of one sixth centres it: at 1080
        // px the popup is 720 px wide with 180 px on each side.
        popupBucketWindow.showAsDropDown(chooseTitleLayout, dm.widthPixels / 6, 5);

        // The dimming is undone only by the dismiss listener set in initBucketWindow.
        setMainAlpha(0.6f);
    }

    private void initBucketWindow(int width, int height){
        View contentView = getLayoutInflater().inflate(R.layout.popup_bucket, null, false);
        popupBucketWindow = new PopupWindow(contentView, width, height);
        // Focusable plus a non-null background lets a touch outside or the back key dismiss the
        // popup, which runs the listener that restores full alpha.
        popupBucketWindow.setFocusable(true);
        popupBucketWindow.setBackgroundDrawable(new PaintDrawable());
        popupBucketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1f);
            }
        });

        mBucketList = (RecyclerView)contentView.findViewById(R.id.bucket_list);
        linearLayoutManager = new LinearLayoutManager(this);
        mBucketList.setLayoutManager(linearLayoutManager);
        bucketAdapter = new BucketChooseAdapter(this, bucketLists);
        mBucketList.setAdapter(bucketAdapter);
        mBucketList.addItemDecoration(new MyItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.my_list_divider));

        bucketAdapter.setOnItemClickListener(new BucketChooseAdapter.OnItemClickListener() {
            @Override
            public void onSelectBucket(String bucketId) {
                // Always filters from allBuckets, not from bucketLists, so the synthetic "all"
                // entry is resolved by updateDatas' id check rather than by a bucket of its own.
                updateDatas(allBuckets, bucketId);

                // The isShowing check avoids dismissing a popup that is already closed.
                if(popupBucketWindow != null && popupBucketWindow.isShowing())
                    popupBucketWindow.dismiss();
            }
        });
    }

    public void backTo(View view){
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == requestPermissionCode){
            // an interrupted permission request delivers an empty result array
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(ChooseImgActivity.this, "已获得授权！", Toast.LENGTH_SHORT).show();
                initTasks();
            }
            else {
                Toast.makeText(ChooseImgActivity.this, "未获得授权！", Toast.LENGTH_SHORT).show();
                // Without the permission nothing can be loaded, so the screen closes with no
                // result set.
                finish();
            }
        }
    }

}
