/*
 * Checks two behaviours shared by screens, using AlbumActivity, which sends an album search on
 * resume. First, the user id is added to a request only when someone is logged in. Second, a
 * screen destroyed before its answer arrives shows nothing.
 */
package com.syravia.printing;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Requests of every screen go through BaseActivity.addServerRequest; AlbumActivity sends one on resume. */
public class BaseActivityTest extends AppTest {

    private static final String SEARCH = "/api2/album/operation/search";

    @Before
    public void startServer() {
        StandInServer.reset();
    }

    /**
     * First a guest opens the screen: its search lacks ikeid and ends in the login alert. Then a
     * logged-in user opens a second activity.
     */
    @Test
    public void ikeidIsSentOnceLoggedIn() {
        AlbumActivity guest = Robolectric.setupActivity(AlbumActivity.class);
        waitFor(dialogShown());
        assertFalse(StandInServer.requests(SEARCH).optJSONObject(0).optJSONObject("params").has("ikeid"));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("请先登录", message.getText().toString());

        AppData.loginIKEUserID = StandInServer.ikeidOf("zhou.ming@example.com");
        final AlbumActivity user = Robolectric.setupActivity(AlbumActivity.class);
        final RecyclerView list = (RecyclerView) user.findViewById(R.id.album_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        JSONArray searches = StandInServer.requests(SEARCH);
        // Both searches are recorded; the second carries the login id, and the user's list holds
        // one album.
        assertEquals(2, searches.length());
        assertEquals(AppData.loginIKEUserID, searches.optJSONObject(1).optJSONObject("params").optString("ikeid"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void answersAfterDestroyAreDropped() throws Exception {
        // Closed while its request is under way.
        Robolectric.buildActivity(AlbumActivity.class).create().start().resume().pause().stop().destroy();
        // Gives the background request time to finish, then runs the main-thread callbacks it
        // posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A destroyed screen must not show the answer's dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Condition for waitFor: true once any dialog has been shown.
     */
    private static Callable<Boolean> dialogShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        };
    }
}
