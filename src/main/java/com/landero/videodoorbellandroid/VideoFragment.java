/*
 * Shows camera feeds either in one large VideoFrame or on pages of four VideoFrame tiles, with
 * arrow buttons, swipes and a row of dots to move between cameras or pages. curPos is shared by
 * every method and means a camera index in single view but a page index in split view, so each
 * mode switch converts it by four. After a change the steps run in a fixed order: updateView picks
 * which frames show, rebuildDots and updateDots rebuild and clamp the dot row, updateCamera hands
 * each visible frame its camera, and storePosition saves the choice. setControll must be called
 * before setCameraList.
 */
package com.landero.videodoorbellandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "VideoFragment";
    public static final String PREFERENCE_SPLIT = "pref_split";
    public static final String PREFERENCE_CAMERA = "pref_camera";
    /**
     * Copied from the list given to setCameraList and null until then; the dot, camera and swipe
     * methods all index into it.
     */
    private SipConfigurationCamera[] cameraList;
    private VideoFrame video;
    private VideoFrame[] splitVideos;
    private View splitVideoContainer;
    private ImageButton nextVideo;
    private ImageButton prevVideo;
    private LinearLayout dotList;
    private boolean useSplitVideo = false; // default value
    /**
     * When true, storePosition writes the camera and split choice to preferences; only
     * setCameraList sets it.
     */
    private boolean storeView;
    private SharedPreferences sharedPreferences;
    /**
     * Camera index in single view, page index in split view, where page p covers cameras 4p to
     * 4p+3.
     */
    private int curPos = 0;
    private ControlFragment controlFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        nextVideo = rootView.findViewById(R.id.button_nextvideo);
        prevVideo = rootView.findViewById(R.id.button_prevvideo);
        // Both arrows start hidden; updateDots shows them once there is a camera list to step
        // through.
        nextVideo.setVisibility(View.INVISIBLE);
        prevVideo.setVisibility(View.INVISIBLE);
        nextVideo.setOnClickListener(this);
        prevVideo.setOnClickListener(this);

        dotList  = rootView.findViewById(R.id.dotview);

        // Get the frames
        video = (VideoFrame) getChildFragmentManager().findFragmentById(R.id.video_frame);
        // The array index is the slot offset that updateCamera adds to the page start and that
        // onClick uses to find the tapped camera.
        splitVideos = new VideoFrame[4];
        splitVideos[0] = (VideoFrame) getChildFragmentManager().findFragmentById(R.id.video_frame1);
        splitVideos[1] = (VideoFrame) getChildFragmentManager().findFragmentById(R.id.video_frame2);
        splitVideos[2] = (VideoFrame) getChildFragmentManager().findFragmentById(R.id.video_frame3);
        splitVideos[3] = (VideoFrame) getChildFragmentManager().findFragmentById(R.id.video_frame4);
        video.setOnClickListener(this);
        splitVideos[0].setOnClickListener(this);
        splitVideos[1].setOnClickListener(this);
        splitVideos[2].setOnClickListener(this);
        splitVideos[3].setOnClickListener(this);
        splitVideoContainer = rootView.findViewById(R.id.video_container4);

        // Only the layout is restored here; no camera is assigned until setCameraList.
        useSplitVideo = sharedPreferences.getBoolean(PREFERENCE_SPLIT,false);
        updateView();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG,"stop");

        // Release playback
        for (VideoFrame frame: splitVideos) {
            frame.stopPlayback();
        }
        video.stopPlayback();

    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG,"start");

        // Put playback back on
        if (useSplitVideo) {
            for (VideoFrame frame: splitVideos) {
                frame.restartPlayback();
            }
        } else {
            video.restartPlayback();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG,"resume");

        super.onResume();
    }

    public void setSplitView(boolean en) {

        // Returning when the mode is unchanged keeps curPos from being converted twice.
        if (en == useSplitVideo) {
            return;
        } else {
            useSplitVideo = en;
        }

        // update camera position according to split view differences
        if (en) {
            // Camera to page: camera 6 is on page 1 (6 / 4). Going back, page 1 becomes camera 4,
            // the first camera of that page.
            curPos = curPos / 4;
        } else {
            curPos = curPos * 4;
        }

        updateView();
        rebuildDots();
        updateDots();
        updateCamera();
        storePosition();

    }

    /**
     * Picks the layout and starting position for a new camera list. With _storeView true the saved
     * camera name and split choice are restored; otherwise the view starts at the first camera, in
     * split view whenever there is more than one camera.
     */
    public void setCameraList(ArrayList<SipConfigurationCamera> camerasIn, boolean _storeView) {
        Log.i(TAG,"setCameraList");

        storeView = _storeView;

        cameraList = camerasIn.toArray(new SipConfigurationCamera[camerasIn.size()]);

        if (_storeView) { // video surfaces on control screen,  default to last camera position

            curPos = 0; // reset position

            // find camera position in list, this will reset to 0 if it cannot be found
            String tmpName = sharedPreferences.getString(PREFERENCE_CAMERA,"");
            // There is no break, so with duplicate names the last match wins; an unknown or empty
            // stored name leaves position 0.
            for (int i = 0; i < cameraList.length; i++) {
                if (tmpName.equals(cameraList[i].getName())) {
                    curPos = i;
                }
            }

            if (camerasIn.size() > 1) {
                useSplitVideo = sharedPreferences.getBoolean(PREFERENCE_SPLIT,false);
            } else {
                useSplitVideo = false;
            }

            if (useSplitVideo) { // set position according to split video configuration
                // The restored position is a camera index, so camera 5 opens page 1 of split view.
                curPos = curPos / 4;
            }

        } else {
            curPos = 0;
            if (camerasIn.size() <= 1) { // if only one camera is available, disable the split screen option
                useSplitVideo = false;
            } else {
                useSplitVideo = true;
            }
        }

        // Keeps the ControlFragment's split setting in step before the views are rebuilt.
        controlFragment.setSplitView(useSplitVideo);

        updateView();
        rebuildDots();
        updateDots();
        updateCamera();

    }

    /**
     * One dot per camera in single view, one per page of four in split view. The row is cleared
     * before the activity check, so without an activity it is left empty.
     */
    private void rebuildDots() {
        dotList.removeAllViews();
        if (getActivity() == null) {
            return;
        }

        int numDots;
        if (useSplitVideo) {
            // Ceiling of length / 4: 5 cameras give (5 + 3) / 4 = 2 pages, 8 give 2, and 0 give 0.
            numDots = (cameraList.length + 3) / 4;
        } else {
            numDots = cameraList.length;
        }

        for (int i = 0; i < numDots; i++) {
            ImageView img = new ImageView(getActivity());
            img.setImageResource(R.drawable.button_dotvideo);
            img.setTag(i);
            img.setOnClickListener(this);
            dotList.addView(img);
        }
    }

    /**
     * Clamps curPos into the valid range, marks the current dot and shows only the arrows that can
     * still move; every move passes through here before updateCamera, which is what keeps curPos
     * inside the list.
     */
    private void updateDots() {

        int numDots;
        if (useSplitVideo) {
            numDots = (cameraList.length + 3) / 4;
        } else {
            numDots = cameraList.length;
        }

        // With no dots the upper clamp is skipped and curPos falls to 0 below; with 3 dots a
        // curPos of 5 becomes 2.
        if (numDots > 0) {
            if (curPos >= numDots) {
                curPos = numDots - 1;
            }
        }
        if (curPos < 0) {
            curPos = 0;
        }

        for (int i = 0; i < dotList.getChildCount(); i++) {
            View v = dotList.getChildAt(i);
            // Tags are boxed Integers set in rebuildDots, so equals compares the number; the
            // current dot is disabled to mark it.
            if (v.getTag().equals(curPos)) {
                v.setEnabled(false);
            } else {
                v.setEnabled(true);
            }
        }

        // hide camera buttons if neccesary

        if (curPos == 0) {
            prevVideo.setVisibility(View.INVISIBLE);
        } else {
            prevVideo.setVisibility(View.VISIBLE);
        }

        // With zero dots numDots - 1 is -1, so the next arrow stays hidden.
        if (curPos >= numDots-1) {
            nextVideo.setVisibility(View.INVISIBLE);
        } else {
            nextVideo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * External URLs are used only when the ControlFragment has a SIP service, whose server is
     * passed on; without one the local URL and a null server are used.
     */
    private void updateCamera() {

        boolean extUrl = true;
        ServerInfo server = null;
        SipServiceV2 callService = controlFragment.getSipService();
        if (callService != null) {
            server = callService.getServer();
        } else {
            extUrl = false;
        }

        if (useSplitVideo) {
            for (int i = 0; i < splitVideos.length; i++) {
                // Slot i of page curPos shows camera curPos * 4 + i; slots past the end get null,
                // which VideoFrame shows as undefined.
                int num = curPos * 4 + i;
                if (num < cameraList.length) {
                    splitVideos[i].setConnection(cameraList[num],extUrl,server);
                } else {
                    splitVideos[i].setConnection(null,extUrl,server);
                }
            }
        } else {
            if (cameraList.length > 0) {
                // Relies on updateDots having clamped curPos below the list length.
                video.setConnection(cameraList[curPos],extUrl,server);
            } else {
                video.setConnection(null,extUrl,server);
            }
        }
    }

    /**
     * Frames being hidden are stopped before they are hidden, so only the visible layout streams.
     */
    private void updateView() {
        Log.i(TAG,"updateView called");

        if (useSplitVideo) {
            Log.i(TAG,"updateView: split video");
            video.stopPlayback();
            video.setVisibility(View.INVISIBLE);
            splitVideoContainer.setVisibility(View.VISIBLE);
            for (VideoFrame frame: splitVideos) {
                frame.setVisibility(View.VISIBLE);
            }
        } else {
            Log.i(TAG,"updateView: single video");
            for (VideoFrame frame: splitVideos) {
                frame.stopPlayback();
                frame.setVisibility(View.INVISIBLE);
            }
            splitVideoContainer.setVisibility(View.INVISIBLE);
            video.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the camera by name rather than index, so setCameraList can find it in a reordered
     * list. In split view the first camera of the page is saved: page 2 stores camera 8. Needs a
     * non-empty cameraList.
     */
    private void storePosition() {
        if (storeView) {
            int num;
            if (useSplitVideo) {
                num = curPos * 4;
            } else {
                num = curPos;
            }

            SharedPreferences.Editor prefEdit = sharedPreferences.edit();
            prefEdit.putString(PREFERENCE_CAMERA,cameraList[num].getName());
            prefEdit.putBoolean(PREFERENCE_SPLIT, useSplitVideo);
            prefEdit.apply();
        }
    }

    /**
     * One listener serves the arrows, the single frame, the split tiles and the dots; tiles are
     * found by comparing against each split frame's root view, and any view not matched is handled
     * as a dot.
     */
    @Override
    public void onClick(View v) {
        List<View> views = new ArrayList<>();
        for (VideoFrame frame: splitVideos) {
            views.add(frame.getView());
        }

        if (v == nextVideo) {
            // May step past either end; updateDots clamps it before updateCamera reads it.
            curPos++;
            updateDots();
            updateCamera();
            storePosition();
        } else if (v == prevVideo) {
            curPos--;
            updateDots();
            updateCamera();
            storePosition();
        } else if (v == video.getView()) {
            // currently it could be frozen, restart.
            video.restartPlayback();
        } else if (views.contains(v)) {

            // Change presentation
            int num = views.indexOf(v);
            // set curpost to the selected view

            curPos = curPos * 4 + num;

            // leave split view
            useSplitVideo = false;
            // A tile tap leaves split view on the tapped camera: page 1, slot 2 gives camera 6. An
            // empty slot is clamped by updateDots, so with 5 cameras page 1 slot 3 gives 7, then
            // 4.
            controlFragment.setSplitView(useSplitVideo);
            rebuildDots();
            updateDots();
            updateView();
            updateCamera();
            storePosition();
        } else { // must be one of the dots that was clicked
            // Dot tags hold their index, which in split view is a page number.
            curPos = (int) v.getTag();
            updateDots();
            updateCamera();
            storePosition();
        }
    }

    /**
     * Stops every frame, shown or hidden, and overlays the paused message with its icon;
     * enableCameras restarts only the layout in use.
     */
    public void disableCameras() {
        Log.i(TAG,"disableCameras");

        for (VideoFrame frame: splitVideos) {
            frame.stopPlayback();
            frame.showMessage("Camera feed paused to conserve data",true);
        }
        video.stopPlayback();
        video.showMessage("Camera feed paused to conserve data",true);
    }

    public void enableCameras() {
        Log.i(TAG,"enableCameras");
        if (useSplitVideo) {
            for (VideoFrame frame: splitVideos) {
                // Frames that are already streaming are skipped, so they are not restarted.
                if (!frame.playbackActive()) {
                    frame.restartPlayback();
                }
            }
        } else {
            if (!video.playbackActive()) {
                video.restartPlayback();
            }
        }
    }

    public void setControll(ControlFragment _controlFragment) {
        controlFragment = _controlFragment;
    }

    /**
     * The bound is the camera count even in split view, where updateDots then clamps to the page
     * count. Swipes never call storePosition, so the new position is not saved.
     */
    public void onLeftSwipe() {
        if (curPos < (cameraList.length-1)) {
            curPos++;
            updateDots();
            updateCamera();
        }
    }

    public void onRightSwipe() {
        if (curPos > 0) {
            curPos--;
            updateDots();
            updateCamera();
        }
    }
}
