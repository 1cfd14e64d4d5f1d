/*
 * Robolectric tests of signing in against StandInServer: username and password, a network failure,
 * and WeChat and QQ from both the login screen and the web page's androidApp bridge. A successful
 * login sets AppData.loginIKEUserID, writes an ikeid cookie and returns to the web shell at the
 * redirect path. Failures show an alert or toast and leave the id empty. QQ answers are delivered
 * by calling the screen's uiListener directly, since no QQ app is present.
 */
package com.syravia.printing;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;
import com.syravia.tojs.AndroidToJs;
import com.zyao89.view.zloading.ZLoadingDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private static final String LIN = "lin.xiaoyu@example.com";
    private static final String ZHOU = "zhou.ming@example.com";

    /**
     * Starts the server before each test; networkFailureShowsLoginFailed stops it and restarts it
     * in its finally block.
     */
    @Before
    public void startServer() {
        StandInServer.start();
    }

    /** The intent IkeWebViewClient sends for syravia://…/login?redirect_url=. */
    static Intent loginIntent(String redirect) {
        // The redirect travels both encoded in the link's query and as a plain redirect_url extra.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("syravia://m.photoprint.example/login?redirect_url=" + Uri.encode(redirect)));
        intent.putExtra("redirect_url", redirect);
        return intent;
    }

    /** Message of the alert on top (the app's dialogs are support AlertDialogs). */
    static String alertText() {
        // Asserts that a dialog exists and is showing before reading its message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * True while any ZLoadingDialog shown during the test is still showing.
     */
    private static boolean spinning() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ZLoadingDialog && d.isShowing());
    }

    private static void typeAndLogin(LoginActivity activity, String name, String pwd) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(name);
        ((EditText) activity.findViewById(R.id.login_password)).setText(pwd);
        activity.findViewById(R.id.login_commit).performClick();
    }

    @Test
    public void wrongPasswordThenRightOneLogsInWithSavedName() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, loginIntent("/user/center")).setup().get();
        // No name is saved before the first attempt.
        assertEquals("", ((EditText) first.findViewById(R.id.login_username)).getText().toString());
        typeAndLogin(first, LIN, "xiaoyu2025");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("用户名或密码错误", alertText());
        assertEquals("", AppData.loginIKEUserID);
        // A failed login leaves the id empty and starts no screen.
        assertNull(shadowOf(first).getNextStartedActivity());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, loginIntent("/user/center")).setup().get();
        // The name typed in the failed attempt is filled in on the next login screen.
        assertEquals(LIN, ((EditText) again.findViewById(R.id.login_username)).getText().toString());
        typeAndLogin(again, LIN, "xiaoyu2024");
        // Polled because the login answer arrives asynchronously; the started activity marks
        // completion.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        String ikeid = StandInServer.ikeidOf(LIN);
        assertEquals(ikeid, AppData.loginIKEUserID);
        // Password login sets loginType to 1.
        assertEquals(1, AppData.loginType);
        assertTrue(CookieManager.getInstance().getCookie("https://m.printshop.example").contains("ikeid=" + ikeid));
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/user/center", main.getStringExtra("loadUrl"));
        // The shell is started with the redirect as loadUrl and with CLEAR_TOP, so activities
        // above an existing MainActivity are cleared.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void networkFailureShowsLoginFailed() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, loginIntent("/")).setup().get();
        // Stopped after setup so that only the login request meets the stopped server; it is
        // restarted in finally for later tests.
        StandInServer.stop();
        try {
            typeAndLogin(activity, ZHOU, "mingming88");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("登录失败", alertText());
            assertEquals("", AppData.loginIKEUserID);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void thirdPartyLoginFromScreenAndPage() throws Exception {
        // WeChat is not installed here
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, loginIntent("/user/center")).setup().get();
        // The WeChat button answers with an alert and leaves no spinner running.
        activity.findViewById(R.id.third_wx).performClick();
        assertEquals("您还未安装微信客户端", alertText());
        assertFalse(spinning());

        // QQ from the login screen: no QQ app, the listener tells the user; QQ's answer logs in
        activity.findViewById(R.id.third_qq).performClick();
        assertEquals("QQ登录失败：未安装QQ", ShadowToast.getTextOfLatestToast());
        assertFalse(spinning());
        // The answer QQ would deliver is passed straight to the screen's listener.
        activity.uiListener.onComplete(new JSONObject().put("openid", "QQ7A1B2C3D").put("access_token", "tok-1"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String qqUser = AppData.loginIKEUserID;
        // The server's ids begin with ik; the login also returns to the redirect and sets the
        // cookie.
        assertTrue(qqUser.startsWith("ik"));
        assertEquals("/user/center", shadowOf(activity).getNextStartedActivity().getStringExtra("loadUrl"));
        assertTrue(CookieManager.getInstance().getCookie("https://m.printshop.example").contains("ikeid=" + qqUser));

        // an answer without token is refused before the server is asked
        int asked = StandInServer.requests("/api2/user/auth/qq_login").length();
        // Cleared so that any unexpected login would show up as a non-empty id.
        AppData.loginIKEUserID = "";
        activity.uiListener.onComplete(new JSONObject().put("openid", "QQ7A1B2C3D"));
        assertEquals("QQ登录失败：未获取到授权信息", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, StandInServer.requests("/api2/user/auth/qq_login").length());

        // QQ from the web page's login page through the androidApp bridge
        Intent fromPage = new Intent().putExtra("loadUrl", "/user/auth/login?redirect_url=%2Forder%2Flist");
        MainActivity shell = Robolectric.buildActivity(MainActivity.class, fromPage).setup().get();
        WebView web = (WebView) shell.findViewById(R.id.ike_view);
        ((AndroidToJs) shadowOf(web).getJavascriptInterface("androidApp")).qqLogin();
        // The test runs on the main thread, so runOnUiThread inside qqLogin runs at once and the
        // toast is already shown.
        assertEquals("QQ登录失败：未安装QQ", ShadowToast.getTextOfLatestToast());
        // qqLogin stored its listener on the shell so that onActivityResult can reach it.
        assertNotNull(shell.uiListener);
        shell.uiListener.onComplete(new JSONObject().put("openid", "QQ7A1B2C3D").put("access_token", "tok-2"));
        waitFor(() -> !"".equals(AppData.loginIKEUserID));
        // The same openid logs into the same user as before.
        assertEquals(qqUser, AppData.loginIKEUserID);
        // After login the page loads the decoded redirect path on the page's own host.
        assertEquals("https://m.photoprint.example/order/list", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://m.photoprint.example").contains("ikeid=" + qqUser));
    }
}
