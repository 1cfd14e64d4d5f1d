/*
 * Lets the user pick photos from the device in a three-column grid popup, filtered by album, and
 * add them to an ordered list where each photo can carry an edited caption. Adding photos starts a
 * background chain that uploads each photo through YunUpload, one at a time. When design is
 * confirmed, the chain ends by posting every uploaded path with its caption as JSON. The chain is
 * driven by the upload callbacks through uploadNext and getNextForUpload, and it shares state
 * between calls: dataList, each photo's upload state, currentUploadItem and the retry counters.
 * Submission happens only after design has made the uploading overlay visible.
 */
package com.syravia.printing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syravia.adapter.BucketChooseAdapter;
import com.syravia.adapter.PhotoChooseAdapter;
import com.syravia.adapter.SubjectImageTextAdapter;
import com.syravia.decoration.MyItemDecoration;
import com.syravia.decoration.SpacesItemDecoration;
import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;
import com.syravia.entity.ShowImageItem;
import com.syravia.task.LoadLocalPhotoTask;
import com.syravia.utils.YunUpload;
import com.syravia.view.BadgeView;
import com.vdurmont.emoji.EmojiParser;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectUploadActivityOld extends BaseActivity {


    /**
     * The list shown in the main view and sent on submit. Each entry holds a photo (with its
     * upload state and uploaded path) and its caption, and positions here are the adapter
     * positions.
     */
    private ArrayList<ShowImageItem> dataList = new ArrayList<ShowImageItem>();

    /**
     * Photos of the album currently shown in the chooser grid; updateDatas refills it and
     * getChoosePhoto reads the selection flags from it.
     */
    ArrayList<PhotoItem> photoLists = new ArrayList<PhotoItem>();

    private RecyclerView mPhotoList;

    private GridLayoutManager gridLayoutManager;

    private PhotoChooseAdapter mPhotoAdapter;

    private PopupWindow popupChooseWindow;

    private FrameLayout badgeContainer;

    private BadgeView badgeView;

    private LinearLayout chooseTitleLayout;

    private PopupWindow popupBucketWindow;

    private BucketChooseAdapter bucketAdapter;

    private RecyclerView mBucketList;

    private LinearLayoutManager linearLayoutManager;

    private LoadLocalPhotoTask loadPhotoTask;

    ArrayList<PhotoBucket> bucketLists = new ArrayList<PhotoBucket>();

    private TextView chooseTitle;

    /**
     * Stays null until the photo-loading task reports back, so choosePhotos uses it to tell
     * whether the albums are loaded yet.
     */
    ArrayList<PhotoBucket> allBuckets;

    private SubjectImageTextAdapter subjectAdapter;

    private TextView uploadTopTv;

    private ProgressBar uploadProgressBar;

    private TextView uploadProgressNum;

    private TextView uploadProgressTxt;

    private ImageView addImgTip;

    private LinearLayout designBtn;

    private ConstraintLayout uploadingLayout;

    private ConstraintLayout uploadSuccessLayout;

    private ConstraintLayout mainLayout;

    private YunUpload yunUpload;

    /**
     * Created with the activity, so the delayed keyboard request in showEditText runs on the main
     * thread.
     */
    Handler handler = new Handler();

    private EditText textContentEdit;

    /**
     * Index in dataList of the caption being edited; -1 means no edit has been opened.
     */
    private int editPosition = -1;

    private PopupWindow editTextPopupWindow;

    /**
     * Handed to the loading task as limitWidth and limitHeight in initTasks.
     */
    public static final int PHOTO_LIMIT_WIDTH = 800;
    public static final int PHOTO_LIMIT_HEIGHT = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_upload);

        initViews();
    }

    /**
     * Looks up the views and wires the list adapter. Deleting a photo asks for confirmation first
     * and then removes it at the position the adapter reported. Editing a caption opens the text
     * popup with the current text.
     */
    private void initViews() {
        mainLayout = (ConstraintLayout) findViewById(R.id.subject_main_layout);

        uploadingLayout = (ConstraintLayout) findViewById(R.id.uploading_layout);
        uploadSuccessLayout = (ConstraintLayout) findViewById(R.id.upload_success_layout);

        uploadProgressNum = (TextView) findViewById(R.id.upload_progress_num);
        uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progress_bar);
        uploadProgressTxt = (TextView) findViewById(R.id.upload_progress_text);
        uploadTopTv = (TextView) findViewById(R.id.subject_upload_top_tv);

        addImgTip = (ImageView) findViewById(R.id.subject_add_img_tip);
        designBtn = (LinearLayout) findViewById(R.id.subject_to_design_btn);

        RecyclerView mUploadView = (RecyclerView)findViewById(R.id.subject_upload_view);

        LinearLayoutManager uploadLayoutManager = new LinearLayoutManager(this);
        mUploadView.setLayoutManager(uploadLayoutManager);

        subjectAdapter = new SubjectImageTextAdapter(this, dataList);
        subjectAdapter.setItemClickListener(new SubjectImageTextAdapter.OnItemClickListener() {
            @Override
            public void delSubjectImage(final int position) {
                showConfirmMsg("确定删除照片？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dataList.remove(position);
                        subjectAdapter.notifyItemRemoved(position);
                        updateTotalCount();
                    }
                });
            }

            @Override
            public void editSubjectText(int position) {
                String showText = dataList.get(position).getShowText();
                showEditText(position, showText);
            }
        });

        mUploadView.setAdapter(subjectAdapter);
        mUploadView.addItemDecoration(new SpacesItemDecoration(16, true));
    }

    /**
     * Opens the chooser popup, which is built only once. On later calls with albums loaded, each
     * grid photo's selected flag is reset to whether it is already in dataList, so the grid and
     * badge mirror the upload list. If the albums are not loaded yet, permission is asked for
     * again. The popup is shown in every case, even before any photo has loaded.
     */
    public void choosePhotos() {
        if (popupChooseWindow == null) {
            initChooseWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (allBuckets != null) {
            for (PhotoItem photo:photoLists) {
                photo.setSelected(checkHasInUploadList(photo));
            }
            mPhotoAdapter.notifyDataSetChanged();

            updateChooseCount();
        } else if (requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1)) {
            initTasks();
        }
        popupChooseWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Builds the full-screen chooser popup, its grid adapter and the count badge, then starts
     * loading photos when requestPermission returns true.
     */
    private void initChooseWindow(int width, int height) {
        View uploadView = getLayoutInflater().inflate(R.layout.activity_choose, null, false);
        popupChooseWindow = new PopupWindow(uploadView, width, height);
        popupChooseWindow.setAnimationStyle(R.style.anim_right_to_left);

        chooseTitleLayout = (LinearLayout)uploadView.findViewById(R.id.photo_title_p);
        chooseTitle = (TextView)uploadView.findViewById(R.id.photo_title);

        //图片九宫格
        mPhotoList = (RecyclerView)uploadView.findViewById(R.id.photo_list);

        gridLayoutManager = new GridLayoutManager(this, 3);
        mPhotoList.setLayoutManager(gridLayoutManager);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Cell size for three columns with some gap. For example, 1080 px wide at density 3 gives
        // (1080 - 12) / 3 = 356 px.
        int w_size = (int) ((w_screen - 4 * dm.density) / 3);

        mPhotoAdapter = new PhotoChooseAdapter(this, photoLists, w_size);
        mPhotoAdapter.setItemClickListener(new PhotoChooseAdapter.OnItemClickListener() {
            @Override
            public void setSelectState(String imgId, boolean isSelected) {
                updateChooseCount();
            }

            @Override
            public boolean canSelectOneMore() {
                return true;
            }
        });

        mPhotoList.setAdapter(mPhotoAdapter);

        badgeContainer = (FrameLayout) uploadView.findViewById(R.id.badge_layout);
        badgeView = new BadgeView(this).setBadgeLayoutParams(32, 32);
        badgeView.setBadgeBackgroundColor(Color.argb(255,9,186,7)).setTextSize(16);

        //图层加载图片
        if(requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1)) {
            // If permission is not yet granted, onRequestPermissionsResult with request code 1
            // calls initTasks once the user allows it.
            initTasks();
        }
    }

    /**
     * Starts the background photo load. Its result callback stores the albums, builds the album
     * list and fills the grid with every photo.
     */
    private void initTasks() {
        loadPhotoTask = new LoadLocalPhotoTask(this);
        loadPhotoTask.limitWidth = PHOTO_LIMIT_WIDTH;
        loadPhotoTask.limitHeight = PHOTO_LIMIT_HEIGHT;

        loadPhotoTask.setOnLoadPhotoListener(new LoadLocalPhotoTask.OnLoadPhotoListener() {
            @Override
            public void onLoadPhotoResult(ArrayList<PhotoBucket> photoBuckets) {
                // From here on, choosePhotos takes the resync path instead of asking for
                // permission again.
                allBuckets = photoBuckets;

                initBucketList(allBuckets);
                updateDatas(allBuckets, null);
            }

        });
        loadPhotoTask.execute(false);
    }

    /**
     * Rebuilds bucketLists as the synthetic entry followed by the loaded albums. For example,
     * albums with 5 and 3 photos give three rows, the first showing a count of 8.
     */
    private void initBucketList(ArrayList<PhotoBucket> buckets) {
        bucketLists.clear();

        // A synthetic "all" bucket is put first in the list. Its id matches the check in
        // updateDatas. Its count is the sum of all buckets, and its cover is the first photo of
        // the first bucket, and none when there is no photo.
        PhotoBucket allBucket = new PhotoBucket();
        allBucket.setBucketId("all");
        allBucket.setBucketName("所有照片");

        int count = 0;
        for (PhotoBucket b:buckets) {
            count += b.getCount();
        }
        allBucket.setCount(count);

        ArrayList<PhotoItem> tmpList = new ArrayList<PhotoItem>();
        if (buckets.size() > 0 && buckets.get(0).getImageList().size() > 0) {
            tmpList.add(buckets.get(0).getImageList().get(0));
        }
        allBucket.setImageList(tmpList);

        bucketLists.add(allBucket);
        bucketLists.addAll(buckets);
    }

    /**
     * Refills the grid from the given albums. A null id or "all" merges every album in order and
     * keeps the default title. Any other id adds only the matching album and uses its name as the
     * title. An id with no match leaves the grid empty under the default title. The badge is
     * recounted afterwards.
     */
    private void updateDatas(ArrayList<PhotoBucket> buckets, String bucketId) {
        photoLists.clear();
        String name = "手机照片";
        for (PhotoBucket bucket : buckets) {
            if (bucketId == null || bucketId.equals("all")) {
                photoLists.addAll(bucket.getImageList());
            } else {
                if (bucketId.equals(bucket.getBucketId())) {
                    photoLists.addAll(bucket.getImageList());
                    name = bucket.getBucketName();
                }
            }
        }
        mPhotoAdapter.notifyDataSetChanged();

        chooseTitle.setText(name);
        updateChooseCount();
    }

    /**
     * Only opens once albums are loaded, because bucketLists stays empty until then.
     */
    public void chooseBucket(View view) {
        if(bucketLists.size() > 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            if (popupBucketWindow == null) {
                // Two thirds of the screen width. Shifting it by a sixth leaves a sixth on each
                // side when the anchor starts at the left edge. For example, at 1080 px this gives
                // a width of 720 and an offset of 180.
                initBucketWindow(dm.widthPixels * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupBucketWindow.showAsDropDown(chooseTitleLayout, dm.widthPixels / 6, 5);

            // Dims the main view while the list is open; the dismiss listener set in
            // initBucketWindow restores full opacity.
            setMainAlpha(0.6f);
        }
    }

    private void initBucketWindow(int width, int height) {
        View bucketView = getLayoutInflater().inflate(R.layout.popup_bucket, null, false);
        popupBucketWindow = new PopupWindow(bucketView, width, height);

        popupBucketWindow.setFocusable(true);
        // Being focusable and having a background drawable lets a touch outside or the back key
        // dismiss the popup, which in turn fires the restore of full opacity.
        popupBucketWindow.setBackgroundDrawable(new PaintDrawable());
        popupBucketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1f);
            }
        });

        mBucketList = (RecyclerView)bucketView.findViewById(R.id.bucket_list);

        linearLayoutManager = new LinearLayoutManager(this);
        mBucketList.setLayoutManager(linearLayoutManager);

        bucketAdapter = new BucketChooseAdapter(this, bucketLists);
        mBucketList.setAdapter(bucketAdapter);

        mBucketList.addItemDecoration(new MyItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.my_list_divider));

        bucketAdapter.setOnItemClickListener(new BucketChooseAdapter.OnItemClickListener() {
            @Override
            public void onSelectBucket(String bucketId) {
                // Always filters from the full loaded set, so choosing an album never narrows an
                // earlier filter.
                updateDatas(allBuckets, bucketId);
                if(popupBucketWindow != null && popupBucketWindow.isShowing()) {
                    popupBucketWindow.dismiss();
                }
            }
        });
    }

    /**
     * Closes the chooser without adding anything; the selection flags stay on the grid items.
     */
    public void backTo(View view) {
        if(popupChooseWindow != null) {
            popupChooseWindow.dismiss();
        }
    }

    /**
     * Takes the grid's selection, drops the photos already in the upload list by image id, appends
     * the rest and starts or extends the upload chain. Uploading begins here, before design is
     * pressed.
     */
    public void chooseTo(View view) {
        ArrayList<PhotoItem> photos = getChoosePhoto();
        photos = checkPhotos(photos);
        addPhotos(photos);

        if(popupChooseWindow != null) {
            popupChooseWindow.dismiss();
        }

        // If a chain is already running, the new items are only counted; the running chain picks
        // them up because they are in state 0.
        startUpload();
    }

    /**
     * Swaps the empty-list hint for the design button before opening the chooser.
     */
    public void addImage(View view) {
        setNotEmpty();
        choosePhotos();
    }

    private void setNotEmpty() {
        addImgTip.setVisibility(View.GONE);
        designBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before leaving when photos were added and the success view is not showing; otherwise it
     * finishes at once.
     */
    public void back(View view) {
        if(dataList.size() > 0 && uploadSuccessLayout.getVisibility() != View.VISIBLE) {
            showConfirmMsg("直接退出可能丢失数据，确定退出？", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Wraps each photo in a new list entry at the end of dataList, then refreshes the whole list
     * and the "added" count.
     */
    private void addPhotos(ArrayList<PhotoItem> photos) {
        for (int i=0; i<photos.size(); i++) {

            PhotoItem photoItem = photos.get(i);

            ShowImageItem showItem = new ShowImageItem();
            showItem.setPhoto(photoItem);
            dataList.add(showItem);
        }

        subjectAdapter.notifyDataSetChanged();
        updateTotalCount();
    }

    private void updateTotalCount() {
        uploadTopTv.setText("已添加" + dataList.size() + "张");
    }

    /**
     * Builds a new list of the grid photos whose selected flag is set, in grid order.
     */
    private ArrayList<PhotoItem> getChoosePhoto() {
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
        for (PhotoItem item:photoLists) {
            if(item.isSelected()) {
                photos.add(item);
            }
        }
        return photos;
    }

    /**
     * Hides the badge when nothing is selected, otherwise shows the count, passing 99 and "99+"
     * for larger numbers.
     */
    private void updateChooseCount() {
        ArrayList<PhotoItem> photos = getChoosePhoto();
        if(photos.size() == 0) {
            badgeView.removebindView();
        } else {
            badgeView.setBadgeText(photos.size(), 99, "99+");
            badgeView.setBindView(badgeContainer);
        }
    }

    /**
     * Returns a new list without the photos whose image id is already in dataList; the input list
     * is left as it is.
     */
    private ArrayList<PhotoItem> checkPhotos(ArrayList<PhotoItem> photos) {
        ArrayList<PhotoItem> photosAfterCheck = new ArrayList<PhotoItem>();
        for (int i=0; i<photos.size(); i++) {
            PhotoItem photoItem= photos.get(i);
            if(!checkHasInUploadList(photoItem)) {
                photosAfterCheck.add(photoItem);
            }
        }

        return photosAfterCheck;
    }

    /**
     * Matches on image id, not object identity, and scans the whole upload list, stopping at the
     * first match.
     */
    private boolean checkHasInUploadList(PhotoItem photoItem) {
        boolean result = false;
        for (int j=0; j<dataList.size(); j++) {
            if(dataList.get(j).getPhoto().getImageId().equals(photoItem.getImageId())) {
                result = true;
                break;
            };
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * With photos present it asks the user to confirm, then shows the overlay and calls
     * startUpload. Showing the overlay first is what lets uploadFinished go on to submit.
     */
    public void design(View view) {
        if(dataList.size() > 0) {
            showConfirmMsg("请确定已完成所有的照片添加", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // If the chain had already finished, startUpload starts it again and it ends
                    // straight away in uploadFinished, which submits.
                    showUploading();
                    startUpload();
                }
            });
        } else {
            showAlertMsg("请先选择照片");
        }
    }

    private void showUploading() {
        uploadingLayout.setVisibility(View.VISIBLE);
    }

    private boolean isPhotoUploading = false;

    /**
     * Refreshes the progress view, makes sure the uploader exists, and starts the chain only when
     * none is running. isPhotoUploading is cleared only in uploadFinished.
     */
    private void startUpload() {
        updateUploadCount();
        initUpload();
        if(!isPhotoUploading) {
            isPhotoUploading = true;
            uploadNext();
        }
    }

    /**
     * Creates the uploader and its listener once; both are reused by every later chain.
     */
    private void initUpload() {
        if(yunUpload != null) {
            return;
        }

        yunUpload = new YunUpload(this);
        yunUpload.setUploadListener(new YunUpload.UploadListener() {
            @Override
            public void onUploadProgress(int progress) {

            }

            @Override
            public void onUploadSuccess(String path, String w, String h) {
                // A success clears the failure streak, so each photo gets its own attempt budget.
                uploadErrCount = 0;
                currentUploadItem.getPhoto().setUrlPath(path);
                // 1: uploaded
                currentUploadItem.getPhoto().setUploadState(1);
                updateUploadCount();
                uploadNext();
            }

            @Override
            public void onUploadFail(String msg) {
                // With allowErrCount 3, the first and second failures retry the same file, and the
                // third marks it failed and moves on. That makes three attempts per photo in each
                // pass.
                uploadErrCount++;
                if(uploadErrCount >= allowErrCount) {
                    uploadErrCount = 0;
                    // -1: failed, retried once more when nothing else is pending
                    currentUploadItem.getPhoto().setUploadState(-1);
                    uploadNext();
                } else {
                    reUpload();
                }
            }
        });
    }

    /**
     * The photo that the upload callbacks act on; uploadNext sets it, and it is null once nothing
     * is left.
     */
    private ShowImageItem currentUploadItem;
    private int uploadErrCount = 0;
    /**
     * Set when the failed photos have been put back in line. It is cleared in uploadFinished, so
     * every new chain gets one more retry pass.
     */
    private boolean isErrRetried = false;
    private final int allowErrCount = 3;

    /**
     * Marks the next photo as uploading and hands its local path to the uploader. When nothing is
     * left it ends the chain; the callbacks call back into this method, so the uploads run one
     * after another.
     */
    private void uploadNext() {
        currentUploadItem = getNextForUpload();
        if(currentUploadItem != null) {
            // 2: uploading
            currentUploadItem.getPhoto().setUploadState(2);
            yunUpload.setUploadFilePath(currentUploadItem.getPhoto().getImagePath());
            yunUpload.runUpload();
        } else {
            uploadFinished();
        }
    }

    /**
     * Sends the same file path again, because currentUploadItem has not changed.
     */
    private void reUpload() {
        yunUpload.runUpload();
    }

    /**
     * Upload states: 0 pending, 2 uploading, 1 uploaded, -1 failed. Pending items are taken first,
     * in list order. Failed items are considered only when nothing is pending, once a chain; then
     * all of them go back to 0 and the first is returned. A photo that fails that pass too stays
     * -1, so the chain ends.
     */
    private ShowImageItem getNextForUpload() {

        ShowImageItem showImageItem = null;
        ArrayList<ShowImageItem> photoErrList = new ArrayList<ShowImageItem>();
        // States 1 and 2 are skipped. The loop stops at the first pending photo, so the failed
        // ones it collected are used only when no photo is pending.
        for (ShowImageItem item:dataList) {
            int itemState = item.getPhoto().getUploadState();

            if(itemState == -1) {
                photoErrList.add(item);
            } else if(itemState == 0) {
                showImageItem = item;
                break;
            }
        }

        // no pending photo left: put the failed ones back in line, once a chain
        if(showImageItem == null && photoErrList.size() > 0 && !isErrRetried) {
            isErrRetried = true;
            showImageItem = photoErrList.get(0);
            for (ShowImageItem errItem:photoErrList) {
                errItem.getPhoto().setUploadState(0);
            }
        }

        return showImageItem;
    }

    /**
     * Counts only photos in state 1, so items that are uploading or failed count as remaining.
     */
    private void updateUploadCount() {

        int uploadCount = 0;
        for (int i=0; i<dataList.size(); i++) {
            int state = dataList.get(i).getPhoto().getUploadState();
            if(state == 1) {
                uploadCount++;
            }
        }

        updateUploadProgress(uploadCount, dataList.size());
    }

    private void updateUploadProgress(int uploadCount, int totalCount) {
        // Integer percent. For example, 3 of 8 gives 300 / 8 = 37. An empty list shows 0 rather
        // than dividing by zero.
        int uploadRate = totalCount > 0 ? uploadCount * 100/totalCount : 0;
        uploadProgressBar.setProgress(uploadRate);
        uploadProgressNum.setText(uploadCount + " / " + totalCount);

        uploadProgressTxt.setText("已上传图片" + uploadCount + "张，剩下"+
                (totalCount-uploadCount) + "张待上传");

        //设置浮动框样式
        int titleWidth = uploadProgressNum.getMeasuredWidth();

        // The label is not measured before its first layout, so 48 dp is assumed in that case.
        if(titleWidth == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            titleWidth = (int)(48 * dm.density);
        }

        int barWidth = uploadProgressBar.getMeasuredWidth();
        if(barWidth == 0) {
            // Falls back to the declared width. That is a pixel size only when the layout gives a
            // fixed width.
            barWidth = uploadProgressBar.getLayoutParams().width;
        }

        // Centres the count label over the bar's filled end. For example, with a 600 px bar, a 144
        // px label and 37%, 600 * 37 / 100 = 222 and 222 - 72 = 150.
        int mLeft = (int)(barWidth * uploadRate / 100 - titleWidth * 0.5);
        mLeft = Math.max(0, mLeft);
        // The two clamps keep the label inside the bar. At 0%, -72 becomes 0, and at 100%, 528
        // becomes 600 - 144 = 456.
        mLeft = Math.min(barWidth - titleWidth, mLeft);

        FrameLayout.LayoutParams layoutp = (FrameLayout.LayoutParams)uploadProgressNum.getLayoutParams();//取控件textView当前的布局参数
        layoutp.leftMargin = mLeft;//控件的左边距
        uploadProgressNum.setLayoutParams(layoutp);
    }

    /**
     * Submission happens only if design has shown the uploading overlay. Otherwise the chain stops
     * here until design calls startUpload again. A failed photo stops the submission.
     */
    private void uploadFinished() {
        // Clearing both flags lets the next startUpload begin a new chain with a fresh retry pass.
        isPhotoUploading = false;
        isErrRetried = false;

        if(uploadingLayout.getVisibility() == View.VISIBLE) {
            for (ShowImageItem item:dataList) {
                if(item.getPhoto().getUploadState() == -1) {
                    uploadingLayout.setVisibility(View.GONE);
                    showAlertMsg("有照片上传失败，请重试");
                    return;
                }
            }
            submitSubject();
        }
    }

    //提交
    private void submitSubject() {

        // If building the JSON throws, subjectDatas stays null, no request is sent and the success
        // view is shown.
        String subjectDatas = null;
        try {
            subjectDatas = getSubject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(subjectDatas != null) {
            String url = "https://m.photoprint.example/api2/subject/image/update";

            Request<JSONObject> req = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
            req.add("data", subjectDatas);
            addServerRequest(0, req, new OnResponseListener<JSONObject>(){
                @Override
                public void onStart(int what) {

                }

                @Override
                public void onSucceed(int what, Response<JSONObject> response) {
                    JSONObject result = response.get();
                    try {
                        // Any status other than "error" counts as success. A response without a
                        // status field throws and is reported as a bad JSON format.
                        if(!result.getString("status").equals("error")) {
                            //提交成功
                            showSuccess();
                        } else {
                            //无法提交
                            showAlertMsg(result.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertMsg("提交时出错：Json数据格式不对");
                    }
                }

                @Override
                public void onFailed(int what, Response<JSONObject> response) {
                    // The overlay is closed so design can submit again.
                    uploadingLayout.setVisibility(View.GONE);
                    showAlertMsg("提交失败，请检查网络后重试");
                }

                @Override
                public void onFinish(int what) {

                }
            });
        } else {
            showSuccess();
        }
    }

    /**
     * Serialises dataList in order as an array of objects with img and text keys, one per photo,
     * so the server receives the captions in list order.
     */
    private String getSubject() throws JSONException{
        JSONArray datas = new JSONArray();
        for (int i=0; i<dataList.size(); i++) {
            JSONObject dataObj = new JSONObject();
            // The chain has ended with no failed item before this runs, so every item is in state
            // 1 and img is the path set in onUploadSuccess.
            dataObj.put("img", dataList.get(i).getPhoto().getUrlPath());
            dataObj.put("text", dataList.get(i).getShowText());
            datas.put(dataObj);
        }
        return datas.toString();
    }

    private void showSuccess() {
        uploadSuccessLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns RESULT_OK to the caller with a "url" extra, then closes the activity.
     */
    public void backToIndex(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://m.photoprint.example");

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the chooser when it is open; otherwise it goes through back, with its exit
        // confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(popupChooseWindow != null && popupChooseWindow.isShowing()) {
                backTo(null);
            } else {
                back(null);
            }
        }
        // Returns false for every key, the back key included, so the event is reported as not
        // consumed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the code used in choosePhotos and initChooseWindow. A grant starts the
        // photo load; a refusal only shows a toast.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已获得授权！", Toast.LENGTH_SHORT).show();
                initTasks();
            } else {
                Toast.makeText(this, "未获得授权！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showEditText(int position, String showText) {
        if(editTextPopupWindow == null) {
            initEditTextPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The position is remembered so that finishEditText writes the text back to the same
        // entry.
        editPosition = position;
        textContentEdit.setText(showText);
        // Places the cursor after the existing text.
        textContentEdit.setSelection(showText.length());

        editTextPopupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);

        // Waits 500 ms so the popup is showing before the keyboard is asked for.
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(textContentEdit,InputMethodManager.SHOW_IMPLICIT);
            }
        },500);
    }

    private void initEditTextPopupWindow(int width, int height) {
        View editTextView = getLayoutInflater().inflate(R.layout.edit_text, null, false);
        editTextPopupWindow = new PopupWindow(editTextView, width, height);

        editTextPopupWindow.setAnimationStyle(R.style.anim_right_to_left);
        // Being focusable lets the EditText inside the popup take input.
        editTextPopupWindow.setFocusable(true);

        textContentEdit = (EditText)editTextView.findViewById(R.id.edit_text_content);
    }

    public void finishEditText(View view) {
        // Trims the text and strips emoji before storing it, so the caption that is saved and
        // submitted may differ from what was typed.
        String newContent = textContentEdit.getText().toString().trim();
        newContent = EmojiParser.removeAllEmojis(newContent);
        // Writes back only after showEditText has set a position, then redraws that one row.
        if(editPosition != -1) {
            dataList.get(editPosition).setShowText(newContent);
            subjectAdapter.notifyItemChanged(editPosition);
        }
        editTextPopupWindow.dismiss();
    }

    public void cancelEditText(View view) {
        // Discards the typed text; the entry keeps its old caption, and the next showEditText
        // overwrites the field again.
        editTextPopupWindow.dismiss();
    }
}
