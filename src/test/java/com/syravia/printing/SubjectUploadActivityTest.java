/*
 * Drives SubjectUploadActivity under Robolectric against StandInServer and a gallery of seven
 * images in a temporary folder, registered with GalleryProvider. The tests cover loading a subject
 * image by id, filling its steps and pages with photos, the pick limits, the photo viewer, the
 * checks before submit, and failed uploads and saves. setUp rebuilds the same gallery and server
 * state before each test. open launches the activity with the intent the web link produces, and
 * each test then reaches views by adapter position through step, page, photos and addTile. Waits
 * use the inherited waitFor on callables that read recorded server requests or view visibility,
 * and tearDown destroys whichever activity was opened last.
 */
package com.syravia.printing;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.stubs.GalleryProvider;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme album screen, as the web page's syravia://…/subject link starts it. */
@Config(qualifiers = "w360dp-h4000dp")
public class SubjectUploadActivityTest extends AppTest {

    /**
     * TemporaryFolder gives each test a fresh root and removes it afterwards, so gallery files
     * written or deleted by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can destroy the activity, and so a test that reopens another id
     * can destroy the first one before calling open again.
     */
    private ActivityController<SubjectUploadActivity> controller;
    private SubjectUploadActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is reset before anything is opened, so request counts such as the before
        // value in addPhotos and the totals passed to requested start from this test's own calls.
        StandInServer.reset();
        // The logged-in user id is set before open, so the activity is never started without one.
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
        File gallery = tmp.newFolder("gallery");
        // newest first; only cover.jpg fits the cover (1000 x 1000), small.jpg fits no page
        GalleryProvider.writeImage(gallery, "Camera", "cover.jpg", 1200, 1200, 0xCC6677);
        GalleryProvider.writeImage(gallery, "Camera", "small.jpg", 400, 300, 0x888888);
        // With cover.jpg, which is large enough for any page, these five 1024 x 768 photos make
        // the six photos that a page chooser lists; small.jpg is the one left out.
        for (int i = 1; i <= 5; i++) {
            GalleryProvider.writeImage(gallery, "Camera", "page" + i + ".jpg", 1024, 768, 0x3C8DBC + i * 0x1010);
        }
        // Registered only after every file is written, so the provider sees the complete gallery.
        GalleryProvider.register(gallery);
        // Granted in advance, so the choosers open straight away and no test has to answer a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The controller stays null only when setUp or a test failed before open ran.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void newSubjectImageIsFilledSubmittedAndHandsBackTheHomeUrl() throws Exception {
        // Subject image 501 starts with no photos; its first step is the cover.
        open("501");
        assertEquals("第1步 封面", text(step(0), R.id.item_title));
        // Photo totals: one cover photo, then two on each of the next two steps, so 1 + 2 + 2 = 5,
        // which matches the count in the top bar.
        addPhotos(0, 0, 1, "请选择清晰、正面的照片作为封面");
        addPhotos(1, 0, 2, "1.宝宝出生时的照片\n2.第一张全家合影");
        // The third step shows no tips dialog, so tips is null and openChooser skips the confirm.
        addPhotos(2, 0, 2, null);
        assertEquals("已添加5张", text(activity, R.id.subject_upload_top_tv));

        // Button handlers are called directly with a null view, the same as a tap on the button.
        activity.clickDesign(null);
        confirm("请确认已完成所有的照片添加？");
        // the auto save timer fires while the design request is pending: only the design sends status 3
        activity.saveData(true);
        // Two update requests are expected: one from the design submit and one from the auto save.
        waitFor(visible(R.id.upload_success_layout));
        waitFor(requested("/api2/subject/image/update", 2));
        JSONArray updates = StandInServer.requests("/api2/subject/image/update");
        // Comparing the two has() results with != means exactly one of the two requests carries a
        // status, which must be the design request.
        assertTrue(updates.getJSONObject(0).getJSONObject("params").has("status")
                != updates.getJSONObject(1).getJSONObject("params").has("status"));
        JSONObject saved = subjectImage("501");
        // Once the design request has gone through, the stored record is submitted (status 3) and
        // has a project_id.
        assertEquals(3, saved.getInt("status"));
        assertTrue(saved.getString("project_id").length() > 0);

        // backToIndex ends the screen with RESULT_OK and hands back the url extra for the web page
        // to load.
        activity.backToIndex(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://m.photobook.example", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void savedStateLoadsAndSaveUploadsAndStoresIt() throws Exception {
        // Subject image 502 opens with three saved photos, and its labels and description come
        // from the saved record.
        open("502");
        assertEquals("已添加3张", text(activity, R.id.subject_upload_top_tv));
        assertEquals("满月", text(page(0, 0), R.id.page_desc));
        assertEquals("封面", text(page(0, 0), R.id.label_page));
        assertEquals("第1-2页", text(page(1, 0), R.id.label_page));
        // A page that already has enough photos shows an empty tip, and a page with no photos has
        // no page label.
        assertEquals("", text(page(1, 0), R.id.label_tip));
        assertEquals("", text(page(2, 0), R.id.label_page));

        // Adding one photo to the empty page gives it the next free label, 3-4, after the cover
        // and 1-2; a single photo also brings up the tip asking for one more.
        addPhotos(2, 0, 1, null);
        assertEquals("第3-4页", text(page(2, 0), R.id.label_page));
        assertEquals("（至少还需上传1张照片）", text(page(2, 0), R.id.label_tip));

        // The uploading and back layouts appear as soon as the button is clicked, before any
        // request has completed.
        activity.clickSave(null);
        assertEquals(View.VISIBLE, vis(R.id.uploading_layout));
        assertEquals(View.VISIBLE, vis(R.id.back_to_upload_layout));
        waitFor(visible(R.id.save_success_layout));
        JSONObject saved = subjectImage("502");
        // A plain save keeps status 0, so the record is stored but not submitted.
        assertEquals(0, saved.getInt("status"));
        // Path to the photo just added: items[2] is the third step, pages[0] its first page,
        // imgs[0] its first photo; the width is stored as the string "1024".
        JSONObject img = saved.getJSONObject("image_path").getJSONArray("items").getJSONObject(2)
                .getJSONArray("pages").getJSONObject(0).getJSONArray("imgs").getJSONObject(0);
        assertEquals("1024", img.getString("o_width"));
        // Only this one photo went through album/image/add, because the three saved photos were
        // loaded rather than added, so index 0 is its request and its src must be the one stored.
        JSONArray added = StandInServer.requests("/api2/album/image/add");
        assertEquals(added.getJSONObject(0).getJSONObject("params").getString("src"), img.getString("src"));

        // backToUpload hides both overlay layouts again.
        activity.backToUpload(null);
        assertEquals(View.GONE, vis(R.id.save_success_layout));
        assertEquals(View.GONE, vis(R.id.uploading_layout));
    }

    @Test
    public void submittedOrForeignSubjectImageIsNotOpened() {
        // Subject image 503 is already submitted: the activity shows an alert and leaves the step
        // list empty.
        open("503");
        assertEquals("照片已经上传和提交，无需继续操作", message(latestAlert()));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.subject_upload_item)).getAdapter().getItemCount());
        // The old alert is dismissed so that the wait in the next open cannot end on it.
        latestAlert().dismiss();
        controller.destroy();
        // Id 511 loads no subject image, and open again ends on the alert instead of on rendered
        // steps.
        open("511");
        assertEquals("主题相册不存在", message(latestAlert()));
    }

    @Test
    public void stepsSampleAndAddingRespectTheLimits() {
        open("501");
        // The item button collapses the step's page list and changes its own text to "expand"; a
        // second click shows the list again.
        step(0).findViewById(R.id.item_btn).performClick();
        idle();
        assertEquals("展开", text(step(0), R.id.item_btn));
        assertEquals(View.GONE, step(0).findViewById(R.id.subject_upload_page).getVisibility());
        step(0).findViewById(R.id.item_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, step(0).findViewById(R.id.subject_upload_page).getVisibility());

        // The third step has no sample button; the first step's sample opens a popup that loads
        // its image from the server.
        assertEquals(View.GONE, step(2).findViewById(R.id.item_sample).getVisibility());
        step(0).findViewById(R.id.item_sample).performClick();
        PopupWindow sample = latestPopup();
        assertTrue(sample.isShowing());
        waitFor(requested("/samples/subject18/cover.png!m", 1));
        sample.dismiss();

        // the cover lists only photos of 1000 x 1000 and up, and takes one (its step limit)
        assertEquals(1, openChooser(0, 0, "请选择清晰、正面的照片作为封面").getAdapter().getItemCount());
        // Once the cover holds its one photo, its add tile is hidden because the step is full.
        pickAndConfirm(1);
        assertEquals(View.GONE, addTile(0, 0).getVisibility());

        // a page holds 4 (page_img_max): the fifth pick is refused
        RecyclerView list = openChooser(3, 0, "全家人的合影");
        // Six photos are listed here: the five page photos plus cover.jpg, with small.jpg left
        // out.
        assertEquals(6, list.getAdapter().getItemCount());
        pickAndConfirm(5);
        assertEquals("当前状态最多还支持上传 4 张照片，如需更多，请点击加号按钮增加相册页。", message(latestAlert()));
        latestAlert().dismiss();
        // The grid has one extra item, the add tile, so the photo count is the item count minus
        // one; four photos are kept out of the five picked.
        assertEquals(4, photos(3, 0).getAdapter().getItemCount() - 1);

        // the full page offers a new page, which takes photos without the tips
        addTile(3, 0).performClick();
        idle();
        confirm("每次最多允许添加 4 张照片，是否确认新增一次相册页？");
        // After confirming, the step has two pages and the first page's add tile stays hidden.
        assertEquals(2, ((RecyclerView) step(3).findViewById(R.id.subject_upload_page)).getAdapter().getItemCount());
        assertEquals(View.GONE, addTile(3, 0).getVisibility());
        // The new page's chooser opens without the tips dialog.
        openChooser(3, 1, null);
        pickAndConfirm(1);
        // Totals: 1 cover photo + 4 on the full page + 1 on the new page = 6.
        assertEquals("已添加6张", text(activity, R.id.subject_upload_top_tv));
    }

    @Test
    public void viewerShowsDotsAndDeletesAndTheLabelsFollow() {
        open("502");
        // Position 1 in the first page's photo grid is that page's second photo; tapping it opens
        // the viewer on it, so the title reads 2/2.
        photos(1, 0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo_img).performClick();
        idle();
        assertEquals(View.VISIBLE, vis(R.id.page_image_view));
        assertEquals("2/2", text(activity, R.id.page_image_view_title));
        // There is one navigation dot per photo, and only the dot for the current photo uses the
        // selected drawable.
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.lay_navigation);
        assertEquals(2, dots.getChildCount());
        assertTrue(isSelectedDot(dots.getChildAt(1)));
        assertFalse(isSelectedDot(dots.getChildAt(0)));

        // Deleting drops the dots from two to one, selects the remaining dot, lowers the total
        // from 3 to 2, and leaves the page one photo short.
        activity.delPhoto(null);
        confirm("确定要删除当前照片吗？");
        assertEquals(1, dots.getChildCount());
        assertTrue(isSelectedDot(dots.getChildAt(0)));
        assertEquals("已添加2张", text(activity, R.id.subject_upload_top_tv));
        assertEquals("（至少还需上传1张照片）", text(page(1, 0), R.id.label_tip));

        // Deleting the last photo on the page closes the viewer, and the now-empty page loses its
        // label and tip.
        activity.delPhoto(null);
        confirm("确定要删除当前照片吗？");
        assertEquals(View.GONE, vis(R.id.page_image_view));
        assertEquals("", text(page(1, 0), R.id.label_page));
        assertEquals("", text(page(1, 0), R.id.label_tip));
    }

    @Test
    public void submitNamesTheShortPagesThenTheMissingPages() {
        // One photo on the second step and none on the cover: the alert names both short pages,
        // the cover first.
        open("501");
        addPhotos(1, 0, 1, "1.宝宝出生时的照片\n2.第一张全家合影");
        activity.clickDesign(null);
        idle();
        assertEquals("存在不满足照片数要求的页：封面、1-2页。", message(latestAlert()));
        latestAlert().dismiss();

        // With both pages filled, the photo counts pass, but two pages are fewer than the four
        // required.
        addPhotos(0, 0, 1, "请选择清晰、正面的照片作为封面");
        addPhotos(1, 0, 1, null);
        activity.clickDesign(null);
        idle();
        assertEquals("至少需要4页，当前只有2页。", message(latestAlert()));
        // Validation stops before any upload, so the uploading overlay is never shown.
        assertEquals(View.GONE, vis(R.id.uploading_layout));
    }

    @Test
    public void failedPhotoEndsTheChainUnsubmittedAndAFailedSaveEnds() throws Exception {
        open("501");
        addPhotos(0, 0, 1, "请选择清晰、正面的照片作为封面");
        addPhotos(1, 0, 2, "1.宝宝出生时的照片\n2.第一张全家合影");
        // The chooser lists the files first; page2.jpg is deleted only afterwards, so it can still
        // be picked but not read when it is uploaded.
        openChooser(2, 0, null);
        assertTrue(new File(tmp.getRoot(), "gallery/Camera/page2.jpg").delete());
        pickAndConfirm(2);
        activity.clickDesign(null);
        confirm("请确认已完成所有的照片添加？");
        // The failed photo ends the submit with an alert, and the stored record stays at status 0.
        waitFor(alert("有照片上传失败，请重试"));
        assertEquals(0, subjectImage("501").getInt("status"));
        assertEquals(View.GONE, vis(R.id.uploading_layout));

        // With the server stopped, even a plain save fails and its overlay is hidden again.
        StandInServer.stop();
        activity.clickSave(null);
        waitFor(alert("保存失败，请检查网络后重试"));
        assertEquals(View.GONE, vis(R.id.uploading_layout));
    }

    @Test
    public void helpFitsBelowTheTitleAndAChooserWithoutPhotosIsEmpty() throws Exception {
        // Registering an empty folder replaces the gallery written in setUp, so the chooser has no
        // photos.
        GalleryProvider.register(tmp.newFolder("empty"));
        open("501");
        // The help popup must be given a real height, not zero, below the title.
        activity.showHelp(null);
        assertTrue(latestPopup().getHeight() > 0);
        activity.showHelp(null);
        addTile(0, 0).performClick();
        idle();
        // openChooser is not used here because its wait for a first child would never end with no
        // photos; the test waits for the buckets to load instead.
        confirm("请选择清晰、正面的照片作为封面");
        waitFor(() -> activity.allBuckets != null);
        assertEquals(0, ((RecyclerView) latestPopup().getContentView().findViewById(R.id.photo_list)).getAdapter().getItemCount());
    }

    /**
     * Opens a subject image by id and waits until either steps are shown or an alert is up,
     * because ids that cannot be edited show an alert and no steps.
     */
    private void open(String id) {
        // as IkeWebViewClient sends it for syravia://…/subject?subject_image_id=
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("syravia://app/subject?subject_image_id=" + id))
                .setClass(RuntimeEnvironment.getApplication(), SubjectUploadActivity.class)
                .putExtra("subject_image_id", id);
        // setup() takes the activity through create, start and resume before the wait begins.
        controller = Robolectric.buildActivity(SubjectUploadActivity.class, intent).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) activity.findViewById(R.id.subject_upload_item)).getChildCount() > 0
                        || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out; the
     * class's very tall screen qualifier keeps every step and page laid out.
     */
    private View step(int index) {
        RecyclerView steps = (RecyclerView) activity.findViewById(R.id.subject_upload_item);
        return steps.findViewHolderForAdapterPosition(index).itemView;
    }

    private View page(int stepIndex, int pageIndex) {
        RecyclerView pages = (RecyclerView) step(stepIndex).findViewById(R.id.subject_upload_page);
        return pages.findViewHolderForAdapterPosition(pageIndex).itemView;
    }

    private RecyclerView photos(int stepIndex, int pageIndex) {
        return (RecyclerView) page(stepIndex, pageIndex).findViewById(R.id.subject_upload_photo);
    }

    /**
     * The grid's last position is always the add tile, so its holder is found from the item count.
     */
    private View addTile(int stepIndex, int pageIndex) {
        RecyclerView grid = photos(stepIndex, pageIndex);
        return grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.add_more_btn);
    }

    /** Taps the page's add tile, passes the step's tips when given, waits for the gallery. */
    private RecyclerView openChooser(int stepIndex, int pageIndex, String tips) {
        // The tile must be visible, because hidden tiles mark a full page or step.
        View tile = addTile(stepIndex, pageIndex);
        assertEquals(View.VISIBLE, tile.getVisibility());
        tile.performClick();
        idle();
        if (tips != null) {
            confirm(tips);
        }
        // The latest popup window is taken to be the chooser that the tap opened.
        PopupWindow chooser = latestPopup();
        assertTrue(chooser.isShowing());
        final RecyclerView list = (RecyclerView) chooser.getContentView().findViewById(R.id.photo_list);
        // Waits for the first photo cell, so a chooser that lists no photos would never return.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        return list;
    }

    /** Taps n free photos in the open chooser, then its confirm button. */
    private void pickAndConfirm(int n) {
        // Only cells that are already laid out are tried, and a cell whose mask layer is visible
        // is skipped because it cannot be picked; the loop stops once n photos are tapped.
        RecyclerView list = (RecyclerView) latestPopup().getContentView().findViewById(R.id.photo_list);
        for (int i = 0; i < list.getChildCount() && n > 0; i++) {
            View cell = list.getChildAt(i);
            if (cell.findViewById(R.id.upload_mask_layer).getVisibility() != View.VISIBLE) {
                cell.findViewById(R.id.show_img).performClick();
                idle();
                n--;
            }
        }
        // The badge layout is the chooser's confirm button.
        latestPopup().getContentView().findViewById(R.id.badge_layout).performClick();
        idle();
    }

    /**
     * Counts the album/image/add requests before picking and waits for n more, so the method
     * returns only once every picked photo has been added.
     */
    private void addPhotos(int stepIndex, int pageIndex, int n, String tips) {
        int before = StandInServer.requests("/api2/album/image/add").length();
        openChooser(stepIndex, pageIndex, tips);
        pickAndConfirm(n);
        waitFor(requested("/api2/album/image/add", before + n));
    }

    private Callable<Boolean> visible(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vis(id) == View.VISIBLE;
            }
        };
    }

    private int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Uses >= so that extra requests, such as an auto save, cannot make a wait time out.
     */
    private static Callable<Boolean> requested(final String path, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInServer.requests(path).length() >= count;
            }
        };
    }

    /**
     * A dot counts as selected when its drawable was created from the selected shape resource.
     */
    private boolean isSelectedDot(View dot) {
        return shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId() == R.drawable.shape_step_bg_p;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Checks the message before pressing the positive button, then idles so the click's handlers
     * run before the test goes on.
     */
    private static void confirm(String message) {
        AlertDialog dialog = latestAlert();
        assertEquals(message, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog latestAlert() {
        // The cast fails with a ClassCastException when the latest dialog is not a support
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Written for waitFor: it becomes true once the latest dialog is showing with exactly this
     * message.
     */
    private static Callable<Boolean> alert(String message) {
        return () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Takes either a View or an Activity, so the same helper reads both row views and screen-level
     * views.
     */
    private static String text(Object parent, int id) {
        return ((TextView) (parent instanceof View ? ((View) parent).findViewById(id)
                : ((Activity) parent).findViewById(id))).getText().toString();
    }

    /**
     * Reads the server's stored subject images and fails the test when the id is missing.
     */
    private static JSONObject subjectImage(String id) throws Exception {
        JSONArray list = StandInServer.state().getJSONArray("subject_images");
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).getString("subject_image_id"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("no subject image " + id);
    }

    /**
     * Runs every task queued on the main looper, including handlers posted by clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
