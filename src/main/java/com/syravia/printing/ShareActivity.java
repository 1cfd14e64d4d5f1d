/*
 * Shares a page link with a title, description and thumbnail, either through SendMessageToWX to
 * the timeline or a chat, or through shareToQQ. All values come from the launching intent.
 * onCreate reads the extras and starts loading the thumbnail. imgBmp stays null until that load
 * finishes, so a share started earlier passes null to setThumbImage. onActivityResult forwards
 * results to Tencent.onActivityResultData so that shareListener receives the outcome of a
 * shareToQQ call.
 */
package com.syravia.printing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syravia.app.AppConfig;
import com.syravia.app.AppData;
import com.syravia.third.qqlistener.ShareUiListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

public class ShareActivity extends BaseActivity {

    String shareTitle;
    String shareDesc;
    String shareUrl = "";

    /**
     * Replaced in getDatas by the "path" extra, which may set it to null.
     */
    String imgPath = "92637e497435961730e2fa4385400e41";

    String imgUrl = "";

    Bitmap imgBmp = null;

    TextView shareUrlTv;
    ShareUiListener shareListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        shareUrlTv = (TextView)findViewById(R.id.share_url_tv);

        getDatas();

        shareUrlTv.setText(shareUrl);

        //加载图片
        ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                imgBmp = bitmap;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

    }

    private void getDatas(){
        //获取传递的相关数据
        Intent intent = getIntent();
        shareTitle = intent.getStringExtra("title");
        shareDesc = intent.getStringExtra("desc");
        shareUrl = intent.getStringExtra("share");
        imgPath = intent.getStringExtra("path");
        // A missing path leaves the image URL empty. Otherwise AppConfig.getImageUrl builds it
        // from the path and "s".
        imgUrl = (imgPath == null) ? "" : AppConfig.getImageUrl(imgPath, "s");
    }

    //分享到朋友圈
    public void shareToTimeline(View view){
        shareToWx(true);
    }

    //分享给朋友
    public void shareToMessage(View view){
        shareToWx(false);
    }

    public void shareToWx(boolean isTimeline){
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareTitle;
        msg.description = shareDesc;

        msg.setThumbImage(imgBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // "-share-" plus the current milliseconds gives each request its own transaction id.
        req.transaction = buildTransaction("-share-");
        req.message = msg;
        // true picks the timeline scene and false picks a one-to-one chat.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        AppData.wx_api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //分享到QQ
    public void shareToTencent(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        //这条分享消息被好友点击后的跳转URL。
        bundle.putString("targetUrl",  shareUrl);
        //分享的标题。
        bundle.putString("title", shareTitle);
        //分享的消息摘要
        bundle.putString("summary", shareDesc);
        //分享图片的URL或者本地路径
        bundle.putString("imageUrl", imgUrl);

        // Kept in a field so onActivityResult can hand it the result.
        shareListener = new ShareUiListener(this);
        AppData.mTencent.shareToQQ(this, bundle, shareListener);
    }

    public void backToEdit(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareListener stays null until shareToTencent runs, so other results are not forwarded.
        if (AppData.mTencent != null && shareListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        }
    }

}
