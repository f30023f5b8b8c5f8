/*
 * Robolectric tests that run the app against a fresh door server from Stubs. Each test writes
 * settings into the default shared preferences, starts the app through host, and then checks the
 * SIP service's state and the lines the server printed. The next setUp replaces the server
 * process.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorServiceTest {
    private final Host host = new Host();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * This matches every line printed since the last start; DoorServer prints each request as
     * "METHOD URI -> outcome".
     */
    private static boolean logged(String text) {
        return Stubs.doorServerLog().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    public void serialNumberFindsServerWhoseConfigurationReachesSip() {
        // Read before the app starts, so the assertSame below shows that the process-wide default
        // was left in place.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        Stubs.enterDoor(host.app);
        host.startApp();
        SipServiceV2 sip = host.service(SipServiceV2.class);

        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
        assertTrue(logged("server found"));
        // Only the door server's own connections accept its self-signed certificate
        assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());
        // DoorServer.configuration logs the query's id, name and token as "device id recorded:
        // name (token token)", so the app must send its stored token with android in front.
        String token = prefs.getString(Firebase.FirebaseToken, null);
        assertTrue(logged("device " + Installation.id(host.app) + " recorded: "
                + Installation.defaultDeviceName() + " (token android" + token + ")"));
        assertEquals(Stubs.DATA.getProperty("https.port"), String.valueOf(sip.getServer().httpsPort));
        // DoorServer answers a count request with the number of snapshot entries and how many of
        // them are flagged new.
        assertTrue(host.until(() -> sip.getSnapshotCounter() == 3 && sip.getNewSnapshotCounter() == 2, 5000));
    }

    @Test
    public void staticAddressGoesToTheServerDirectly() {
        prefs.edit().putString("pref_static_ip", "127.0.0.1")
                .putString("pref_static_port", Stubs.DATA.getProperty("https.port")).commit();
        host.startApp();
        SipServiceV2 sip = host.service(SipServiceV2.class);

        assertTrue(host.until(() -> sip.getAllCameras().size() == 3, 10000));
        // Only a matching lookup logs this line, so its absence shows that the lookup service was
        // skipped.
        assertFalse(logged("server found"));
        assertEquals("127.0.0.1", sip.getServer().ipAddress);
    }

    @Test
    public void unknownSerialNumberLeavesCountersAtZero() {
        prefs.edit().putString("pref_snr", "FT3000-0000").putString("pref_hwid", "FFFFFFFF").commit();
        host.startApp();
        SipServiceV2 sip = host.service(SipServiceV2.class);

        assertTrue(host.until(() -> logged("unknown server"), 10000));
        // The condition never holds, so this call only lets half a second pass before the counters
        // are checked.
        host.until(() -> false, 500);
        assertEquals(0, sip.getSnapshotCounter());
        assertEquals(0, sip.getAllCameras().size());
    }

    @Test
    public void installationIdIsKeptAcrossLoads() throws Exception {
        java.lang.reflect.Field cached = Installation.class.getDeclaredField("sID");
        cached.setAccessible(true);
        // Clearing the cached field makes each id() call load the id anew rather than reuse the
        // value in memory.
        cached.set(null, null);
        String id = Installation.id(host.app);
        cached.set(null, null);

        assertEquals(id, Installation.id(host.app));
        assertEquals(36, id.length());
    }
}
