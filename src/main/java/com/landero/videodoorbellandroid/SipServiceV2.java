/*
 * Runs a bound Android service that owns a SIP core for a video doorbell: it registers with a
 * server over TCP using settings parsed from a JSON string, rings for incoming calls and hangs
 * them up if they go unanswered, places outgoing calls to doors, and sends DTMF digit strings to
 * open doors or trigger switches. Two timers post work to a handler on the thread that created the
 * service: one pumps the core every 20 ms and one refreshes the registration every 25 minutes.
 * Core listener callbacks feed call and registration changes into handlers that control the
 * ringtone, the audio mode, the visitor service and the activity set through setMainActivity. The
 * call in mCall and the door in mCallingDoor are the shared state that most methods read.
 * updateSipConfiguration needs setServerInfo to have been called first.
 */
package com.landero.videodoorbellandroid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * Clients bind to the service and reach this instance through SipBinder. During onCreate the
 * service in turn binds VisitorService.
 */
public class SipServiceV2 extends Service {

    private static final String TAG = "SipServiceV2";

    // Constants
    private static final int REGISTRATION_EXPIRE = 1800;
    /**
     * Pump interval for the core: 20 ms gives about 50 iterate calls per second.
     */
    private static final int SIPCORE_ITERATE_INTERVAL_MS = 20;

    private static final int SECONDS = 1000;
    /**
     * 25 * 60 * 1000 = 1,500,000 ms. That is five minutes shorter than the 1800-second expiry
     * requested in updateSipConfiguration, so a refresh is sent before the registration lapses.
     */
    private static final int REGISTRATION_REDO_INTERVAL_MS = 25 * 60 * SECONDS;

    // Class properties
    private final IBinder sipBinder = new SipBinder();
    /**
     * The single current call, incoming or outgoing. It is set by onIncomingCall or makeCall and
     * cleared in onCallEnded or when invite throws. While it is non-null, makeCall refuses to
     * start another call.
     */
    private Call mCall;
    private Core mCore;
    private CoreListenerStub mCoreListener;
    private Timer mCoreIterateTimer;
    private Timer mRegistrationRefreshTimer;
    private Handler mHandler;
    /**
     * Only ipAddress is read from this, in updateSipConfiguration.
     */
    private ServerInfo mServer;

    //Audio
    private static Ringtone mRingtone;
    private AudioManager mAudioManager;

    //SIP Settings
    private SipConfiguration mSIPConfig;
    /**
     * The door for the current call. For incoming calls it is matched by the caller's username;
     * for outgoing calls it is the door passed to makeCall. It supplies the DTMF strings and the
     * delay for answering, hanging up, opening and switches.
     */
    private SipConfigurationDoor mCallingDoor;

    //Visitor service and client
    private static VisitorService mVisitorService;
    /**
     * Set true in onServiceConnected and false on disconnect or in onDestroy. The snapshot counter
     * getters check it before they use mVisitorService.
     */
    private boolean isVisitorServiceBound;
    /**
     * Stays null until setMainActivity is called. It is asked to redraw through updateClientGUI
     * and, after an incoming call, finished when the shutdown preference is on.
     */
    private MainActivity mMain;


    // Class Methods and Getters/Setters
    public SipServiceV2() {
    }

    public Core getCore() {
        return mCore;
    }

    public Call getCall() {
        return mCall;
    }

    public void setServerInfo(ServerInfo server) {
        this.mServer = server;
    }

    public ServerInfo getServer() { return this.mServer; }

    public static Ringtone getRingtone() {
        return mRingtone;
    }

    public static void setRingtone(Ringtone mRingtone) {
        SipServiceV2.mRingtone = mRingtone;
    }

    /**
     * Get the current VisitorClient for background processes
     * @return VisiTorClient
     */
    public static VisiTorClient getVisitorClient(){
        // Static, so it works without a reference to this service. It returns null until the first
        // visitor service connection has set mVisitorService.
        if(mVisitorService != null){
            return mVisitorService.getVisitorClient();
        }
        return null;
    }

    /**
     * Returns null, not a Call.State, when no call is held, so any comparison with a state is
     * false in that case.
     */
    public Call.State getCallState() {
        if(mCall != null)
        {
            return mCall.getState();
        }
        return null;
    }

    /**
     * Reads the state of the core's default proxy config, which updateSipConfiguration installs.
     * Before that, or once the core is gone, it reports None.
     */
    public RegistrationState getRegistrationState() {
        Log.i(TAG, "getRegistrationState called");

        if(getProxyConfig() != null)
        {
            Log.d(TAG, "getRegistrationState: " + getProxyConfig().getState().toString());
            return getProxyConfig().getState();
        }
        Log.i(TAG, "getRegistrationState: returning none");
        return RegistrationState.None;
    }

    private ProxyConfig getProxyConfig(){
        if(mCore != null){
            return mCore.getDefaultProxyConfig();
        }
        return null;
    }


    /**
     * Native methods for RTSP connections.
     */
    public native int initRtsp();
    /**
     * Implemented in native code. onCreate sets the TCP option from the pref_rtsp_over_tcp
     * preference before it starts initRtsp on a separate thread, and onTaskRemoved calls
     * cleanupRtsp.
     */
    public native int useRtspOverTcp(boolean rtspOverTcp);
    public native int cleanupRtsp();

    /**
     * Binder handing out this service
     *
     */
    public class SipBinder extends Binder {
        /**
         * Returns the outer service instance, so a bound client in the same process calls its
         * public methods directly.
         */
        public SipServiceV2 getService() {
            return SipServiceV2.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same binder instance.
        return sipBinder;
    }


    /**
     * Delegate to pass information between SipService and
     * the GUI
     *
     */
    public void updateClientGUI() {
        Log.i(TAG, "updateClientGUI: called");
        // Does nothing until an activity is registered. It is called after every call-state and
        // registration-state change.
        if (mMain != null) {
            mMain.updateGui();
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        Log.i(TAG, "setMainActivity called");
        this.mMain = mainActivity;
    }



    /**
     * Starts the echo calibration
     *
     */
    public void startEcCalibration() {
                Log.i(TAG, "startEcCalibration called");
        // When the core does not exist, for example after onDestroy, this only logs an error.
        if (mCore != null) {

            Log.i(TAG, "startEcCalibration starting");
            mCore.startEchoCancellerCalibration();
        } else {
            Log.e(TAG, "startEcCalibration: couldn't start ecc");
        }

    }



    private void unregister() {

        // Returns at once without a core. Otherwise it removes the default proxy config and all
        // credentials, clears the proxy configs, and then turns off registering on whatever
        // default config the core still reports, if any.
        if (mCore == null) {
            return;
        }
        mCore.removeProxyConfig(getProxyConfig());
        mCore.clearAllAuthInfo();
        mCore.clearProxyConfig();

        // To completely remove an account
        ProxyConfig proxyConfig = getProxyConfig();

        //Stop handling
        if (proxyConfig != null) {
            proxyConfig.enableRegister(false);
        }

    }

    /**
     * Play the ringing sound
     * Doorbell ringing, or call ringing, depends on the Ringer local istance
     *
     */
    private void startRinging() {
        // Plays the tone loaded by fetchRingtone and posts stopRinging on the main looper 20
        // seconds later. Nothing rings when no tone could be loaded.
        if(mRingtone != null)
        {
            // Stop playing after 20 seconds
            mRingtone.play();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRinging();
                    Log.i(TAG, "Northgate:: stop ringing after 20 seconds");
                }
            }, 20 * SECONDS);

        }

    }

    private void stopRinging() {
        Log.i(TAG, "stopRinging called");
        // The isPlaying check lets connect, end and timeout paths all call this without effect on
        // a silent tone.
        if ((mRingtone != null) && mRingtone.isPlaying()) {
            Log.i(TAG, "Stopping ringetone");
            mRingtone.stop();
        }
    }

    private void onIncomingCall(Call call) {

        // The busy check looks at the call already held in mCall, not the new one. A second caller
        // during a connected or streaming call is declined as Busy and never replaces mCall. An
        // earlier call that is still only ringing is replaced.
        if(getCallState() == Call.State.StreamsRunning
                || getCallState() == Call.State.Connected ){
            // Already in a (video) call
            call.decline(Reason.Busy);
            return;
        }

        mCall = call;

        // The door is looked up by the caller's SIP username. A null result makes onCallConnected
        // and onCallEnded skip their DTMF.
        mCallingDoor = mSIPConfig.getCallingDoor(mCall.getRemoteAddress().getUsername());

        startRinging();

        //Hang up when call is not picked up for 60 seconds
        phoneWentOffHookSoon();
    }

    private void phoneWentOffHookSoon()
    {
        // This ends only the call that rang, if mCall still holds it unanswered when the 60 s run
        // out; a later call has its own 60 s.
        final Call call = mCall;
        // Example: a call that rings at t=0 and is answered at t=10 s is still Connected or
        // StreamsRunning at t=60 s, so it survives. An unanswered one goes through endCall, whose
        // terminate leads to End and then onCallEnded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Northgate:: hangup timer ran out");
                if (call == mCall && !(getCallState() == Call.State.StreamsRunning || getCallState() == Call.State.Connected)) {
                    Log.i(TAG, "Northgate:: call hasn't been picked up after 60 seconds. Terminating call");
                    endCall();
                }
            }
        }, 60 * SECONDS);
    }

    /**
     * Runs on the Connected state for both incoming and outgoing calls. It silences the ring,
     * sends the door's answer DTMF and puts the audio into communication mode.
     */
    private void onCallConnected() {

        stopRinging();

        if( mCallingDoor != null ){
            // sendSipDtmf sleeps between digits on the calling thread, so the audio mode switch
            // below waits until the whole answer string has been sent.
            sendSipDtmf(mCallingDoor.getAnswerDoorDtmf(), mCallingDoor.getDelayDtmf());
        }

        // Switch audio to communication mode
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    private void onCallEnded()
    {
        Log.i(TAG,"onCallEnded called");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference and the call direction are read before mCall is cleared below, because
        // the direction needs the call. Only an incoming call leads to finishing the activities.
        boolean shutdownAfterCall = sharedPreferences.getBoolean("pref_shutdown_after_call", false);
        boolean finishDoorbell = false;
        if(shutdownAfterCall && mCall != null && mCall.getDir() == Call.Dir.Incoming) finishDoorbell = true;

        //Close door signal
        if( mCallingDoor != null ){

            String hangupDtmf = mCallingDoor.getHangUpDtmf();

            // Missing or empty hang-up strings are skipped here.
            if(hangupDtmf != null && !hangupDtmf.isEmpty())
            {
                sendSipDtmf(mCallingDoor.getHangUpDtmf(), mCallingDoor.getDelayDtmf());
            }
        }

        // makeCall refuses to start while mCall is set, so this is what allows the next outgoing
        // call. It is cleared after the hang-up signal, which is sent on mCall.
        mCall = null;

        // In any case we're not in communication
        if(mAudioManager != null) {
            // The speaker is switched off and the audio mode returns to normal after every ended
            // call, undoing setSpeakerMode and onCallConnected.
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if(mVisitorService != null){
            Log.i(TAG, "onCallEnded: refreshSnapshotcounter called");
            // The visitor service refreshes its snapshot counter after each ended call, as it does
            // after each registration change.
            mVisitorService.refreshSnapshotCounter();
        }

        stopRinging(); // Make sure ringing is stopped

        if(finishDoorbell)
        {
            mMain.finishAffinity(); // Finish each connected activity
        }
    }

    private void onCallStateChangedHandler(Core core, Call call, Call.State state, String s){
        Log.d(TAG+"handler", "onCallStateChangedHandler: " + state + " (message: " + s + ")");

        // States are matched one by one: IncomingReceived, Connected, and End or Released of the
        // held call. Any other state, such as StreamsRunning, is only logged.
        if(state == Call.State.IncomingReceived)
        {
            onIncomingCall(call);
        }
        else if(state == Call.State.Connected)
        {
            onCallConnected();
        }
        else if((state == Call.State.End || state == Call.State.Released) && call == mCall)
        {
            // Only the call held in mCall ends here, not one declined meanwhile. End clears
            // mCall, so its Released is only shown.
            onCallEnded();
        }
        else
        {
            Log.i(TAG, "onCallStateChanged: unhandled state:" + state);
        }

        //Notify gui of new call state
        updateClientGUI();
    }

    private void onRegistrationStateChangedHandler(Core core, ProxyConfig proxyConfig, RegistrationState state, String message){
        Log.d(TAG+"handler", "onRegistrationStateChanged: " + state + " (message: " + message + ")");

        // Whatever the new state is, the snapshot counter is refreshed and the GUI is asked to
        // redraw. The state itself is read later through getRegistrationState.
        if(mVisitorService != null){
            mVisitorService.refreshSnapshotCounter();
        }

        updateClientGUI();
    }

    /**
     * Services lifecycle management
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate: called");
        Factory.instance().setDebugMode(false, TAG);

        // Created on the thread that runs onCreate, which for a service is the main thread. Both
        // timers post their core work here, so it runs on this looper rather than on the timer
        // threads.
        mHandler = new Handler();
        // Forwards the two core callbacks to the handlers above. The listener must exist before
        // initialiseSIPCore adds it.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                onCallStateChangedHandler(core, call, state, message);
            }

            @Override
            public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState cstate, String message) {
                onRegistrationStateChangedHandler(lc, cfg, cstate, message);
            }

        };

        // First initialise SIP so our core is present when creating visitor service
        initialiseSIPCore();
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Binding is asynchronous. onServiceConnected also creates a visitor client once the bind
        // completes.
        bindService(new Intent(this, VisitorService.class), visitorServiceConnection, Context.BIND_AUTO_CREATE);
        if(mCall != null && mCall.getState() == Call.State.Connected){
            Log.w(TAG, "Service has incoming call. Not creating a new visitor client");
        }else{
            if(isVisitorServiceBound){
                mVisitorService.createVisitorClient();
            }
        }

        // Iteration starts after the core has been created and started, so the first tick already
        // has a core to pump.
        startCoreIteration();

        startRegistrationRefreshTimer();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        useRtspOverTcp(sharedPreferences.getBoolean("pref_rtsp_over_tcp", false));
        // initRtsp runs on its own thread so that onCreate does not wait for it. The TCP option is
        // set before it starts.
        new Thread() { public void run() { initRtsp(); } }.start();

        // fetchRingtone is only called here, so a ringtone changed in the preferences is picked up
        // when the service is created again.
        fetchRingtone();
    }

    /**
     * To always been connected, we refresh the registration.
     */
    private void startRegistrationRefreshTimer(){
        TimerTask registrationRefreshTask = new TimerTask() {
            @Override
            public void run() {
                if(mVisitorService != null && mVisitorService.hasNetworkConnection()){
                    // Like iterate(), the refresh runs on mHandler's looper, not on the timer thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCore != null) {
                                mCore.refreshRegisters();
                            }
                        }
                    });
                }
            }
        };

        mRegistrationRefreshTimer = new Timer("Refresh scheduler");
        // The first refresh runs at once, then every 25 minutes, posted from the timer's own thread.
        // It is skipped while the visitor service is unbound or reports no network.
        mRegistrationRefreshTimer.schedule(registrationRefreshTask, 0, REGISTRATION_REDO_INTERVAL_MS);
    }

    /**
     * Starts the LinphoneCore iteration during the Service lifecycle
     */
    private void startCoreIteration(){
        TimerTask coreIterateTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts. iterate runs on mHandler's looper, so a busy looper
                // queues the ticks instead of running them concurrently.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCore != null) {
                            mCore.iterate();
                        }
                    }
                });
            }
        };

        mCoreIterateTimer = new Timer("Linphone scheduler");
        // Starts with no delay, then repeats every 20 ms with fixed delay between runs.
        mCoreIterateTimer.schedule(coreIterateTask, 0, SIPCORE_ITERATE_INTERVAL_MS);
    }

    /**
     * Get the (new) ringtone from the preferences menu
     *
     */
    private void fetchRingtone() {


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //If not set, use default ringtone file
        if(sharedPreferences.getString("pref_ringtone", "").isEmpty() || sharedPreferences.getString("pref_ringtone", "").equals("")){
            Uri ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.doorbell);
            mRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        }
        else{
            //Get chosen Uri of ringtone
            Uri ringtoneUri = Uri.parse(sharedPreferences.getString("pref_ringtone", ""));


            // getRingtone gives null when no ringtone can be made for the stored URI. In that case
            // the default ringtone, the notification sound and any default sound are tried in that
            // order.
            mRingtone = RingtoneManager.getRingtone(this, ringtoneUri);

            if(mRingtone == null){
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (ringtoneUri == null){
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if(ringtoneUri == null){
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
                    }
                }

                Log.i(TAG, "Loading ringtone " + ringtoneUri);
                mRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            }

            //Play the chosen ringtone only once
            if (Build.VERSION.SDK_INT >= 28) {
                mRingtone.setLooping(false);
            }
        }
    }


    private void initialiseSIPCore(){
        // No config files are given, so the core runs on defaults plus the settings below. The
        // listener is attached before start so that callbacks from starting reach the handlers.
        mCore = Factory.instance().createCore(null, null, this);
        mCore.addListener(mCoreListener);

        // Echo handling
        mCore.enableEchoCancellation(true);
        mCore.enableEchoLimiter(true);

        mCore.setUserAgent("Android FT3000", "2.0");
        // DTMF is sent as RFC 2833 telephone events in the media stream rather than as SIP INFO
        // messages.
        mCore.setUseRfc2833ForDtmf(true);
        mCore.setUseInfoForDtmf(false);
        
        mCore.enableKeepAlive(true);
        // A null ring file keeps the core silent on incoming calls; startRinging plays mRingtone
        // instead.
        mCore.setRing(null); // We will play the ringtone by ourselves

        mCore.start();

    }

    /**
     * Status OK replaces mSIPConfig only when the parsed config differs. Status new drops the
     * config and stops the core. Any other status keeps the previous config. In every case except
     * new, the registration is then rebuilt from mSIPConfig and mServer.
     */
    public void updateSipConfiguration(String sipConfigString){
        int sipPort = 0;

        if(sipConfigString == null){
            Log.e(TAG, "Empty SIP configuration received from server");
            return;
        }

        // Try to parse json
        try {
            JSONObject sipConfigJson = new JSONObject(sipConfigString);
            if("OK".equalsIgnoreCase(sipConfigJson.getString("status"))){

                //Parsing new config and checking for changes
                Log.i(TAG, "updateSipConfiguration: parsing new configuration");
                SipConfiguration newSipConfig = SipConfiguration.parseJsonConfiguration(sipConfigJson);

                // A null parse result is not equal to anything here, so it is stored as the new
                // configuration.
                if(newSipConfig != null && newSipConfig.equals(mSIPConfig))
                {
                    Log.i(TAG, "Got same SIP configuration from server");
                }
                else
                {
                    Log.i(TAG, "New SIP configuration received");
                    mSIPConfig = newSipConfig;
                }
            }

            else if("new".equalsIgnoreCase(sipConfigJson.getString("status"))){
                //Remove config
                mSIPConfig = null;
                if(mCore != null){
                    mCore.stop();
                }
                return;
            }

            // Reached for status OK and for any status other than new. It needs both mSIPConfig
            // and mServer to be set.
            String username = mSIPConfig.getUser();
            String password = mSIPConfig.getPassword();
            sipPort = mSIPConfig.getPort();

            String sipServerIp = mServer.ipAddress;
            Log.d(TAG, "updateSipConfiguration: SIP serverIP: " + mServer.ipAddress);

            //SIP registration
            String domain = sipServerIp;
            String server = "sip:" + sipServerIp + ":" + sipPort+ ";transport=tcp";

            ProxyConfig proxyConfig = mCore.createProxyConfig();
            proxyConfig.edit();
            proxyConfig.setServerAddr(server);
            proxyConfig.setExpires(REGISTRATION_EXPIRE);

            Address addr = Factory.instance().createAddress(null);

            addr.setUsername(username);
            addr.setDisplayName(username);
            addr.setDomain(domain);
            addr.setPort(sipPort);
            addr.setTransport(TransportType.Tcp);

            // The username doubles as the auth user id, ha1 and realm are null, and MD5 is the
            // digest algorithm.
            AuthInfo authInfo = Factory.instance().createAuthInfo(username, username, password, null, null, domain ,"MD5");

            proxyConfig.setIdentityAddress(addr);
            proxyConfig.enableRegister(true);

            proxyConfig.done();

            Log.d(TAG, "onCreate: " + proxyConfig.getServerAddr());

            // Old credentials and proxy configs are removed only after the new config has been
            // built. The new pair is then installed as the default, and registration is forced at
            // once rather than waiting for the refresh timer.
            unregister();
            mCore.clearProxyConfig();
            mCore.clearAllAuthInfo();
            mCore.addAuthInfo(authInfo);
            mCore.addProxyConfig(proxyConfig);
            mCore.setDefaultProxyConfig(proxyConfig);

            mCore.refreshRegisters();

        } catch (Exception e){
            // Any failure, from JSON parsing or from the core, is logged by its message only, and
            // the method returns.
            Log.e(TAG, "updateSipConfiguration: " + e.getMessage());
            return;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy called");
        // The listener is removed first, so stopping the core and ending the call below do not
        // re-enter the call-state handler.
        mCore.removeListener(mCoreListener);

        // Both timers are cancelled before mCore is set to null. A runnable that was already
        // posted checks mCore for null before using it.
        if (mCoreIterateTimer != null) {
            mCoreIterateTimer.cancel();
        }
        if (mRegistrationRefreshTimer != null){
            mRegistrationRefreshTimer.cancel();
        }
        unregister();

        Log.i(TAG, "Unbinding VisitorService");
        if(isVisitorServiceBound){
            unbindService(visitorServiceConnection);
        }
        isVisitorServiceBound = false;
        mCore.stop();
        mCore = null;
        if (mCall != null && mCall.getState() == Call.State.Connected)
        {
            // Terminate call if still active
            endCall();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the native RTSP state is freed and the service asks to
        // stop itself.
        cleanupRtsp();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    public ArrayList<SipConfigurationSwitch> getSwitchList(){
        // Switches are looked up by the name of the door in the current or last call. Without a
        // config or a door this returns null.
        if(mSIPConfig != null && mCallingDoor != null){
            return mSIPConfig.getSwitchList(mCallingDoor.getName());
        }
        return null;
    }

    public boolean isAllowedToMakeCall() {
        Log.i(TAG, "isAllowedToMakeCall called");
        // Needs a parsed configuration and a registration reported as Ok. After that, the
        // configuration's own allow flag decides.
        if(mSIPConfig == null || getRegistrationState() != RegistrationState.Ok){
            Log.i(TAG, "isAllowedToMakeCall: mSIPConfig != null -> "+ (mSIPConfig != null));
            Log.i(TAG, "isAllowedToMakeCall: registrationState == Ok -> "+ (getRegistrationState() == RegistrationState.Ok));
            Log.i(TAG, "isAllowedToMakeCall: returning false" );
            return false;
        }

        Log.i(TAG, "isAllowedToMakeCall: returning mSIPConfig.isAllowMakeCall()");
        return mSIPConfig.isAllowMakeCall();
    }

    public ArrayList<SipConfigurationDoor> getDoorList() {
        Log.d(TAG, "getDoorList");

        if(mSIPConfig != null) {
            Log.d(TAG, "doorlist count:"+ mSIPConfig.getDoorList().size());
            return mSIPConfig.getDoorList();
        }
        return null;
    }

    /**
     * Return the total amount of snapshots available to the user
     * @return int
     */
    public int getSnapshotCounter(){
        if(isVisitorServiceBound){
            // Returns zero while unbound, so zero can mean no snapshots or no visitor service.
            return mVisitorService.getTotalSnapshots();
        }
        return 0;
    }

    /**
     * Return the new amount of snapshots available to the user
     * @return int
     */
    public int getNewSnapshotCounter(){
        if(isVisitorServiceBound){
            return mVisitorService.getNewSnapshotCount();
        }
        return 0;
    }

    /**
     * When a Call is going on, get the name of door that goes with it
     *
     */
    public String getDoorName() {
        // Falls back in order: the undefined-door text when there is no door, the call-button text
        // when the door has no station name, and then the station name or the door name, depending
        // on the configuration flag.
        if (mCallingDoor == null) {
            return getText(R.string.door_undefined).toString();
        }

        if( mCallingDoor.getStationName() == null ){
            return getText(R.string.button_call).toString();
        }

        if( mSIPConfig.isShowStationName() ){
            return mCallingDoor.getStationName();
        }
        else{
            return mCallingDoor.getName();
        }
    }

    /**
     * Decline the ringing call.
     *
     */
    public void ignoreCall() {
        if (mCall != null) {
            // Declines with reason Declined. The resulting End state clears mCall through
            // onCallEnded.
            mCall.decline(Reason.Declined);
        }
    }

    /**
     * Answer a call
     *
     */
    public void answerCall() {
        if (mCall != null) {
            // Accepting leads to Connected, where onCallConnected stops the ring and sends the
            // answer DTMF.
            mCall.accept();
        }
    }

    /**
     * Make a call towards a door
     *
     */
    public void makeCall(SipConfigurationDoor door) {
        Log.i(TAG, "makeCall called");
        // Refuses unless the service is registered, the core exists and no call is held. Separate
        // error lines name a missing core or a held call.
        if (getRegistrationState() != RegistrationState.Ok || mCore == null || mCall != null) {
            Log.e(TAG, "Cannot make call (registrationState: " + getRegistrationState());
            if(mCore == null)
            {
                Log.e(TAG, "makeCall: mCore is null, but shoudln't be");
            }
            if(mCall != null)
            {
                Log.e(TAG, "makeCall: mCall is not null, but should be");
            }
            return;
        }



        mCallingDoor = door;
        try
        {
            // The door's MSN is the invite target. The state changes that follow arrive through
            // the listener, just like those of incoming calls.
            mCall = mCore.invite(mCallingDoor.getDoorMsn());
        } catch(Exception e)
        {
            // Something went wrong, clean up the call
            mCallingDoor = null;
            mCall = null;
            return;
        }


    }

    /**
     * Open a door
     *
     */
    public void openDoor() {
        Log.i(TAG, "openDoor called");
        // Opening works only while media streams are running. The call id is handed to the visitor
        // service before the open DTMF goes out.
        if( mCallingDoor != null && getCallState() == Call.State.StreamsRunning ){

            String callId = mCall.getCallLog().getCallId();
            mVisitorService.doorOpenedOnCall(callId);
            sendSipDtmf(mCallingDoor.getOpenDoorDtmf(), mCallingDoor.getDelayDtmf());
        }
    }

    /**
     * Send dtmf over sip
     */
    private void sendSipDtmf(String dtmfSignal, int dtmfDelay){
        // Each character is sent as one DTMF event and followed by a pause of dtmfDelay
        // milliseconds on the calling thread; P or p is skipped with no pause. Example: "1P2" with
        // delay 100 sends 1, waits 100 ms, sends 2 and waits 100 ms, 200 ms in all.
        if( mCore==null || mCall==null ){
            Log.e(TAG, "No call to send DTMF to");
            return;
        }
        if(dtmfSignal == null || dtmfSignal.length() == 0)
        {
            return;
        }

        char[] dtmfSignalArray = dtmfSignal.toCharArray();
        for (char dtmf : dtmfSignalArray)
        {
            if (dtmf == 'P' || dtmf == 'p')
            {
                continue;
            }
            mCall.sendDtmf(dtmf);
            try
            {
                Thread.sleep(dtmfDelay);
            }
            catch (InterruptedException e)
            {
                // An interrupt only cuts short the current pause; the remaining digits are still
                // sent.
                e.printStackTrace();
            }
        }

    }

    /**
     * When a Call is going on, switch between speaker and regular mode to hear voice
     *
     */
    public void setSpeakerMode(boolean speakerOn) {
        if(mAudioManager != null) {
            // Only the audio route changes here. onCallEnded turns the speaker off again.
            mAudioManager.setSpeakerphoneOn(speakerOn);
        }
    }

    /**
     * Terminate an ongoing call
     *
     */
    public void endCall() {
        if( mCall != null ){
            // Terminating leads to End and then onCallEnded, which clears mCall.
            mCall.terminate();
        }
    }

    /**
     * Execute one of the configured switches
     *
     */
    public void executeSwitch(SipConfigurationSwitch scs) {
        if( getCallState() == Call.State.StreamsRunning ){
            // Sends the switch's own digits with the calling door's delay, and only during a
            // streaming call.
            sendSipDtmf(scs.getDtmf(), mCallingDoor.getDelayDtmf());
        }
    }

    /**
     * Get all user cameras
     * @return ArrayList<SipConfigurationCamera>
     */
    public ArrayList<SipConfigurationCamera> getAllCameras(){
        if(mSIPConfig != null){
            return mSIPConfig.getCameraList();
        }
        // Returns an empty list rather than null when no configuration is loaded, unlike
        // getDoorList and getSwitchList.
        return new ArrayList<>();
    }

    /**
     * Get all relevant cameras for the door which is currently being called
     * @return ArrayList<SipConfigurationCamera>
     */
    public ArrayList<SipConfigurationCamera> getDoorCameras(){
        if(mCallingDoor != null){
            // Keeps only the configured cameras that are listed for the calling door.
            return mSIPConfig.getCameraList(mCallingDoor.getCameras());
        }

        return new ArrayList<>();
    }

    /**
     * Refresh the snapshot counter
     */
    public void refreshSnapshotCounter(){
        mVisitorService.refreshSnapshotCounter();
    }


    /**
     * Create a new visitor client
     */
    public static void createVisitorClient(){
        // Static, so other components can ask for a client without a reference to this service. It
        // does nothing before the first connection.
        if(mVisitorService != null){
            mVisitorService.createVisitorClient();
        }
    }

    /**
     * Used for the VisitorService binding made in onCreate and released in onDestroy.
     */
    private final ServiceConnection visitorServiceConnection = new ServiceConnection() {
        /**
         * If the service is connected.
         * Register with it and create a visitor client
         *
         */
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service is stored in the static field and given a reference back to this service
            // before a visitor client is created.
            mVisitorService = ((VisitorService.VisitorBinder) binder).getService();
            isVisitorServiceBound = true;
            mVisitorService.setSipService(SipServiceV2.this);

            mVisitorService.createVisitorClient();

        }

        /**
         * If we loose connection.
         * Mark the service as unbound
         *
         */
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the static reference stays set.
            isVisitorServiceBound = false;
        }
    };
}
