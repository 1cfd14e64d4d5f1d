/*
 * Tests the update check that MainActivity runs when AppData.hasCheckVersion is false, with
 * StandInServer answering for FEED and APK. A newer version in the feed brings up an offer dialog.
 * Accepting it downloads the APK into the external cache under update/ while a progress dialog
 * counts the bytes. In these tests, an archive with no package info, or one signed differently
 * from the installed app, is deleted with a toast. An archive with this app's package name and
 * signature is sent to the installer through FileProvider. A feed reporting version code 12
 * produces no dialog.
 */
package com.syravia.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.syravia.app.AppData;
import com.syravia.printing.MainActivity;
import com.syravia.stubs.StandInServer;
import com.syravia.testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckUpdateVersionTest extends AppTest {
    static final String FEED = "/apps/PrintingUpdate.json";
    static final String APK = "/apps/PrintingApp-1.0.16.apk";

    @Before
    public void firstStartOfTheDay() throws Exception {
        // FileProvider keeps the folders of the first test that used it
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        StandInServer.reset();
        // The download goes to external storage, so the storage must report itself as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs after AppTest.resetAppState and undoes its true value, so MainActivity fetches the
        // feed.
        AppData.hasCheckVersion = false;
    }

    @Test
    public void newerVersionIsDownloadedAndAForeignPackageDeleted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog offer = waitForOffer();
        // The flag is set once the feed has been handled, so a later start in the same run does
        // not check again.
        assertTrue(AppData.hasCheckVersion);
        assertEquals("版本升级", textOf(offer, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("1.新增主题相册上传\n2.修复部分机型照片上传失败的问题", textOf(offer, android.R.id.message));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No archive info is registered for the download path, so the check finds no matching
        // package and rejects the file.
        waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在下载更新", textOf(progress, android.R.id.message));
        assertFalse(progress.isShowing());
        assertTrue(progress.getMax() >= 256);
        // Progress equals max, so the whole APK was read before the check ran.
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(1, StandInServer.requests(APK).length());
        // The rejected file has been deleted and nothing was started.
        assertFalse(download(activity).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noOfferForTheSameVersion() {
        // With the feed at code 12, the test expects no offer.
        StandInServer.setUpdateVersionCode(12);
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> StandInServer.requests(FEED).length() == 1);
        // Keeps idling for 1.5 s after the feed is fetched, so that a late dialog would still
        // appear before the assertion.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());

    }

    @Test
    public void onlyThisAppSignedAlikeGoesToTheInstaller() {
        // Two distinct signatures; only the fact that they differ matters here.
        Signature ours = new Signature("3082019a30820103a0030201");
        Signature theirs = new Signature("308201b130820119a0030201");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The installed package is now signed with ours. archive() sets what the package manager
        // reports for the download path.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{ours};

        // Same package name, different signer.
        archive(activity, "com.syravia.printing", theirs);
        waitForOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(download(activity).exists());

        activity = again();
        archive(activity, "com.syravia.printing", ours);
        waitForOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final MainActivity last = activity;
        waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
        Intent install = shadowOf(last).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared through the app's FileProvider content URI, not as a file path, and
        // the installer is granted read access to it.
        assertEquals("content://com.syravia.printing.fileProvider/external_cache/update/PrintingApp-1.0.16.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(download(last).exists());
    }

    private static MainActivity again() {
        // Without the reset, getLatestDialog would still return the previous activity's dialog.
        ShadowDialog.reset();
        AppData.hasCheckVersion = false;
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static void archive(MainActivity activity, String packageName, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signer};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download(activity).getAbsolutePath(), info);
    }

    private static File download(MainActivity activity) {
        // lastIndexOf keeps the leading slash, so this becomes "update" +
        // "/PrintingApp-1.0.16.apk" inside the external cache.
        return new File(activity.getExternalCacheDir(), "update" + APK.substring(APK.lastIndexOf('/')));
    }

    private static AlertDialog waitForOffer() {
        // The latest dialog may be the progress dialog, so the wait requires a showing
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
