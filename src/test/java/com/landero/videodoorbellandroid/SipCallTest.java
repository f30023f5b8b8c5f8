/*
 * Runs calls between the app and a scripted SIP peer from Stubs, each test naming a scenario file,
 * a call count and pairs of keys for the peer. startWithPeer starts the peer before the app and
 * waits for registration, so every test begins registered. Tests then wait on SipServiceV2's call
 * state, press the call buttons and finally check the peer's exit code, the digits it received and
 * the SIP messages it logged. tearDown closes the host first and then stops the peer when one was
 * started; setUp provides the door server and entered door.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private final Host host = new Host();
    private Stubs.SipPeer peer;
    private MainActivity main;
    private SipServiceV2 sip;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        Stubs.enterDoor(host.app);
    }

    @After
    public void tearDown() {
        host.close();
        if (peer != null) {
            peer.stop();
        }
    }

    /**
     * The keys are passed to the peer as given, as flag, name and value triples such as "-key",
     * "door", "101".
     */
    private void startWithPeer(String scenario, int calls, String... keys) throws Exception {
        peer = new Stubs.SipPeer(scenario, calls, keys);
        main = host.startApp();
        sip = host.service(SipServiceV2.class);
        assertTrue("registered", host.until(() -> sip.getRegistrationState() == RegistrationState.Ok, 15000));
    }

    /** Lets the system turn until the peer's scenario ends. */
    private int peerExit() {
        // Waits up to 20 s for the scenario to finish; callers expect an exit code of 0.
        assertTrue("peer finished", host.until(peer::finished, 20000));
        return peer.exitCode();
    }

    private boolean callState(Call.State state) {
        // Returns whether the state was reached within 10 s instead of asserting, so callers
        // choose assertTrue or assertFalse.
        return host.until(() -> sip.getCallState() == state, 10000);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.step();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void doorRingsAndIsAnsweredOpenedSwitchedAndHungUp() throws Exception {
        // Door 201 is shown as the Garden gate station; door 101 appears elsewhere as the Front
        // door station.
        startWithPeer("door-ring.xml", 1, "-key", "door", "201");

        assertTrue(callState(Call.State.IncomingReceived));
        assertEquals("Garden gate station", ((TextView) main.findViewById(R.id.door_name)).getText().toString());
        assertTrue(shown(R.id.buttons_call));

        click(R.id.button_answer);
        assertTrue(callState(Call.State.StreamsRunning));
        assertTrue(shown(R.id.buttons_talk_switch));
        assertTrue(shown(R.id.audio_controll));

        click(R.id.button_opendoor_switch);
        click(R.id.button_switch);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(0);
        // Counter requests logged so far, taken before hanging up so the later wait can see a new
        // one.
        int counts = countRequests();
        click(R.id.button_endcall_switch);

        // A null call state means no call is left in the service.
        assertTrue(host.until(() -> sip.getCallState() == null, 10000));
        assertEquals(0, peerExit());
        // The digits the peer received from the open-door and switch presses during the call.
        assertEquals("*0#2*5#9", peer.digits());
        assertTrue(shown(R.id.buttons_out));
        // The door's buttons pressed as its call ends do nothing
        click(R.id.button_opendoor_switch);
        click(R.id.button_switch);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The door server logs the opening on the call, and the count request made after counts
        // was taken shows the counter was refreshed.
        assertTrue("door opened reported", host.until(() -> Stubs.doorServerLog().stream()
                .anyMatch(l -> l.contains("door opened on call ")), 5000));
        assertTrue("counter refreshed", host.until(() -> countRequests() > counts, 5000));
    }

    private static int countRequests() {
        // Counts door server log lines that carry a "?count=" query.
        return (int) Stubs.doorServerLog().stream().filter(l -> l.contains("?count=")).count();
    }

    @Test
    public void ringingRingsAndHangsUpUnansweredAfterSixtySeconds() throws Exception {
        startWithPeer("door-ring.xml", 1, "-key", "door", "101");

        assertTrue(callState(Call.State.IncomingReceived));
        assertTrue(SipServiceV2.getRingtone().isPlaying());
        assertTrue(shown(R.id.buttons_call));

        // Sixty seconds of looper time with no answer: the call ends, the ringtone stops and the
        // peer receives 603 Decline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(host.until(() -> sip.getCallState() == null, 5000));
        assertFalse(SipServiceV2.getRingtone().isPlaying());
        assertEquals(0, peerExit());
        assertTrue(peer.messages().contains("SIP/2.0 603"));
    }

    @Test
    public void aDoorRingingAgainHasItsOwnSixtySeconds() throws Exception {
        startWithPeer("door-ring-again.xml", 1, "-key", "door", "101");
        assertTrue(callState(Call.State.IncomingReceived));
        // Trace: ignored at 30 s, the door rings again; 30 s later, 60 s after the first ring, it
        // still rings, and only after 30 s more does the second ring's own timer end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        click(R.id.button_ignore);

        assertTrue(host.until(() -> sip.getCallState() == null, 5000));
        assertTrue("rings again", callState(Call.State.IncomingReceived));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Expected to time out: the state must stay IncomingReceived for the whole second.
        assertFalse("the first ring's 60 s leave it ringing", host.until(() -> sip.getCallState() != Call.State.IncomingReceived, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(host.until(() -> sip.getCallState() == null, 5000));
        assertEquals(0, peerExit());
    }

    @Test
    public void ignoredCallIsDeclinedAndShutsDownWhenSetTo() throws Exception {
        // Set before the app starts, so the setting is in place when the ignored call ends.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_shutdown_after_call", true).commit();
        startWithPeer("door-ring.xml", 1, "-key", "door", "101");

        assertTrue(callState(Call.State.IncomingReceived));
        assertEquals("Front door station", ((TextView) main.findViewById(R.id.door_name)).getText().toString());
        click(R.id.button_ignore);

        assertTrue(host.until(() -> sip.getCallState() == null, 10000));
        assertEquals(0, peerExit());
        assertTrue(peer.messages().contains("SIP/2.0 603"));
        // With the setting on, declining the call finishes the main activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondCallWhileTalkingIsDeclinedBusy() throws Exception {
        // Two doors are configured so the scenario can place a second call while the first one is
        // running.
        startWithPeer("door-ring-twice.xml", 1, "-key", "door", "101", "-key", "door2", "201");

        assertTrue(callState(Call.State.IncomingReceived));
        click(R.id.button_answer);
        assertTrue(callState(Call.State.StreamsRunning));

        // 486 Busy Here answers the second INVITE while the first call keeps streaming.
        assertTrue(host.until(() -> peer.messages().contains("SIP/2.0 486"), 10000));
        assertFalse("the talk goes on", host.until(() -> sip.getCallState() != Call.State.StreamsRunning, 1000));
        assertTrue(shown(R.id.buttons_talk));
        click(R.id.button_opendoor);
        assertEquals(0, peerExit());
        assertEquals("*0#1", peer.digits());
        assertTrue("idle after the door hung up", host.until(() -> sip.getCallState() == null, 10000));
        assertTrue(shown(R.id.buttons_out));
        // The peer's log is split at runs of 47 hyphens; exactly one 200 OK for CSeq 1 INVITE
        // shows only the first call was accepted.
        assertEquals("200 OK to the first INVITE", 1, Arrays.stream(peer.messages().split("-{47}"))
                .filter(m -> m.contains("SIP/2.0 200 OK") && m.contains("CSeq: 1 INVITE")).count());
    }

    @Test
    public void callsADoorChosenFromTheList() throws Exception {
        startWithPeer("door-answer.xml", 2, "-key", "door", "201");
        assertTrue(host.until(() -> shown(R.id.buttons_out), 5000));
        assertEquals("Ok", ((TextView) main.findViewById(R.id.door_name)).getText().toString());

        click(R.id.button_call);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the chooser is the door with key 201, as the INVITE checked at the end shows.
        shadowOf(chooser).clickOnItem(1);
        host.step();

        assertTrue(callState(Call.State.StreamsRunning));
        assertTrue(shown(R.id.buttons_talk_switch));
        click(R.id.button_endcall_switch);
        assertEquals(0, peerExit());
        assertTrue(peer.messages().contains("INVITE sip:201@127.0.0.1"));
    }

    @Test
    public void wrongPasswordFailsRegistration() throws Exception {
        // A wrong password in the peer's keys makes registration fail, with 403 Forbidden in the
        // peer's log.
        peer = new Stubs.SipPeer("door-ring.xml", 1, "-key", "door", "101", "-key", "password", "wrong");
        host.startApp();
        sip = host.service(SipServiceV2.class);

        assertTrue(host.until(() -> sip.getRegistrationState() == RegistrationState.Failed, 15000));
        assertTrue(peer.messages().contains("SIP/2.0 403"));
    }
}
