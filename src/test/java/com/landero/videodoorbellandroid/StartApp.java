package com.landero.videodoorbellandroid;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app as its users run it, with the door server and the SIP peer of
 * stubs/ on this machine. The door's serial number and hardware id are entered as a user would;
 * SplashScreen is launched as the launcher does; for 25 s the screen is read and printed at each
 * change, while the door rings and hangs up unanswered. Kept out of the normal test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final int[] GROUPS = {R.id.buttons_call, R.id.buttons_out, R.id.buttons_talk, R.id.buttons_talk_switch};
    private static final int[] TILES = {R.id.video_frame, R.id.video_frame1, R.id.video_frame2, R.id.video_frame3, R.id.video_frame4};

    @Test
    public void run() throws Exception {
        Stubs.startDoorServer();
        Stubs.SipPeer peer = new Stubs.SipPeer("door-ring.xml", 1, "-key", "door", "101");
        Host host = new Host();
        Stubs.enterDoor(host.app);

        MainActivity main = host.startApp();
        String[] shown = {""};
        host.until(() -> {
            String screen = screen(main);
            if (!screen.equals(shown[0])) {
                System.out.println("SCREEN " + screen);
                shown[0] = screen;
            }
            return false;
        }, 25000);
        System.out.println("SIP PEER saw:\n" + peer.messages().replaceAll("(?m)^(?![A-Z]+ sip:|SIP/2\\.0 |Signal=).*\\R", ""));
        peer.stop();
        host.close();
        Stubs.stopDoorServer();
    }

    private static String screen(MainActivity main) {
        StringBuilder screen = new StringBuilder("door name: '" + text(main.findViewById(R.id.door_name)) + "', buttons:");
        for (int group : GROUPS) {
            if (main.findViewById(group).getVisibility() == View.VISIBLE) {
                screen.append(' ').append(main.getResources().getResourceEntryName(group));
            }
        }
        for (int tile : TILES) {
            View frame = main.findViewById(tile);
            View name = frame.findViewById(R.id.video_name);
            if (name.getVisibility() == View.VISIBLE) {
                View message = frame.findViewById(R.id.error_text);
                screen.append(", camera '").append(text(name)).append("'")
                        .append(message.getVisibility() == View.VISIBLE ? ": " + text(message) : "");
            }
        }
        return screen.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
