/*
 * Holds one door entry: display names, the MSNs that identify it on incoming calls, '+'-separated
 * camera names, DTMF codes and a DTMF delay. Parsing needs the global SipConfiguration already
 * filled in, because empty or missing DTMF codes are copied from it. An empty station name falls
 * back to the door name.
 */
package com.landero.videodoorbellandroid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SipConfigurationDoor {
    static final String TAG = "SipConfiguration";

    private String name;
    private String stationName;
    private String cameras;
    /**
     * The MSNs start as empty strings so that SipConfiguration.getCallingDoor can call
     * equalsIgnoreCase on them even when their keys were never read.
     */
    private String doorMsn = "";
    private String groupMsn = "";
    private String openDoorDtmf;
    private String answerDoorDtmf;
    private String hangUpDtmf;
    /**
     * Stays 0 when "DelayDTMF" is absent or reading stopped earlier.
     */
    private int delayDtmf = 0;

    private SipConfigurationDoor() {
    }

    public static SipConfigurationDoor parseJsonConfiguration(JSONObject jsonObject, SipConfiguration conf) {
        SipConfigurationDoor sdc = new SipConfigurationDoor();
        sdc.setValues(jsonObject);
        if(sdc.name == null || sdc.name.isEmpty()) return null; // name required

        // A door that supplies only a name inherits all three global codes.
        if(sdc.openDoorDtmf == null || sdc.openDoorDtmf.isEmpty()) sdc.openDoorDtmf = conf.getOpenDoorDtmf();
        if(sdc.answerDoorDtmf == null || sdc.answerDoorDtmf.isEmpty()) sdc.answerDoorDtmf = conf.getAnswerDoorDtmf();
        if(sdc.hangUpDtmf == null || sdc.hangUpDtmf.isEmpty()) sdc.hangUpDtmf = conf.getHangUpDtmf();
        if(sdc.stationName == null || sdc.stationName.isEmpty()) sdc.stationName = sdc.name;
        Log.d(TAG, "parseJsonConfiguration: returning new door configuration");
        return sdc;
    }

    /**
     * Keys are read in order, and the first missing one ends reading. For example, without
     * "GroupMsn" the door keeps its name and station name, empty MSNs, null cameras and the
     * inherited global DTMF codes.
     */
    private void setValues(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("Name");
            stationName = jsonObject.getString("StationName");
            groupMsn = jsonObject.getString("GroupMsn");
            doorMsn = jsonObject.getString("DoorMsn");
            cameras = jsonObject.getString("Cameras");
            openDoorDtmf = jsonObject.getString("OpenDoorDTMF");
            answerDoorDtmf = jsonObject.getString("AnswerDoorDTMF");
            hangUpDtmf = jsonObject.getString("HangUpDTMF");

            // The only optional key, checked with has() so that its absence does not throw.
            if(jsonObject.has("DelayDTMF")) {
                delayDtmf = jsonObject.getInt("DelayDTMF");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error in json door configuration", ex);
        }
    }

    public String getName() {
        return name;
    }

    public String getStationName() {
        return stationName;
    }

    public String getCameras() { return cameras; }

    public int getDelayDtmf() { return delayDtmf; }

    public String getDoorMsn() { return doorMsn; }

    public String getOpenDoorDtmf() {
        return openDoorDtmf;
    }

    public String getAnswerDoorDtmf() {
        return answerDoorDtmf;
    }

    public String getGroupMsn() {
        return groupMsn;
    }

    public String getHangUpDtmf() {
        return hangUpDtmf;
    }
}
