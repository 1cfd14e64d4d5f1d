/*
 * Lets the user fill a subject photo album and hand it in. It loads the album structure of items,
 * pages and photos from the server, shows it in a list, lets the user pick device photos for one
 * page at a time, uploads each picked photo in turn, and posts the structure back as JSON.
 * subjectItems is the shared model: the list adapter, the photo viewer, the chooser and the upload
 * chain all read or change it, and updateTotalCount relabels the pages after each change. Photos
 * of type 0 come from the server, and the others wrap a local PhotoItem whose upload state is
 * moved to 2, 1 or -1 by the chain. clickSave and clickDesign set uploadFlag and start the chain,
 * uploadFinished saves, and a Timer also saves on its own every minute.
 */
package com.syravia.printing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syravia.adapter.BucketChooseAdapter;
import com.syravia.adapter.PhotoChooseAdapter;
import com.syravia.adapter.pager.ImageViewPagerAdapter;
import com.syravia.adapter.subject.SubjectItemAdapter;
import com.syravia.app.AppConfig;
import com.syravia.decoration.MyItemDecoration;
import com.syravia.entity.PhotoBucket;
import com.syravia.entity.PhotoItem;
import com.syravia.entity.subject.SubjectItem;
import com.syravia.entity.subject.SubjectPage;
import com.syravia.entity.subject.SubjectPhoto;
import com.syravia.task.LoadLocalPhotoTask;
import com.syravia.utils.YunUpload;
import com.syravia.view.BadgeView;
import com.syravia.view.HorizontalDotNavigation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies addServerRequest, showAlertMsg, showConfirmMsg,
 * requestPermission and setMainAlpha used throughout this class.
 */
public class SubjectUploadActivity extends BaseActivity {
    private final String LOG_TAG = "album_subject_upload";
    private RecyclerView uploadItemView;
    private RecyclerView mPhotoList;


    private TextView uploadTopTv;

    private GridLayoutManager gridLayoutManager;
    private PhotoChooseAdapter mPhotoAdapter;
    private ImageViewPagerAdapter imageViewPagerAdapter;

    private BadgeView badgeView;


    private ViewPager pageViewPager;
    private TextView pageViewTitle;
    private HorizontalDotNavigation mDotNavigation;

    private FrameLayout badgeContainer;

    private ConstraintLayout pageImageView;

    /**
     * Replaced by the server's name in afterGetImageDatas and written back unchanged by
     * saveUploadDatas.
     */
    private String subjectName = "项目名称";


    /**
     * Counts spreads, not printed pages; user-facing totals are doubled, so 12 here is shown as 24
     * pages in clickDesign and checkBeforeSubmit.
     */
    private int defaultPageCount = 12;//默认添加页数，标准对；
    private int maxPageCount = 30;//最多页数

    /**
     * -1 means the server set no limit. initTasks treats any value not above 0 as unset and falls
     * back to PHOTO_LIMIT_WIDTH or PHOTO_LIMIT_HEIGHT.
     */
    private int coverLimitWidth = -1;
    private int coverLimitHeight = -1;
    private int pageLimitWidth = -1;
    private int pageLimitHeight = -1;

    /**
     * The cover rule applies only to the first page of the first item; every other non-empty page
     * must reach pageImageMin, and no page may take more than pageImageMax in addMore.
     */
    private int pageImageCover = 1;//封面照片数，不计算在pageImageMin里
    private int pageImageMin = 4;//每页最少照片数
    private int pageImageMax = 9;//每页最多照片数




    /**
     * Read from the launching intent in onCreate and sent as the key of the load, save and project
     * requests.
     */
    private String subjectImgId;

    /**
     * Handed to YunUpload in initUpload unless it is null or "0".
     */
    private String albumId;

    private SubjectItemAdapter subjectItemAdapter;

    /**
     * Model tree of item, pages and photos. The same list is handed to SubjectItemAdapter, so code
     * here changes it in place and then notifies the adapter.
     */
    private ArrayList<SubjectItem> subjectItems = new ArrayList<SubjectItem>();

    private LinearLayout topLayout;

    private RecyclerView mBucketList;

    private LinearLayoutManager linearLayoutManager;
    private BucketChooseAdapter bucketAdapter;
    /**
     * Photos of the current bucket shown in the chooser grid; updateDatas clears and refills this
     * list rather than replacing it.
     */
    ArrayList<PhotoItem> photoLists = new ArrayList<PhotoItem>();
    /**
     * Entry 0 is the synthetic "all" bucket built in initBucketList, followed by the loaded
     * buckets.
     */
    ArrayList<PhotoBucket> bucketLists = new ArrayList<PhotoBucket>();
    private LoadLocalPhotoTask loadPhotoTask;
    /**
     * Last list delivered by LoadLocalPhotoTask; stays null until the first load finishes.
     */
    ArrayList<PhotoBucket> allBuckets;
    /**
     * null or "all" shows every bucket. It survives reloads, so initTasks shows the bucket the
     * user last chose.
     */
    private String currentBucketId = null;

    private TextView chooseTitle;
    private LinearLayout chooseTitleLayout;

    private RelativeLayout backToUploadLayout;
    private ConstraintLayout mainLayout;

    /**
     * Fallback scale limits for picked photos when the server gives no cover or page limit.
     */
    public final int PHOTO_LIMIT_WIDTH = 800;
    public final int PHOTO_LIMIT_HEIGHT = 800;

    /**
     * Decides what uploadFinished does when the chain ends: nothing, a plain save, or a save with
     * status 3 followed by toProjectBySubject.
     */
    public final int UPLOAD_NO_ACTION = 0;
    public final int UPLOAD_SAVE = 1;
    public final int UPLOAD_DESIGN = 2;
    private int uploadFlag = UPLOAD_NO_ACTION;

    private PopupWindow popupChooseWindow;
    private PopupWindow popupBucketWindow;
    private PopupWindow helpPopupWindow;

    private PopupWindow samplePopupWindow;
    private ImageView subjectSampleImg;

    private FrameLayout uploadingLayout;
    private FrameLayout saveSuccessLayout;
    private FrameLayout uploadSuccessLayout;
    private FrameLayout uploadProgressNumLayout;
    private TextView uploadProgressNum;
    private ProgressBar uploadProgressBar;
    private TextView uploadProgressTxt;

    /**
     * True while an upload chain runs; startUpload starts a new chain only when it is false.
     */
    private boolean isPhotoUploading = false;
    /**
     * Photo the YunUpload callbacks write their result into; set by uploadNext.
     */
    private SubjectPhoto currentUploadItem;
    /**
     * Consecutive failures of currentUploadItem; reset on success and after giving up on a photo.
     */
    private int uploadErrCount = 0;
    /**
     * Allows one retry round of failed photos per chain; reset in uploadFinished.
     */
    private boolean isErrRetried = false;
    private final int allowErrCount = 3;
    private YunUpload yunUpload;

    /**
     * Only whether this is above 0 matters: clickDesign warns about the extra charge only then.
     */
    private Double receivePay = 0.0;// 已付款费用
    private Double pagePrice = 0.0;// 每2页价格
    /**
     * Drives the auto save; once cancelled it cannot schedule again.
     */
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_upload_new);

        // Must be read before getUploadDatas, which sends it as the request key.
        subjectImgId = getIntent().getStringExtra("subject_image_id");

        // Views and the adapter must exist before the load response arrives, because
        // afterGetImageDatas notifies subjectItemAdapter.
        initViews();

        getUploadDatas();

        // Starts at once, but saveData returns early while subjectItems is still empty, so nothing
        // is sent before the structure is loaded.
        addAutoSave();
    }

    private void initViews() {

        mainLayout = (ConstraintLayout) findViewById(R.id.subject_main_layout);
        uploadingLayout = (FrameLayout) findViewById(R.id.uploading_layout);
        backToUploadLayout = (RelativeLayout) findViewById(R.id.back_to_upload_layout);

        saveSuccessLayout = (FrameLayout) findViewById(R.id.save_success_layout);
        uploadSuccessLayout = (FrameLayout) findViewById(R.id.upload_success_layout);
        uploadProgressNumLayout = (FrameLayout) findViewById(R.id.upload_progress_num_layout);
        uploadProgressNum = (TextView) findViewById(R.id.upload_progress_num);
        uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progress_bar);
        uploadProgressTxt = (TextView) findViewById(R.id.upload_progress_text);

        topLayout = (LinearLayout) findViewById(R.id.subject_upload_title_p);
        uploadTopTv = (TextView) findViewById(R.id.subject_upload_top_tv);

        uploadItemView = (RecyclerView) findViewById(R.id.subject_upload_item);

        LinearLayoutManager uploadLayoutManager = new LinearLayoutManager(this);
        uploadItemView.setLayoutManager(uploadLayoutManager);

        // The cap is set here from the default of 9 and again after loading, once the server's
        // page_img_max is known.
        subjectItemAdapter = new SubjectItemAdapter(SubjectUploadActivity.this, subjectItems);
        subjectItemAdapter.pagePhotoLimitMax = pageImageMax;
        subjectItemAdapter.setSubjectItemListener(new SubjectItemAdapter.SubjectItemListener() {
            @Override
            public void changeOpenState(int indexItem) {

                // Toggles the item between open and closed and redraws only that row.
                if (subjectItems.get(indexItem).isItemOpen()) {
                    subjectItems.get(indexItem).setItemOpen(false);
                } else {
                    subjectItems.get(indexItem).setItemOpen(true);
                }

                subjectItemAdapter.notifyItemChanged(indexItem);

            }

            @Override
            public void showSample(int indexItem) {
                String sample = subjectItems.get(indexItem).getSample();

                // An item with an empty sample has no sample popup, so a tap does nothing.
                if (!"".equals(sample)) {

                    String photoUrl = AppConfig.getImageUrl(sample, "m");

                    // Built lazily on first use and reused, so subjectSampleImg is only valid
                    // after this.
                    if (samplePopupWindow == null) {
                        initSamplePopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // 开启一个新的图片时，先清空
                    subjectSampleImg.setImageResource(0);

                    // Caches in memory and on disk so opening the same sample again can skip the
                    // download.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                    ImageLoader.getInstance().displayImage(photoUrl, subjectSampleImg, options);

                    samplePopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
                    // Dims the screen; the popup's dismiss listener restores full alpha.
                    setMainAlpha(0.3f);
                }
            }

            @Override
            public void clickImage(int indexItem, int indexPage, int indexImg) {

                showPageImage(indexItem, indexPage, indexImg);

            }

            @Override
            public void addMore(final int indexItem, final int indexPage) {
                // An item limit of 0 means no item limit. Example: limit 10, item has 7, page has
                // 5, pageImageMax 9: neither full check hits, and canAddLimit becomes min(10 - 7,
                // 9 - 5) = 3.
                int itemLimit = getItemPhotoLimitCount(indexItem);
                int itemCount = getItemPhotoCount(indexItem);
                int pageCount = getPagePhotoCount(indexItem, indexPage);

                // The item limit is tested before the page limit, so a full item blocks even a
                // page with room.
                if (itemLimit > 0 && itemCount >= itemLimit) {
                    showAlertMsg("当前模块最多允许添加 " + itemLimit + " 张照片，如需更换，请先删除。");
                } else if (pageCount >= pageImageMax) {
                    showConfirmMsg("每次最多允许添加 " + pageImageMax + " 张照片，是否确认新增一次相册页？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addMorePage(indexItem);
                                }
                            });

                } else {
                    int canAddLimit = pageImageMax - pageCount;

                    if (itemLimit > 0) {
                        canAddLimit = Math.min(itemLimit - itemCount, canAddLimit);
                    }

                    final int canAddLimit_final = canAddLimit;

                    String tips = getItemTips(indexItem);

                    // Tips are shown only once per item, when adding to its first page while that
                    // page is still empty; the chooser opens after the alert is closed.
                    if (!"".equals(tips) && indexPage == 0 && pageCount == 0) {
                        showAlertMsg(tips, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addMorePhoto(indexItem, indexPage, canAddLimit_final);
                            }
                        });
                    } else {
                        addMorePhoto(indexItem, indexPage, canAddLimit_final);
                    }


                }
            }
        });

        uploadItemView.setAdapter(subjectItemAdapter);

        uploadItemView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                //滑动过程中隐藏键盘
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    InputMethodManager mInputMethodManager = (InputMethodManager) recyclerView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mInputMethodManager.isActive()) {
                        //以下方法可以隐藏键盘
                        mInputMethodManager.hideSoftInputFromWindow(recyclerView.getApplicationWindowToken(), 0);
                    }
                }
            }
        });


        /**
         * 照片浏览窗口
         */
        pageImageView = (ConstraintLayout) findViewById(R.id.page_image_view);

        pageViewTitle = (TextView) pageImageView.findViewById(R.id.page_image_view_title);

        pageViewPager = (ViewPager) pageImageView.findViewById(R.id.page_view_paper);

        imageViewPagerAdapter = new ImageViewPagerAdapter(this);
        pageViewPager.setAdapter(imageViewPagerAdapter);
        pageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Title is one-based, so position 0 of 5 shows as 1/5.
                pageViewTitle.setText((position + 1) + "/" + imageViewPagerAdapter.getCount());
                setDotNavigation(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mDotNavigation = (HorizontalDotNavigation) findViewById(R.id.dot);

    }

    /**
     * 获取制作数据
     */
    private void getUploadDatas() {

        String url = "https://m.photobook.example/api2/subject/image/get";
        // Loads the saved work; the response decides whether to build from it or to fetch the
        // default structure.
        com.yanzhenjie.nohttp.rest.Request<JSONObject> request = com.yanzhenjie.nohttp.NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.add("subject_image_id", subjectImgId);
        addServerRequest(0, request, new com.yanzhenjie.nohttp.rest.OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {

                // Only HTTP 200 is handled; other codes and onFailed leave the screen empty
                // without a message.
                if (response.responseCode() == 200) {

                    JSONObject result = response.get();

                    Log.i(LOG_TAG, result.toString());

                    try {
                        String status = result.getString("status");
                        if ("success".equals(status)) {
                            JSONObject subjectImage = result.getJSONObject("subject_image");

                            // image_path is optional: present means a saved work to restore,
                            // absent means the structure must come from the subject defaults.
                            JSONObject imagePath = subjectImage.optJSONObject("image_path");
                            albumId = subjectImage.getString("album_id");
                            receivePay = subjectImage.getDouble("receive_pay");
                            pagePrice = subjectImage.getDouble("page_price");
                            if(null != imagePath){
                                // Only status 0 is still editable; any other status only shows an
                                // alert and loads nothing.
                                if(subjectImage.getInt("status") == 0){
                                    afterGetImageDatas(imagePath);
                                }else{
                                    showAlertMsg("照片已经上传和提交，无需继续操作");
                                }

                            }else{
                                String subjectId = subjectImage.getString("subject_id");
                                getDefaultDatas(subjectId);
                            }


                        } else {
                            showAlertMsg(result.getString("msg"));
                        }

                    } catch (JSONException e) {
                        // A malformed response, including a JSONException thrown by
                        // afterGetImageDatas, is only logged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    /**
     * 获取默认数据，未运营配置，使用默认
     * @param subjectId
     */
    private void getDefaultDatas(String subjectId) {

        String url = "https://m.photobook.example/api2/subject/operation/get";
        com.yanzhenjie.nohttp.rest.Request<JSONObject> request = com.yanzhenjie.nohttp.NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.add("subject_id", subjectId);
        addServerRequest(0, request, new com.yanzhenjie.nohttp.rest.OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {

                if (response.responseCode() == 200) {

                    JSONObject result = response.get();

                    Log.i(LOG_TAG, result.toString());

                    try {
                        String status = result.getString("status");
                        if ("success".equals(status)) {
                            JSONObject subject = result.getJSONObject("subject");

                            JSONObject imagePath = subject.optJSONObject("image_path");
                            // Without image_path the subject has no structure to fill, so only an
                            // alert is shown.
                            if(null != imagePath){
                                afterGetImageDatas(imagePath);
                            }else{
                                showAlertMsg("当前主题项目，获取不到图片集结构数据");
                            }

                        } else {
                            showAlertMsg(result.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {

            }

            @Override
            public void onFinish(int what) {
            }
        });

    }

    /**
     * 在获取数据之后
     * @param imagePath
     * @throws JSONException
     */
    private void afterGetImageDatas(JSONObject imagePath) throws JSONException {
        // getString and getInt throw JSONException on a missing key, which ends the build inside
        // the caller's catch; the four size limits use optInt so they may be absent and default to
        // -1.
        subjectName = imagePath.getString("name");
        defaultPageCount = imagePath.getInt("default_page_count");
        maxPageCount = imagePath.getInt("max_page_count");

        coverLimitWidth = imagePath.optInt("cover_limit_width", -1);
        coverLimitHeight = imagePath.optInt("cover_limit_height", -1);
        pageLimitWidth = imagePath.optInt("page_limit_width", -1);
        pageLimitHeight = imagePath.optInt("page_limit_height", -1);

        pageImageCover = imagePath.getInt("page_img_cover");
        pageImageMin = imagePath.getInt("page_img_min");
        pageImageMax = imagePath.getInt("page_img_max");
        // Keeps the adapter's per-page cap in step with the server value.
        subjectItemAdapter.pagePhotoLimitMax = pageImageMax;

        // Example with the defaults: 12 * 4 + 1 = 49 photos at least and 30 * 9 + 1 = 271 at most.
        minImgCount = defaultPageCount * pageImageMin + pageImageCover;
        maxImgCount = maxPageCount * pageImageMax + pageImageCover;

        // Items are appended to subjectItems in server order; index 0 page 0 becomes the cover
        // wherever pages are counted.
        JSONArray items = imagePath.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            SubjectItem subjectItem = new SubjectItem();
            subjectItem.setName(item.getString("name"));
            subjectItem.setSubName(item.getString("sub_name"));
            subjectItem.setImgLimit(item.getInt("img_limit"));

            JSONArray itemTips = item.getJSONArray("tips");
            for (int t = 0; t < itemTips.length(); t++) {
                subjectItem.getTips().add(itemTips.getString(t));
            }

            subjectItem.setSample(item.getString("sample"));

            JSONArray pages = item.getJSONArray("pages");
            for (int k = 0; k < pages.length(); k++) {
                JSONObject page = pages.getJSONObject(k);
                SubjectPage subjectPage = new SubjectPage();
                subjectPage.setDesc(page.getString("desc"));

                JSONArray imgs = page.getJSONArray("imgs");
                for (int j = 0; j < imgs.length(); j++) {
                    // No photo type is set here; setPhotoType(1) is called only in addPhotos, and
                    // saveUploadDatas writes type 0 photos back with their stored src.
                    SubjectPhoto subjectPhoto = new SubjectPhoto();
                    JSONObject itemImgs = imgs.getJSONObject(j);
                    subjectPhoto.setPhotoPath(itemImgs.getString("src"));
                    subjectPhoto.setoWidth(itemImgs.getString("o_width"));
                    subjectPhoto.setoHeight(itemImgs.getString("o_height"));
                    subjectPage.getImgs().add(subjectPhoto);
                }

                subjectItem.getPages().add(subjectPage);
            }

            subjectItems.add(subjectItem);
        }

        Log.i(LOG_TAG, "数据加载完毕，成功转化为java对象");

        // Shows the rows first; updateTotalCount then sets page and tip labels and notifies again.
        subjectItemAdapter.notifyDataSetChanged();

        updateTotalCount();
    }

    /**
     * 保存制作数据
     *
     * @return
     */
    private String saveUploadDatas() {
        // Builds the same JSON shape that afterGetImageDatas reads, so a saved work can be
        // restored by a later load. Returns "" if a JSONException occurs.
        String result = "";
        try {

            JSONObject uploadDatas = new JSONObject();
            uploadDatas.put("name", subjectName);
            uploadDatas.put("default_page_count", defaultPageCount);
            uploadDatas.put("max_page_count", maxPageCount);
            uploadDatas.put("cover_limit_width", coverLimitWidth);
            uploadDatas.put("cover_limit_height", coverLimitHeight);
            uploadDatas.put("page_limit_width", pageLimitWidth);
            uploadDatas.put("page_limit_height", pageLimitHeight);
            uploadDatas.put("page_img_cover", pageImageCover);
            uploadDatas.put("page_img_min", pageImageMin);
            uploadDatas.put("page_img_max", pageImageMax);

            JSONArray items = new JSONArray();
            uploadDatas.put("items", items);

            for (int i = 0; i < subjectItems.size(); i++) {
                SubjectItem item = subjectItems.get(i);
                JSONObject itemObj = new JSONObject();
                itemObj.put("name", item.getName());
                itemObj.put("sub_name", item.getSubName());
                itemObj.put("img_limit", item.getImgLimit());

                JSONArray itemTips = new JSONArray();
                for (int t = 0; t < item.getTips().size(); t++) {
                    itemTips.put(item.getTips().get(t));
                }
                itemObj.put("tips", itemTips);

                itemObj.put("sample", item.getSample());

                JSONArray pages = new JSONArray();
                for (int k = 0; k < item.getPages().size(); k++) {
                    SubjectPage page = item.getPages().get(k);
                    JSONObject pageObjs = new JSONObject();
                    pageObjs.put("desc", page.getDesc());

                    JSONArray imgs = new JSONArray();
                    for (int j = 0; j < page.getImgs().size(); j++) {
                        SubjectPhoto photo = page.getImgs().get(j);
                        JSONObject pathObj = new JSONObject();

                        // For a local photo these come from onUploadSuccess; before that they hold
                        // whatever the SubjectPhoto had.
                        pathObj.put("o_width", photo.getoWidth());
                        pathObj.put("o_height", photo.getoHeight());

                        // Server photos keep their src. A local photo is written only once
                        // uploaded (state 1), using its returned URL; others are left out, so a
                        // save during uploading stores only finished photos.
                        if(photo.getPhotoType() == 0){
                            pathObj.put("src", photo.getPhotoPath());
                            imgs.put(pathObj);
                        }else if(null != photo.getPhotoItem() && photo.getPhotoItem().getUploadState() == 1){
                            pathObj.put("src", photo.getPhotoItem().getUrlPath());
                            imgs.put(pathObj);
                        }

                    }
                    pageObjs.put("imgs", imgs);

                    pages.put(pageObjs);
                }
                itemObj.put("pages", pages);

                items.put(itemObj);

            }

            result = uploadDatas.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Both set in afterGetImageDatas from the page rules.
     */
    private int minImgCount;
    private int maxImgCount;

    /**
     * Counts every photo on every page, empty pages adding 0.
     */
    private int getImgTotal() {

        int result = 0;

        for (int i = 0; i < subjectItems.size(); i++) {
            SubjectItem item = subjectItems.get(i);
            for (int j = 0; j < item.getPages().size(); j++) {
                SubjectPage page = item.getPages().get(j);
                result += page.getImgs().size();
            }
        }

        return result;
    }

    /**
     * Numbers pages as the album does: the cover (item 0, page 0) always counts, and any other
     * page counts only if it has photos. Example with pageImageMin 4: cover with 1 photo, an empty
     * page, then a page with 3 photos gives [1].
     */
    private ArrayList<Integer> getErrorPage() {

        ArrayList<Integer> errPageArr = new ArrayList<>();

        int pageNow = 0;

        for (int i = 0; i < subjectItems.size(); i++) {
            SubjectItem item = subjectItems.get(i);
            for (int j = 0; j < item.getPages().size(); j++) {
                SubjectPage page = item.getPages().get(j);
                int tmpCount = page.getImgs().size();
                if (i == 0 && j == 0 || tmpCount > 0) {
                    if (i == 0 && j == 0) {
                        // The cover is checked against pageImageCover, not pageImageMin.
                        if (tmpCount < pageImageCover) {
                            errPageArr.add(pageNow);
                        }
                    } else {
                        if (tmpCount < pageImageMin) {
                            errPageArr.add(pageNow);
                        }
                    }

                    pageNow++;
                }
            }
        }

        return errPageArr;
    }


    /**
     * Same counting as getErrorPage, cover included, so an empty added page does not raise the
     * total.
     */
    private int getTotalPage() {

        int pageNow = 0;

        for (int i = 0; i < subjectItems.size(); i++) {
            SubjectItem item = subjectItems.get(i);
            for (int j = 0; j < item.getPages().size(); j++) {
                SubjectPage page = item.getPages().get(j);
                int tmpCount = page.getImgs().size();
                if (i == 0 && j == 0 || tmpCount > 0) {
                    pageNow++;
                }
            }
        }

        return pageNow;
    }


    /**
     * 保存数据
     */
    public void saveData(final boolean isAuto) {

        // Nothing is loaded yet, as for early auto saves, so nothing is sent.
        if(subjectItems.size() == 0){
            return;
        }

        String param = saveUploadDatas();

        Log.i(LOG_TAG, "保存数据。是否定时保存：" + isAuto);

        Log.i(LOG_TAG, "datas：" + param);

        String url = "https://m.photobook.example/api2/subject/image/update";
        com.yanzhenjie.nohttp.rest.Request<JSONObject> req = com.yanzhenjie.nohttp.NoHttp.createJsonObjectRequest(url, RequestMethod.POST);

        req.add("subject_image_id", subjectImgId);
        // The whole model goes as one JSON string built by saveUploadDatas.
        req.add("image_path", param);
        // Status 3 is sent only with the user's own design request, never with an auto save.
        if(!isAuto && uploadFlag == UPLOAD_DESIGN){
            req.add("status", 3);
        }


        addServerRequest(0, req, new com.yanzhenjie.nohttp.rest.OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {

                // An auto save ignores the reply; only a manual save reacts to it.
                JSONObject result = response.get();

                if (!isAuto) {
                    try {
                        if (result.getString("status").equals("error")) {
                            uploadFlag = UPLOAD_NO_ACTION;
                            hideUploading();
                            showAlertMsg(result.getString("msg"));
                        } else {
                            // A design save goes on to create the project; a plain save shows the
                            // save success panel.
                            if (uploadFlag == UPLOAD_DESIGN) {
                                toProjectBySubject();
                            } else {
                                showSaveSuccess();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        uploadFlag = UPLOAD_NO_ACTION;
                        hideUploading();
                        showAlertMsg("返回数据时出错：Json数据格式不对");
                    }
                }

            }

            @Override
            public void onFailed(int what, com.yanzhenjie.nohttp.rest.Response<JSONObject> response) {
                // An automatic save waits for the next tick; a manual request ends as on an error.
                if (!isAuto) {
                    uploadFlag = UPLOAD_NO_ACTION;
                    hideUploading();
                    showAlertMsg("保存失败，请检查网络后重试");
                }
            }

            @Override
            public void onFinish(int what) {
            }
        });

    }

    private void initHelpWindow(int w, int h) {
        View helpView = getLayoutInflater().inflate(R.layout.subject_help, null, false);
        helpPopupWindow = new PopupWindow(helpView, w, h);
        helpPopupWindow.setAnimationStyle(R.style.anim_right_to_left);
    }

    private void initSamplePopupWindow(int w, int h) {
        View samplePopupView = getLayoutInflater().inflate(R.layout.subject_sample, null, false);
        samplePopupWindow = new PopupWindow(samplePopupView, w, h);
        samplePopupWindow.setAnimationStyle(R.style.anim_right_to_left);

        samplePopupWindow.setFocusable(true);
        samplePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        samplePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1.0f);
            }
        });

        subjectSampleImg = (ImageView) samplePopupView.findViewById(R.id.subject_sample_img);
    }

    /**
     * Closes the topmost layer first: help popup, then photo chooser. Otherwise it exits, asking
     * first when the album holds local photos and neither success panel is showing.
     */
    public void backOp(View view) {

        if (helpPopupWindow != null && helpPopupWindow.isShowing()) {
            helpPopupWindow.dismiss();

        } else {
            if (popupChooseWindow != null && popupChooseWindow.isShowing()) {
                popupChooseWindow.dismiss();
            } else {

                // checkNeedUpload is true for any local photo, uploaded or not, so the exit
                // warning appears once any photo was picked.
                if (checkNeedUpload() && saveSuccessLayout.getVisibility() != View.VISIBLE && uploadSuccessLayout.getVisibility() != View.VISIBLE) {

                    showConfirmMsg("正在上传图片，退出可能丢失数据，请先保存并耐心等待。确定退出上传流程？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                } else {
                    finish();
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through backOp so open popups close before the screen does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backOp(null);
        }
        return false;
    }

    /**
     * Returns from the uploading or save success panel to editing and clears the pending action.
     */
    public void backToUpload(View view) {
        uploadFlag = UPLOAD_NO_ACTION;
        hideUploading();
        hideSaveSuccess();
    }


    public void backToIndex(View view) {

        // Hands a url extra back to the caller with RESULT_OK before closing.
        Bundle b = new Bundle();
        b.putString("url", "https://m.photobook.example");
        Intent mIntent = new Intent();
        mIntent.putExtras(b);
        this.setResult(Activity.RESULT_OK, mIntent);
        finish();

    }

    public void showHelp(View view) {
        if (helpPopupWindow == null) {
            // Built on first tap, when layouts are measured; its height fills the space below the
            // title bar.
            initHelpWindow(WindowManager.LayoutParams.MATCH_PARENT, (mainLayout.getMeasuredHeight() - topLayout.getMeasuredHeight()));
        }

        if (helpPopupWindow.isShowing()) {
            helpPopupWindow.dismiss();
        } else {
            helpPopupWindow.showAsDropDown(topLayout, 0, 0);
        }
    }

    /**
     * A plain save has no page checks; it uploads pending photos and saves when the chain ends.
     */
    public void clickSave(View view) {
        uploadFlag = UPLOAD_SAVE;
        showUploading();
        startUpload();
    }

    public void clickDesign(View view) {

        // Excludes the cover, so tmpPage counts spreads that checkBeforeSubmit compares with
        // defaultPageCount.
        int tmpPage = getTotalPage() - 1;// 减去封面页

        if(checkBeforeSubmit(tmpPage)){
            String alertMsg = "请确认已完成所有的照片添加？";
            // Example: defaultPageCount 12 and tmpPage 14 give (14 - 12) * 2 = 4 extra pages over
            // a standard 24, priced per 2 pages at pagePrice.
            if(tmpPage > defaultPageCount && receivePay>0){
                int addTotal = (tmpPage - defaultPageCount)*2;
                alertMsg = "当前相册页数超出标准册"+addTotal+"页（标准册为"+(defaultPageCount*2)+" 页），将收取"+pagePrice+"元/2页，是否确认继续提交？ ";
            }

            showConfirmMsg(alertMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set only after the user confirms, so a cancelled dialog leaves
                    // the state untouched.
                    uploadFlag = UPLOAD_DESIGN;
                    showUploading();
                    startUpload();
                }
            });
        }

    }

    /**
     * Page photo counts are checked first; page count limits are checked only when every page
     * passes.
     */
    private boolean checkBeforeSubmit(int tmpPage){
        boolean result = true;

        ArrayList<Integer> errPages = getErrorPage();

        if(errPages.size()>0){
            // 各页图片数量不满足要求
            result = false;
            StringBuilder pageTxt = new StringBuilder();
            for(int i=0;i<errPages.size();i++){
                int tmpErr = errPages.get(i);
                if(tmpErr == 0){
                    pageTxt.append("封面");
                }else{
                    // Index n from getErrorPage maps to printed pages 2n-1 to 2n, so index 3 reads
                    // 5-6; index 0 is the cover.
                    pageTxt.append(tmpErr*2-1 + "-" + tmpErr*2+"页");
                }

                pageTxt.append(i != errPages.size()-1 ? "、" : "。");

            }
            showAlertMsg("存在不满足照片数要求的页："+ pageTxt);
        }else{
            // 不满足页数
            if (tmpPage < defaultPageCount) {
                result = false;
                showAlertMsg("至少需要"+(defaultPageCount*2)+"页，当前只有"+(tmpPage*2)+"页。");
            }else if(tmpPage > maxPageCount){
               result = false;
                showAlertMsg("最多允许"+(maxPageCount*2)+"页，当前总共"+(tmpPage*2)+"页。");
            }
        }



        return result;
    }

    /**
     * 图片浏览
     * @param photoItems
     * @param currentItem
     */
    private void openImgView(ArrayList<SubjectPhoto> photoItems, int currentItem) {
        // Shows one page's photo list in the viewer, starting at currentItem.
        imageViewPagerAdapter.setPhotoDatas(photoItems);
        imageViewPagerAdapter.notifyDataSetChanged();

        pageViewPager.setCurrentItem(currentItem);
        pageViewTitle.setText((currentItem + 1) + "/" + imageViewPagerAdapter.getCount());

        // initDotNavigation selects dot 0, so the current index must be set after it.
        initDotNavigation(imageViewPagerAdapter.getCount());
        setDotNavigation(currentItem);

        pageImageView.setVisibility(View.VISIBLE);
    }

    public void closeImgView(View view) {
        pageImageView.setVisibility(View.GONE);
    }

    /**
     * Removes the photo from the list returned by getPhotos, then redraws the item row recorded by
     * showPageImage and recounts.
     */
    public void delPhoto(View view){

        showConfirmMsg("确定要删除当前照片吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int currentItem = pageViewPager.getCurrentItem();
                imageViewPagerAdapter.getPhotos().remove(currentItem);
                imageViewPagerAdapter.notifyDataSetChanged();

                subjectItemAdapter.notifyItemChanged(currentSelectItemIndex);

                if(imageViewPagerAdapter.getCount()>0){
                    initDotNavigation(imageViewPagerAdapter.getCount());
                    // Example: 3 photos, delete index 2: the count becomes 2, 2 is not below 2, so
                    // the pager steps back to index 1.
                    if(currentItem < imageViewPagerAdapter.getCount()){
                        pageViewTitle.setText((currentItem + 1) + "/" + imageViewPagerAdapter.getCount());
                        setDotNavigation(currentItem);
                    }else{
                        pageViewPager.setCurrentItem(currentItem-1);
                        setDotNavigation(currentItem-1);
                    }
                }else{
                    // With no photos left on the page the viewer closes.
                    pageImageView.setVisibility(View.GONE);
                }
                updateTotalCount();
            }
        });


    }

    /**
     * Resets the dot count and selects the first dot.
     */
    public void initDotNavigation(int lenght) {
        mDotNavigation.setLenght(lenght);
        mDotNavigation.setSelected(0);
    }

    public void setDotNavigation(int selected) {
        mDotNavigation.setSelected(selected);
    }

    /**
     * Returns 0 for an index beyond the list; addMore also treats 0 as no item limit.
     */
    private int getItemPhotoLimitCount(int indexItem) {
        int result = 0;

        if (indexItem < subjectItems.size()) {
            SubjectItem item = subjectItems.get(indexItem);
            result = item.getImgLimit();
        }

        return result;
    }

    /**
     * Sums the photos over all pages of one item; 0 for an index out of range.
     */
    private int getItemPhotoCount(int indexItem) {
        int result = 0;

        if (indexItem < subjectItems.size()) {
            SubjectItem item = subjectItems.get(indexItem);
            ArrayList<SubjectPage> pages = item.getPages();
            for (int i = 0; i < pages.size(); i++) {
                result += pages.get(i).getImgs().size();
            }
        }

        return result;
    }

    /**
     * Returns 0 when either index is out of range.
     */
    private int getPagePhotoCount(int indexItem, int indexPage) {
        int result = 0;

        if (indexItem < subjectItems.size()) {
            SubjectItem item = subjectItems.get(indexItem);
            ArrayList<SubjectPage> pages = item.getPages();
            if (indexPage < pages.size()) {
                result = pages.get(indexPage).getImgs().size();
            }
        }

        return result;
    }


    /**
     * Several tips are numbered one per line, as "1.a" newline "2.b"; a single tip is returned as
     * is; none gives "".
     */
    private String getItemTips(int indexItem) {
        String result = "";

        if (indexItem < subjectItems.size()) {
            SubjectItem item = subjectItems.get(indexItem);
            ArrayList<String> tips = item.getTips();

            if (tips.size() > 1) {
                for (int i = 0; i < tips.size(); i++) {
                    if (i != 0) {
                        result += "\n";
                    }

                    result += (i + 1) + "." + tips.get(i);
                }
            } else if (tips.size() == 1) {
                result = tips.get(0);
            }
        }

        return result;
    }


    /**
     * Appends an empty page to the item; it does not count as an album page until it gets photos.
     */
    private void addMorePage(int indexItem) {
        if (indexItem < subjectItems.size()) {
            SubjectItem item = subjectItems.get(indexItem);
            ArrayList<SubjectPage> pages = item.getPages();
            SubjectPage newPage = new SubjectPage();
            newPage.setDesc("");
            pages.add(newPage);
            subjectItemAdapter.notifyItemChanged(indexItem);
        }
    }

    /**
     * Records item and page so delPhoto can redraw the right row later.
     */
    private void showPageImage(int indexItem, int indexPage, int indexImg) {
        currentSelectItemIndex = indexItem;
        currentSelectPageIndex = indexPage;

        SubjectItem item = subjectItems.get(indexItem);
        ArrayList<SubjectPhoto> photos = item.getPages().get(currentSelectPageIndex).getImgs();

        openImgView(photos, indexImg);
    }


    /**
     * Target of the chooser and the viewer; set by addMorePhoto and showPageImage and read by
     * addPhotos, initTasks, delPhoto and canSelectOneMore.
     */
    private int currentSelectItemIndex;
    private int currentSelectPageIndex;
    private int currentCanAddLimit;

    private void addMorePhoto(int indexItem, int indexPage, int canAddLimit) {

        currentSelectItemIndex = indexItem;
        currentSelectPageIndex = indexPage;
        currentCanAddLimit = canAddLimit;

        // The first opening builds the window, which itself requests permission and loads photos;
        // later openings reload so the size limits and the locked selection match the new target.
        if (popupChooseWindow == null) {
            initChooseWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            if(requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1)){
                initTasks();
            }
        }

        // Shown even without permission; photos appear once onRequestPermissionsResult grants it
        // and starts loading.
        popupChooseWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
    }


    private void initChooseWindow(int w, int h) {
        View uploadView = getLayoutInflater().inflate(R.layout.activity_choose, null, false);
        popupChooseWindow = new PopupWindow(uploadView, w, h);
        popupChooseWindow.setAnimationStyle(R.style.anim_right_to_left);

        chooseTitleLayout = (LinearLayout) uploadView.findViewById(R.id.photo_title_p);
        chooseTitle = (TextView) uploadView.findViewById(R.id.photo_title);

        mPhotoList = (RecyclerView) uploadView.findViewById(R.id.photo_list);
        gridLayoutManager = new GridLayoutManager(this, 3);
        mPhotoList.setLayoutManager(gridLayoutManager);


        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Three columns with about 4 dp of gaps; example: 1080 px wide at density 3 gives (1080 -
        // 12) / 3 = 356 px per cell.
        int w_size = (int) ((w_screen - dm.density * 4) / 3);

        mPhotoAdapter = new PhotoChooseAdapter(SubjectUploadActivity.this, photoLists, w_size);
        mPhotoAdapter.setItemClickListener(new PhotoChooseAdapter.OnItemClickListener() {
            @Override
            public void setSelectState(String photoId, boolean selected) {
                updateChooseCount();
            }

            @Override
            public boolean canSelectOneMore() {
                // Counts only new picks, since photos already in the album are locked by
                // updateDatas and excluded by getChoosePhoto.
                int choosed = getChoosePhoto().size();

                boolean result = false;

                // The limit is canAddLimit from addMore; reaching it blocks further selection and
                // explains how to get more room.
                if(choosed < currentCanAddLimit){
                    result = true;
                }else{
                    showAlertMsg("当前状态最多还支持上传 " + currentCanAddLimit + " 张照片，如需更多，请点击加号按钮增加相册页。");
                }
                return result;
            }
        });
        mPhotoList.setAdapter(mPhotoAdapter);

        // 计数代码
        badgeContainer = (FrameLayout) uploadView.findViewById(R.id.badge_layout);
        badgeView = new BadgeView(SubjectUploadActivity.this)
                .setBadgeLayoutParams(32, 32)
                .setBadgeBackgroundColor(Color.argb(255, 9, 186, 7))
                .setTextSize(16);

        if(requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1)){
            initTasks();
        }
    }

    /**
     * Appends the picks to the page chosen in addMorePhoto with type 1, which marks them as local
     * photos to upload; the count was already capped in canSelectOneMore.
     */
    private void addPhotos(ArrayList<PhotoItem> photos){
        ArrayList<SubjectPhoto> imgs = subjectItems.get(currentSelectItemIndex).getPages().get(currentSelectPageIndex).getImgs();
        for(int i=0;i<photos.size();i++){
            SubjectPhoto itemOne = new SubjectPhoto();
            itemOne.setPhotoType(1);
            itemOne.setPhotoItem(photos.get(i));
            imgs.add(itemOne);
        }
        subjectItemAdapter.notifyItemChanged(currentSelectItemIndex);
        updateTotalCount();
    }

    /**
     * Counts every photo and shows the total only, without the page labels that updateTotalCount
     * sets.
     */
    private void updateTotalCount_Old(){
        int totalCount = 0;
        for(int i=0;i<subjectItems.size();i++){
            for(int j=0;j<subjectItems.get(i).getPages().size();j++){
                totalCount += subjectItems.get(i).getPages().get(j).getImgs().size();
            }

        }
        uploadTopTv.setText("已添加"+totalCount+"张");
    }

    /**
     *
     * 当页数没有达到最小限制要求时，对封面或当前页添标记数，用于提醒
     */
    private void updateTotalCount(){

        // pageCount follows the same numbering as getErrorPage; totalCount counts every photo.
        int pageCount = 0;
        int totalCount = 0;
        for(int i=0;i<subjectItems.size();i++){
            for(int j=0;j<subjectItems.get(i).getPages().size();j++){

                SubjectPage tmpPage = subjectItems.get(i).getPages().get(j);

                // Labels are reset on every pass, so a page that became empty loses its number and
                // tip.
                tmpPage.setPageLabel(-1);
                tmpPage.setTipLabel(-1);

                int tmpCount = tmpPage.getImgs().size();

                if (i == 0 && j == 0 || tmpCount > 0) {

                    if (i == 0 && j == 0) {
                        if(tmpCount < pageImageCover){
                            // Tip label holds the missing photo count; example: pageImageMin 4
                            // with 1 photo gives 3.
                            tmpPage.setTipLabel(pageImageCover-tmpCount);
                        }
                    }else{
                        if(tmpCount < pageImageMin){
                            tmpPage.setTipLabel(pageImageMin-tmpCount);
                        }
                    }

                    tmpPage.setPageLabel(pageCount);

                    pageCount++;

                }

                totalCount += tmpPage.getImgs().size();
            }

        }

        // 设置标记
        subjectItemAdapter.notifyDataSetChanged();

        uploadTopTv.setText("已添加"+totalCount+"张");
    }

    /**
     * Only new picks: photos already in the album are preset selected but locked against change.
     */
    private ArrayList<PhotoItem> getChoosePhoto() {
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

        for (PhotoItem item : photoLists) {
            if (item.isSelected() && item.isCanChangeSel()) {
                photos.add(item);
            }
        }

        return photos;
    }

    private void updateChooseCount(){
        ArrayList<PhotoItem> photos = getChoosePhoto();
        if (photos.size() == 0) {
            // With no picks the badge is removed; above 99 it shows "99+".
            badgeView.removebindView();
        } else {
            badgeView.setBadgeText(photos.size(), 99, "99+");
            badgeView.setBindView(badgeContainer);
        }
    }

    /**
     * 去除当前已经选中的图片
     * @param photos
     * @return
     */
    @Deprecated
    private ArrayList<PhotoItem> checkPhotos(ArrayList<PhotoItem> photos) {
        // Keeps only photos whose image id is not already used by a local photo in the album.
        ArrayList<PhotoItem> photosAfterCheck = new ArrayList<PhotoItem>();
        for (int i = 0; i < photos.size(); i++) {
            PhotoItem one = photos.get(i);
            if (!checkHasInUploadList(one)) {
                photosAfterCheck.add(one);

            }
        }

        return photosAfterCheck;
    }

    /**
     * 是否已经存在
     * @param photoOne
     * @return
     */
    private boolean checkHasInUploadList(PhotoItem photoOne){
        // Compares image ids against local photos only, since server photos have no PhotoItem; the
        // flag checks break all three loops at the first match.
        boolean result = false;

        for(int i=0;i<subjectItems.size();i++){
            ArrayList<SubjectPage> pageItems = subjectItems.get(i).getPages();
            for(int j=0;j<pageItems.size();j++){
                ArrayList<SubjectPhoto> imgItems = pageItems.get(j).getImgs();
                for(int k=0;k<imgItems.size();k++){
                    SubjectPhoto itemOne = imgItems.get(k);
                    if(itemOne.getPhotoType() != 0){
                        if (itemOne.getPhotoItem().getImageId().equals(photoOne.getImageId())) {
                            result = true;
                            break;
                        }
                    }


                }
                if(result){
                    break;
                }
            }
            if(result){
                break;
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is used by both permission requests, so a grant always loads the photos.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已获得授权！", Toast.LENGTH_SHORT).show();

                initTasks();

            } else {
                // 没有获得授权，这里进行提示
                Toast.makeText(this, "未获得授权！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initTasks(){
        loadPhotoTask = new LoadLocalPhotoTask(this);

        // Limits depend on the target page: the cover uses the cover limits, any other page the
        // page limits; example: no page limit from the server gives 800 by 800.
        if (currentSelectItemIndex == 0 && currentSelectPageIndex == 0) {
            loadPhotoTask.limitWidth = coverLimitWidth > 0 ? coverLimitWidth : PHOTO_LIMIT_WIDTH;
            loadPhotoTask.limitHeight = coverLimitHeight > 0 ? coverLimitHeight : PHOTO_LIMIT_HEIGHT;
        } else {
            loadPhotoTask.limitWidth = pageLimitWidth > 0 ? pageLimitWidth : PHOTO_LIMIT_WIDTH;
            loadPhotoTask.limitHeight = pageLimitHeight > 0 ? pageLimitHeight : PHOTO_LIMIT_HEIGHT;
        }

        loadPhotoTask.setOnLoadPhotoListener(new LoadLocalPhotoTask.OnLoadPhotoListener() {
            @Override
            public void onLoadPhotoResult(ArrayList<PhotoBucket> list) {

                allBuckets = list;
                initBucketList(allBuckets);

                // Applies the bucket chosen last, so reopening the chooser keeps the same bucket.
                updateDatas(allBuckets, currentBucketId);
            }
        });

        loadPhotoTask.execute(true);
    }

    /**
     * Puts a synthetic "all" bucket in front. Its count is the sum of all buckets and its
     * thumbnail is the first photo of the first bucket, and none when there is no photo.
     */
    private void initBucketList(ArrayList<PhotoBucket> newBuckets) {
        PhotoBucket allBucket = new PhotoBucket();
        allBucket.setBucketId("all");
        allBucket.setBucketName("所有照片");
        int sumPhoto = 0;
        for (PhotoBucket bucket : newBuckets) {
            sumPhoto += bucket.getCount();
        }
        allBucket.setCount(sumPhoto);
        ArrayList<PhotoItem> tmpPhotoLists = new ArrayList<PhotoItem>();
        if (newBuckets.size() > 0 && newBuckets.get(0).getImageList().size() > 0) {
            tmpPhotoLists.add(newBuckets.get(0).getImageList().get(0));
        }
        allBucket.setImageList(tmpPhotoLists);
        // Refilled in place, then the bucket adapter is told if it already exists.
        bucketLists.clear();
        bucketLists.add(allBucket);
        bucketLists.addAll(newBuckets);

        if (bucketAdapter != null) {
            bucketAdapter.notifyDataSetChanged();
        }
    }

    private void updateDatas(ArrayList<PhotoBucket> newBuckets, String bucketId) {
        currentBucketId = bucketId;

        photoLists.clear();

        String title = "手机照片";

        for (PhotoBucket bucket : newBuckets) {
            // null or "all" merges every bucket; otherwise only the matching bucket's photos and
            // name are used.
            if (bucketId == null || bucketId.equals("all")) {
                photoLists.addAll(bucket.getImageList());
            } else {
                if (bucketId.equals(bucket.getBucketId())) {
                    photoLists.addAll(bucket.getImageList());
                    title = bucket.getBucketName();
                }
            }
        }

        // Photos already in the album are shown selected but cannot be unselected or picked again.
        for(PhotoItem tmpPhoto:photoLists){
            boolean hasInUpload = checkHasInUploadList(tmpPhoto);

            tmpPhoto.setSelected(hasInUpload);
            tmpPhoto.setCanChangeSel(!hasInUpload);
        }

        mPhotoAdapter.notifyDataSetChanged();

        chooseTitle.setText(title);

        updateChooseCount();


    }

    public void chooseBucket(View view) {
        if(bucketLists.size()>0){
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (popupBucketWindow == null) {
                // Popup is two thirds of the screen wide and offset by one sixth to center it:
                // 1080 px gives width 720 and offset 180.
                initBucketWindow(dm.widthPixels * 2/3, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            popupBucketWindow.showAsDropDown(chooseTitleLayout, dm.widthPixels/6, 5);
            setMainAlpha(0.6f);
        }
    }

    private void initBucketWindow(int w, int h) {
        View popupBucketView = getLayoutInflater().inflate(R.layout.popup_bucket, null, false);
        popupBucketWindow = new PopupWindow(popupBucketView, w, h);

        // Focusable with a background drawable, so touches outside or back close it and onDismiss
        // restores alpha.
        popupBucketWindow.setFocusable(true);
        popupBucketWindow.setBackgroundDrawable(new PaintDrawable());

        popupBucketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMainAlpha(1.0f);
            }
        });

        mBucketList = (RecyclerView) popupBucketView.findViewById(R.id.bucket_list);
        linearLayoutManager = new LinearLayoutManager(this);
        mBucketList.setLayoutManager(linearLayoutManager);
        bucketAdapter = new BucketChooseAdapter(SubjectUploadActivity.this, bucketLists);
        mBucketList.setAdapter(bucketAdapter);
        mBucketList.addItemDecoration(new MyItemDecoration(
                SubjectUploadActivity.this, LinearLayoutManager.VERTICAL,
                R.drawable.my_list_divider));



        bucketAdapter.setOnItemClickListener(new BucketChooseAdapter.OnItemClickListener() {
            @Override
            public void onSelectBucket(String bucketId) {
                // Rebuilds the grid from the last loaded buckets for the chosen bucket.
                updateDatas(allBuckets, bucketId);
                if(popupBucketWindow != null && popupBucketWindow.isShowing()){
                    popupBucketWindow.dismiss();
                }
            }
        });


    }

    /**
     * Closes the chooser without adding anything.
     */
    public void backTo(View view){
        if(popupChooseWindow != null && popupChooseWindow.isShowing()){
            popupChooseWindow.dismiss();
        }
    }
    /**
     * Adds the picks and uploads them at once with uploadFlag unchanged, so with no pending action
     * the chain only uploads.
     */
    public void chooseTo(View view) {

        ArrayList<PhotoItem> photos = getChoosePhoto();
        addPhotos(photos);
        if(popupChooseWindow != null){
            popupChooseWindow.dismiss();
        }

        startUpload();

    }

    /**
     * The button back to editing is shown only for a plain save; a design submit shows no way
     * back.
     */
    private void showUploading(){
        if(uploadFlag == UPLOAD_SAVE){
            backToUploadLayout.setVisibility(View.VISIBLE);
        }else{
            backToUploadLayout.setVisibility(View.INVISIBLE);
        }
        uploadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideUploading(){
        uploadingLayout.setVisibility(View.GONE);
    }

    /**
     * True as soon as any photo is local (type other than 0), whatever its upload state.
     */
    private boolean checkNeedUpload(){
        boolean result = false;

        for (int i = 0; i < subjectItems.size(); i++) {
            for (int j = 0; j < subjectItems.get(i).getPages().size(); j++) {
                    for(int k=0;k < subjectItems.get(i).getPages().get(j).getImgs().size(); k++){
                    SubjectPhoto tmpSubjectPhoto = subjectItems.get(i).getPages().get(j).getImgs().get(k);


                    if(tmpSubjectPhoto.getPhotoType() != 0){
                        result = true;
                    }

                    if(result){
                        break;
                    }
                }
                if(result){
                    break;
                }
            }

            if(result){
                break;
            }
        }
        return result;
    }

    private void startUpload(){

        // Shows the progress at once, before the first upload finishes.
        updateUploadCount();

        initUpload();

        // A running chain is not restarted; it still picks up new photos, since getNextForUpload
        // scans the model on every step.
        if (!isPhotoUploading) {
            isPhotoUploading = true;
            uploadNext();
        }

    }

    /**
     * Created once and reused; the listener drives the chain forward from each result.
     */
    private void initUpload() {

        if (yunUpload != null) {
            return;
        }

        yunUpload = new YunUpload(this);

        if(null != albumId && !albumId.equals("0")){
            yunUpload.setAlbumId(albumId);
        }


        yunUpload.setUploadListener(new YunUpload.UploadListener() {
            @Override
            public void onUploadProgress(int progress) {

            }

            @Override
            public void onUploadSuccess(String urlPath, String w, String h) {
                uploadErrCount = 0;

                // Stores the returned URL and marks the photo done (state 1), so saveUploadDatas
                // will include it.
                currentUploadItem.getPhotoItem().setUrlPath(urlPath);
                currentUploadItem.getPhotoItem().setUploadState(1);

                currentUploadItem.setoWidth(w);
                currentUploadItem.setoHeight(h);

                updateUploadCount();
                uploadNext();

            }

            @Override
            public void onUploadFail(String msg) {
                // 失败次数错误，超过3次不再重试
                uploadErrCount++;
                // With allowErrCount 3, the first two failures retry the same file; the third
                // marks the photo -1 and moves on.
                if (uploadErrCount >= allowErrCount) {
                    uploadErrCount = 0;
                    currentUploadItem.getPhotoItem().setUploadState(-1);
                    uploadNext();
                } else {
                    reUpload();
                }

            }
        });
    }

    /**
     * Marks the photo 2 so getNextForUpload skips it; with none left the chain ends.
     */
    private void uploadNext(){
        currentUploadItem = getNextForUpload();

        if (currentUploadItem != null) {
            currentUploadItem.getPhotoItem().setUploadState(2);
            yunUpload.setUploadFilePath(currentUploadItem.getPhotoItem().getImagePath());
            yunUpload.runUpload();

        } else {
            // 已经全部上传完毕

            uploadFinished();
        }
    }



    /**
     * Sends the same file again; the path from uploadNext is still set.
     */
    private void reUpload(){
        yunUpload.runUpload();
    }

    /**
     * Returns the first photo in model order with state 0, and collects -1 photos for the retry
     * round.
     */
    private SubjectPhoto getNextForUpload(){

        SubjectPhoto result = null;
        ArrayList<SubjectPhoto> photoErrList = new ArrayList<>();

        for (int i = 0; i < subjectItems.size(); i++) {
            for (int j = 0; j < subjectItems.get(i).getPages().size(); j++) {
                for(int k=0;k < subjectItems.get(i).getPages().get(j).getImgs().size(); k++){
                    SubjectPhoto tmpSubjectPhoto = subjectItems.get(i).getPages().get(j).getImgs().get(k);


                    if(tmpSubjectPhoto.getPhotoType() != 0){
                        if (tmpSubjectPhoto.getPhotoItem().getUploadState() == -1) {
                            photoErrList.add(tmpSubjectPhoto);
                        } else if (tmpSubjectPhoto.getPhotoItem().getUploadState() == 0) {
                            result = tmpSubjectPhoto;
                        }
                    }

                    if(result != null){
                        break;
                    }
                }
                if(result != null){
                    break;
                }
            }

            if(result != null){
                break;
            }
        }

        // Failed photos go back to state 0 only when nothing else is waiting, once a chain, and the
        // first of them is returned. So failures are retried after every fresh photo has had its
        // turn, and a photo that fails again stays -1 and the chain ends.
        if(result == null && photoErrList.size()>0 && !isErrRetried){
            isErrRetried = true;
            result = photoErrList.get(0);
            for (SubjectPhoto tmpItem : photoErrList) {
                tmpItem.getPhotoItem().setUploadState(0);
            }
        }

        return result;
    }

    /**
     * Server photos count as already uploaded; example: 10 photos, 4 from the server and 3
     * uploaded, gives 7 of 10.
     */
    private void updateUploadCount(){
        int uploaded = 0;
        int uploadCount = 0;

        for (int i = 0; i < subjectItems.size(); i++) {
            for (int j = 0; j < subjectItems.get(i).getPages().size(); j++) {
                for(int k=0;k < subjectItems.get(i).getPages().get(j).getImgs().size(); k++){

                    uploadCount ++;

                    SubjectPhoto tmpSubjectPhoto = subjectItems.get(i).getPages().get(j).getImgs().get(k);


                    if(tmpSubjectPhoto.getPhotoType() == 0 || tmpSubjectPhoto.getPhotoItem().getUploadState() == 1){
                        uploaded++;
                    }
                }
            }
        }

        updateUploadProgress(uploaded, uploadCount);

    }

    private void updateUploadProgress(int uploaded, int uploadCount){
        int avg = 0;
        // Integer division rounds down: 2 of 3 gives 66; 0 photos leave it at 0.
        if(uploadCount>0)avg = uploaded*100/uploadCount;
        uploadProgressBar.setProgress(avg);

        uploadProgressNum.setText(uploaded + " / " + uploadCount);
        uploadProgressTxt.setText("已上传图片"+uploaded+"张，剩下"+(uploadCount-uploaded)+"张待上传");

        // Falls back to 16 dp when the label is not measured yet.
        int txtWidth = uploadProgressNum.getMeasuredWidth();
        if(txtWidth == 0)txtWidth = (int)(16 * getResources().getDisplayMetrics().density);
        // Uses the bar's layout width as a pixel size to place the label.
        int sumWidth = uploadProgressBar.getLayoutParams().width;

        // Centers the label over the bar's fill end; example: 600 px bar at 70 percent with a 40
        // px label gives 420 - 20 = 400.
        int mLeft = (int)(sumWidth*avg/100 - txtWidth*0.5);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) uploadProgressNumLayout.getLayoutParams();

        layoutParams.leftMargin = mLeft;
        uploadProgressNumLayout.setLayoutParams(layoutParams);

    }

    /**
     * The chain ends here. Data is sent to the server only when a save or design request is
     * pending. Photos added through chooseTo alone are uploaded but not saved until the next auto
     * save or button press. A design request with a failed photo is not submitted.
     */
    private void uploadFinished(){
        isPhotoUploading = false;
        // Reset so the next chain may run its own retry round.
        isErrRetried = false;

        if(uploadFlag == UPLOAD_DESIGN && hasFailedUpload()){
            uploadFlag = UPLOAD_NO_ACTION;
            hideUploading();
            showAlertMsg("有照片上传失败，请重试");
        }else if(uploadFlag != UPLOAD_NO_ACTION){
            saveData(false);
        }
    }

    private boolean hasFailedUpload(){
        for (SubjectItem item : subjectItems) {
            for (SubjectPage page : item.getPages()) {
                for (SubjectPhoto photo : page.getImgs()) {
                    // Only local photos carry an upload state; -1 marks a photo that gave up after
                    // its retry round.
                    if (photo.getPhotoType() != 0 && photo.getPhotoItem().getUploadState() == -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showSuccess(){
        // Stops auto saving for the rest of this screen.
        timer.cancel();
        uploadSuccessLayout.setVisibility(View.VISIBLE);
    }

    private void showSaveSuccess(){
        saveSuccessLayout.setVisibility(View.VISIBLE);
    }

    private void hideSaveSuccess(){
        saveSuccessLayout.setVisibility(View.GONE);
    }

    private void toProjectBySubject(){
        String url = "https://m.photobook.example/api2/project/share/to_project_by_subject";
        Request<JSONObject> req = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);

        // Turns the saved subject image into a project on the server.
        req.add("subject_image_id", subjectImgId);


        addServerRequest(0, req, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();

                try {
                    if (result.getString("status").equals("error")) {
                        showAlertMsg("生成主题作品失败，请联系客服。" + result.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertMsg("生成主题作品失败，请联系客服。返回数据时出错：Json数据格式不对。");
                } finally {
                    // The upload success panel is shown in every case, after any alert.
                    showSuccess();
                }


            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                // The work is already saved with status 3, as after a server error above.
                showAlertMsg("生成主题作品失败，请联系客服。");
                showSuccess();
            }

            @Override
            public void onFinish(int what) {

            }
        });


    }

    /**
     * The first auto save runs 15 s after start, then every 60 s. The Timer's own thread hands the
     * save to the main thread, which owns subjectItems. The timer is cancelled in showSuccess and
     * onDestroy, and a cancelled Timer cannot schedule again.
     */
    private void addAutoSave(){

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveData(true);
                    }
                });
            }
        };

        // Delays and period are in milliseconds.
        timer.schedule(timerTask, 15000, 60000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so no save is posted after the activity is gone.
        timer.cancel();

    }
}
