package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Stubs.startDoorServer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_snr", Stubs.DATA.getProperty("snr"))
                .putString("pref_hwid", Stubs.DATA.getProperty("hw")).commit();
    }

    @After
    public void tearDown() {
        host.close();
        if (peer != null) {
            peer.stop();
        }
    }

    private void startWithPeer(String scenario, String... keys) throws Exception {
        peer = new Stubs.SipPeer(scenario, keys);
        main = host.startApp();
        sip = host.service(SipServiceV2.class);
        assertTrue("registered", host.until(() -> sip.getRegistrationState() == RegistrationState.Ok, 15000));
    }

    private boolean callState(Call.State state) {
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
        startWithPeer("door-ring.xml", "-key", "door", "201");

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
        click(R.id.button_endcall_switch);

        assertTrue(host.until(() -> sip.getCallState() == null, 10000));
        assertEquals(0, peer.waitFor(10));
        assertEquals("*0#2*5#9", peer.digits());
        assertTrue(shown(R.id.buttons_out));
    }
}
