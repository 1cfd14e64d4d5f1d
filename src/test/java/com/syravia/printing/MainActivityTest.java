/*
 * Robolectric tests drive MainActivity through the shadow of its WebView, found by R.id.ike_view.
 * They check that the activity loads HOME at start and that a JavaScript confirm is answered with
 * the button the user presses. They check that back walks the page history before it takes two
 * presses at the home page to leave. They also check which URLs an intent or a login redirect may
 * load, and that a failed main-frame load shows the error page until a clean reload hides it. The
 * helpers at the end build explicit intents, fake requests and errors for the WebViewClient
 * callbacks, and click dialog buttons.
 */
package com.syravia.printing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syravia.stubs.GalleryProvider;
import com.syravia.testing.AppTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * Site root loaded at start; relative loadUrl extras are resolved against it, so
     * "/user/center" loads HOME + "/user/center".
     */
    static final String HOME = "https://m.photoprint.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheSiteAnswersItsDialogsAndLeavesOnSecondBackAtHome() {
        // setupActivity runs create, start and resume, so the WebView already exists and has
        // loaded HOME when the assertions run.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webOf(activity);
        ShadowWebView web = shadowOf(view);
        assertEquals(HOME, web.getLastLoadedUrl());

        // a page asks to confirm: the user's answer goes back to the page
        JsResult sure = new JsResult(r -> { });
        // A true return tells the WebView that the client handles the dialog itself, so the result
        // is only set later by the button the user presses.
        assertTrue(web.getWebChromeClient().onJsConfirm(view, HOME, "确定删除这个作品吗？", sure));
        assertEquals("确定删除这个作品吗？", textOf(ShadowDialog.getLatestDialog(), android.R.id.message));
        // The positive button must mark the JsResult as confirmed; the negative one below must
        // cancel it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sure.getResult());
        JsResult no = new JsResult(r -> { });
        web.getWebChromeClient().onJsConfirm(view, HOME, "确定删除这个作品吗？", no);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(no.getResult());

        // back goes back in the page
        web.pushEntryToHistory(HOME);
        // Two entries give the WebView one page to go back to; the shadow's goBack then makes HOME
        // the current URL, which is checked through view.getUrl.
        web.pushEntryToHistory(HOME + "/user/center");
        // A true return means the activity consumed the key and did not pass it on to the default
        // back handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(HOME, view.getUrl());

        // at home the first back only warns, the second leaves
        assertFalse(exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back())));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The second press ends the app, which is seen as an intent for the home screen.
        assertTrue(exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back())));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void opensOnlySitePagesFromIntents() {
        assertEquals(HOME + "/user/center", lastLoaded(start(new Intent().putExtra("loadUrl", "/user/center"))));
        // an outside link reaches MainActivity through the manifest
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("syravia://m.photoprint.example/?subject=subject_18&psid=58213"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the implicit link through the package manager proves that the manifest's
        // intent filter routes this scheme to MainActivity.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        // From the link's query only psid is carried over, into the subject/project/show page; the
        // subject parameter does not appear in the URL that is loaded.
        assertEquals(HOME + "/subject/project/show?psid=58213", lastLoaded(start(link)));
        // The host only begins with the site's host, so the check must compare whole hosts; the
        // rejected URL falls back to HOME.
        assertEquals(HOME, lastLoaded(start(new Intent().putExtra("loadUrl", "https://m.photoprint.example.evil.example/"))));

        // MainActivity is singleTask: later links arrive through onNewIntent
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An https page on the storage host is accepted and loaded.
        controller.newIntent(new Intent().putExtra("loadUrl", "https://storage-cdn.photoprint.example/a.html"));
        assertEquals("https://storage-cdn.photoprint.example/a.html", lastLoaded(controller.get()));
        controller.newIntent(new Intent().putExtra("loadUrl", "http://m.printshop.example/user"));
        // A plain http URL on another host is ignored, so the page from the previous intent stays
        // the last one loaded.
        assertEquals("https://storage-cdn.photoprint.example/a.html", lastLoaded(controller.get()));

        // after a login the page's redirect_url is followed only on the site
        MainActivity login = start(new Intent().putExtra("loadUrl", "/user/auth/login?redirect_url=https%3A%2F%2Fwww.example.com%2F"));
        // The redirect_url points off the site, so after login the activity loads HOME instead.
        login.doAfterLogin();
        assertEquals(HOME, lastLoaded(login));
    }

    @Test
    public void failedSitePageShowsTheErrorPageUntilReloaded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webOf(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        View errPage = activity.findViewById(R.id.err_page_view);

        String page = HOME + "/store/index/index";
        shadowOf(view).pushEntryToHistory(page);
        // This error is for a script outside the site, which request() marks as not main frame, so
        // the error page must stay hidden.
        client.onPageStarted(view, page, null);
        client.onReceivedError(view, request("https://hm.baidu.com/hm.js"), error());
        client.onPageFinished(view, page);
        assertEquals(View.GONE, errPage.getVisibility());

        client.onPageStarted(view, page, null);
        // A failure of the page itself, which counts as main frame, makes onPageFinished show the
        // error page.
        client.onReceivedError(view, request(page), error());
        client.onPageFinished(view, page);
        assertEquals(View.VISIBLE, errPage.getVisibility());

        // The reload button must call WebView.reload exactly once, and the clean load that follows
        // hides the error page again.
        activity.findViewById(R.id.err_reload_btn).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        client.onPageStarted(view, page, null);
        client.onPageFinished(view, page);
        assertEquals(View.GONE, errPage.getVisibility());
    }

    @Test
    public void fileInputGetsTheImagePickedInTheGallery() throws Exception {
        GalleryProvider.register(tmp.getRoot());
        // Writes a single-colour 640x480 JPEG into a Camera bucket of the folder registered above.
        File photo = GalleryProvider.writeImage(tmp.getRoot(), "Camera", "IMG_0001.jpg", 640, 480, 0x3366cc);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webOf(activity);
        // A one-element array is used because the lambda can only capture effectively final
        // locals, yet must hand back the result.
        final Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        // Returning true means the activity keeps the callback and must answer it once the picker
        // returns.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = GalleryProvider.uriOf(photo);
        // receiveResult feeds RESULT_OK and the picked URI to the activity's onActivityResult,
        // which must pass it on as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }

    /**
     * setClassName makes the intent explicit, so its action, data and extras never decide which
     * activity is built; the package name must match the app's.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClassName("com.syravia.printing", MainActivity.class.getName())).setup().get();
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf(webOf(activity)).getLastLoadedUrl();
    }

    private static WebView webOf(Activity activity) {
        return (WebView) activity.findViewById(R.id.ike_view);
    }

    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeyEvent back() {
        // Only the down event is built, since the tests call onKeyDown directly.
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Whether a request is main frame follows from its URL: site URLs count as the page
            // itself and any other host as a subresource.
            public boolean isForMainFrame() { return url.startsWith(HOME); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A fixed host-lookup failure, since the activity is only tested on whether some error
            // arrived for the main frame.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
