/*
 * Robolectric tests for the two photo pickers, run over five images written into a temporary
 * folder and exposed through GalleryProvider. ChooseActivity is started for album 203 and uploads
 * the chosen photos to StandInServer, retrying failures. ChooseImgActivity hands the chosen photos
 * back as its result. Each test logs in, grants storage permission or leaves it off, and taps grid
 * rows to select photos. It then checks the count badge, the bucket popup and the server's
 * recorded requests.
 */
package com.syravia.printing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.entity.IkeAlbum;
import com.syravia.entity.PhotoItem;
import com.syravia.stubs.GalleryProvider;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;
import com.syravia.view.BadgeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.syravia.printing.AlbumActivityTest.alert;
import static com.syravia.printing.PhotoActivityTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ChooseActivity (upload into an album) and ChooseImgActivity (photos handed back). */
public class ChooseActivityTest extends AppTest {

    /**
     * The storage permission the pickers ask for; tests grant it before start or answer it through
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    private Activity activity;
    private RecyclerView grid;

    /**
     * Writes five images into two folders, three under Camera and two under WeChat. Widths fall by
     * 200 per file, so the first image is 1600 pixels wide and the last is 1600 - 800 = 800.
     */
    @Before
    public void logInWithPhotos() throws Exception {
        StandInServer.reset();
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
        GalleryProvider.register(gallery.getRoot());
        String[] names = {"Camera/IMG_0101.jpg", "Camera/IMG_0102.jpg", "Camera/IMG_0103.png", "WeChat/mm01.jpg", "WeChat/mm02.jpg"};
        for (int i = 0; i < names.length; i++) {
            String[] part = names[i].split("/");
            GalleryProvider.writeImage(gallery.getRoot(), part[0], part[1], 1600 - 200 * i, 1200, 0x305070 * (i + 1));
        }
    }

    /**
     * Builds the screen with an intent shaped like the real caller's. With permission granted it
     * waits for all five photos; otherwise it returns right after setup, so the permission request
     * can still be checked.
     */
    private void start(Class<? extends Activity> screen, boolean allowed) {
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (screen == ChooseActivity.class) { // as PhotoActivity.goToChoose sends it
            IkeAlbum album = new IkeAlbum();
            album.setAlbumId("203");
            album.setAlbumName("宝宝成长");
            intent.putExtra("albumData", album);
        }
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        grid = activity.findViewById(R.id.photo_list);
        if (allowed) {
            waitForRows(grid, 5);
        }
    }

    /**
     * Both counts are checked because the adapter can hold its items before the RecyclerView has
     * laid out its children.
     */
    private static void waitForRows(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
    }

    /**
     * Returns the bucket name and count as one string, read from a laid-out row.
     */
    private static String rowText(RecyclerView list, int row) {
        View v = list.getChildAt(row);
        return ((TextView) v.findViewById(R.id.bucket_name)).getText() + "" + ((TextView) v.findViewById(R.id.bucket_count)).getText();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The badge is added as the last child of badge_layout; any other last child is reported as an
     * empty string.
     */
    private String badge() {
        ViewGroup box = activity.findViewById(R.id.badge_layout);
        View last = box.getChildAt(box.getChildCount() - 1);
        return last instanceof BadgeView ? ((TextView) last).getText().toString() : "";
    }

    /**
     * Names of every recorded image add, in order; each add must target album 203.
     */
    private List<String> addedNames() throws Exception {
        JSONArray adds = StandInServer.requests("/api2/album/image/add");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adds.length(); i++) {
            JSONObject sent = adds.getJSONObject(i).getJSONObject("params");
            assertEquals("203", sent.getString("album_id"));
            names.add(sent.getString("name"));
        }
        return names;
    }

    @Test
    public void chooseFromABucketAndUploadIntoTheAlbum() throws Exception {
        start(ChooseActivity.class, true);
        ChooseActivity chooser = (ChooseActivity) activity;
        assertEquals("手机照片", text(activity.findViewById(R.id.photo_title)));
        // With nothing selected, the upload is refused with an alert.
        chooser.chooseTo(null);
        alert("请先选择要上传的照片").dismiss();

        chooser.chooseBucket(null);
        PopupWindow buckets = AlbumActivityTest.popup();
        RecyclerView list = buckets.getContentView().findViewById(R.id.bucket_list);
        // Three rows: all photos first, then one row per folder, with Camera at row 2.
        waitForRows(list, 3);
        assertEquals("所有照片（5张）", rowText(list, 0));
        assertEquals("Camera（3张）", rowText(list, 2));
        list.getChildAt(2).performClick();
        assertFalse(buckets.isShowing());
        assertEquals("Camera", text(activity.findViewById(R.id.photo_title)));
        // Choosing a bucket closes the popup, retitles the screen and narrows the grid to that
        // bucket's three photos.
        waitForRows(grid, 3);

        // Grid rows run in reverse of the order the images were written, so in Camera row 0 is
        // IMG_0103.png and row 2 is IMG_0101.jpg. Tapping a selected row again unselects it, so
        // two photos remain selected.
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        assertEquals("3", badge());
        tap(grid, 1);
        assertEquals("2", badge());

        chooser.chooseTo(null);
        View upload = AlbumActivityTest.popup().getContentView();
        assertTrue(AlbumActivityTest.popup().isShowing());
        assertEquals("宝宝成长", text(upload.findViewById(R.id.upload_photo_title)));
        AlertDialog done = alert("上传完毕！");
        assertEquals("已完成 100% 剩 0 张", text(upload.findViewById(R.id.finishTipText)) + " " + text(upload.findViewById(R.id.waitCountText)));
        // Uploads follow selection order.
        assertEquals(Arrays.asList("IMG_0103.png", "IMG_0101.jpg"), addedNames());
        done.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the finished upload closes the chooser.
        assertTrue(chooser.isFinishing());

        // The album now holds the two uploaded photos.
        PhotoActivityTest.open("203", "宝宝成长", 2);
    }

    @Test
    public void aFailingUploadIsTriedThreeTimesThenAgainAfterTheOthers() throws Exception {
        // The first three uploads fail. The selection is mm02.jpg (row 0) then IMG_0101.jpg (row
        // 4). mm02.jpg fails three tries, IMG_0101.jpg uploads once, and mm02.jpg then succeeds on
        // its retry. That gives 3 + 1 + 1 = 5 upload_auth requests and the add order checked
        // below.
        StandInServer.failNextUploads(3);
        start(ChooseActivity.class, true);
        ChooseActivity chooser = (ChooseActivity) activity;
        tap(grid, 0);
        tap(grid, 4);
        chooser.chooseTo(null);

        // leaving while it uploads asks first; staying keeps the upload going
        chooser.backTo(null);
        // The negative button keeps the screen open and its upload going.
        alert("正在上传中，离开当前页面将中断上传，是否继续离开？").getButton(BUTTON_NEGATIVE).performClick();
        chooser.addMore(null);

        AlertDialog done = alert("上传完毕！");
        assertEquals(Arrays.asList("IMG_0101.jpg", "mm02.jpg"), addedNames());
        assertEquals(5, StandInServer.requests("/api2/album/image/upload_auth").length());
        assertEquals(2, PhotoActivityTest.albumSize("203"));
        done.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the plain upload, confirming here leaves the screen open.
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void aPhotoThatNeverUploadsEndsTheChainAfterItsRetry() {
        // Every upload fails: three tries, then three more on the retry after the others, so 3 + 3
        // = 6 requests, and the chain still ends with the done alert.
        StandInServer.failNextUploads(100);
        start(ChooseActivity.class, true);
        tap(grid, 0);
        ((ChooseActivity) activity).chooseTo(null);
        alert("上传完毕！");
        assertEquals(6, StandInServer.requests("/api2/album/image/upload_auth").length());
    }

    @Test
    public void withNoLocalPhotosThePickerShowsAnEmptyAllBucket() throws Exception {
        // An empty gallery folder leaves only the all-photos bucket, with a count of zero.
        GalleryProvider.register(gallery.newFolder("none"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ChooseImgActivity picker = Robolectric.buildActivity(ChooseImgActivity.class).setup().get();
        waitFor(() -> picker.bucketLists.size() == 1);
        picker.chooseBucket(null);
        RecyclerView list = AlbumActivityTest.popup().getContentView().findViewById(R.id.bucket_list);
        waitForRows(list, 1);
        assertEquals("所有照片（0张）", rowText(list, 0));
    }

    @Test
    public void chosenPhotosComeBackAsThePhotosResult() {
        // Rows 0 and 3 are mm02.jpg and IMG_0102.jpg. The result lists them in tap order, and the
        // first is 800 pixels wide, as written.
        start(ChooseImgActivity.class, true);
        ((ChooseImgActivity) activity).chooseTo(null);
        alert("请先选择要上传的照片").dismiss();
        tap(grid, 0);
        tap(grid, 3);
        ((ChooseImgActivity) activity).chooseTo(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        @SuppressWarnings("unchecked")
        List<PhotoItem> photos = (List<PhotoItem>) shadowOf(activity).getResultIntent().getSerializableExtra("photos");
        assertEquals(2, photos.size());
        assertEquals(gallery.getRoot() + "/WeChat/mm02.jpg", photos.get(0).getImagePath());
        assertEquals(800, photos.get(0).getImageWidth());
        assertEquals(gallery.getRoot() + "/Camera/IMG_0102.jpg", photos.get(1).getImagePath());
    }

    @Test
    public void storagePermissionIsAskedForAndADenialCloses() {
        // Without permission the picker requests storage access. A denial shows a toast and
        // finishes the screen; a later grant shows a toast and loads all five photos.
        start(ChooseImgActivity.class, false);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(ChooseImgActivity.requestPermissionCode, STORAGE, new int[]{PERMISSION_DENIED});
        assertEquals("未获得授权！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        start(ChooseImgActivity.class, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(ChooseImgActivity.requestPermissionCode, STORAGE, new int[]{PERMISSION_GRANTED});
        assertEquals("已获得授权！", ShadowToast.getTextOfLatestToast());
        waitForRows(grid, 5);
        assertFalse(activity.isFinishing());
    }
}
