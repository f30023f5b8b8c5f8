/*
 * Manages controls during a call: microphone mute through AudioManager, speaker mode through
 * SipServiceV2, the split camera view through VideoFragment, a button that opens the snapshot
 * list, and a voice-call volume bar saved in shared preferences. onAttach has to run before
 * onCreateView, because the volume bar's range and starting value come from values read in
 * onAttach. setVideo must be called before the camera button is clicked, and setSipService before
 * the speaker toggle can reach the service.
 */
package com.landero.videodoorbellandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Shared-preferences key under which the last chosen voice-call volume is stored.
     */
    public static final String PREFERENCE_VOLUME = "pref_volume";
    private static final String TAG = "ControlFragment";

    private VideoFragment video = null;

    private View audioControl = null;

    private ImageButton buttonKamera = null;
    private ImageButton buttonSpeaker = null;
    private ImageButton buttonMicro = null;
    private ImageButton buttonSnapshot = null;
    private TextView snapshotCounter = null;
    private SeekBar volume = null;

    /**
     * Mute flags that always match the icons shown. showAudioControl(true) resets both to false.
     */
    private boolean microMute = false;
    private boolean speakerMute = false;

    /**
     * True while the video shows several cameras. It is changed by the camera button and by
     * setSplitView.
     */
    private boolean multiView = false;

    /**
     * maxVolume is the top of the voice-call stream's range, and myVolume is the saved or last
     * chosen level within it.
     */
    private int maxVolume = 0;
    private int myVolume = 0;

    private AudioManager audioManager = null;
    private SipServiceV2 sipService = null;
    private SharedPreferences sharedPreferences;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // On first use, with nothing saved yet, the volume starts at the stream maximum.
        myVolume = sharedPreferences.getInt(PREFERENCE_VOLUME, maxVolume);

        Log.i(TAG, "Max Volume = " + maxVolume + " current Volume = " + myVolume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_control, container, false);

        volume = (SeekBar) result.findViewById(R.id.volume);
        volume.setMax(maxVolume);
        volume.setProgress(myVolume);
        // The listener is attached after setProgress, so the starting value does not trigger
        // onProgressChanged. The stream volume is only written once the user moves the bar.
        volume.setOnSeekBarChangeListener(this);

        Log.w(TAG, "Volume configured...");

        buttonKamera = (ImageButton) result.findViewById(R.id.button_kamera);
        buttonSpeaker = (ImageButton) result.findViewById(R.id.button_speaker);
        buttonMicro = (ImageButton) result.findViewById(R.id.button_micro);
        buttonSnapshot = (ImageButton) result.findViewById(R.id.button_snapshot);
        snapshotCounter = (TextView) result.findViewById(R.id.snapshot_counter);

        buttonKamera.setOnClickListener(this);
        buttonSpeaker.setOnClickListener(this);
        buttonMicro.setOnClickListener(this);
        buttonSnapshot.setOnClickListener(this);

        audioControl = result.findViewById(R.id.audio_controll);

        // Every control starts hidden until the caller knows the call state.
        showAudioControl(false);
        showCameraControl(false);
        showSnapshotControl(false, 0);

        return result;
    }

    public void setSipService(SipServiceV2 sipService) {
        this.sipService = sipService;
    }

    public SipServiceV2 getSipService() {
        return sipService;
    }

    /**
     * Show audio control buttons
     *
     * @param active Active indicator
     */
    public void showAudioControl(boolean active) {
        if (active) {
            // The flags and icons are reset here, and the microphone is unmuted to match.
            microMute = false;
            // Only the speaker flag and icon are reset here. Speaker mode on the service is not
            // changed.
            speakerMute = false;
            audioManager.setMicrophoneMute(false);
            buttonMicro.setBackgroundResource(R.drawable.button_mikro_on);
            buttonSpeaker.setBackgroundResource(R.drawable.button_lautsprecher_on);
            audioControl.setVisibility(View.VISIBLE);
        } else {
            audioControl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show camera control button
     *
     * @param active Active indicator
     */
    public void showCameraControl(boolean active) {
        if (active) {
            buttonKamera.setVisibility(View.VISIBLE);
        } else {
            buttonKamera.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The counter is shown only when active and count is above zero. For example, active with
     * count 3 shows "3", and active with count 0 shows the button without a counter.
     */
    public void showSnapshotControl(boolean active, int count) {
        if (active) {
            buttonSnapshot.setVisibility(View.VISIBLE);
            if (count > 0) {
                snapshotCounter.setText(String.format("%d", count));
                snapshotCounter.setVisibility(View.VISIBLE);
            } else {
                snapshotCounter.setVisibility(View.INVISIBLE);
            }
        }
        else {
            buttonSnapshot.setVisibility(View.INVISIBLE);
            snapshotCounter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonMicro) {
            // Toggles the flag, the icon and the system microphone mute in one step so they stay
            // in line.
            microMute = !microMute;

            int image = microMute ? R.drawable.button_mikro_off : R.drawable.button_mikro_on;
            buttonMicro.setBackgroundResource(image);
            audioManager.setMicrophoneMute(microMute);

            return;
        }

        if (v == buttonSpeaker) {
            // Goes through setSpeakerMute so the icon and the service's speaker mode change
            // together.
            setSpeakerMute(!speakerMute);
            return;
        }

        if (v == buttonKamera) {
            multiView = !multiView;

            int image = multiView ? R.drawable.button_1kamera : R.drawable.button_4kameras;
            buttonKamera.setBackgroundResource(image);
            // Unlike setSplitView, this click also passes the new mode to the video fragment.
            video.setSplitView(multiView);
            return;
        }

        if (v == buttonSnapshot) {
            Intent intent = new Intent(getActivity(), SnapshotListActivity.class);
            startActivity(intent);
            return;
        }

        Log.w(TAG, "Unknown click target " + v);
    }

    /**
     * Mute or unmute speaker
     *
     * @param mute true for mute
     */
    public void setSpeakerMute(boolean mute) {
        // Speaker mode is the inverse of mute. Without a service only the flag and icon change.
        speakerMute = mute;

        int image = speakerMute ? R.drawable.button_lautsprecher_off : R.drawable.button_lautsprecher_on;
        buttonSpeaker.setBackgroundResource(image);
        if (sipService != null) {
            sipService.setSpeakerMode(!speakerMute);
        }
    }


    /**
     * Set videoview to control
     *
     * @param video The videofragment
     */
    public void setVideo(VideoFragment video) {
        this.video = video;
    }

    /**
     * Set the multiview
     *
     * @param state True for enabled multi view
     */
    public void setSplitView(boolean state) {
        // Only updates the flag and icon to match a mode that was already set elsewhere. It does
        // not call the video fragment.
        multiView = state;

        int image = multiView ? R.drawable.button_1kamera : R.drawable.button_4kameras;
        buttonKamera.setBackgroundResource(image);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        myVolume = seekBar.getProgress();
        // Flags of 0 set the level without showing the system volume panel. apply() then saves the
        // value in the background on every change.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, myVolume, 0);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(PREFERENCE_VOLUME, myVolume);
        edit.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // We dont support this event
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // We dont support this event
    }
}
