/*
 * Covers the ways the app starts: a normal launch that signs in, stores the push token, logs the
 * start and opens the main screen after two seconds; a launch from a push that opens it at once; a
 * launch without the native library, which shows an incompatible-device dialog; and a push message
 * arriving while the app is closed, which brings the main screen up over the lock screen.
 * SplashScreen.libraryLoaded is static and shared with every test in the process, so the test that
 * clears it restores it in finally.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.google.firebase.messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The intent the home-screen launcher sends.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launchSignsInStoresTokenAndOpensMainAfterTwoSeconds() {
        SplashScreen splash = host.launch(SplashScreen.class, launcher());
        // idle runs work already due without moving the clock, so the two-second delay has not
        // passed yet and no activity has started.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SplashScreen.libraryLoaded);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("App_Started")));
        // The push token is stored under the key Firebase.FirebaseToken.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(splash).getString(Firebase.FirebaseToken, null));
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        // Advancing the clock 2 s lets the delayed start of the main activity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchFromPushOpensMainAtOnce() {
        SplashScreen splash = host.launch(SplashScreen.class, launcher().putExtra(SplashScreen.LAUNCH_FROM_PUSH, true));

        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNativeLibraryShowsIncompatibleDeviceAndCloseEnds() {
        // Cleared before launching so SplashScreen takes its no-library path; finally restores it
        // for the tests that follow.
        SplashScreen.libraryLoaded = false;
        try {
            SplashScreen splash = host.launch(SplashScreen.class, launcher());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

            assertEquals("Incompatible device.", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            assertFalse(dialog.isShowing());
            // Closing the dialog finishes the splash screen without starting any activity.
            assertNull(shadowOf(host.app).getNextStartedActivity());
        } finally {
            SplashScreen.libraryLoaded = true;
        }
    }

    @Test
    public void pushMessageBringsMainUpOverTheLockScreen() throws Exception {
        // The app is closed: SplashScreen never opened
        Stubs.startDoorServer();
        Stubs.enterDoor(host.app);
        // Robolectric creates the service and calls its onCreate, as the system would for an
        // incoming push.
        Firebase service = org.robolectric.Robolectric.setupService(Firebase.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("door", "101")));

        // peek leaves the intent queued, so host.step can then start the activity.
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("launch_from_notification", false));
        host.step();
        int flags = host.activity(MainActivity.class).getWindow().getAttributes().flags;
        // The window flags let the main screen show over the lock screen and turn the screen on.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        SipServiceV2 sip = host.service(SipServiceV2.class);
        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
    }
}
