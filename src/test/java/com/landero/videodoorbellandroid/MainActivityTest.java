/*
 * Drives the main screen under Robolectric against the stub door server: the camera view, its
 * swipe and button navigation, the split view of tiles, the idle pause of camera feeds and the
 * audio controls. setUp starts the door server, enters the door, launches the app, then waits
 * until the SIP service holds three cameras, the snapshot button is visible and registration has
 * failed. Only then is the screen steady enough for the tests to assert on. prefs is the default
 * preference store the app itself writes, so tests read back what the UI remembered. tearDown
 * closes the host after each test.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives the tests the application, the started activities and services, and a way to let
     * queued work run; closed in tearDown.
     */
    private final Host host = new Host();
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        Stubs.enterDoor(host.app);
        main = host.startApp();
        SipServiceV2 sip = host.service(SipServiceV2.class);
        // host.until returns whether the condition held within the given milliseconds; three
        // cameras is what every test here expects from the stub door server's data.
        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
        // Waiting for the snapshot button keeps tests from reading the controls before they are
        // shown.
        assertTrue(host.until(() -> shown(R.id.button_snapshot), 5000));
        // No SIP server here: once the failed registration is shown, no update resets the cameras
        assertTrue(host.until(() -> sip.getRegistrationState() == RegistrationState.Failed, 5000));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both return false.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The id is looked up inside the given frame because the tiles share child ids such as
     * video_name; the cast fails if that view is not a TextView.
     */
    private String text(int frame, int id) {
        return ((TextView) main.findViewById(frame).findViewById(id)).getText().toString();
    }

    private void click(View view) {
        // performClick runs the listener at once, and host.step then lets the work it posted run
        // before the next assertion.
        view.performClick();
        host.step();
    }

    private void touch(int action, long time, float x) {
        // Builds an event with down time 0, y fixed at 300 and no meta state, and sends it through
        // the activity so its gesture handling sees it; the time argument, in ms, sets the speed
        // of a swipe.
        main.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 300, 0));
    }

    @Test
    public void idleScreenShowsCamerasAndCounterAndNavigates() {
        assertEquals("2", text(R.id.control_fragment, R.id.snapshot_counter));
        assertTrue(shown(R.id.button_kamera));
        assertEquals("Front door", text(R.id.video_frame, R.id.video_name));
        LinearLayout dots = main.findViewById(R.id.dotview);
        assertEquals(3, dots.getChildCount());
        // The dot of the camera on show is the disabled one, so index 0 marks the first of the
        // three cameras.
        assertFalse(dots.getChildAt(0).isEnabled());

        // A fling towards the left shows the next camera
        touch(MotionEvent.ACTION_DOWN, 0, 600);
        // Trace: x goes 600, 400, 200 over 40 ms, 400 px to the left at 10 px per ms, which the
        // gesture handling takes as a fling to the next camera.
        touch(MotionEvent.ACTION_MOVE, 20, 400);
        touch(MotionEvent.ACTION_UP, 40, 200);
        host.step();
        assertEquals("Garden gate", text(R.id.video_frame, R.id.video_name));

        click(main.findViewById(R.id.button_nextvideo));
        assertEquals("Driveway", text(R.id.video_frame, R.id.video_name));
        // On the last of the three cameras the next button hides and the third dot is disabled.
        assertFalse(shown(R.id.button_nextvideo));
        assertFalse(dots.getChildAt(2).isEnabled());

        // Split view: one page of up to four tiles; a tap on a tile enlarges it
        click(main.findViewById(R.id.button_kamera));
        assertTrue(shown(R.id.video_container4));
        // In split view the dots count pages of up to four tiles rather than cameras, so three
        // cameras make one dot.
        assertEquals(1, dots.getChildCount());
        assertEquals("Garden gate", text(R.id.video_frame2, R.id.video_name));
        // The fourth tile has no camera behind it, so it shows the undefined-video text.
        assertEquals(host.app.getString(R.string.video_undefined), text(R.id.video_frame4, R.id.video_name));
        click(main.findViewById(R.id.video_frame2));
        assertFalse(shown(R.id.video_container4));
        assertEquals("Garden gate", text(R.id.video_frame, R.id.video_name));
        // Enlarging a tile stores its camera's name and switches split view off in the
        // preferences.
        assertEquals("Garden gate", prefs.getString(VideoFragment.PREFERENCE_CAMERA, null));
        assertFalse(prefs.getBoolean(VideoFragment.PREFERENCE_SPLIT, true));
    }

    @Test
    public void splitViewOpensOnThePageOfTheRememberedCamera() throws Exception {
        // commit writes synchronously, so the stored camera and split flag are in place before
        // setCameraList reads them.
        prefs.edit().putString(VideoFragment.PREFERENCE_CAMERA, "Camera 1").putBoolean(VideoFragment.PREFERENCE_SPLIT, true).commit();
        ArrayList<SipConfigurationCamera> cameras = new ArrayList<>();
        // Trace: five cameras make two pages of four; the remembered Camera 1 sits at index 1 on
        // the first page, so tile 1 shows Camera 0 and tile 2 Camera 1.
        for (int i = 0; i < 5; i++) {
            cameras.add(SipConfigurationCamera.parseJsonConfiguration(new JSONObject().put("Name", "Camera " + i)
                    .put("URL", "http://127.0.0.1:" + Stubs.DATA.getProperty("camera.port") + "/camera/mjpeg")));
        }
        ((VideoFragment) main.getSupportFragmentManager().findFragmentById(R.id.video_fragment)).setCameraList(cameras, true);

        assertEquals("Camera 0", text(R.id.video_frame1, R.id.video_name));
        assertEquals("Camera 1", text(R.id.video_frame2, R.id.video_name));
    }

    @Test
    public void camerasPauseAfterAMinuteUntouchedAndRestartOnTouch() {
        // idleFor advances the main looper clock by 60 s, so the inactivity timer fires without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.step();
        assertEquals("Camera feed paused to conserve data", text(R.id.video_frame, R.id.error_text));
        assertTrue(shown(R.id.error_icon));

        // A tap with no movement counts as a touch and restarts the feeds.
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        touch(MotionEvent.ACTION_UP, 10, 100);
        // The restart is asynchronous, hence the wait of up to 5 s for the pause message to
        // change.
        assertTrue(host.until(() -> !"Camera feed paused to conserve data".equals(text(R.id.video_frame, R.id.error_text)), 5000));
    }

    @Test
    public void audioControlsMuteAndRememberTheVolume() {
        // Robolectric's AudioManager keeps mute, speakerphone and stream volume in memory, so the
        // asserts read what the buttons set.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        click(main.findViewById(R.id.button_micro));
        assertTrue(audio.isMicrophoneMute());
        click(main.findViewById(R.id.button_micro));
        assertFalse(audio.isMicrophoneMute());
        // Muted, then the controls shown again for the next call: unmuted, as they show
        click(main.findViewById(R.id.button_micro));
        ((ControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.control_fragment)).showAudioControl(true);
        assertFalse(audio.isMicrophoneMute());

        click(main.findViewById(R.id.button_speaker));
        // After one click the speakerphone is off, and a second click turns it back on.
        assertFalse(audio.isSpeakerphoneOn());
        click(main.findViewById(R.id.button_speaker));
        assertTrue(audio.isSpeakerphoneOn());

        ((SeekBar) main.findViewById(R.id.volume)).setProgress(2);
        // Moving the bar sets the voice-call stream volume and stores the same value; the default
        // of -1 would reveal a missing write.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(2, prefs.getInt(ControlFragment.PREFERENCE_VOLUME, -1));
    }
}
