/*
 * Exercises the WebViewClient that MainActivity installs on its WebView by calling
 * shouldOverrideUrlLoading directly. The first test checks that app-scheme links start the
 * matching screens with URL-decoded query values as extras. It also checks that the upload and
 * subject screens start for a result with request code 1, and how pay, bmtj and chat links are
 * handled. The second test checks that an ikeid cookie, once set, becomes AppData.loginIKEUserID
 * in decoded form and leads to a logged push account binding. target() resolves an intent against
 * the app's activities and returns the class name.
 */
package com.syravia.web;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syravia.app.AppData;
import com.syravia.printing.AlbumActivity;
import com.syravia.printing.MainActivity;
import com.syravia.printing.R;
import com.syravia.printing.ShareActivity;
import com.syravia.printing.SubjectUploadActivity;
import com.syravia.printing.UploadActivity;
import com.syravia.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IkeWebViewClientTest extends AppTest {

    @Test
    public void appLinksOpenTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = (WebView) activity.findViewById(R.id.ike_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // A true result means the WebView does not load the link itself. The percent-encoded
        // values must arrive as decoded extras.
        assertTrue(client.shouldOverrideUrlLoading(view, "syravia://app/share?share=https%3A%2F%2Fm.photoprint.example"
                + "%2Fs%2F7001&path=works%2F7001.jpg&title=%E7%85%A7%E7%89%87%E4%B9%A6&desc=hi"));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), target(activity, share));
        assertEquals("https://m.photoprint.example/s/7001", share.getStringExtra("share"));
        assertEquals("works/7001.jpg", share.getStringExtra("path"));
        assertEquals("照片书", share.getStringExtra("title"));
        assertEquals("hi", share.getStringExtra("desc"));

        // Query names map to different extra names: pid becomes project_id and cid becomes
        // category_id.
        client.shouldOverrideUrlLoading(view, "syravia://app/upload?pid=7001&cid=10002&photo_need=20");
        ShadowActivity.IntentForResult upload = shadow.getNextStartedActivityForResult();
        assertEquals(1, upload.requestCode);
        assertEquals(UploadActivity.class.getName(), target(activity, upload.intent));
        assertEquals("7001", upload.intent.getStringExtra("project_id"));
        assertEquals("10002", upload.intent.getStringExtra("category_id"));
        assertEquals("20", upload.intent.getStringExtra("photo_need"));

        client.shouldOverrideUrlLoading(view, "syravia://app/subject?subject_image_id=501");
        ShadowActivity.IntentForResult subject = shadow.getNextStartedActivityForResult();
        assertEquals(1, subject.requestCode);
        assertEquals(SubjectUploadActivity.class.getName(), target(activity, subject.intent));
        assertEquals("501", subject.intent.getStringExtra("subject_image_id"));

        client.shouldOverrideUrlLoading(view, "syravia://app/album");
        // The album screen is started with startActivity, not for a result.
        assertEquals(AlbumActivity.class.getName(), target(activity, shadow.getNextStartedActivity()));

        // pay and chat links go to their apps; bmtj: is neither loaded nor opened
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=wx2024"));
        // The link is passed on unchanged as the intent's data, for whichever app takes it.
        assertEquals("weixin://wap/pay?prepayid=wx2024", shadow.getNextStartedActivity().getDataString());
        // Clearing the queue makes the null check below see only what the bmtj link started.
        shadow.clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(view, "bmtj:pageview?p=index"));
        assertNull(shadow.getNextStartedActivity());
        // no app takes the chat link here: the page stays
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mqqwpa://im/chat?chat_type=wpa&uin=800000000"));
    }

    @Test
    public void siteLoginCookieBecomesTheUserAndBindsPush() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = (WebView) activity.findViewById(R.id.ike_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();

        // no ikeid cookie yet: nobody logged in, the page loads
        cookies.setCookie("https://m.photoprint.example", "user_id=1001");
        // An https link returns false, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.photoprint.example/user/center"));
        assertEquals("", AppData.loginIKEUserID);

        // the site's login sets ikeid (url-encoded) and user_id
        cookies.setCookie("https://m.photoprint.example", "ikeid=ik1001f3a9c2e7b4%3D");
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.photoprint.example/user/center"));
        // %3D decodes to '=', so the stored ID is the decoded cookie value.
        assertEquals("ik1001f3a9c2e7b4=", AppData.loginIKEUserID);
        // The binding finishes on another thread. waitFor keeps idling until the success line is
        // logged under this tag.
        waitFor(() -> ShadowLog.getLogsForTag("IkeApp_Ali_Push").stream()
                .anyMatch(item -> "bind account success".equals(item.msg)));
    }

    private static String target(MainActivity activity, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        // Returns null when no activity matches, so the equality assertions fail and name the
        // expected class.
        return info == null ? null : info.activityInfo.name;
    }
}
