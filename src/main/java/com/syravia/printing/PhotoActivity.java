/*
 * Shows one album's photos in a three-column grid that loads from the server 30 at a time as the
 * user scrolls to the bottom, and lets the user select photos and delete them in one batch.
 * onCreate reads the album from the intent and builds the grid. Each onResume clears dataList and
 * fetches page zero again through refreshShowIkePhotos. dataList is shared with the adapter, so
 * each fetch appends to it and then notifies the adapter. isLoading, hasMore and currentPage gate
 * the scroll listener so a second page request is not started while one is pending. The server's
 * total decides whether setEmpty or setNotEmpty swaps the empty-state views with the grid.
 */
package com.syravia.printing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syravia.adapter.IkePhotoAdapter;
import com.syravia.entity.IkeAlbum;
import com.syravia.entity.IkePhoto;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoActivity extends BaseActivity {

    //数据列表
    private ArrayList<IkePhoto> dataList = new ArrayList<>();
    /**
     * Album supplied by the caller. Its id keys every page request, and it is passed unchanged to
     * ChooseActivity.
     */
    private IkeAlbum ikeAlbum;

    private RecyclerView photoList;
    private TextView photoTitle;
    private TextView delMgrBtn;

    private LinearLayout addMoreLayout;
    private LinearLayout doneDelLayout;

    private GridLayoutManager gridLayoutManager; //Grid控制类
    private IkePhotoAdapter adapter; //适配器

    boolean isLoading = false; // 判断在滑动底部时是否正在加载 防止同时加载多次的问题。
    /**
     * Multiplied by loadCountOnePage to give the request's start offset, so page 2 starts at item
     * 60.
     */
    int currentPage = 0; //设置加载的默认当前页为第一页
    int loadCountOnePage = 30; //设置每页加载的数量为30条数据
    /**
     * Cleared once the loaded count reaches the server total or a page comes back empty. It is set
     * true again on each refresh.
     */
    boolean hasMore = true;

    private ImageView emptyImage;
    private TextView emptyAlbumText;
    private TextView emptyTipText;
    private Button emptyUploadBtn;

    /**
     * A new dialog is built for each delete, and hideDeleteLoading dismisses the one built last.
     */
    private ZLoadingDialog deleteLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Bundle bundle = getIntent().getExtras();
        // Precondition: the launching intent carries the album as the "albumData" serializable
        // extra, the same way goToChoose passes it on. Its name, id and count are read without
        // null checks.
        ikeAlbum = (IkeAlbum) bundle.getSerializable("albumData");

        photoTitle = (TextView)findViewById(R.id.photo_title);
        photoTitle.setText(ikeAlbum.getAlbumName());

        emptyImage = (ImageView)findViewById(R.id.empty_img);
        emptyAlbumText = (TextView)findViewById(R.id.empty_album_text);
        emptyTipText = (TextView)findViewById(R.id.empty_tip_text);
        emptyUploadBtn = (Button)findViewById(R.id.empty_upload_btn);

        addMoreLayout = (LinearLayout)findViewById(R.id.upload_add_more_p);
        delMgrBtn = (TextView)findViewById(R.id.delMgr);
        doneDelLayout = (LinearLayout)findViewById(R.id.doneDelete_p);

        // Must run before setNotEmpty, because setNotEmpty changes photoList, which is assigned
        // inside initRecyclerView.
        initRecyclerView();

        //设置相册是否为空
        if(ikeAlbum.getPhotoCount() != 0){
            // Only the non-empty case is applied here. The empty state is set later by the fetch,
            // when the server reports a total of zero.
            setNotEmpty();
        }

    }

    private void initRecyclerView(){
        // 在RecycleView设置布局管理器
        photoList = (RecyclerView) findViewById(R.id.ike_photo_list);
        //设置具体布局管理器，这里是GridView管理器
        gridLayoutManager = new GridLayoutManager(this, 3);
        // adapter is assigned a few lines below. The lookup reads it only when the grid lays out
        // items, and by then it is set.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                //判断是否为FOOTER_VIEW
                int type = adapter.getItemViewType(i);
                // A photo cell takes one of the 3 spans. Any other type, such as the footer, fills
                // the whole row.
                return ((type == IkePhotoAdapter.TYPE_ITEM) ? 1 : gridLayoutManager.getSpanCount());
            }
        });

        photoList.setLayoutManager(gridLayoutManager);
        //定义照片尺寸
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 16 dp of horizontal space is taken out before splitting the width into three cells. At
        // density 3 and 1080 px wide: w = 48, so each cell is (1080 - 48) / 3 = 344 px.
        float w = dm.density * 16;
        int w_screen = dm.widthPixels;
        int w_size = (int)((w_screen - w) / 3);

        //设置适配器管理器
        adapter = new IkePhotoAdapter(this, dataList, w_size);
        photoList.setAdapter(adapter);


        //滑动监听
        photoList.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //判断是否滑动到底部
                int findLastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = adapter.getItemCount();
                // True when the last item is visible. With an item count of 31, loading starts
                // once position 30 is the last visible.
                if (findLastVisibleItemPosition+1 == totalItemCount) {
                    // onScrollChanged can fire many times during one scroll. isLoading stops
                    // repeat requests until onFinish clears it, and hasMore stops requests after
                    // the final page.
                    if (!isLoading && hasMore) {
                        isLoading = true;
                        // The footer switches to its loading state before the request is sent.
                        adapter.changeMoreStatus(IkePhotoAdapter.LOADING_MORE);
                        getIkePhotos();
                    }
                }
            }
        });

    }

    private void setNotEmpty(){
        emptyImage.setVisibility(View.GONE);
        emptyAlbumText.setVisibility(View.GONE);
        emptyTipText.setVisibility(View.GONE);
        emptyUploadBtn.setVisibility(View.GONE);

        photoList.setVisibility(View.VISIBLE);
        addMoreLayout.setVisibility(View.VISIBLE);
        delMgrBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Also leaves delete mode, so the selection controls do not stay visible over an empty album.
     */
    private void setEmpty(){
        emptyImage.setVisibility(View.VISIBLE);
        emptyAlbumText.setVisibility(View.VISIBLE);
        emptyTipText.setVisibility(View.VISIBLE);
        emptyUploadBtn.setVisibility(View.VISIBLE);

        photoList.setVisibility(View.GONE);
        addMoreLayout.setVisibility(View.GONE);
        delMgrBtn.setVisibility(View.GONE);

        //在空样本下默认为退出状态
        changeMgrState(false);
    }

    @Override
    protected void onResume() {
        // Refetches each time the screen returns to the front. This keeps the list current after
        // another screen, such as the ChooseActivity opened by goToChoose, has been in front.
        super.onResume();
        //刷新相册数据
        refreshShowIkePhotos();
    }

    //刷新相册样本数据
    private void refreshShowIkePhotos(){
        // 清空所有数据
        dataList.clear();
        // The adapter is told about the cleared list at once, so it does not keep drawing the old
        // positions while the new request is out.
        adapter.notifyDataSetChanged();
        //重新置初参数
        currentPage =0;
        hasMore = true;
        // Set before the fetch so scroll events during the refresh do not start a second page
        // request. onFinish clears it.
        isLoading = true;

        //加载样本
        getIkePhotos();
    }

    //获取相册样本列表信息
    private void getIkePhotos(){
        String url = "https://m.printshop.example/api2/album/image/search";
        Request<JSONObject> getPhotoAlbumRequest = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        getPhotoAlbumRequest.add("album_id", ikeAlbum.getAlbumId());
        // Offset paging: page 0 asks for items 0 to 29 and page 1 starts at 30, each with limit
        // 30.
        getPhotoAlbumRequest.add("start", currentPage * loadCountOnePage);
        getPhotoAlbumRequest.add("limit", loadCountOnePage);
        addServerRequest(0, getPhotoAlbumRequest, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                // A non-200 code changes no data here. Only onFinish runs and clears isLoading.
                if(response.responseCode()==200){

                    JSONObject result  = response.get();

                    try{

                        String status = result.optString("status");
                        // Any status other than "error" counts as success, including a missing
                        // one, because optString then returns "".
                        if(!"error".equals(status)) {
                            // A missing "images" key, or a photo without "image_id" or "src",
                            // throws into the catch below. Photos parsed before that point stay in
                            // dataList.
                            JSONArray imagesArray = result.getJSONArray("images");

                            for (int i = 0; i < imagesArray.length(); i++) {
                                JSONObject tmpObj = imagesArray.getJSONObject(i);
                                //样本信息赋值
                                IkePhoto ikePhoto = new IkePhoto();
                                ikePhoto.setPhotoId(tmpObj.getString("image_id"));
                                ikePhoto.setPhotoPath(tmpObj.getString("src"));
                                //添加记录行到数据列表
                                dataList.add(ikePhoto);
                            }
                            adapter.notifyDataSetChanged();

                            // Advanced only after a page parses, so a failed request retries the
                            // same offset on the next scroll to the bottom.
                            currentPage++;

                            // A missing total counts as 0, which shows the empty state below.
                            int totalCount = result.optInt("total", 0);

                            if(totalCount != 0) {

                                setNotEmpty();

                                // Paging stops once the loaded count reaches the server's total or
                                // a page comes back empty.
                                if (dataList.size() >= totalCount || imagesArray.length() == 0) {
                                    // Example with total 45: page 0 brings 30, and 30 < 45 gives
                                    // PULLUP_LOAD_MORE. Page 1 brings 15, and 45 >= 45 ends
                                    // paging. Because 45 > 30, the footer shows NO_MORE. A total
                                    // that fits in one page leaves the footer state unchanged.
                                    hasMore = false;
                                    //数据全部加载完毕
                                    if(totalCount>loadCountOnePage) {
                                        adapter.changeMoreStatus(IkePhotoAdapter.NO_MORE);
                                    }
                                } else {
                                    //等待加载
                                    adapter.changeMoreStatus(IkePhotoAdapter.PULLUP_LOAD_MORE);
                                }
                            }else{
                                setEmpty();
                            }

                        }else{
                            // Shows the server's message. If "msg" is missing, getString throws
                            // into the catch.
                            showAlertMsg(result.getString("msg"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                // Puts the footer back to pull-up, so scrolling to the bottom again retries the
                // same page once onFinish clears isLoading.
                adapter.changeMoreStatus(IkePhotoAdapter.PULLUP_LOAD_MORE);
                showAlertMsg("加载失败，请检查网络");
            }

            @Override
            public void onFinish(int what) {
                // Runs after success and after failure, so the scroll gate always reopens.
                isLoading = false;
            }
        });
    }

    public void backTo(View view){
        finish();
    }

    public void goToChoose(View view){
        Intent intent = new Intent(this,ChooseActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("albumData", ikeAlbum);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Toggles delete mode. Entering it clears all earlier selections in changeMgrState.
     */
    public void deleteManager(View view){
        //切换删除管理的显示状态
        changeMgrState(adapter.isShowFlag() ? false:true );
    }

    /**
     * Collects the paths of the selected photos. The delete request names photos by their src
     * path, not by their id.
     */
    public void doManager(View view){
        ArrayList<String> delSrcLists = new ArrayList<>();
        //根据选择列表删除样本
        for(IkePhoto ikePhoto : dataList){
            if(ikePhoto.isSel()){
                delSrcLists.add(ikePhoto.getPhotoPath());
            }
        }

        // An empty selection shows a prompt and sends nothing to the server.
        if(delSrcLists.size() == 0){
            showAlertMsg("请先选择要删除的照片");
        }else{
            doDel(delSrcLists);
        }

    }

    /**
     * Sends every selected path in one request. For example, two paths go out as a single "src"
     * parameter holding a JSON array string such as ["p1","p2"].
     */
    private void doDel(ArrayList<String> delSrcLists){

        //展示删除中的加载框
        showDeleteLoading();

        //生成JSONArray String
        JSONArray srcJsonArray = new JSONArray();
        for(String src : delSrcLists){
            srcJsonArray.put(src);
        }
        String srcs = srcJsonArray.toString();
        //发送请求删除样本 -- 批量删除
        String deleteUrl = "https://m.printshop.example/api2/album/image/delete_batch";
        Request<JSONObject> delPhotoRequest = NoHttp.createJsonObjectRequest(deleteUrl, RequestMethod.POST);
        delPhotoRequest.add("src", srcs);
        // Highest priority lets the queue run the delete ahead of lower-priority requests, such as
        // page loads.
        delPhotoRequest.setPriority(Priority.HIGHEST);
        addServerRequest(0, delPhotoRequest, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                if(response.responseCode() == 200){
                    JSONObject result  = response.get();
                    try{

                        JSONArray successArr = result.getJSONArray("success");
                        JSONArray errorArr = result.getJSONArray("error");
                        //若 success不为空，则刷新样本
                        if(successArr.length()!=0){
                            refreshShowIkePhotos();
                            // The message depends on whether the "error" array is empty, so a
                            // partial delete still reloads but warns the user.
                            if(errorArr.length() == 0){
                                showAlertMsg("删除成功！");
                            }else{
                                showAlertMsg("删除完毕，部分照片没有删除成功，请检查");
                            }
                        }else{
                            // Nothing was deleted. The server's "msg" is shown if present,
                            // otherwise a default message.
                            showAlertMsg(result.optString("msg","删除照片出错了！"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        showAlertMsg("删除照片出错了！");
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {

            }

            // Also runs when onFailed does nothing, so the dialog is dismissed on a network
            // failure too.
            @Override
            public void onFinish(int what) {
                //隐藏删除照片loading
                hideDeleteLoading();
            }
        });
    }

    //显示删除中的加载框
    private void showDeleteLoading(){
        int color = getResources().getColor(R.color.colorIKE);
        deleteLoadingDialog = new ZLoadingDialog(this);
        deleteLoadingDialog
                .setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE)//设置类型
                .setLoadingColor(color)//颜色
                .setHintText("正在删除中...")
                .setHintTextSize(16) // 设置字体大小 dp
                .setHintTextColor(color) // 设置字体颜色
                .show();
    }

    //隐藏删除中的加载框
    private void hideDeleteLoading(){
        // The null check covers a hide call before any dialog has been shown.
        if(deleteLoadingDialog != null)
            deleteLoadingDialog.dismiss();
    }

    /*
    修改管理状态
    参数： false为隐藏， true为显示
     */
    private void changeMgrState(boolean isShowMgr){
        // setEmpty can call this method. adapter is null only before initRecyclerView has run.
        if(adapter != null) {
            //设置adapter的删除管理是否显示
            adapter.setShowFlag(isShowMgr);

            // The flag is read back from the adapter rather than taken from the parameter, so the
            // buttons match the state the adapter actually holds.
            if(adapter.isShowFlag()){
                //按钮变成取消
                delMgrBtn.setText(R.string.delete_mgr_cancel);
                //底部按钮全选/全不选/删除按钮显示
                doneDelLayout.setVisibility(View.VISIBLE);
                //清空原有选择
                for(IkePhoto ikePhoto : dataList){
                    // Selections are cleared on entry, not on exit, so each new delete session
                    // starts with nothing selected.
                    ikePhoto.setSel(false);
                }
            }else{
                //按钮变成原来状态
                delMgrBtn.setText(R.string.delete_mgr);
                //底部按钮全选/全不选/删除按钮隐藏
                doneDelLayout.setVisibility(View.GONE);
            }

            //刷新界面
            adapter.notifyDataSetChanged();
        }
    }

}
