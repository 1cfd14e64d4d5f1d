/*
 * Shows the user's albums in a two-column grid and lets the user create, rename or delete them
 * through server calls. Every onResume clears the list and downloads it again. One lazily built
 * popup serves both create and edit, and a second one confirms deletion. A hidden TextView in each
 * popup carries the album id from the method that opens the popup to the click handler that sends
 * the request. After a successful save or delete, the list is cleared and fetched again rather
 * than patched in place.
 */
package com.syravia.printing;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.adapter.IkeAlbumAdapter;
import com.syravia.entity.IkeAlbum;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumActivity extends BaseActivity {

    private RecyclerView mAlbumList;

    private GridLayoutManager gridLayoutManager;
    private IkeAlbumAdapter adapter;

    private PopupWindow popupEditAlbumWindow;
    private PopupWindow popupDeleteAlbumWindow;

    private EditText editNameText; //名称
    private EditText editDescText; //描述

    /**
     * Holds the id of the album being edited. An empty string means create mode, and saveAlbum
     * picks the add or update endpoint from it.
     */
    private TextView idHide; //隐藏ID
    /**
     * Set by deleteAlbum(IkeAlbum) and read back by deleteAlbum(View) when the deletion is
     * confirmed.
     */
    private TextView idDelHide; //隐藏ID

    private TextView okBtn;

    /**
     * The same list instance is given to the adapter, so every change here must be followed by
     * notifyDataSetChanged for the grid to match.
     */
    private ArrayList<IkeAlbum> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // Must run before onResume, which uses the adapter created here.
        initViews();
    }

    public void initViews() {
        mAlbumList = (RecyclerView) findViewById(R.id.album_list);

        gridLayoutManager = new GridLayoutManager(this, 2);
        mAlbumList.setLayoutManager(gridLayoutManager);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // The cell width is the screen width less 16dp, split into two columns, and the height
        // adds 64dp to that width. For example, 1080px at density 3 gives (1080-48)/2 = 516 wide
        // and 516+192 = 708 high.
        int w_pixel = (int) (w_screen - 16 * dm.density);
        int w_size = w_pixel / 2;
        int h_size = (int) (w_size + 64 * dm.density);

        adapter = new IkeAlbumAdapter(this, dataList, w_size, h_size);
        mAlbumList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getAlbumDatas only appends, so the list is emptied first to avoid showing each album
        // twice after returning to this screen.
        dataList.clear();
        adapter.notifyDataSetChanged();

        getAlbumDatas();
    }

    /**
     * Posts a search for up to 1000 albums and appends one IkeAlbum per returned entry, then
     * refreshes the grid. Responses other than HTTP 200 are ignored.
     */
    public void getAlbumDatas() {
        String url = "https://m.printshop.example/api2/album/operation/search";
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.set("limit", "1000");

        addServerRequest(0, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                int responseCode = response.responseCode();
                if(responseCode == 200) {
                    JSONObject result = response.get();
                    try {
                        String status = result.optString("status");
                        // optString returns an empty string when status is absent, so any response
                        // without status "error" is handled as a success.
                        if (!"error".equals(status)) {
                            JSONArray albums = result.getJSONArray("albums");
                            for(int i = 0; i < albums.length(); i++) {
                                JSONObject album = albums.getJSONObject(i);
                                IkeAlbum ikeAlbum = new IkeAlbum();
                                // getString and getInt throw on a missing key. Albums parsed
                                // before that point stay in dataList, and the catch block still
                                // refreshes the grid so they are shown.
                                ikeAlbum.setAlbumId(album.getString("album_id"));
                                ikeAlbum.setAlbumName(album.getString("album_name"));
                                ikeAlbum.setAlbumDesc(album.getString("album_desc"));
                                ikeAlbum.setCoverImg(album.getString("album_cover"));
                                ikeAlbum.setPhotoCount(album.getInt("count"));
                                dataList.add(ikeAlbum);
                            }
                            adapter.notifyDataSetChanged();
                        }else {
                            // The server's msg is shown if present, otherwise a default text
                            // saying the albums could not be loaded.
                            showAlertMsg(result.optString("msg", "获取相册失败"));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    public void backTo(View v) {
        this.finish();
    }

    /**
     * An empty hidden id puts the shared popup in add mode. The fields are cleared because the
     * popup is reused and may still hold the previous album's values.
     */
    public void createAlbum(View v) {
        initEditAlbumWindow();

        idHide.setText("");
        editNameText.setText("");
        editDescText.setText("");

        okBtn.setText(R.string.album_add);
        popupEditAlbumWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Dims the activity behind the popup. The popup's dismiss listener restores full opacity.
        setMainAlpha(0.6f);
    }

    /**
     * Fills the shared popup with the album's current values. Its id switches saveAlbum to the
     * update endpoint.
     */
    public void editAlbum(IkeAlbum ikeAlbum) {
        initEditAlbumWindow();

        idHide.setText(ikeAlbum.getAlbumId());
        editNameText.setText(ikeAlbum.getAlbumName());
        editDescText.setText(ikeAlbum.getAlbumDesc());

        okBtn.setText(R.string.album_update);
        popupEditAlbumWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        setMainAlpha(0.6f);
    }

    public void deleteAlbum(IkeAlbum ikeAlbum) {
        initDeleteAlbumWindow();

        idDelHide.setText(ikeAlbum.getAlbumId());
        popupDeleteAlbumWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        setMainAlpha(0.6f);
    }

    /**
     * 初始化编辑相册弹出层
     */
    private void initEditAlbumWindow(){
        // Built only on first use. Until then editNameText, editDescText, okBtn and idHide stay
        // null, so clearText and saveAlbum depend on this having run first.
        if(popupEditAlbumWindow == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w_screen = dm.widthPixels;
            // The popup is 20dp narrower than the screen. For example, 1080px at density 3 gives
            // 1020px.
            int w_size = (int) (w_screen - 20 * dm.density);

            View view = getLayoutInflater().inflate(R.layout.popup_create_album, null);
            editNameText = (EditText) view.findViewById(R.id.edit_name);
            editDescText = (EditText) view.findViewById(R.id.edit_desc);

            okBtn = (TextView) view.findViewById(R.id.okTextView);
            idHide = (TextView) view.findViewById(R.id.idHideView);

            popupEditAlbumWindow = new PopupWindow(view, w_size, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupEditAlbumWindow.setFocusable(true);// 加上后可以响应返回键
            popupEditAlbumWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setMainAlpha(1f);
                }
            });
            //设置渐变效果
            popupEditAlbumWindow.setAnimationStyle(R.style.anim_right_to_left);
            // Lets the soft keyboard appear for the popup's EditTexts and resize the layout,
            // instead of covering the fields.
            popupEditAlbumWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupEditAlbumWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * 初始化删除相册弹出
     */
    private void initDeleteAlbumWindow(){
        // Built once on first use in the same way. idDelHide exists only after this has run.
        if(popupDeleteAlbumWindow == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w_screen = dm.widthPixels;
            int w_size = (int) (w_screen - 20 * dm.density);

            View view = getLayoutInflater().inflate(R.layout.popup_delete_album, null);
            idDelHide = (TextView) view.findViewById(R.id.idHideView);

            popupDeleteAlbumWindow = new PopupWindow(view, w_size, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupDeleteAlbumWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setMainAlpha(1f);
                }
            });

            //设置渐变效果
            popupDeleteAlbumWindow.setAnimationStyle(R.style.anim_right_to_left);
        }
    }

    /**
     * Clears only the name field; the description is kept.
     */
    public void clearText(View v) {
        editNameText.setText("");
    }

    public void cancelAlbum(View v) {
        if (popupEditAlbumWindow != null) {
            popupEditAlbumWindow.dismiss();
        }
    }

    /**
     * An empty hidden id sends an add request without album_id. Any other id sends an update that
     * includes it. Name and description are sent as typed, with no checks here.
     */
    public void saveAlbum(View v) {
        String id = idHide.getText().toString();
        final String name = editNameText.getText().toString();
        String desc = editDescText.getText().toString();

        String url;
        if("".equals(id)) {
            url = "https://m.printshop.example/api2/album/operation/add";
        }else {
            url = "https://m.printshop.example/api2/album/operation/update";
        }

        Request<JSONObject> request = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        if(!"".equals(id)) {
            request.add("album_id", id);
        }
        request.add("album_name", name);
        request.add("album_desc", desc);

        addServerRequest(0, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                int responseCode = response.responseCode();
                if(responseCode == 200) {
                    JSONObject result = response.get();
                    try {
                        String status = result.optString("status");
                        if (!"error".equals(status)) {
                            // On success the whole list is reloaded from the server so the new or
                            // renamed album appears as the server stores it.
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            getAlbumDatas();
                        }else {
                            showAlertMsg(result.optString("msg", "新建相册失败"));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
            }

            @Override
            public void onFinish(int what) {
                // Runs once the request ends, so the popup closes whatever the outcome; a server
                // error message appears after it closes.
                if(popupEditAlbumWindow != null) {
                    popupEditAlbumWindow.dismiss();
                }
            }
        });
    }

    public void cancelDelAlbum(View v) {
        if (popupDeleteAlbumWindow != null) {
            popupDeleteAlbumWindow.dismiss();
        }
    }

    /**
     * This overload takes a View, unlike deleteAlbum(IkeAlbum), which only opens the confirmation
     * popup. It sends the id stored there, so the delete popup must already be built.
     */
    public void deleteAlbum(View v) {
        String id = idDelHide.getText().toString();
        String url = "https://m.printshop.example/api2/album/operation/delete";

        Request<JSONObject> request = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.add("album_id", id);

        addServerRequest(0, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                int responseCode = response.responseCode();
                if(responseCode == 200) {
                    JSONObject result = response.get();
                    try {
                        String status = result.optString("status");
                        if (!"error".equals(status)) {
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            getAlbumDatas();
                        }else {
                            showAlertMsg(result.optString("msg", "删除相册失败"));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
            }

            @Override
            public void onFinish(int what) {
                // Closes the confirmation popup once the request ends, whether or not the deletion
                // succeeded.
                if(popupDeleteAlbumWindow != null) {
                    popupDeleteAlbumWindow.dismiss();
                }
            }
        });
    }

}
