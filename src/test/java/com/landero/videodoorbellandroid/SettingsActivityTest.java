/*
 * Exercises SettingsActivity, opened from the main screen's menu, against the stub door server:
 * the default summaries, echo calibration, the exchange of a connection code and the choice of
 * ringtone. setUp launches the app without entering a door, clicks the Settings menu item and
 * steps, so the settings activity exists before each test. The tests change preferences directly
 * and check what the activity shows, what the door server logged and what the SIP service ends up
 * holding.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Host host = new Host();
    private SharedPreferences prefs;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        MainActivity main = host.startApp();
        // The menu's Settings item
        assertTrue(shadowOf(main).clickMenuItem(1));
        host.step();
        settings = host.activity(SettingsActivity.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsDefaultsAndEchoCalibrationReachesTheSipCore() {
        // The default device name is both written to the preferences and shown as the summary.
        assertEquals(Installation.defaultDeviceName(), prefs.getString("pref_device_name", null));
        assertEquals(Installation.defaultDeviceName(), settings.findPreference("pref_device_name").getSummary());
        assertEquals("3.1.1", settings.findPreference("version").getSummary());

        // After the click and a step, the settings activity is gone, MainActivity.eccRequested is
        // back to false and the SIP core has logged a calibration line.
        settings.findPreference("pref_calibrate_echo").performClick(settings.getPreferenceScreen());
        host.step();

        assertNull(host.activity(SettingsActivity.class));
        assertFalse(MainActivity.eccRequested);
        assertTrue(ShadowLog.getLogsForTag("LinphoneCore").stream().anyMatch(l -> l.msg.contains("calibration")));
    }

    @Test
    public void connectionCodeStoresTheServerAndCreatesAClient() {
        // A code the server rejects: the summary shows the error text and the server logs it as
        // invalid.
        prefs.edit().putString("pref_connection_code", "000000").commit();
        assertEquals(settings.getText(R.string.notification_conectioncode_error),
                settings.findPreference("pref_connection_code").getSummary());
        assertTrue(host.until(() -> Stubs.doorServerLog().stream().anyMatch(l -> l.contains("invalid code")), 5000));
        // A condition that never holds makes until a plain 300 ms wait, giving a late write the
        // chance to show before pref_snr is checked as still empty.
        host.until(() -> false, 300);
        assertEquals("", prefs.getString("pref_snr", ""));

        // With an accepted code the serial and hardware id from the stub data are stored, the code
        // itself is cleared and a SIP service loads the three cameras.
        prefs.edit().putString("pref_connection_code", "852963").commit();
        assertTrue(host.until(() -> Stubs.DATA.getProperty("snr").equals(prefs.getString("pref_snr", "")), 5000));
        assertEquals(Stubs.DATA.getProperty("hw"), prefs.getString("pref_hwid", ""));
        assertEquals("", prefs.getString("pref_connection_code", null));
        SipServiceV2 sip = host.service(SipServiceV2.class);
        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
    }

    @Test
    public void newRingtoneIsShownAndStopsARingingOne() {
        Uri doorbell = Uri.parse("android.resource://" + host.app.getPackageName() + "/" + R.raw.doorbell);
        Ringtone ringing = RingtoneManager.getRingtone(host.app, doorbell);
        ringing.play();
        assertTrue(ringing.isPlaying());
        // The playing ringtone is made the service's current one, so the change below has
        // something to stop.
        SipServiceV2.setRingtone(ringing);

        // Called directly with the new value as a string, as the preference framework would call
        // it.
        settings.onPreferenceChange(settings.findPreference("pref_ringtone"), doorbell.toString());

        assertFalse(ringing.isPlaying());
        assertNull(SipServiceV2.getRingtone());
        assertEquals(ringing.getTitle(host.app), settings.findPreference("pref_ringtone").getSummary());
    }
}
