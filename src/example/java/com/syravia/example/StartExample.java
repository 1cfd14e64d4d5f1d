/*
 * Walks the first launch under Robolectric: the consent screen's agree button starts the main
 * screen, whose web view URL and title are printed, then the main looper is pumped until an update
 * dialog appears or ten seconds pass. Everything goes to standard out; nothing is asserted.
 */
package com.syravia.example;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.syravia.printing.MainActivity;
import com.syravia.printing.NavigatorActivity;
import com.syravia.printing.R;
import com.syravia.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run under Robolectric with the stand-in server: the first launch
 * shows the privacy consent, "同意" opens the web shell on the site's home page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandInServer.start();

        // setupActivity runs the screen through create, start and resume, so its views exist and
        // can be clicked.
        NavigatorActivity navigator = Robolectric.setupActivity(NavigatorActivity.class);
        System.out.println("[启动页] " + ((TextView) navigator.findViewById(R.id.privacyDescTv)).getText());
        System.out.println("[启动页] 点击“同意”");
        navigator.findViewById(R.id.agreeBtn).performClick();

        // The click must have started an activity; if none was started, next is null and the line
        // after throws.
        Intent next = shadowOf(navigator).getNextStartedActivity();
        System.out.println("[启动页] 打开 " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling the main looper runs work posted to the main thread during setup before the web
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) main.findViewById(R.id.ike_view);
        System.out.println("[主页] 加载 " + shadowOf(web).getLastLoadedUrl());
        System.out.println("[主页] 标题 " + main.getTitle());

        // The first start also asks the update feed for a newer version.
        long end = System.currentTimeMillis() + 10000;
        // Each pass sleeps 50 ms and then idles the main looper, so answers delivered on the main
        // thread can open a dialog; the loop ends at the first dialog or after 10000 ms.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog update = ShadowDialog.getLatestDialog();
        // With no dialog in time nothing more is printed and the test still passes.
        if (update != null) {
            TextView message = (TextView) update.findViewById(android.R.id.message);
            System.out.println("[主页] 更新提示: " + message.getText());
        }
    }
}
