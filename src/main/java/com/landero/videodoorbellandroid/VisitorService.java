/*
 * Bound service that owns the shared VisiTorClient and the snapshot counters shown to the user.
 * createVisitorClient runs a background task that picks the server (static address and port from
 * preferences, otherwise a lookup by serial and hardware ID), hands it to the SIP service, fetches
 * the device configuration and refreshes the counters. refreshSnapshotCounter reruns only the
 * counter step on its own thread. Both tasks are built in onCreate and can call into mSipService,
 * so setSipService has to be called before either runs; the counters they write are read through
 * the getters.
 */
package com.landero.videodoorbellandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorService extends Service {
    private static final String TAG = "VisitorService";
    public static final String ACTION_CREATE_VISITORCLIENT = "com.ft3000.VisitorService.action.create_visitorclient";
    public static final String ACTION_REFRESH_SNAPSHOT_COUNTER = "com.ft3000.VisistorService.action.refresh_snapshot_counter";
    /**
     * Last counts taken from the server; updateCounter overwrites them and resetSnapshotCounters
     * zeroes both.
     */
    private int mNewSnapshotCount;
    private int mTotalSnapshots;
    private MainActivity mMain;
    private SipServiceV2 mSipService;
    /**
     * Static, so one client is shared by every instance of this service and replaced only by
     * visiTorClientSetNewServerSettings when host or port change.
     */
    private static VisiTorClient mVisiTorClient;
    private Runnable mSnapshotCounterTask, mCreateVisitorClientTask;

    public void setSipService(SipServiceV2 sipService){
        mSipService = sipService;
    }

    public int getTotalSnapshots(){
        return mTotalSnapshots;
    }
    public int getNewSnapshotCount(){
        return mNewSnapshotCount;
    }
    public VisiTorClient getVisitorClient(){ return mVisiTorClient; }

    /**
     * Starts a worker only when none exists or the previous one has finished, so calls made while
     * one is running are dropped rather than queued.
     */
    public void refreshSnapshotCounter(){
        if(snapshotCounterBackgroundThread == null || !snapshotCounterBackgroundThread.isAlive()){
            snapshotCounterBackgroundThread = new Thread(mSnapshotCounterTask);
            snapshotCounterBackgroundThread.start();
        }
    }

    /**
     * Handles of the last worker for each task, kept only to test isAlive before starting another.
     */
    private Thread snapshotCounterBackgroundThread = null, createVisitorClientBackgroundThread = null;
    public void createVisitorClient() {

        // Same single-worker rule as refreshSnapshotCounter, with a log line when the call is
        // dropped.
        if(createVisitorClientBackgroundThread != null && createVisitorClientBackgroundThread.isAlive())
        {
            Log.i(TAG, "createVisitorClientBackgroundThread already exists");
        }
        else {
            createVisitorClientBackgroundThread = new Thread(mCreateVisitorClientTask);
            Log.i(TAG, "Starting createVisitorClientBackgroundThread");
            createVisitorClientBackgroundThread.start();
        }
    }

    public VisitorService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "VisitorService on create called");

        // Needs both a connected network and a client made by an earlier createVisitorClient run;
        // otherwise only the total is set to 0 and the new-snapshot count keeps its last value.
        mSnapshotCounterTask = new Runnable() {
            @Override
            public void run() {

                // Check if there is a valid network connection. Count the number of new snapshots and the total snapshots
                if (VisitorService.this.hasNetworkConnection() && mVisiTorClient != null)

                {
                    String SIP_USERID = Installation.id(VisitorService.this);

                    updateCounter(mVisiTorClient, SIP_USERID);
                } else {
                    mTotalSnapshots = 0;
                    Log.w(TAG, "No active network connection or no visiTor configured");
                }
            }
        };

        // Builds or reuses the client for the chosen server, passes the server to the SIP service,
        // then fetches the configuration and counters with the same installation ID.
        mCreateVisitorClientTask = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Running create visitor client");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VisitorService.this.getApplicationContext());
                // Currently not used.
                boolean onlyLocal = preferences.getBoolean("pref_only_local", false);
                String staticIpAddress = preferences.getString("pref_static_ip", null);
                // A missing or non-numeric port leaves 0, which the branch below treats as no
                // static server.
                int staticPort = 0;
                String staticPortString = preferences.getString("pref_static_port", null);
                if (staticPortString != null) {
                    try {
                        staticPort = Integer.parseInt(staticPortString);
                    } catch (NumberFormatException e) {
                        staticPort = 0;
                    }
                }

                if (VisitorService.this.hasNetworkConnection()) {
                    // Static settings win only when an address and a non-zero port both exist.
                    // Otherwise both serial and hardware ID must be non-empty, or the task returns
                    // leaving client and counters as they were.
                    if (staticIpAddress == null || staticPort == 0) {
                        String SNR = preferences.getString("pref_snr", "");
                        String HW = preferences.getString("pref_hwid", "");

                        if (!HW.isEmpty() && !SNR.isEmpty()) {
                            ServerInfo externalServer = getExternalServer(SNR, HW);
                            // null covers a failed lookup as well as a State other than OK.
                            if(externalServer == null)
                            {
                                Log.d(TAG, "No server configured");
                                resetSnapshotCounters();
                                return;
                            }
                            mSipService.setServerInfo(externalServer);
                            visiTorClientSetNewServerSettings(externalServer);
                        } else {
                            return;
                        }
                    } else {
                        ServerInfo localServer = new ServerInfo();
                        // No serials are known for a static server; use empty values
                        localServer.hardwareID="";
                        localServer.serialNumber="";
                        localServer.ipAddress = staticIpAddress;
                        localServer.httpsPort = staticPort;
                        mSipService.setServerInfo(localServer);

                        visiTorClientSetNewServerSettings(localServer);
                    }

                    String SIP_USERID = Installation.id(VisitorService.this);
                    String deviceName = preferences.getString("pref_device_name", Installation.defaultDeviceName());
                    String zid = "android" + preferences.getString("FirebaseToken", null);

                    Log.i(TAG, "getting configuration");
                    // configurationString may be null and is passed on to the SIP service as is;
                    // the counter refresh runs before it, on the same thread.
                    String configurationString = mVisiTorClient.getConfiguration(SIP_USERID, deviceName, zid);
                    updateCounter(mVisiTorClient, SIP_USERID);

                    mSipService.updateSipConfiguration(configurationString);

                } else {
                    // Not connected to internet
                    Log.d(TAG, "No network connection");
                    resetSnapshotCounters();
                }
            }
        };
    }

    private void visiTorClientSetNewServerSettings(ServerInfo externalServer) {
        // The existing client is kept when host and port both match, so repeated runs with
        // unchanged settings reuse it; a port change, say from 443 to 8443, creates a new one. The
        // service itself is passed as the client's context.
        if(mVisiTorClient == null || mVisiTorClient.getPort() != externalServer.httpsPort || !mVisiTorClient.getServer().equals(externalServer.ipAddress))
        {
            mVisiTorClient = new VisiTorClient(externalServer.ipAddress, externalServer.httpsPort, this);
        }
    }

    /**
     * Expects an object such as {"Snapshots":5,"NewSnapshots":2}. A null response or a parse error
     * leaves the missing counts at 0 and stores them, so the counters fall to 0; if only
     * NewSnapshots fails, the total already read is kept. The GUI is told to refresh only when a
     * number changed: going from 5/2 to 5/1 triggers it, another 5/2 does not.
     */
    private void updateCounter(VisiTorClient visiTorClient, String SIP_USERID) {
        String jsonSnapshotCounter = visiTorClient.getSnapshotCounter(SIP_USERID);

        boolean update = false;

        int totalSnapshots = 0;
        int newSnapshotCount = 0;

        if (jsonSnapshotCounter == null) {
            Log.e(TAG, "Got no snapshot counter from server");
        } else {
            try {
                JSONObject jsonReader = new JSONObject(jsonSnapshotCounter);
                totalSnapshots = jsonReader.getInt("Snapshots");
                newSnapshotCount = jsonReader.getInt("NewSnapshots");
            } catch (JSONException e) {
                Log.w(TAG, "Error getting snapshot counter in json:" + jsonSnapshotCounter);
            }
        }

        if (mTotalSnapshots != totalSnapshots || mNewSnapshotCount != newSnapshotCount) {
            update = true;
        }

        mTotalSnapshots = totalSnapshots;
        mNewSnapshotCount = newSnapshotCount;

        Log.i(TAG, "Total snapshots: " + mTotalSnapshots + ", Amount of new snapshots: " + mNewSnapshotCount);
        if (update) {
            mSipService.updateClientGUI();
        }
    }

    private void resetSnapshotCounters() {
        mTotalSnapshots = 0;
        mNewSnapshotCount = 0;
    }

    /**
     * A missing ConnectivityManager or no active network counts as no connection.
     */
    public boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The request runs on a new thread because getJSON blocks on network I/O; its result is
     * ignored, and nothing is sent when no client exists yet.
     */
    public void doorOpenedOnCall(String callID)
    {
        if(mVisiTorClient != null) {
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    mVisiTorClient.setSnapshotDoorOpened(callID);
                }
            };

            new Thread(r).start();
        }
    }

    /**
     * Asks the lookup service which server is registered for this serial and hardware ID. A 200
     * answer whose State is OK, in any letter case, gives a ServerInfo with hardware ID, IP and
     * HTTPS port from the response and the serial passed in; any other State, status, I/O or JSON
     * error gives null.
     */
    private ServerInfo getExternalServer(String SNR, String HW)
    {
        String urlString = String.format("https://config.vendor.example/api/getConfiguration.php?SNR=%s&HW=%s", SNR, HW);
        Log.i(TAG, "getExternalServer: " + urlString);
        StringBuilder builder = new StringBuilder();
        // The lookup service's certificate is checked against the platform's trusted authorities
        HttpClient client = new DefaultHttpClient();
        // Registers the library's default HTTPS socket factory for port 443 on this client's
        // scheme registry.
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpGet httpGet = new HttpGet(urlString);
        try{

            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }

                JSONObject jsonObject = new JSONObject(builder.toString());
                String state = jsonObject.getString("State");
                if("OK".equalsIgnoreCase(state))
                {
                    ServerInfo serverInfo = new ServerInfo();

                    serverInfo.serialNumber = SNR;
                    serverInfo.hardwareID = jsonObject.getString("HW");
                    serverInfo.ipAddress = jsonObject.getString("IP");
                    serverInfo.httpsPort = jsonObject.getInt("HttpsPort");
                    return serverInfo;
                }
                else
                {
                    return null;
                }
            } else {
                Log.e(TAG, "Failed to get JSON data");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Each lookup creates its own client and shuts it down here, whatever the outcome.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Lets a component bound in the same process reach this service instance directly.
     */
    public class VisitorBinder extends Binder {
        public VisitorService getService() {
            return VisitorService.this;
        }
    }

    /**
     * One binder for the service's lifetime; every onBind call returns it.
     */
    private final IBinder visitorBinder = new VisitorBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind called in VisitorService");
        return visitorBinder;
    }
}
