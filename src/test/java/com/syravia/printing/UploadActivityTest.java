/*
 * Opens UploadActivity the way the page in MainActivity does: the WebView client handles an upload
 * link and the intent it starts is used to build the activity. The tests then choose photos from a
 * three-image gallery, watch the progress bar, reorder photos with a long-press drag, delete
 * photos, meet the pixel warning and the edit button's prompts, and check the calls that reach
 * StandInServer. Results are checked both in views and in the server's recorded requests and
 * state: src finds the storage key sent for a file name, and project finds a stored project.
 * Helpers read grid cells only after busy reports the RecyclerView settled, because positions that
 * are not laid out have no view holder.
 */
package com.syravia.printing;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.adapter.IkeImageAdapter;
import com.syravia.app.AppData;
import com.syravia.entity.PhotoItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadActivityTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MainActivity hosts the WebView that turns upload links into intents, and it receives the
     * editor url when the upload screen finishes.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server is reset first, so counts such as the number of ai_fill or upload_auth
        // requests start from zero in each test.
        StandInServer.reset();
        File gallery = tmp.newFolder("gallery");
        // small.jpg (600 x 400) is the photo that gets the pixel warning later; a.jpg and b.jpg
        // are large enough.
        GalleryProvider.writeImage(gallery, "Camera", "small.jpg", 600, 400, 0x884422);
        GalleryProvider.writeImage(gallery, "Camera", "b.jpg", 1200, 900, 0x228844);
        GalleryProvider.writeImage(gallery, "Camera", "a.jpg", 1600, 1200, 0x224488);
        GalleryProvider.register(gallery);
        // The user id is set before MainActivity is built, so the main screen always starts with a
        // logged-in user.
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
        // setup() takes MainActivity through create, start and resume, so its WebView and client
        // exist before openFromPage uses them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void choosesSortsDeletesUploadsAndOpensTheEditor() throws Exception {
        // photo_need=3 sets how many photos the project needs, and the top text shows that number.
        UploadActivity upload = openFromPage("syravia://m.printshop.example/upload?pid=7001&cid=10002&photo_need=3");
        final View bar = upload.findViewById(R.id.upload_top_bg);
        final RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        assertEquals("共需3张，长按可调整顺序", text(upload, R.id.upload_top_tv));

        // the bar at the top grows as each photo is uploaded (its width noted at each grid refresh)
        final Set<Integer> widths = new LinkedHashSet<>();
        // The observer records each distinct bar width seen at a grid refresh, so the partial
        // widths can be checked after the uploads finish.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                widths.add(bar.getLayoutParams().width);
            }
        });
        choose(upload, "a.jpg", "b.jpg", "small.jpg");
        assertEquals("共需3张，已选3张，长按可调整顺序", text(upload, R.id.upload_top_tv));
        waitUploaded(upload);
        int screen = upload.getResources().getDisplayMetrics().widthPixels;
        // For three needed photos the bar passes 0, one third and two thirds of the screen; on a
        // 1080-pixel screen that is 0, 360 and 720, and waitUploaded has already seen the full
        // width.
        assertTrue(widths.toString(), widths.containsAll(Arrays.asList(0, (int) (screen / 3f), (int) (screen * 2f / 3))));
        assertFalse(upload.isFinishing());

        // Choice order puts small.jpg at position 2, the only cell with the pixel warning.
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.upload_pixel_warn).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.upload_pixel_warn).getVisibility());
        // While a low-resolution photo is in the list, the edit button only shows the warning
        // dialog.
        upload.findViewById(R.id.to_edit_btn).performClick();
        assertEquals("像素不足的照片需替换", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // After the drag, position 1 is small.jpg, so the delete removes it and leaves b then a:
        // two photos plus the add tile, three items.
        drag(grid, 0, 2);               // a, b, small -> b, small, a
        cell(grid, 1).findViewById(R.id.del_img_btn).performClick();
        waitFor(() -> !busy(grid));
        assertEquals("共需3张，已选2张，长按可调整顺序", text(upload, R.id.upload_top_tv));
        assertEquals(3, grid.getAdapter().getItemCount());

        // One photo short of three, the edit button asks to go on anyway, and the positive answer
        // continues.
        upload.findViewById(R.id.to_edit_btn).performClick();
        assertEquals("还需选择1张照片，也可以忽略提示直接进入下一步，是否继续？", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The activity finishes once the project update and AI fill have gone through.
        waitFor(upload::isFinishing);
        ShadowActivity shadow = shadowOf(upload);
        assertEquals("共需3张，已选2张，上传完毕", text(upload, R.id.upload_top_tv));
        assertEquals("智能生成...", text(upload, R.id.to_edit_tv));

        // upload_images is sent as a JSON string inside the params, so it is parsed before
        // comparing; its order, b then a, follows the drag.
        JSONArray sent = new JSONArray(StandInServer.requests("/api2/project/operation/update")
                .getJSONObject(0).getJSONObject("params").getString("upload_images"));
        assertEquals(new JSONArray().put(src("b.jpg")).put(src("a.jpg")).toString(), sent.toString());
        JSONObject project = project("7001");
        assertEquals(sent.toString(), project.getJSONArray("upload_images").toString());
        // The stored project holds the same list and is marked as AI filled.
        assertTrue(project.getBoolean("ai_filled"));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result url is the photobook edit page for pid 7001.
        assertEquals("https://m.printshop.example/photobook/process/edit/pid/7001", result.getStringExtra("url"));
        // handed over directly: Robolectric's receiveResult takes it for the permission request of the same code
        main.onActivityResult(MainActivity.REQUEST_CODE_EDIT_UPLOAD, Activity.RESULT_OK, result);
        // Idling lets MainActivity load the url it got into its WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.printshop.example/photobook/process/edit/pid/7001",
                shadowOf((WebView) main.findViewById(R.id.ike_view)).getLastLoadedUrl());
    }

    @Test
    public void aiFillErrorLetsTheUserPressAgain() throws Exception {
        // photo_need=20 with one photo chosen leaves 19 missing; the server refuses the AI fill
        // for having too few photos.
        UploadActivity upload = openFromPage("syravia://m.printshop.example/upload?pid=7003&cid=10002&photo_need=20");
        choose(upload, "a.jpg");
        waitUploaded(upload);
        // Each press sends one more ai_fill request and shows the error again, so after press n
        // there are n requests and the screen stays open.
        for (int press = 1; press <= 2; press++) {
            upload.findViewById(R.id.to_edit_btn).performClick();
            assertEquals("还需选择19张照片，也可以忽略提示直接进入下一步，是否继续？", dialogMessage());
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
            assertEquals("出错了:照片数量不足，至少需要20张照片才能智能填充", dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(press, StandInServer.requests("/api2/project/operation/ai_fill").length());
        }
        assertFalse(upload.isFinishing());
        // The upload list is still stored on the project even though the fill failed.
        assertEquals(new JSONArray().put(src("a.jpg")).toString(), project("7003").getJSONArray("upload_images").toString());

        // With the server stopped, the submit fails with the network error message instead.
        StandInServer.stop();
        upload.findViewById(R.id.to_edit_btn).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("出错了:提交失败，请检查网络后重试", dialogMessage());
    }

    @Test
    public void aPhotoThatNeverUploadsIsReportedAndItsRowComesBackWhenUploadingEnds() throws Exception {
        // Every upload attempt fails, so the chosen photo never uploads.
        StandInServer.failNextUploads(100);
        UploadActivity upload = openFromPage("syravia://m.printshop.example/upload?pid=7003&cid=10002&photo_need=1");
        RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        choose(upload, "a.jpg");
        // The wait ends after six upload_auth requests, once the photo's upload state is -1.
        waitFor(() -> StandInServer.requests("/api2/album/image/upload_auth").length() == 6 && ((IkeImageAdapter) grid.getAdapter()).getList().get(0).getUploadState() == -1);
        upload.findViewById(R.id.to_edit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("出错了:照片上传失败", dialogMessage());
        // Pressing edit brings 9 - 6 = 3 more upload_auth requests before the error, and no
        // project update is sent.
        assertEquals(9, StandInServer.requests("/api2/album/image/upload_auth").length());
        assertEquals(0, StandInServer.requests("/api2/project/operation/update").length());
        // While the adapter is uploading, the photo is masked, its delete button hidden and the
        // add tile fully transparent.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.upload_mask_layer).getVisibility());
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.del_img_btn).getVisibility());
        assertEquals(0f, cell(grid, 1).findViewById(R.id.add_more_btn).getAlpha(), 0);

        IkeImageAdapter adapter = (IkeImageAdapter) grid.getAdapter();
        // Clearing the uploading flag and refreshing brings back the row's delete button and the
        // add tile.
        adapter.setIsUploading(false);
        adapter.notifyDataSetChanged();
        waitFor(() -> !busy(grid));
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.upload_mask_layer).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.del_img_btn).getVisibility());
        assertEquals(1f, cell(grid, 1).findViewById(R.id.add_more_btn).getAlpha(), 0);
    }

    @Test
    public void withNoLocalPhotosTheChooserShowsAnEmptyAllBucket() throws Exception {
        // An empty folder replaces the gallery from setUp.
        GalleryProvider.register(tmp.newFolder("none"));
        UploadActivity upload = openFromPage("syravia://m.printshop.example/upload?pid=7003&cid=10002&photo_need=1");
        upload.findViewById(R.id.upload_add_photo).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 1 is the code the activity's own permission request uses in choose; a
        // single bucket, the all-photos bucket, is expected.
        upload.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> upload.bucketLists.size() == 1);
        upload.chooseBucket(null);
        RecyclerView buckets = (RecyclerView) AlbumActivityTest.popup().getContentView().findViewById(R.id.bucket_list);
        waitFor(() -> buckets.getChildCount() == 1);
        View all = buckets.getChildAt(0);
        // The bucket name and count are joined into one string to compare with the label shown for
        // zero photos.
        assertEquals("所有照片（0张）", ((TextView) all.findViewById(R.id.bucket_name)).getText() + "" + ((TextView) all.findViewById(R.id.bucket_count)).getText());
    }

    @Test
    public void calendarAndSortRules() throws Exception {
        // cid=10004 with pid 7002 leads to the calendar editor url checked at the end.
        final UploadActivity upload = openFromPage("syravia://m.printshop.example/upload?pid=7002&cid=10004&photo_need=1");
        RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        choose(upload, "a.jpg", "b.jpg");
        waitUploaded(upload);
        // the add-more tile neither moves nor takes a photo's place
        drag(grid, 2, 0);
        drag(grid, 1, 2);
        assertEquals("[a.jpg, b.jpg]", order(grid));
        // Dragging the second photo onto the first swaps them.
        drag(grid, 1, 0);
        assertEquals("[b.jpg, a.jpg]", order(grid));
        // The edit click starts the uploading state, so the next drag is refused.
        upload.findViewById(R.id.to_edit_btn).performClick();
        // once uploading, photos no longer move
        drag(grid, 0, 1);
        assertEquals("[b.jpg, a.jpg]", order(grid));
        waitFor(upload::isFinishing);
        assertEquals(new JSONArray().put(src("b.jpg")).put(src("a.jpg")).toString(),
                project("7002").getJSONArray("upload_images").toString());
        assertEquals("https://m.printshop.example/calendar/process/edit/pid/7002",
                shadowOf(upload).getResultIntent().getStringExtra("url"));
    }

    /**
     * Lists the grid's photos by file name in adapter order, leaving out the add tile, which has
     * no PhotoItem.
     */
    private static String order(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (PhotoItem item : ((IkeImageAdapter) grid.getAdapter()).getList()) {
            names.add(new File(item.getImagePath()).getName());
        }
        return names.toString();
    }

    /** The web page asks for the native upload screen; the intent goes where the manifest sends it. */
    private UploadActivity openFromPage(String link) {
        WebView web = (WebView) main.findViewById(R.id.ike_view);
        // true means the WebView client handled the link itself and started the upload screen for
        // a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_EDIT_UPLOAD, started.requestCode);
        // Resolving through the package manager shows that the manifest sends this intent to
        // UploadActivity.
        assertEquals(UploadActivity.class.getName(),
                main.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // The intent is copied and its class set explicitly so Robolectric can build the activity
        // from it.
        Intent intent = new Intent(started.intent).setClass(main, UploadActivity.class);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        waitFor(() -> !busy(grid));
        return upload;
    }

    /** Opens the chooser from the add-more tile, picks the photos by file name and confirms. */
    private void choose(UploadActivity upload, String... names) {
        RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        // The add-more tile is the last grid item; tapping it first asks for read permission.
        cell(grid, grid.getAdapter().getItemCount() - 1).findViewById(R.id.add_more_btn).performClick();
        String[] permission = shadowOf(upload).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permission[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The permission result is delivered by hand with request code 1, and a toast confirms it.
        upload.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("已获得授权！", ShadowToast.getTextOfLatestToast());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final RecyclerView photos = (RecyclerView) popup.getContentView().findViewById(R.id.photo_list);
        // The chooser must list all three gallery photos and be laid out before cells are tapped.
        waitFor(() -> photos.getAdapter().getItemCount() == 3 && !busy(photos));
        for (String name : names) {
            // Each name is matched against photoLists, whose index is assumed to be the chooser's
            // adapter position; tap order sets the order of the grid.
            for (int p = 0; p < upload.photoLists.size(); p++) {
                if (new File(upload.photoLists.get(p).getImagePath()).getName().equals(name)) {
                    photos.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.show_img).performClick();
                }
            }
        }
        // The badge layout confirms the choice and closes the popup.
        popup.getContentView().findViewById(R.id.badge_layout).performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> !busy(grid));
    }

    /** Waits until every chosen photo is uploaded: the bar spans the screen. */
    private static void waitUploaded(UploadActivity upload) {
        final View bar = upload.findViewById(R.id.upload_top_bg);
        final int screen = upload.getResources().getDisplayMetrics().widthPixels;
        final RecyclerView grid = (RecyclerView) upload.findViewById(R.id.upload_view);
        // The bar reaches the full screen width only when every chosen photo has uploaded.
        waitFor(() -> bar.getLayoutParams().width == screen && !busy(grid));
    }

    private static void drag(RecyclerView grid, int from, int to) {
        waitFor(() -> !busy(grid));
        View a = cell(grid, from);
        View b = cell(grid, to);
        // The gesture starts at the centre of the source cell.
        float x = a.getLeft() + a.getWidth() / 2f;
        float y = a.getTop() + a.getHeight() / 2f;
        // a little past the target, as ItemTouchHelper swaps once the photo's edge passes the target's
        float dx = b.getLeft() - a.getLeft() + Math.signum(b.getLeft() - a.getLeft()) * 10;
        float dy = b.getTop() - a.getTop() + Math.signum(b.getTop() - a.getTop()) * 10;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout starts the drag before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        // Ten moves of a tenth of the distance each, 20 ms apart, so the drag helper sees a steady
        // drag and not a jump.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // One second of idling lets the swap and settle animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Busy while a layout is pending, an animation runs, or fewer children are laid out than the
     * adapter has items, since any of these can leave a position with no holder.
     */
    private static boolean busy(RecyclerView list) {
        return list.isLayoutRequested() || list.isAnimating() || list.getChildCount() < list.getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Idling first lets a dialog shown by posted code appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the given button, then idles so its click handler runs.
     */
    private static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The storage key the server gave the photo of that file name. */
    private static String src(String name) throws Exception {
        JSONArray adds = StandInServer.requests("/api2/album/image/add");
        for (int i = 0; i < adds.length(); i++) {
            JSONObject params = adds.getJSONObject(i).getJSONObject("params");
            if (name.equals(params.getString("name"))) {
                return params.getString("src");
            }
        }
        throw new AssertionError("not uploaded: " + name);
    }

    /**
     * Reads the server's stored projects and fails the test when the id is missing.
     */
    private static JSONObject project(String id) throws Exception {
        JSONArray projects = StandInServer.state().getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (id.equals(projects.getJSONObject(i).getString("project_id"))) {
                return projects.getJSONObject(i);
            }
        }
        throw new AssertionError("no project " + id);
    }
}
