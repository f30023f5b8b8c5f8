/*
 * Starts and binds SipServiceV2 in onCreate, and once the binder arrives hands the service to the
 * fragments and draws the first state through updateGui, which the service may call again later
 * from any thread. updateGui reads the call state and picks the buttons, the audio control, the
 * camera list and the title text for that state. A handler timer pauses the camera feeds after a
 * minute without a touch while no call is up, and any touch turns them back on and restarts the
 * timer. Horizontal flings switch cameras through VideoFragment, and the static eccRequested flag
 * is checked on bind and on each resume.
 */
package com.landero.videodoorbellandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import org.linphone.core.Call;

/**
 * The main screen: joins the video, control and action-button fragments with SipServiceV2 and
 * shows the state that the service reports through updateGui.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";
    public static final String LAUNCH_FROM_NOTIFICATION = "launch_from_notification";
    private static final int MENU_SETTINGS = 1;
    /** Camera feeds pause after this long without a touch while no call is up. */
    private static final int CAMERA_IDLE_TIMEOUT_MS = 60 * 1000;

    /** Set by SettingsActivity; the calibration starts once the service is bound. */
    public static boolean eccRequested = false;

    private VideoFragment videoFragment;
    private ControlFragment controlFragment;
    private ActionButtonsFragment actionButtonsFragment;
    private TextView doorName;

    private SipServiceV2 sipService;
    private boolean isSipServiceBound = false;

    private GestureDetector gestureDetector;
    private final Handler idleHandler = new Handler();
    private boolean camerasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A push may start the app here, SplashScreen never opened: reading its flag loads
        // native-lib as a launch does, and a device without it gets SplashScreen's dialog
        if (!SplashScreen.libraryLoaded) {
            // The return keeps the layout, the fragments and the service binding from being set up
            // in an activity that is already finishing.
            finish();
            startActivity(new Intent(this, SplashScreen.class));
            return;
        }

        // The window flags are added only when the extra is present and true, since the default is
        // false, so a normal launch still respects the keyguard.
        if (getIntent().getBooleanExtra(LAUNCH_FROM_NOTIFICATION, false)) {
            // A visitor rang while the phone was locked
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        videoFragment = (VideoFragment) fm.findFragmentById(R.id.video_fragment);
        controlFragment = (ControlFragment) fm.findFragmentById(R.id.control_fragment);
        actionButtonsFragment = (ActionButtonsFragment) fm.findFragmentById(R.id.action_buttons_fragment);
        doorName = (TextView) findViewById(R.id.door_name);

        // The video and control fragments get references to each other here, while the service
        // reaches them only later, in onServiceConnected.
        videoFragment.setControll(controlFragment);
        controlFragment.setVideo(videoFragment);

        gestureDetector = new GestureDetector(this, new SwipeListener());

        Intent intent = new Intent(this, SipServiceV2.class);
        // Starting the service as well as binding it means, by the Android service lifecycle, that
        // it keeps running after onDestroy unbinds, so calls can still arrive with the screen
        // closed.
        startService(intent);
        bindService(intent, sipServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding finishes asynchronously, so the first onResume right after onCreate usually
        // finds no service, and onServiceConnected then runs the calibration check and the first
        // update itself.
        if (isSipServiceBound) {
            sipService.refreshSnapshotCounter();
            checkEchoCalibration();
        }
        restartIdleTimer();
    }

    @Override
    protected void onPause() {
        // Dropping the pending pause keeps the runnable from firing on a paused activity, and
        // onResume arms it again.
        idleHandler.removeCallbacks(pauseCameras);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check.
        if (isSipServiceBound) {
            unbindService(sipServiceConnection);
            isSipServiceBound = false;
        }
        super.onDestroy();
    }

    private void checkEchoCalibration() {
        // The flag is cleared before the calibration starts, so one request runs once even though
        // both onResume and onServiceConnected check it.
        if (eccRequested) {
            eccRequested = false;
            sipService.startEcCalibration();
        }
    }

    /**
     * A null state counts as no call, so the idle screen shows before the service has any call.
     * IncomingReceived is tested before this in updateGui, and every other state, for example
     * StreamsRunning, falls to the in-call branch.
     */
    private static boolean noCallUp(Call.State state) {
        return state == null || state == Call.State.End || state == Call.State.Released
                || state == Call.State.Error;
    }

    /**
     * Shows the service's state; called from any thread.
     */
    public void updateGui() {
        // The service can call this from its own threads, so all view work is posted to the UI
        // thread, and the null check there covers a call that arrives before the binder is in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sipService == null) {
                    return;
                }
                Call.State state = sipService.getCallState();
                Log.i(TAG, "updateGui: " + state);
                ArrayList<SipConfigurationCamera> cameras;

                // While ringing, only the ringing door's cameras show and the title is the door's
                // name, with the audio control hidden until the call is taken.
                if (state == Call.State.IncomingReceived) {
                    actionButtonsFragment.showCallButtons();
                    controlFragment.showAudioControl(false);
                    cameras = sipService.getDoorCameras();
                    videoFragment.setCameraList(cameras, false);
                    doorName.setText(sipService.getDoorName());
                } else if (noCallUp(state)) {
                    // Idle: the out buttons list the doors only when the service allows outgoing
                    // calls. All cameras show with the second argument true, and the title shows
                    // the SIP registration state instead of a door.
                    if (sipService.isAllowedToMakeCall()) {
                        actionButtonsFragment.showOutButtons(sipService.getDoorList());
                    } else {
                        actionButtonsFragment.hideButtons();
                    }
                    controlFragment.showAudioControl(false);
                    cameras = sipService.getAllCameras();
                    videoFragment.setCameraList(cameras, true);
                    doorName.setText(sipService.getRegistrationState().toString());
                } else {
                    // Any other state is treated as a call in progress: switch buttons, audio
                    // control, and the door's cameras.
                    actionButtonsFragment.showTalkButtons(sipService.getSwitchList());
                    controlFragment.showAudioControl(true);
                    cameras = sipService.getDoorCameras();
                    videoFragment.setCameraList(cameras, false);
                    doorName.setText(sipService.getDoorName());
                }

                // Camera switching shows only when a swipe has somewhere to go, so one camera
                // hides it and two show it.
                controlFragment.showCameraControl(cameras.size() > 1);
                controlFragment.showSnapshotControl(sipService.getSnapshotCounter() > 0, sipService.getNewSnapshotCounter());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.title_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here before any view sees it, so a tap anywhere both feeds
        // the swipe detector and wakes paused cameras. The super call keeps normal delivery to the
        // views.
        gestureDetector.onTouchEvent(ev);
        if (camerasPaused) {
            camerasPaused = false;
            videoFragment.enableCameras();
        }
        restartIdleTimer();
        return super.dispatchTouchEvent(ev);
    }

    private void restartIdleTimer() {
        // Removing first keeps at most one pause pending; postDelayed alone would queue another
        // copy on each touch.
        idleHandler.removeCallbacks(pauseCameras);
        idleHandler.postDelayed(pauseCameras, CAMERA_IDLE_TIMEOUT_MS);
    }

    private final Runnable pauseCameras = new Runnable() {
        @Override
        public void run() {
            // During a call the timer only rearms, so the video never pauses mid-call, while a
            // missing service counts as idle.
            if (sipService == null || noCallUp(sipService.getCallState())) {
                camerasPaused = true;
                videoFragment.disableCameras();
            } else {
                restartIdleTimer();
            }
        }
    };

    /**
     * A horizontal fling moves to the next (towards the left) or previous camera.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling whose first event is null is ignored rather than measured.
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            // For example, dx of -150 with velocityX 800 and velocityY 200 passes and moves left,
            // while dx of 80 fails the distance test, and a mostly vertical fling fails the
            // velocity test.
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            if (dx < 0) {
                videoFragment.onLeftSwipe();
            } else {
                videoFragment.onRightSwipe();
            }
            return true;
        }
    }

    private final ServiceConnection sipServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to SipServiceV2.SipBinder, and setMainActivity is what lets the
            // service call updateGui later.
            sipService = ((SipServiceV2.SipBinder) binder).getService();
            isSipServiceBound = true;
            sipService.setMainActivity(MainActivity.this);
            controlFragment.setSipService(sipService);
            actionButtonsFragment.setSipService(sipService);
            checkEchoCalibration();
            updateGui();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; sipService keeps its reference, so updateGui and the idle
            // timer go on using it.
            isSipServiceBound = false;
        }
    };
}
