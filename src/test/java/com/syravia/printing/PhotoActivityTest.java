/*
 * Tests PhotoActivity's photo grid for one album against StandInServer. The grid loads photos in
 * pages of 30 with a footer row whose text tells whether more are loading. Delete mode is toggled
 * by deleteManager and confirmed by doManager, which sends a batch delete; when no photos are left
 * the screen shows an empty-album view whose upload button opens ChooseActivity. The static
 * helpers open, waitForPhotos, tap and albumSize are package-visible so other tests can reuse
 * them.
 */
package com.syravia.printing;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.entity.IkeAlbum;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PhotoActivityTest extends AppTest {

    private PhotoActivity activity;
    private RecyclerView grid;

    @Before
    public void logIn() {
        // Each test starts from the server's seeded albums and runs as a known seeded user.
        StandInServer.reset();
        AppData.loginIKEUserID = StandInServer.ikeidOf("lin.xiaoyu@example.com");
    }

    /** Opens an album as a cover tap on the album grid does and waits for its photos. */
    static RecyclerView open(String id, String name, int count) {
        IkeAlbum album = new IkeAlbum();
        album.setAlbumId(id);
        album.setAlbumName(name);
        album.setPhotoCount(count);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("albumData", album);
        RecyclerView grid = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get().findViewById(R.id.ike_photo_list);
        // The first page holds at most 30 photos, so for 35 photos the wait is for 30, and for 3
        // it is for 3.
        waitForPhotos(grid, Math.min(count, 30));
        return grid;
    }

    static void waitForPhotos(RecyclerView grid, int count) {
        // The adapter holds every loaded photo plus one footer row, hence count + 1; a child view
        // proves the grid has been laid out.
        waitFor(() -> grid.getAdapter().getItemCount() == count + 1 && grid.getChildCount() > 0);
    }

    static void tap(RecyclerView grid, int position) {
        // findViewByPosition gives null for rows that are not laid out on screen, so pending work
        // is run first and the position must be visible.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.show_img).performClick();
    }

    private String footer() {
        // The footer is the adapter's last position, one past the last photo.
        View last = grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1);
        return ((TextView) last.findViewById(R.id.foot_view_item_tv)).getText().toString();
    }

    private void scrollToBottom() throws Exception {
        // A scroll far beyond the content lands on the last row whatever the grid's height is.
        grid.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        // the window tells scroll listeners when it draws, which it never does under Robolectric
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(grid.getViewTreeObserver());
        // the next frame's layout, before the page asked for can arrive
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    private int visible(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void pagesOfThirtyAndBatchDelete() throws Exception {
        // Thirty of the 35 photos arrive first; the scroll to the bottom asks for the remaining 5.
        grid = open("202", "云南旅行", 35);
        activity = (PhotoActivity) grid.getContext();
        scrollToBottom();
        // Right after the scroll the footer says more is loading; once all 35 are in, a second
        // scroll shows the all-loaded text.
        assertEquals("正在加载更多数据...", footer());
        waitForPhotos(grid, 35);
        scrollToBottom();
        assertEquals("全部加载完毕。", footer());

        // one picked, delete mode left and entered again: nothing is picked any more
        grid.scrollToPosition(0);
        // The first call enters delete mode, showing the done bar and turning the button into
        // cancel; the next call leaves it.
        activity.deleteManager(null);
        assertEquals(View.VISIBLE, visible(R.id.doneDelete_p));
        assertEquals("取消", ((TextView) activity.findViewById(R.id.delMgr)).getText().toString());
        tap(grid, 0);
        activity.deleteManager(null);
        assertEquals(View.GONE, visible(R.id.doneDelete_p));
        // Delete mode is entered again, and doManager must find nothing picked, since leaving the
        // mode cleared the earlier pick.
        activity.deleteManager(null);
        activity.doManager(null);
        AlbumActivityTest.alert("请先选择要删除的照片").dismiss();

        tap(grid, 0);
        tap(grid, 2);
        activity.doManager(null);
        AlbumActivityTest.alert("删除成功！").dismiss();
        // The rows at positions 0 and 2 are trip-35 and trip-33, so the grid lists the
        // highest-numbered photo first; org.json escapes "/" as "\/", which replace undoes before
        // comparing.
        assertEquals("[\"album/1001/202/trip-35.png\",\"album/1001/202/trip-33.png\"]",
                StandInServer.requests("/api2/album/image/delete_batch").getJSONObject(0)
                        .getJSONObject("params").getString("src").replace("\\/", "/"));
        // After the delete the grid reloads its first page: 30 of the 33 photos that remain.
        waitForPhotos(grid, 30);
        // The server keeps 35 - 2 = 33 images for this album.
        assertEquals(33, albumSize("202"));
    }

    @Test
    public void deletingEveryPhotoShowsTheEmptyAlbumWhichOffersUpload() throws Exception {
        grid = open("201", "默认相册", 3);
        activity = (PhotoActivity) grid.getContext();
        activity.deleteManager(null);
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        activity.doManager(null);
        // The alert is only checked and left open here; the grid empties asynchronously, so the
        // test waits for the empty view.
        AlbumActivityTest.alert("删除成功！");
        waitFor(() -> visible(R.id.empty_album_text) == View.VISIBLE);
        assertEquals(View.VISIBLE, visible(R.id.empty_upload_btn));
        assertEquals(View.GONE, visible(R.id.ike_photo_list));
        assertEquals(View.GONE, visible(R.id.doneDelete_p));

        activity.findViewById(R.id.empty_upload_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseActivity.class.getName(), next.getComponent().getClassName());
        // The upload screen gets the same album, passed as the serializable albumData extra.
        assertEquals("201", ((IkeAlbum) next.getSerializableExtra("albumData")).getAlbumId());
    }

    static int albumSize(String id) throws Exception {
        JSONArray albums = StandInServer.state().getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            if (id.equals(albums.getJSONObject(i).getString("album_id"))) {
                return albums.getJSONObject(i).getJSONArray("images").length();
            }
        }
        // Returned when no album in the server state has this id.
        return -1;
    }
}
