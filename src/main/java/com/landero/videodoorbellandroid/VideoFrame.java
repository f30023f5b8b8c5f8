/*
 * Wraps one MjpegView with a camera name label and an overlay made of a preview image, error text
 * and error icon. The active flag is true from onCreateView until onDestroy, and most public
 * methods do nothing while it is false, so callers can reach a frame after its activity has
 * stopped without touching dead views. setConnection picks the camera URL and either starts the
 * stream through the MjpegView or shows a placeholder, and showMessage posts its overlay changes
 * to the UI thread.
 */
package com.landero.videodoorbellandroid;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoFrame extends Fragment {

    private static final String TAG = "VideoFrame";
    private ImageView preview;
    private MjpegView mjpegVideo;
    private TextView cameraName;
    private TextView errorText;
    private ImageView errorIcon;
    /**
     * Text of the overlay now shown, or null when none is shown; showMessage uses it to skip
     * hiding when nothing is visible.
     */
    protected String message;
    /**
     * Guards the methods that touch views.
     */
    private boolean active = false;
    private SipConfigurationCamera camera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Log.i(TAG,"create View");
        View rootView = inflater.inflate(R.layout.frame_video, container, false);
        mjpegVideo = rootView.findViewById(R.id.mjpegvideo);
        mjpegVideo.setParent(this);
        preview = rootView.findViewById(R.id.preview);
        errorIcon = rootView.findViewById(R.id.error_icon);
        errorText = rootView.findViewById(R.id.error_text);
        cameraName = rootView.findViewById(R.id.video_name);

        active = true;

        return rootView;
    }

    @Override
    public void onDestroy() {
        active = false;
        super.onDestroy();
    }

    /**
     * The fragment's view must already exist, since the listener goes on its root view.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        getView().setOnClickListener(listener);
    }

    public void stopPlayback() {
        // check if fragment is still active after activity shuts down,
        // we do not know if it was shut down manually by user/OS or programmatically
        // thus this is a possibility where fragment is still "alive" although activity is stopped.

        if (!active) { return; }
        Log.i(TAG,"stopPlayback");

        mjpegVideo.stopPlayback();
    }

    public void restartPlayback() {
        if (!active) { return; }
        Log.i(TAG,"restartPlayback");

        mjpegVideo.restartPlayback();
    }

    public boolean playbackActive() {
        return mjpegVideo.playbackActive();
    }

    /**
     * extUrl chooses the external or the local URL. A null camera clears the stream, labels the
     * frame undefined and removes any overlay; a URL of "-" shows the not-configured message
     * instead of streaming. The camera is stored in each branch before showMessage runs, because
     * showMessage reads its cached bitmap.
     */
    public void setConnection(SipConfigurationCamera _camera, boolean extUrl, ServerInfo server) {
        if (!active) return;
        String url;
        if (_camera == null) {
            Log.i(TAG,"deleteConnection");
            mjpegVideo.stopPlayback();
            camera = _camera;

            mjpegVideo.setConnection(null,false,server);
            cameraName.setText(getText(R.string.video_undefined));
            // A null argument cannot be an int, so this calls the String overload, which hides the
            // overlay.
            showMessage(null,false);

        } else {

            if (extUrl) {
                url = _camera.getExtUrl();
            } else {
                url = _camera.getUrl();
            }

            cameraName.setText(_camera.getName());

            if (url.equals("-")) { // setMessage to "Connection not configured"
                Log.i(TAG,"Connection not configured");
                mjpegVideo.stopPlayback();
                camera = _camera;

                mjpegVideo.setConnection(null,false,server);
                showMessage(R.string.video_not_configured,false);

                return;
            }

            Log.i(TAG,"set connection " + url);

            camera = _camera;

            // This is the only path that gives the MjpegView a camera; the other paths pass null.
            mjpegVideo.setConnection(camera, extUrl,server);
        }
    }

    public void showMessage(int resId, boolean showIcon) {
        // just a wrapper for the function call below
        if (!active) { return; }
        showMessage(getText(resId).toString(), showIcon);
    }

    /**
     * Callable from any thread: state is read here and view changes are posted to the UI thread.
     * The bitmap is taken before the camera's cache is cleared, so the overlay shows the last
     * frame once, and a second message with no new frame shows the blank image.
     */
    public void showMessage(final String _message, final boolean showIcon) {
        if (!active) { return; }
        final Bitmap cameraBitmap;

        if (camera == null) {
            cameraBitmap = null;
        } else {
            cameraBitmap = camera.lastBitmap;
        }

        if (_message != null && camera != null) { camera.lastBitmap = null; } // if message is not null, remove cached image

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_message != null) { // show message
                    message = _message;
                    errorText.setText(_message);
                    errorText.setVisibility(View.VISIBLE);

                    // A recycled bitmap can no longer be drawn, so it gets the blank image as
                    // well.
                    if ((cameraBitmap == null) || (cameraBitmap.isRecycled())) { // blank image if we dont have image
                        preview.setImageResource(R.drawable.empty_video);
                    } else {
                        preview.setImageBitmap(cameraBitmap);
                    }

                    preview.setVisibility(View.VISIBLE);
                    if (showIcon) {
                        errorIcon.setVisibility(View.VISIBLE);
                    } else {
                        errorIcon.setVisibility(View.INVISIBLE);
                    }
                } else if (message != null) { // remove message
                    message = null;
                    errorText.setVisibility(View.INVISIBLE);
                    preview.setVisibility(View.INVISIBLE);
                    errorIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Changes only the stream and the name label; the message overlay keeps its own visibility.
     */
    public void setVisibility(int visible) {
        if (!active) { return; }

        mjpegVideo.setVisibility(visible);
        cameraName.setVisibility(visible);
    }

}
