/*
 * Robolectric test of the album list screen opened from the page's album link. It logs a user in
 * against StandInServer, then creates, renames, deletes and opens albums. Each step is checked
 * against the visible rows and the requests the server recorded. The helpers poll with waitFor and
 * read the newest alert or popup, where the screen's name and confirm forms appear.
 */
package com.syravia.printing;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.entity.IkeAlbum;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AlbumActivityTest extends AppTest {

    private AlbumActivity activity;

    /**
     * Runs before each test: it clears the server's recorded requests and sets the logged-in id
     * that the screen sends.
     */
    @Before
    public void logIn() {
        StandInServer.reset();
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
    }

    /** Waits for an alert, checks its message and hands it back open. */
    static AlertDialog alert(String message) {
        // Polls until the newest dialog is a showing AlertDialog, because server errors arrive
        // asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Returns the laid-out row at position, or null past the last one, which ends the loop in
     * waitForAlbums.
     */
    private View cell(int position) {
        return ((RecyclerView) activity.findViewById(R.id.album_list)).getChildAt(position);
    }

    /**
     * Waits until the rows read, in order, exactly as "title count"; with no arguments it waits
     * for an empty list.
     */
    private void waitForAlbums(String... expected) {
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; cell(i) != null; i++) {
                shown.add(((TextView) cell(i).findViewById(R.id.albumTitle)).getText() + " "
                        + ((TextView) cell(i).findViewById(R.id.photoCount)).getText());
            }
            return shown.equals(Arrays.asList(expected));
        });
    }

    private TextView field(int id) {
        assertTrue(popup().isShowing());
        return (TextView) popup().getContentView().findViewById(id);
    }

    @Test
    public void listCreateEditDeleteAndOpenAlbums() throws Exception {
        // the page's syravia://…/album link, started as IkeWebViewClient does
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("syravia://app/album"));
        // The link must resolve through the manifest to AlbumActivity, the same way the web client
        // would start it.
        assertEquals(AlbumActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        activity = Robolectric.buildActivity(AlbumActivity.class, link).setup().get();
        waitForAlbums("默认相册 3 张", "云南旅行 35 张", "宝宝成长 0 张");

        activity.createAlbum(null);
        assertEquals("创建", field(R.id.okTextView).getText().toString());
        field(R.id.okTextView).performClick();
        // An empty name is refused with an alert, and no album is added.
        alert("相册名称不能为空").dismiss();
        activity.createAlbum(null);
        ((EditText) field(R.id.edit_name)).setText("毕业旅行");
        field(R.id.okTextView).performClick();
        // The new album is appended last with zero photos.
        waitForAlbums("默认相册 3 张", "云南旅行 35 张", "宝宝成长 0 张", "毕业旅行 0 张");

        cell(1).findViewById(R.id.btnEdit).performClick();
        assertEquals("云南旅行", field(R.id.edit_name).getText().toString());
        assertEquals("保存", field(R.id.okTextView).getText().toString());
        ((EditText) field(R.id.edit_name)).setText("云南大理");
        field(R.id.okTextView).performClick();
        waitForAlbums("默认相册 3 张", "云南大理 35 张", "宝宝成长 0 张", "毕业旅行 0 张");
        // The first recorded update carries album id 202 and the album's existing description.
        JSONObject sent = StandInServer.requests("/api2/album/operation/update").getJSONObject(0).getJSONObject("params");
        assertEquals("202 2023年国庆", sent.getString("album_id") + " " + sent.getString("album_desc"));

        cell(2).findViewById(R.id.btnDelete).performClick();
        assertTrue(popup().isShowing());
        // Confirms the delete that the row's button opened; the confirm popup closes once the list
        // reloads.
        activity.deleteAlbum((View) null);
        waitForAlbums("默认相册 3 张", "云南大理 35 张", "毕业旅行 0 张");
        assertFalse(popup().isShowing());

        cell(1).findViewById(R.id.coverImage).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        IkeAlbum album = (IkeAlbum) next.getSerializableExtra("albumData");
        // The opened album keeps its new title and its 35 photos.
        assertEquals("202 云南大理 35", album.getAlbumId() + " " + album.getAlbumName() + " " + album.getPhotoCount());

        // a delete whose reload is refused leaves no stale rows
        cell(2).findViewById(R.id.btnDelete).performClick();
        activity.deleteAlbum((View) null);
        // Clearing the login before the reload answers makes that reload fail with the login
        // alert, after which the list is emptied.
        AppData.loginIKEUserID = "";
        alert("请先登录").dismiss();
        waitForAlbums();
    }
}
