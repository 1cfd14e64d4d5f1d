/*
 * Lets the user pick local photos for a print project, upload them one at a time and hand the
 * project back for editing. onCreate reads the project id, category id and required count from the
 * intent. A full-screen popup lists photos loaded by LoadLocalPhotoTask, grouped by bucket, and
 * confirming it appends new picks to dataList and starts an upload chain through YunUpload. Each
 * success or final failure calls uploadNext, so one file is in flight at a time, and the per-item
 * upload states in dataList are the shared record that the chain, the counters and the submit step
 * all read. Once the edit button has been pressed and a chain ends with no failed item, the
 * uploaded paths are posted to the server, an auto-fill request follows, and the activity finishes
 * with an edit URL as its result.
 */
package com.syravia.printing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syravia.adapter.BucketChooseAdapter;
import com.syravia.adapter.IkeImageAdapter;
import com.syravia.adapter.PhotoChooseAdapter;
import com.syravia.decoration.MyItemDecoration;
import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;
import com.syravia.sort.SortHelper;
import com.syravia.task.LoadLocalPhotoTask;
import com.syravia.utils.YunUpload;
import com.syravia.view.BadgeView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the upload grid plus the chooser and bucket popups, which are built lazily, so views
 * inside those popups stay null until choosePhotos first runs.
 */
public class UploadActivity extends BaseActivity implements View.OnClickListener{
    private final String LOG_TAG = UploadActivity.class.getName();
    /**
     * Minimum width and height in pixels: toEdit rejects any chosen photo smaller than either, and
     * both are copied into the load task's limitWidth and limitHeight.
     */
    public static final int PHOTO_LIMIT_WIDTH = 800;
    public static final int PHOTO_LIMIT_HEIGHT = 800;
    /**
     * Created once by initUpload and reused for every file; its single listener drives the upload
     * chain.
     */
    private YunUpload yunUpload;
    private ConstraintLayout mainLayout;
    private LinearLayout toEditBtn;
    private TextView toEditTv;
    private TextView uploadTopTv;
    private TextView addPhotoTv;
    private FrameLayout uploadTopBg;
    private RecyclerView mUploadView;
    private IkeImageAdapter imageAdapter;
    private GridLayoutManager uploadLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private PopupWindow popupChooseWindow;
    private PopupWindow popupBucketWindow;

    private LinearLayout chooseTitleLayout;
    private TextView chooseTitle;
    private RecyclerView mPhotoList;
    private RecyclerView mBucketList;
    private FrameLayout badgeContainer;
    private BadgeView badgeView;
    private LoadLocalPhotoTask loadPhotoTask;
    private BucketChooseAdapter bucketAdapter;
    private PhotoChooseAdapter mPhotoAdapter;

    private SortHelper sortHelper;

    /**
     * Target photo count from the intent, shown in the header and compared with dataList.size() in
     * toEdit; choosing more is not blocked.
     */
    private int photoNeed;

    private String projectId;
    private String categoryId; // 作品分类，10002-相册；10004-挂历

    /**
     * True while an upload chain runs; startUpload starts a new chain only when it is false, and
     * uploadFinished clears it.
     */
    private boolean isPhotoUploading = false;
    private boolean isClickUpload = false; // 标记用户是否点击了上传按钮。只有点击上传后才显示上传状态

    /**
     * Item the chain is currently sending; the YunUpload callbacks update this one, so uploadNext
     * must set it before runUpload.
     */
    private PhotoItem currentUploadItem;

    /**
     * Photos in the upload grid, in display order; their upload states and url paths are the
     * chain's shared state, and this order becomes the order of upload_images in submitImages.
     */
    private ArrayList<PhotoItem> dataList = new ArrayList<>();
    /**
     * Rebuilt by updateDatas for the current bucket; its selected flags are what chooseTo
     * collects.
     */
    ArrayList<PhotoItem> photoLists = new ArrayList<>(); //本地图库

    /**
     * Null until the load task reports back, which choosePhotos uses to tell whether loading must
     * be started again.
     */
    ArrayList<PhotoBucket> allBuckets;
    /**
     * allBuckets with a synthetic "all" entry in front, backing the bucket popup.
     */
    ArrayList<PhotoBucket> bucketLists = new ArrayList<>(); //目录图库

    /**
     * Consecutive failures of the current file; reset on success and when it reaches
     * allowErrCount.
     */
    private int uploadErrCount = 0;
    /**
     * Set once a chain has put its failed items back to pending, so each chain retries them for at
     * most one round; uploadFinished clears it.
     */
    private boolean isErrRetried = false;
    private final int allowErrCount = 3; // 允许失败三次

    /**
     * photo_need arrives as a string and is parsed here; project_id and category_id are kept for
     * the server requests and the edit URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        projectId = getIntent().getStringExtra("project_id");
        categoryId = getIntent().getStringExtra("category_id");
        photoNeed = Integer.parseInt(getIntent().getStringExtra("photo_need"));
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews(){
        // Wires the upload grid: three columns of square cells, click callbacks that act on
        // dataList, and an ItemTouchHelper driven by sortHelper.
        mainLayout = (ConstraintLayout) findViewById(R.id.upload_main_layout);
        addPhotoTv = (TextView) findViewById(R.id.upload_add_photo);
        addPhotoTv.setOnClickListener(this);
        uploadTopBg = (FrameLayout) findViewById(R.id.upload_top_bg);
        uploadTopTv = (TextView) findViewById(R.id.upload_top_tv);
        uploadTopTv.setText("共需"+ photoNeed +"张，长按可调整顺序");
        // 去编辑按钮 初始化
        toEditBtn = (LinearLayout) findViewById(R.id.to_edit_btn);
        toEditBtn.setOnClickListener(this);
        toEditTv = (TextView) findViewById(R.id.to_edit_tv);
        // 照片列表初始化
        mUploadView = (RecyclerView) findViewById(R.id.upload_view);
        uploadLayoutManager = new GridLayoutManager(this,3);
        mUploadView.setLayoutManager(uploadLayoutManager);

        // 计算宽度 便于获得正方形的宫格
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Cell side is the screen width minus 4dp of gaps, split in three: on a 1080-pixel screen
        // with density 3 this is (1080 - 12) / 3 = 356.
        int w_size = (int) (w_screen - 4*dm.density) / 3;

        imageAdapter = new IkeImageAdapter(this,dataList,w_size);
        imageAdapter.setOnItemClickListener(new IkeImageAdapter.OnItemClickListener() {
            @Override
            public void onAddMore() {
                // Adding more is ignored while the adapter is in uploading mode, which
                // prepareUpload turns on.
                if(!imageAdapter.getIsUploading()) {
                    choosePhotos();
                }
            }

            @Override
            public void onDeleteItem(int position) {
                // Removes the item from the shared list and refreshes only that cell and the
                // header count; chooser selection flags catch up the next time choosePhotos runs.
                dataList.remove(position);
                imageAdapter.notifyItemRemoved(position);
                updateSelectCount();
            }
        });
        mUploadView.setAdapter(imageAdapter);

        // 图片拖动排序
        sortHelper = new SortHelper();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(sortHelper);
        itemTouchHelper.attachToRecyclerView(mUploadView);
    }

    /**
     * The first call builds the popup, which also asks for storage access and starts loading.
     * Later calls mark each chooser photo selected exactly when its image id is already in
     * dataList, so checks and badge match the grid; if loading never finished, for example because
     * access was refused, permission is asked for again. The popup is shown in every case.
     */
    private void choosePhotos(){
        if(popupChooseWindow==null) {
            initChooseWindow(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        }else {
            if(allBuckets!=null){
                for(PhotoItem photo:photoLists){
                    photo.setSelected(checkHasInUploadList(photo));
                }
                mPhotoAdapter.notifyDataSetChanged();
                updateChooseCount();
            }else {
                if(requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,1)){
                    initTasks();
                }
            }
        }
        popupChooseWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY,0,0);
    }

    private void initChooseWindow(int width,int height){
        View uploadView = getLayoutInflater().inflate(R.layout.activity_choose, null, false);
        // mPhotoAdapter shares photoLists, so updateDatas only has to refill that list and notify.
        popupChooseWindow = new PopupWindow(uploadView,width, height);
        popupChooseWindow.setAnimationStyle(R.style.anim_right_to_left);
        chooseTitleLayout = (LinearLayout)uploadView.findViewById(R.id.photo_title_p);
        chooseTitle = (TextView) uploadView.findViewById(R.id.photo_title);

        mPhotoList = (RecyclerView)uploadView.findViewById(R.id.photo_list);
        gridLayoutManager = new GridLayoutManager(this,3);
        mPhotoList.setLayoutManager(gridLayoutManager);

        // 计算宽度 便于获得正方形的宫格
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Same cell width as the upload grid, though here the division happens before the cast;
        // with 1080 pixels and density 3 both give 356.
        int w_size = (int) ((w_screen - 4*dm.density)/3);

        mPhotoAdapter = new PhotoChooseAdapter(this,photoLists,w_size);
        mPhotoAdapter.setItemClickListener(new PhotoChooseAdapter.OnItemClickListener() {
            @Override
            public boolean canSelectOneMore() {
                return true;
            }

            @Override
            public void setSelectState(String imgId, boolean isSelect) {
                // The badge count is recomputed from the selected flags; the arguments are not
                // used.
                updateChooseCount();
            }
        });
        mPhotoList.setAdapter(mPhotoAdapter);

        badgeContainer = (FrameLayout) uploadView.findViewById(R.id.badge_layout);
        badgeView = new BadgeView(this).setBadgeLayoutParams(32,32).
                setBadgeBackgroundColor(Color.argb(255,9,186,7))
                .setTextSize(16);

        // When requestPermission returns true loading starts now; otherwise
        // onRequestPermissionsResult starts it after access is granted.
        if(requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,1)){
            initTasks();
        }
    }

    private void initTasks() {
        // The load result feeds both the bucket list and the chooser grid, which starts on the
        // all-photos view.
        loadPhotoTask = new LoadLocalPhotoTask(this);
        loadPhotoTask.limitWidth = PHOTO_LIMIT_WIDTH;
        loadPhotoTask.limitHeight = PHOTO_LIMIT_HEIGHT;
        loadPhotoTask.setOnLoadPhotoListener(new LoadLocalPhotoTask.OnLoadPhotoListener() {
            @Override
            public void onLoadPhotoResult(ArrayList<PhotoBucket> photoBuckets) {
                allBuckets = photoBuckets;
                initBucketList(allBuckets);
                updateDatas(allBuckets,null);
            }
        });
        loadPhotoTask.execute(false);
    }

    private void initBucketList(ArrayList<PhotoBucket> buckets){
        // Rebuilds bucketLists as a synthetic "all" entry followed by the real buckets. Its count
        // is the sum of theirs, so buckets of 5 and 7 photos give 12.
        bucketLists.clear();
        PhotoBucket allBucket = new PhotoBucket();
        allBucket.setBucketId("all");
        allBucket.setBucketName("所有照片");
        int count = 0;
        for (PhotoBucket bucket:buckets){
            count += bucket.getCount();
        }
        allBucket.setCount(count);
        ArrayList<PhotoItem> tmpList = new ArrayList<>();
        // The first image of the first bucket, if any, is the cover of the synthetic "all" entry.
        if(buckets.size()>0&&buckets.get(0).getImageList().size()>0){
            tmpList.add(buckets.get(0).getImageList().get(0));
        }
        allBucket.setImageList(tmpList);
        bucketLists.add(allBucket);

        bucketLists.addAll(buckets);
    }

    private void updateDatas(ArrayList<PhotoBucket> buckets, String bucketId){
        // A null or "all" id concatenates every bucket under the default title; otherwise only the
        // bucket with a matching id is used and its name becomes the title. An id that matches
        // nothing leaves the grid empty. The badge is refreshed because the selected set may have
        // changed.
        photoLists.clear();
        String name = "手机照片";
        for (PhotoBucket bucket:buckets){
            if(bucketId==null||bucketId.equals("all")){
                // all
                photoLists.addAll(bucket.getImageList());
            }else {
                if(bucketId.equals(bucket.getBucketId())){
                    photoLists.addAll(bucket.getImageList());
                    name = bucket.getBucketName();
                }
            }
        }
        mPhotoAdapter.notifyDataSetChanged();
        chooseTitle.setText(name);
        updateChooseCount();
    }

    public void chooseBucket(View view){
        // 显示分组条目
        if(bucketLists.size()>0){
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if(popupBucketWindow==null) {
                initBucketWindow(dm.widthPixels*2/3, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            popupBucketWindow.showAsDropDown(chooseTitleLayout,dm.widthPixels/6,5);
            setMainAlpha(0.6f);
        }
    }

    private void initBucketWindow(int width,int height){
        View bucketView = getLayoutInflater().inflate(R.layout.popup_bucket, null, false);
        popupBucketWindow = new PopupWindow(bucketView,width, height);
        // Focusable with a background set so the popup can take key events and be dismissed; every
        // dismissal restores full opacity of the main layout.
        popupBucketWindow.setFocusable(true);
        popupBucketWindow.setBackgroundDrawable(new PaintDrawable());
        // 监听退出窗口动作
        popupBucketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1.0f);
            }
        });

        mBucketList = (RecyclerView)bucketView.findViewById(R.id.bucket_list);
        linearLayoutManager = new LinearLayoutManager(this);
        mBucketList.setLayoutManager(linearLayoutManager);
        bucketAdapter = new BucketChooseAdapter(this,bucketLists);
        mBucketList.setAdapter(bucketAdapter);
        mBucketList.addItemDecoration(new MyItemDecoration(this,LinearLayoutManager.VERTICAL,R.drawable.my_list_divider));

        bucketAdapter.setOnItemClickListener(new BucketChooseAdapter.OnItemClickListener() {

            @Override
            public void onSelectBucket(String bucketId) {
                // Switches the chooser to the chosen bucket, then closes the popup.
                updateDatas(allBuckets, bucketId);
                if (popupBucketWindow != null && popupBucketWindow.isShowing()) {
                    popupBucketWindow.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ignored after the edit button has been pressed, until forError clears isClickUpload.
        if (v.getId() == R.id.to_edit_btn) {
            // 上传照片并去编辑
            if (!isClickUpload) {
                toEdit();
            }
        }else if(v.getId()==R.id.upload_add_photo) {
            choosePhotos();
        }
    }

    public void backTo(View view){
        // Closes the chooser without applying the selection; the back key reuses this.
        if(popupChooseWindow!=null) {
            popupChooseWindow.dismiss();
        }
    }

    public void chooseTo(View view){
        // Selected photos whose image id is not yet in dataList are appended in chooser order and
        // duplicates are skipped. Deselecting a photo here does not remove it from the grid.
        // Uploading starts right away, before the edit button is pressed, so files are sent while
        // the user arranges them.
        ArrayList<PhotoItem> photos = getChoosePhoto();
        ArrayList<PhotoItem> newPhotos = new ArrayList<>();
        for(PhotoItem item : photos){
            if(!checkHasInUploadList(item)){
                newPhotos.add(item);
            }
        }
        if(newPhotos.size()>0) {
            dataList.addAll(newPhotos);
            imageAdapter.notifyDataSetChanged();
        }
        updateSelectCount();
        if(popupChooseWindow!=null) {
            popupChooseWindow.dismiss();
        }
        // A chain already running is not restarted; it still reaches the new items because
        // uploadNext re-scans dataList for each file.
        startUpload();
    }

    private ArrayList<PhotoItem> getChoosePhoto(){
        ArrayList<PhotoItem> photos = new ArrayList<>();
        for(PhotoItem item : photoLists){
            if(item.isSelected()){
                photos.add(item);
            }
        }
        return photos;
    }

    private void updateChooseCount(){
        // Shows the number of selected chooser photos on the badge, or unbinds the badge when none
        // are selected.
        ArrayList<PhotoItem> photos = getChoosePhoto();
        if(photos.size()==0) {
            badgeView.removebindView();
        }else {
            badgeView.setBadgeText(photos.size(), 99, "99+");
            badgeView.setBindView(badgeContainer);
        }
    }

    private boolean checkHasInUploadList(PhotoItem item){
        boolean result = false;
        // Matching is by image id rather than object identity, so a freshly loaded PhotoItem for a
        // photo already in the grid still counts as present.
        for(PhotoItem pItem:dataList){
            if(pItem.getImageId().equals(item.getImageId())){
                result = true;
                break;
            }
        }
        return result;
    }

    private void updateSelectCount(){
        int count = dataList.size();
        uploadTopTv.setText("共需"+photoNeed +"张，已选" +count+"张，长按可调整顺序");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  判断是否按下的是不是返回键
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(popupChooseWindow!=null&&popupChooseWindow.isShowing()) {
                backTo(null);
            }else {
                showConfirmMsg("上传照片还没有完成，确定要离开？（作品已保存在“我的作品”中）", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToMain("https://m.printshop.example");
                    }
                });
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the request code of both storage requests; a grant starts loading, while a
        // refusal leaves allBuckets null so choosePhotos asks again.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已获得授权！", Toast.LENGTH_SHORT).show();
                initTasks();
            } else {
                Toast.makeText(this, "未获得授权！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 进入编辑页面
     */
    public void toEdit() {
        // Any photo below 800 pixels in either dimension blocks with an alert, so 1200 by 600
        // fails on height. Too few photos only asks for confirmation; enough photos, or a
        // confirmed shortfall, go on to prepareUpload.
        boolean isPixelWarn = false;
        for (PhotoItem photoItem : dataList) {
            if (photoItem.getImageWidth() < PHOTO_LIMIT_WIDTH || photoItem.getImageHeight() < PHOTO_LIMIT_HEIGHT) {
                showAlertMsg("像素不足的照片需替换");
                isPixelWarn = true;
                break;
            }
        }
        if (!isPixelWarn) {
            // 未超出限制
            if(dataList.size()<photoNeed){
                showConfirmMsg("还需选择" + (photoNeed-dataList.size()) + "张照片，也可以忽略提示直接进入下一步，是否继续？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareUpload();
                            }
                        });
            }else {
                prepareUpload();
            }
        }
    }
    /**
    *两种情况会启动上传，一是选中照片点确定时，
     * 二是当用户点击完成按钮，弹窗提示用户照片数量不足时选择忽略
    **/
    private void startUpload(){
        // Creates the uploader on first use, starts a chain only when none is running, and
        // refreshes the counters either way.
        initUpload();
        if (!isPhotoUploading) {
            isPhotoUploading = true;
            uploadNext();
        }
        updateUploadCount();//显示进度
    }

    public void prepareUpload(){
        // Locks the grid for the final pass: clears sortHelper.sortFlag, hides the add button and
        // puts the adapter in uploading mode, which also blocks onAddMore. isClickUpload is set
        // before startUpload so the counters show text and uploadFinished submits; if a chain is
        // already running, its own end performs the submit.
        sortHelper.sortFlag = false;
        addPhotoTv.setVisibility(View.GONE);
        imageAdapter.setIsUploading(true); // 通知适配器 正在上传了
        imageAdapter.notifyDataSetChanged();
        isClickUpload = true;
        startUpload();
    }

    private void initUpload(){
        // Returns early after the first call, so one listener is installed and shared by every
        // chain.
        if(yunUpload!=null) return;
        yunUpload = new YunUpload(this);
        yunUpload.setUploadListener(new YunUpload.UploadListener(){

            @Override
            public void onUploadSuccess(String filePath, String imgWidth, String imgHeight) {
                currentUploadItem.setUrlPath(filePath); // 图片上传成功后 存储后台返回的路径字符串
                currentUploadItem.setUploadState(1); // 图片上传完毕
                uploadErrCount = 0;
                imageAdapter.notifyDataSetChanged(); // 更新显示上传完毕的icon
                // Counters refresh before moving on so the header and progress bar show this file
                // as done.
                updateUploadCount();
                uploadNext(); // 开始下一张
            }

            @Override
            public void onUploadProgress(int progress) {
            }

            @Override
            public void onUploadFail(String message) {
                // The counter is reset when it reaches the limit and after each success.
                uploadErrCount++;
                // Below the limit the same file is sent again. At the limit the item is marked
                // failed and the chain moves on; getNextForUpload will bring it back once, when no
                // pending items remain.
                if(uploadErrCount>=allowErrCount){
                    uploadErrCount = 0;
                    currentUploadItem.setUploadState(-1); // 图片上传失败
                    uploadNext(); // 开启下一张
                }else {
                    reUpload(); // 重传
                }
            }
        });
    }

    /**
     * 开始上传
     */
    private void uploadNext(){
        currentUploadItem = getNextForUpload(); // 获取下一个需要上传的文件
        // Null means no item is pending and failed items either do not exist or have already had
        // their retry round.
        if (currentUploadItem != null) {
            currentUploadItem.setUploadState(2); //正在上传
            // The path is set before runUpload because reUpload resends whatever path was set
            // last.
            yunUpload.setUploadFilePath(currentUploadItem.getImagePath());
            yunUpload.runUpload();
        }else {
            // 都上传完毕，执行编辑操作
            uploadFinished();
        }
    }
    /**
     * 重新上传
     */
    private void reUpload(){
        // Sends the file whose path uploadNext last set; currentUploadItem stays in state 2
        // meanwhile.
        yunUpload.runUpload();
    }
    /**
     * 获取下一个需要上传的图片
     */
    private PhotoItem getNextForUpload() {
        // Item states used here are 0 pending, 2 uploading, 1 uploaded and -1 failed. The first
        // pending item in list order wins. Failed items are retried only once nothing is pending,
        // and once a chain: then all of them go back to 0 and the first is returned. For example,
        // states [1,-1,0,-1] return the third item, and [1,-1,1,-1] reset both failures and return
        // the second.
        PhotoItem photoItem = null;
        ArrayList<PhotoItem> photoErrList = new ArrayList<PhotoItem>(); // 上传失败的项
        for(PhotoItem pItem : dataList ) {
            if(pItem.getUploadState() == -1) {
                photoErrList.add(pItem);
            }else if(pItem.getUploadState() == 0) {
                photoItem = pItem;
                break;
            }
        }
        // 获取第一个上传失败的图片重新上传
        if(photoItem == null && photoErrList.size() > 0 && !isErrRetried) {
            isErrRetried = true;
            photoItem = photoErrList.get(0);
            for(PhotoItem eItem : photoErrList) {
                eItem.setUploadState(0);
            }
        }
        return photoItem;
    }

    /**
     * 更新上传数量文字
     */
    private void updateUploadCount() {
        // Counts items in state 1. Header text and the edit label change only after the edit
        // button is pressed, while the progress bar updates from the first chain on; with 20
        // needed, 8 chosen and 3 uploaded the header says 5 still to upload.
        int uploadedCount = 0;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getUploadState() == 1) {
                uploadedCount++;
            }
        }
        int totalCount = dataList.size();
        // 只有点击上传才向用户展示上传数量
        if (isClickUpload) {
            int n = totalCount - uploadedCount;
            // uploadCount tv
            if(n>0){
                uploadTopTv.setText("共需"+photoNeed +"张，已选" +totalCount+"张，还需上传" +n+"张");
                toEditTv.setText("正在上传...");
            }else {
                uploadTopTv.setText("共需"+photoNeed +"张，已选" +totalCount+"张，上传完毕");
                toEditTv.setText("智能生成...");
            }
        }
        updateProgress(uploadedCount, totalCount);
    }

    /**
     * 更新上传进度条
     */
    private void updateProgress(int uploadedCount,int totalCount) {
        // An empty grid leaves the bar unchanged, avoiding a division by zero. The width is the
        // uploaded fraction of the screen: 3 of 8 on 1080 pixels gives 405.
        if(totalCount!=0) {
            float percent = (float) uploadedCount / totalCount;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = (int) (dm.widthPixels * percent);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) uploadTopBg.getLayoutParams();  //取进度条当前的布局参数
            params.width = w; // 宽度按上传比例设置
            Log.v(LOG_TAG, "进度条 w: " + params.width + ", h:" + params.height);
            uploadTopBg.setLayoutParams(params);  //使设置好的布局参数应用到进度条
        }
    }

    /**
     * 上传完成 告诉服务器全部完成
     */
    private void uploadFinished() {
        // Clearing both flags lets the next startUpload begin a fresh chain with its own retry
        // round. Before the edit button is pressed a chain just stops here; after it, any item
        // still failed ends in an error and nothing is submitted.
        isPhotoUploading = false;
        isErrRetried = false;
        // 先保存到服务器 再请求智能填充
        if (isClickUpload) {
            for (PhotoItem pItem : dataList) {
                if (pItem.getUploadState() == -1) {
                    forError("照片上传失败");
                    return;
                }
            }
            submitImages();
        }
    }

    /**
     * 提交本次编辑节点修改内容到服务器
     */
    private void submitImages() {
        // Sends the uploaded paths as a JSON array string in grid order, with pro_design set to 2.
        // Any status other than "error" counts as success and moves on to auto-fill; a missing
        // field or unreadable body ends in forError.
        JSONArray imgs = new JSONArray();
        for (PhotoItem pItem : dataList) {
            imgs.put(pItem.getUrlPath());
        }
        String url = "https://m.printshop.example/api2/project/operation/update";
        Request<JSONObject> req = NoHttp.createJsonObjectRequest(url, RequestMethod.POST); //post 接口对应操作
        req.add("project_id", this.projectId);
        req.add("pro_design", 2);
        req.add("upload_images", imgs.toString());

        // 请求
        this.addServerRequest(0, req, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {}

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();
                try {
                    if (!result.getString("status").equals("error")) {
                        autoFillPhoto();
                    } else {
                        forError(result.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    forError("Json数据格式不对");
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                // A network failure ends as a server error does, so the edit button can be pressed again.
                forError("提交失败，请检查网络后重试");
            }

            @Override
            public void onFinish(int what) {}
        });

    }

    /**
     * 请求AI填充
     */
    private void autoFillPhoto(){
        // Unlike submitImages, this step needs a status of exactly "success". The category picks
        // the editor page for the project id; any other category leaves the URL empty and goToMain
        // is still called.
        String url = "https://m.printshop.example/api2/project/operation/ai_fill";
        Request<JSONObject> req = NoHttp.createJsonObjectRequest(url, RequestMethod.POST); //post 接口对应操作
        req.add("project_id", this.projectId);

        // 请求
        this.addServerRequest(0, req, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {}

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();
                try {
                    if (result.getString("status").equals("success")) {
                        String editUrl = "";
                        if (categoryId.equals("10004")) {
                            // 挂历
                            editUrl = "https://m.printshop.example/calendar/process/edit/pid/" + projectId;
                        } else if (categoryId.equals("10002")) {
                            // 相册
                            editUrl = "https://m.printshop.example/photobook/process/edit/pid/" + projectId;
                        }

                        goToMain(editUrl);
                    } else {
                        forError(result.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    forError("Json数据格式不对");
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                forError("智能填充失败，请检查网络后重试");
            }

            @Override
            public void onFinish(int what) {}
        });

    }

    /**
     * 出现错误
     *
     * @param msg
     */
    private void forError(String msg) {
        // Clearing isClickUpload re-enables the edit button, so the user can run toEdit again
        // after reading the alert.
        isClickUpload = false;
        showAlertMsg("出错了:" + msg);
    }

    /**
     * 回到主界面
     * @param redirectUrl
     */
    private void goToMain(String redirectUrl) {
        // Hands the URL back to the caller as the "url" extra with RESULT_OK, then finishes.
        Log.v(LOG_TAG, "跳转编辑地址为："+redirectUrl);
        Bundle bundle = new Bundle();
        bundle.putString("url", redirectUrl);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        this.finish();
    }
}
