/*
 * Tests RegisterActivity, opened from LoginActivity, against StandInServer. A captcha image is
 * fetched at start and again on each tap. A wrong captcha is rejected by the server, while the
 * right one, typed in lower case, creates the account, logs it in and opens MainActivity at the
 * destination the login screen was given. Each invalid field is caught by the form's own checks,
 * so no register request is ever sent.
 */
package com.syravia.printing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.syravia.app.AppData;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.syravia.printing.LoginActivityTest.alertText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {

    /**
     * Address with no account in the seeded server state, so registering it can succeed.
     */
    private static final String CHEN = "chen.jing@example.com";

    @Before
    public void seedServer() {
        StandInServer.reset();
    }

    /** Opens the register screen the way the login screen does. */
    private static RegisterActivity openFromLogin() {
        // The login screen is given "/user/center" as its destination; registering must pass that
        // on to MainActivity as loadUrl.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivityTest.loginIntent("/user/center")).setup().get();
        login.goToRegister(null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void fill(RegisterActivity a, String mail, String nick, String pwd, String repeat, String captcha) {
        ((EditText) a.findViewById(R.id.register_username)).setText(mail);
        ((EditText) a.findViewById(R.id.register_nickname)).setText(nick);
        ((EditText) a.findViewById(R.id.register_password)).setText(pwd);
        ((EditText) a.findViewById(R.id.register_repassword)).setText(repeat);
        ((EditText) a.findViewById(R.id.register_captcha)).setText(captcha);
        // Pressing commit runs the field checks first and sends the form only when they all pass.
        a.findViewById(R.id.register_commit).performClick();
    }

    /** The token of the captcha picture the screen fetched last. */
    private static String tokenOfLastCaptchaImage() {
        JSONArray served = StandInServer.requests("/api2/user/auth/captcha");
        // Token parameter of the last captcha request the screen made, or an empty string if it
        // has made none yet.
        return served.length() == 0 ? "" : served.optJSONObject(served.length() - 1).optJSONObject("params").optString("token");
    }

    @Test
    public void wrongCaptchaThenRightOneRegistersAndOpensMain() {
        final RegisterActivity activity = openFromLogin();
        final ImageView img = (ImageView) activity.findViewById(R.id.captcha_img);
        waitFor(() -> img.getDrawable() != null);
        String firstToken = StandInServer.lastCaptchaToken();
        // The first picture must have been fetched with the token the server issued last.
        assertEquals(firstToken, tokenOfLastCaptchaImage());

        final Drawable firstImage = img.getDrawable();
        // A tap must fetch a new captcha; the wait covers a new token, a request made with it, and
        // a new drawable on screen.
        img.performClick();
        waitFor(() -> !firstToken.equals(StandInServer.lastCaptchaToken())
                && StandInServer.lastCaptchaToken().equals(tokenOfLastCaptchaImage()) && img.getDrawable() != firstImage);
        String token = StandInServer.lastCaptchaToken();
        // The server gives the answer for the current token, so the test can type the right code.
        String captcha = StandInServer.captchaText(token);

        // A wrong code with otherwise valid fields reaches the server, which rejects it; no id is
        // issued for the address.
        fill(activity, CHEN, "陈静", "jing2024", "jing2024", "0000");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(alertText(), alertText().contains("验证码错误"));
        assertEquals("", StandInServer.ikeidOf(CHEN));

        // The right code in lower case is accepted.
        fill(activity, CHEN, "陈静", "jing2024", "jing2024", captcha.toLowerCase());
        // peek leaves the started intent in place so getNextStartedActivity below can still take
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertNotEquals("", StandInServer.ikeidOf(CHEN));
        // A successful register also logs the new account in.
        assertEquals(StandInServer.ikeidOf(CHEN), AppData.loginIKEUserID);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/user/center", main.getStringExtra("loadUrl"));

        activity.backToLogin(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachFieldCheckStopsBeforeTheServer() {
        RegisterActivity activity = openFromLogin();
        // Each row breaks one field, in the order email, nickname, password, repeat, captcha, and
        // keeps the others valid; the last column is the expected alert. Blank nickname, password
        // and captcha count as empty, while the trailing space makes the repeat differ.
        String[][] cases = {
                {"zhou.ming.example.com", "周明", "abc123", "abc123", "K7PX", "请输入正确的邮箱地址"},
                {"wu.lei@example.com", "  ", "abc123", "abc123", "K7PX", "昵称为空"},
                {"wu.lei@example.com", "吴磊", "   ", "   ", "K7PX", "密码为空"},
                {"wu.lei@example.com", "吴磊", "abc123", "abc123 ", "K7PX", "两次密码不一致"},
                {"wu.lei@example.com", "吴磊", "abc123", "abc123", " ", "验证码为空"},
        };
        for (String[] c : cases) {
            fill(activity, c[0], c[1], c[2], c[3], c[4]);
            // The email of the case is the assertion message, so a failure names the row.
            assertEquals(c[0], c[5], alertText());
            // Each alert is closed before the next case, which must open its own.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // None of the cases got past the checks to the server, and no screen was started.
        assertEquals(0, StandInServer.requests("/api2/user/auth/register").length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
