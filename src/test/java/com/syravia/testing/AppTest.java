/*
 * Base class for the Robolectric screen tests. Before each test it resets AppData's login fields
 * and marks the version check as done, so only tests that clear hasCheckVersion see an update
 * check. After each test it destroys the ImageLoader singleton. waitFor polls a condition while
 * running the main looper, and exits detects System.exit through a temporary SecurityManager.
 */
package com.syravia.testing;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syravia.app.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: a fresh app state each test, and waiting for the background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetAppState() {
        AppData.loginIKEUserID = "";
        AppData.loginType = 0;
        // JUnit runs a superclass @Before first, so a subclass @Before can set this flag back to
        // false.
        AppData.hasCheckVersion = true;
    }

    @After
    public void releaseImageLoader() {
        // The singleton lives for the whole JVM. Destroying it lets the next test initialise it
        // again.
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // The 15 s deadline is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Idling runs tasks posted to the main looper, such as callbacks from background
                // threads, before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is an Error, so the catch below does not
                    // wrap it.
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from an interrupted sleep become assertion
            // failures.
            throw new AssertionError(e);
        }
    }

    /** Runs the action and tells whether it called System.exit. */
    public static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // checkPermission accepts everything, which lets the setSecurityManager call in finally go
        // through. Only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
