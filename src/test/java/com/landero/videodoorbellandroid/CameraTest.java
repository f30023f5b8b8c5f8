/*
 * Robolectric tests of camera display in the main screen's VideoFrame. setUp starts the stub door
 * server, enters a door, starts the app through Host, and waits for three cameras and a failed
 * registration. It then takes the MjpegView inside VideoFrame and the bitmap-backed surface that
 * Host gave it. Each test either watches the idle stream or calls setConnection with a camera
 * built by the camera helper. It then polls the surface's post count, the camera's lastBitmap, or
 * the error text until a deadline.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Host host = new Host();
    private SipServiceV2 sip;
    private VideoFrame frame;
    private MjpegView mjpeg;
    private Host.BitmapHolder holder;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        Stubs.enterDoor(host.app);
        MainActivity main = host.startApp();
        sip = host.service(SipServiceV2.class);
        // Host.until keeps the system stepping while it polls, so the binding and the service's
        // configuration load progress during the wait.
        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
        // No SIP server here: once the failed registration is shown, no update resets the frame
        assertTrue(host.until(() -> sip.getRegistrationState() == RegistrationState.Failed, 5000));
        VideoFragment video = (VideoFragment) main.getSupportFragmentManager().findFragmentById(R.id.video_fragment);
        frame = (VideoFrame) video.getChildFragmentManager().findFragmentById(R.id.video_frame);
        mjpeg = frame.getView().findViewById(R.id.mjpegvideo);
        // The holder counts unlockCanvasAndPost calls in posted, and the tests use that count as
        // their measure of drawn frames.
        holder = host.surface(mjpeg);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Name, URL, ExtURL, Username and Password are the keys fed to parseJsonConfiguration; with
     * URL and ExtURL equal, the test URL is used whichever of the two is chosen.
     */
    private static SipConfigurationCamera camera(String url, String user, String password) throws Exception {
        return SipConfigurationCamera.parseJsonConfiguration(new JSONObject().put("Name", "Test").put("URL", url)
                .put("ExtURL", url).put("Username", user).put("Password", password));
    }

    private String cameraPort() {
        return Stubs.DATA.getProperty("camera.port");
    }

    /**
     * True once the error text is visible and equals exactly that string resource, polled for up
     * to 10 s.
     */
    private boolean shows(int message) {
        TextView text = frame.getView().findViewById(R.id.error_text);
        return host.until(() -> text.getVisibility() == View.VISIBLE
                && text.getText().toString().equals(host.app.getString(message)), 10000);
    }

    @Test
    public void mjpegStreamDrawsFrameAfterFrame() {
        SipConfigurationCamera front = sip.getAllCameras().get(0);
        // More than 4 posts means at least five frames reached the surface.
        assertTrue(host.until(() -> holder.posted > 4, 10000));

        Bitmap last = front.lastBitmap;
        assertNotNull(last);
        assertEquals(320, last.getWidth());
        // A new bitmap object in lastBitmap shows the stream keeps decoding frames, not just the
        // first one.
        assertTrue(host.until(() -> front.lastBitmap != last, 5000));
        // The pixel at (160, 30) lies inside the 320 by 240 test surface. Full alpha and a colour
        // other than white show the frame was painted there.
        int pixel = holder.bitmap.getPixel(160, 30);
        assertEquals(0xFF, Color.alpha(pixel));
        assertNotEquals(Color.WHITE, pixel);
        assertEquals(View.INVISIBLE, frame.getView().findViewById(R.id.error_text).getVisibility());
    }

    @Test
    public void singleJpegCameraWithCredentialsIsFetchedAgainAndAgain() throws Exception {
        SipConfigurationCamera gate = camera("http://127.0.0.1:" + cameraPort() + "/camera/jpeg",
                Stubs.DATA.getProperty("camera.user"), Stubs.DATA.getProperty("camera.password"));
        frame.setConnection(gate, false, null);
        // The count is taken after switching, so waiting for more than three further posts proves
        // the single image is fetched repeatedly.
        int before = holder.posted;

        assertTrue(host.until(() -> holder.posted > before + 3, 10000));
        assertNotNull(gate.lastBitmap);
    }

    /** Stops the idle screen's stream, whose last frame could otherwise clear a message. */
    private void stopStream() {
        // A null camera stops the current stream, and polling a condition that never holds just
        // lets 500 ms pass while the system keeps stepping.
        frame.setConnection(null, false, null);
        host.until(() -> false, 500);
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        stopStream();
        // A wrong password against the credential-checked JPEG path must give the no-access
        // message.
        frame.setConnection(camera("http://127.0.0.1:" + cameraPort() + "/camera/jpeg", "viewer", "wrong"), false, null);
        assertTrue(shows(R.string.video_no_access));

        // A path the camera stub does not serve gives the no-connection message.
        frame.setConnection(camera("http://127.0.0.1:" + cameraPort() + "/camera/none", "", ""), false, null);
        assertTrue(shows(R.string.video_no_connection));

        // A server that answers JSON, not images
        HttpServer json = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        json.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 sends the headers with no body, so the frame sees only a JSON content
            // type and shows the illegal-video message.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        json.start();
        frame.setConnection(camera("http://127.0.0.1:" + json.getAddress().getPort() + "/", "", ""), false, null);
        assertTrue(shows(R.string.video_illegal));
        json.stop(0);
    }

    @Test
    public void rtspCameraShowsAFrameOnlyWhenItsPortAnswers() throws Exception {
        stopStream();
        // The socket is closed before use, so the port is free but nothing listens and the RTSP
        // camera must report no connection.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        frame.setConnection(camera("rtsp://127.0.0.1:" + port + "/live", "", ""), false, null);
        assertTrue(shows(R.string.video_no_connection));

        // This socket accepts connections but never sends anything. The assertions require the
        // message to hide and a 640-pixel-wide bitmap to be set only because the port answers.
        try (ServerSocket rtsp = new ServerSocket(0)) {
            SipConfigurationCamera live = camera("rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/live", "", "");
            frame.setConnection(live, false, null);
            TextView text = frame.getView().findViewById(R.id.error_text);
            assertTrue(host.until(() -> text.getVisibility() == View.INVISIBLE, 5000));
            assertEquals(640, live.lastBitmap.getWidth());
        }
    }
}
