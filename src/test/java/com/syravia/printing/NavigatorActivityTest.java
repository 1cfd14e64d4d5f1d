/*
 * Tests the first-run privacy consent screen in NavigatorActivity. Agreeing starts MainActivity
 * and finishes the screen, and the choice is kept, so a second launch goes straight to
 * MainActivity without a click. Disagreeing ends the app. The policy link in the description text
 * is a clickable span that opens PrivacyActivity, which loads the policy page and finishes when
 * its back action runs.
 */
package com.syravia.printing;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.syravia.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigatorActivityTest extends AppTest {

    @Test
    public void agreeOpensMainAndIsRemembered() {
        NavigatorActivity first = Robolectric.setupActivity(NavigatorActivity.class);
        assertEquals(View.VISIBLE, first.findViewById(R.id.privacyMain).getVisibility());
        first.findViewById(R.id.agreeBtn).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // No button is pressed on this launch, so the stored agreement must be read at startup for
        // MainActivity to be started.
        NavigatorActivity second = Robolectric.setupActivity(NavigatorActivity.class);
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void disagreeEndsTheApp() {
        final NavigatorActivity activity = Robolectric.setupActivity(NavigatorActivity.class);
        // exits wraps the click; the app ending is also seen below as a home-screen intent.
        assertTrue(exits(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.notAgreeBtn).performClick();
            }
        }));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void privacyLinkOpensThePrivacyPageWhichBackCloses() {
        NavigatorActivity activity = Robolectric.setupActivity(NavigatorActivity.class);
        TextView desc = (TextView) activity.findViewById(R.id.privacyDescTv);
        CharSequence text = desc.getText();
        // Searches the whole description for clickable spans; exactly one is expected, and it must
        // cover just the policy and agreement phrase.
        ClickableSpan[] links = ((android.text.Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("隐私政策和用户协议", text.subSequence(((android.text.Spanned) text).getSpanStart(links[0]),
                ((android.text.Spanned) text).getSpanEnd(links[0])).toString());
        // The span's onClick is called directly with the TextView as its widget, then the intent
        // it started is read from the shadow.
        links[0].onClick(desc);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        // PrivacyActivity is built from the very intent the span started, so any extras it carries
        // reach the page.
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup();
        PrivacyActivity page = controller.get();
        ShadowWebView web = shadowOf((android.webkit.WebView) page.findViewById(R.id.privacy_view));
        assertEquals("https://www.printshop.example/help/center/privacy.html", web.getLastLoadedUrl());
        // goBack takes the clicked View, which is not needed here, so null is passed.
        page.goBack(null);
        assertTrue(page.isFinishing());
    }
}
