/*
 * Drives WXEntryActivity with scripted WeChat SDK responses and checks what the app does with each
 * one. setUp replaces AppData.wx_api with a dynamic proxy. Any call on the proxy passes the
 * response held in the answer field to the handler given as its second argument, so the activity
 * receives whatever response is stored when it starts. answer() stores a response, starts the
 * activity and waits until it finishes. The test then checks the resulting login user ID, the
 * login screen's hand-off to MainActivity with its cookie, and the toasts for a cancelled login
 * and for a share.
 */
package com.syravia.printing.wxapi;

import android.content.Intent;
import android.webkit.CookieManager;

import com.syravia.app.AppData;
import com.syravia.printing.LoginActivity;
import com.syravia.printing.MainActivity;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat's answers, as the SDK hands them to WXEntryActivity once it has checked WeChat's intent. */
public class WXEntryActivityTest extends AppTest {

    /**
     * Read by the proxy at call time, so answer() must set it before each activity start.
     */
    private BaseResp answer;

    @Before
    public void setUp() {
        StandInServer.start();
        // Every proxied method casts args[1] to IWXAPIEventHandler, delivers the stored response
        // through onResp and returns true. The activity must therefore reach the handler through a
        // call that has at least two arguments.
        AppData.wx_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        ((IWXAPIEventHandler) args[1]).onResp(answer);
                        return true;
                    }
                });
    }

    private WXEntryActivity answer(BaseResp resp) {
        answer = resp;
        final WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        // Finishing marks the response as handled. waitFor also idles the main looper, where
        // results posted from other threads run.
        waitFor(entry::isFinishing);
        return entry;
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "ike_printing_android";
        return resp;
    }

    @Test
    public void weChatLoginAndShareAnswers() {
        Intent intent = new Intent().putExtra("redirect_url", "/user/center");
        // The login screen is set up and then paused, as if WeChat were in front. resume() later
        // lets it act on the login result.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup().pause();

        // a new code makes a user; back on the login screen the login goes on
        answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-7f3a"));
        String ikeid = AppData.loginIKEUserID;
        assertTrue(ikeid, ikeid.startsWith("ik"));
        login.resume();
        Intent main = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/user/center", main.getStringExtra("loadUrl"));
        assertTrue(CookieManager.getInstance().getCookie("https://m.printshop.example").contains("ikeid=" + ikeid));

        // the same code is the same user
        AppData.loginIKEUserID = "";
        answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-7f3a"));
        assertEquals(ikeid, AppData.loginIKEUserID);

        AppData.loginIKEUserID = "";
        answer(auth(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("微信登录已取消", ShadowToast.getTextOfLatestToast());
        // A cancelled login shows its toast and leaves the ID empty.
        assertEquals("", AppData.loginIKEUserID);

        // A fresh response has errCode 0, which is ERR_OK, so this one counts as a successful
        // share.
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        answer(shared);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The same object is reused; only its errCode decides which toast appears.
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(shared);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }
}
