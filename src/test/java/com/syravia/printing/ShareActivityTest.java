/*
 * Tests ShareActivity, which is given a page link, a storage path for its picture, a title and a
 * description. Before each test AppData.wx_api is wrapped in a dynamic proxy that records every
 * sendReq instead of handing it to WeChat, and passes every other call to the real object. The
 * test checks the link shown, the timeline and chat requests with their common message fields and
 * thumbnail, the failure toast for QQ, and that going back finishes the activity.
 */
package com.syravia.printing;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ShareActivityTest extends AppTest {

    private static final String LINK = "https://m.photoprint.example/photobook/share/pid/3001";

    /** What the app hands to WeChat; WeChat itself is not on this device. */
    private final List<BaseReq> sentToWeChat = new ArrayList<>();

    @Before
    public void recordWeChatRequests() {
        // The server must be running for the activity to load the picture at the given path.
        StandInServer.start();
        final IWXAPI real = AppData.wx_api;
        // A dynamic proxy implements IWXAPI: sendReq is recorded and reported as sent, and every
        // other method is passed to the real object.
        AppData.wx_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("sendReq")) {
                            sentToWeChat.add((BaseReq) args[0]);
                            return true;
                        }
                        return method.invoke(real, args);
                    }
                });
    }

    /** The intent IkeWebViewClient sends for syravia://…/share?share=&path=&title=&desc=. */
    private static Intent shareIntent(String path) {
        // The link's URI and its extras carry the same values; the description travels only as an
        // extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("syravia://m.photoprint.example/share?share="
                + Uri.encode(LINK) + "&path=" + Uri.encode(path) + "&title=" + Uri.encode("海边的夏天")));
        intent.putExtra("share", LINK);
        intent.putExtra("path", path);
        intent.putExtra("title", "海边的夏天");
        intent.putExtra("desc", "林小雨的照片书");
        return intent;
    }

    private SendMessageToWX.Req lastSent() {
        // Takes the latest recorded request and checks the fields every share must carry,
        // including a transaction that starts with "-share-".
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(sentToWeChat.size() - 1);
        assertEquals("海边的夏天", req.message.title);
        assertEquals("林小雨的照片书", req.message.description);
        assertEquals(LINK, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.transaction.startsWith("-share-"));
        return req;
    }

    @Test
    public void sharesTheLinkToWeChatAndQQ() {
        final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                shareIntent("album/1001/201/seaside.png")).setup().get();
        assertEquals(LINK, ((TextView) activity.findViewById(R.id.share_url_tv)).getText().toString());

        // the page's picture, loaded from storage, goes along as the thumbnail
        waitFor(() -> activity.imgBmp != null);
        activity.shareToTimeline(null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastSent().scene);
        assertNotNull(lastSent().message.thumbData);
        activity.shareToMessage(null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, lastSent().scene);
        // Exactly one request per WeChat share; the QQ share below adds none.
        assertEquals(2, sentToWeChat.size());

        activity.shareToTencent(null);
        // QQ is not installed on the test device, so that share ends in the failure toast.
        assertEquals("分享失败:未安装QQ", ShadowToast.getTextOfLatestToast());

        activity.backToEdit(null);
        assertTrue(activity.isFinishing());
    }
}
