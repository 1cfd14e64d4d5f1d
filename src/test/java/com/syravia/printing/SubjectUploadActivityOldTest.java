/*
 * Tests SubjectUploadActivityOld, the screen that collects captioned photos for a subject. Photos
 * are picked in a chooser popup over a gallery of three images, listed in rows that can be
 * captioned or deleted, uploaded to StandInServer, and then submitted as one JSON list before the
 * success screen shows. The tests also cover a failed photo upload, a failed submit after the
 * server is stopped, and a chooser over an empty gallery. The helpers lay views out at a fixed
 * size, since RecyclerView creates no rows until it is measured, and read or confirm the latest
 * dialog.
 */
package com.syravia.printing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.stubs.GalleryProvider;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubjectUploadActivityOldTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        // Three gallery images of different sizes and colours, so the chooser has exactly three
        // rows.
        File gallery = tmp.newFolder("gallery");
        GalleryProvider.register(gallery);
        GalleryProvider.writeImage(gallery, "Camera", "beach.jpg", 1200, 900, 0x3C8DBC);
        GalleryProvider.writeImage(gallery, "Camera", "park.jpg", 1024, 768, 0x4F9F3F);
        GalleryProvider.writeImage(gallery, "Camera", "cake.jpg", 900, 1200, 0xCC6677);
        // Granted so the chooser may read the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
    }

    @Test
    public void captionedPhotosAreUploadedAndSubmitted() throws Exception {
        // a page link opens the screen through IkeWebViewClient and the manifest
        MainActivity shell = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) shell.findViewById(R.id.ike_view);
        // A true return means the WebView does not load the link itself; the client starts an
        // activity for it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "syravia://m.photoprint.example/subject_old"));
        Intent link = shadowOf(shell).getNextStartedActivity();
        ResolveInfo resolved = shell.getPackageManager().resolveActivity(link, 0);
        assertEquals(SubjectUploadActivityOld.class.getName(), resolved.activityInfo.name);
        // Robolectric does not launch implicit intents, so the activity is built from the link,
        // made explicit with the resolved class.
        SubjectUploadActivityOld activity = Robolectric.buildActivity(SubjectUploadActivityOld.class,
                link.setClassName(shell, resolved.activityInfo.name)).setup().get();

        // opening the chooser and leaving it empty: design asks for photos first
        activity.findViewById(R.id.subject_add_img_tip).performClick();
        // The chooser's view is kept; reopening the chooser must show this same view, as checked
        // further down.
        View chooser = popup().getContentView();
        // Closing the chooser with nothing picked leaves no photos, so design asks for photos
        // first.
        activity.backTo(null);
        activity.findViewById(R.id.subject_to_design_btn).performClick();
        assertEquals("请先选择照片", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // choose two photos of the gallery, then the third from the title bar's add button
        activity.findViewById(R.id.subject_add_img_tip).performClick();
        final RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.photo_list);
        // Each poll lays the grid out again, since rows appear only after layout and the gallery
        // loads asynchronously.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layOut(grid);
                return grid.getChildCount() == 3;
            }
        });
        for (int i = 0; i < 2; i++) {
            grid.getChildAt(i).findViewById(R.id.show_img).performClick();
        }
        // The badge confirms the picks and adds them; the title then shows the count.
        chooser.findViewById(R.id.badge_layout).performClick();
        assertEquals("已添加2张", ((TextView) activity.findViewById(R.id.subject_upload_top_tv)).getText().toString());
        activity.findViewById(R.id.subject_add_more_btn).performClick();
        assertEquals(chooser, popup().getContentView());
        layOut(grid);
        // A third pick adds to the two already added, giving 3.
        grid.getChildAt(2).findViewById(R.id.show_img).performClick();
        chooser.findViewById(R.id.badge_layout).performClick();
        assertEquals("已添加3张", ((TextView) activity.findViewById(R.id.subject_upload_top_tv)).getText().toString());

        // caption the first photo with an emoji, which is stripped
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.subject_upload_view);
        layOut(rows);
        rows.getChildAt(0).findViewById(R.id.show_text).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.edit_text_content)).setText("海边的日落\uD83C\uDF05\uD83D\uDE00");
        activity.finishEditText(null);
        layOut(rows);
        assertEquals("海边的日落", ((TextView) rows.getChildAt(0).findViewById(R.id.show_text)).getText().toString());

        // delete the second photo
        rows.getChildAt(1).findViewById(R.id.show_del).performClick();
        assertEquals("确定删除照片？", dialogMessage());
        confirm();
        assertEquals("已添加2张", ((TextView) activity.findViewById(R.id.subject_upload_top_tv)).getText().toString());

        // design: confirm, uploads finish, the list is submitted, the success screen shows
        activity.findViewById(R.id.subject_to_design_btn).performClick();
        assertEquals("请确定已完成所有的照片添加", dialogMessage());
        confirm();
        final View success = activity.findViewById(R.id.upload_success_layout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return success.getVisibility() == View.VISIBLE;
            }
        });

        // Exactly one submit, sent to the site's host, after both uploads have finished.
        JSONArray submits = StandInServer.requests("/api2/subject/image/update");
        assertEquals(1, submits.length());
        assertEquals("m.photoprint.example", submits.getJSONObject(0).getString("host"));
        // The data parameter is a JSON array in a string: one entry per row in list order, with an
        // empty caption for the row never edited.
        JSONArray data = new JSONArray(submits.getJSONObject(0).getJSONObject("params").getString("data"));
        assertEquals(2, data.length());
        assertEquals("海边的日落", data.getJSONObject(0).getString("text"));
        assertEquals("", data.getJSONObject(1).getString("text"));
        JSONObject state = StandInServer.state();
        JSONArray files = state.getJSONArray("files");
        // Each submitted img must equal one of the files the uploads stored on the server.
        for (int i = 0; i < 2; i++) {
            String img = data.getJSONObject(i).getString("img");
            boolean stored = false;
            for (int j = 0; j < files.length(); j++) {
                stored |= img.equals(files.getString(j));
            }
            assertTrue(img, stored);
        }
        // The server keeps the submitted list unchanged as the first old subject.
        assertEquals(data.toString(), state.getJSONArray("old_subjects").getJSONObject(0).getJSONArray("data").toString());

        activity.backToIndex(null);
        // Going back returns RESULT_OK and the site URL for the caller to load.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://m.photoprint.example", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void failedPhotoOrFailedSubmitEndsWithAnAlert() throws Exception {
        SubjectUploadActivityOld activity = Robolectric.setupActivity(SubjectUploadActivityOld.class);
        activity.findViewById(R.id.subject_add_img_tip).performClick();
        View chooser = popup().getContentView();
        RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.photo_list);
        waitFor(() -> {
            layOut(grid);
            return grid.getChildCount() == 3;
        });
        grid.getChildAt(0).findViewById(R.id.show_img).performClick();
        grid.getChildAt(1).findViewById(R.id.show_img).performClick();
        // The image is deleted after it is picked, so its upload fails, and the design step alerts
        // without submitting.
        assertTrue(new File(tmp.getRoot(), "gallery/Camera/cake.jpg").delete());
        chooser.findViewById(R.id.badge_layout).performClick();
        activity.findViewById(R.id.subject_to_design_btn).performClick();
        confirm();
        waitFor(() -> "有照片上传失败，请重试".equals(shownMessage()));
        assertEquals(0, StandInServer.requests("/api2/subject/image/update").length());

        // without the failed photo (the newest, first row) the submit meets a stopped server
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.subject_upload_view);
        layOut(rows);
        rows.getChildAt(0).findViewById(R.id.show_del).performClick();
        confirm();
        // With the server stopped the uploads may pass but the submit fails, and the uploading
        // overlay must be hidden again.
        StandInServer.stop();
        activity.findViewById(R.id.subject_to_design_btn).performClick();
        confirm();
        waitFor(() -> "提交失败，请检查网络后重试".equals(shownMessage()));
        assertEquals(View.GONE, activity.findViewById(R.id.uploading_layout).getVisibility());
    }

    @Test
    public void chooserWithoutLocalPhotosIsEmpty() throws Exception {
        // Registers an empty folder in place of the gallery made in setUp.
        GalleryProvider.register(tmp.newFolder("empty"));
        SubjectUploadActivityOld activity = Robolectric.setupActivity(SubjectUploadActivityOld.class);
        activity.findViewById(R.id.subject_add_img_tip).performClick();
        // allBuckets is set once the gallery has been read, so the item count is only checked
        // after that.
        waitFor(() -> activity.allBuckets != null);
        assertEquals(0, ((RecyclerView) popup().getContentView().findViewById(R.id.photo_list)).getAdapter().getItemCount());
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, so waitFor keeps polling until the expected alert is up.
        return dialog != null && dialog.isShowing() ? dialogMessage() : null;
    }

    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void layOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 1080x1920 specs give the view a real size, so a RecyclerView lays out its rows
        // even though no window draws it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
