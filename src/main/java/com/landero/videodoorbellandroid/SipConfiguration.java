/*
 * Builds the doorbell's SIP settings from one JSON object: the global account, DTMF codes and port
 * come from the "SIP" section, then camera, door and switch entries come from their arrays. Door
 * parsing receives the partly built configuration so that doors can inherit the global DTMF codes.
 * Afterwards the lookups resolve '+'-separated camera names, find the door matching an incoming
 * MSN, and find the switches tied to a door. A missing top-level key discards everything, but a
 * missing key inside "SIP" only logs and leaves the later fields at their defaults.
 */
package com.landero.videodoorbellandroid;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipConfiguration {
    static final String TAG = "SipConfiguration";
    /**
     * Port used when the SIP section has no "SipPort" key.
     */
    static final int INTERNAL_SIP_PORT = 50600;

    /**
     * Stays 0 if an earlier SIP key is missing, because the JSONException skips the port
     * assignment.
     */
    private int sipPort = 0;
    private String user;
    private String password;
    private String openDoorDtmf;
    private String answerDoorDtmf;
    private String hangUpDtmf;
    private boolean allowMakeCall = false;
    private boolean showStationName = false;

    private ArrayList<SipConfigurationCamera> cameraList = new ArrayList<>();
    private ArrayList<SipConfigurationDoor> doorList = new ArrayList<>();
    private ArrayList<SipConfigurationSwitch> switchList = new ArrayList<>();

    private SipConfiguration() {
    }

    public static SipConfiguration parseJsonConfiguration(JSONObject jsonObject) {
        try {
            SipConfiguration conf = new SipConfiguration();
            // Must run before the door loop, because doors copy the global DTMF codes read here.
            conf.setValues(jsonObject.getJSONObject("SIP"));

            JSONArray jArray = jsonObject.getJSONArray("Cameras");
            for(int i = 0; i < jArray.length(); i++) {
                SipConfigurationCamera scc = SipConfigurationCamera.parseJsonConfiguration(jArray.getJSONObject(i));
                // Entries that parse to null (no name) are skipped without failing the whole
                // configuration.
                if(scc != null) conf.addCamera(scc);
            }

            jArray = jsonObject.getJSONArray("Doors");
            for(int i = 0; i < jArray.length(); i++) {
                SipConfigurationDoor scd = SipConfigurationDoor.parseJsonConfiguration(jArray.getJSONObject(i), conf);
                if(scd != null) { conf.addDoor(scd); Log.d(TAG, "parseJsonConfiguration: New door added"); }
            }

            jArray = jsonObject.getJSONArray("Switches");
            for(int i = 0; i < jArray.length(); i++) {
                SipConfigurationSwitch scs = SipConfigurationSwitch.parseJsonConfiguration(jArray.getJSONObject(i));
                if(scs != null) conf.addSwitch(scs);
            }

            return conf;
        }
        catch(JSONException ex) {
            Log.e(TAG, "Error in json configuration", ex);
            return null;
        }
    }

    private void setValues(JSONObject jsonObject) {
        try {
            user = jsonObject.getString("SIPUsername");
            password = jsonObject.getString("SIPPassword");
            openDoorDtmf = jsonObject.getString("OpenDoorDTMF");
            answerDoorDtmf = jsonObject.getString("AnswerDoorDTMF");
            hangUpDtmf = jsonObject.getString("HangUpDTMF");
            allowMakeCall = jsonObject.getBoolean("SIPAllowMakeCall");
            showStationName = jsonObject.getBoolean("ShowStationName");
            // For example, a section without "SipPort" gets 50600.
            if(jsonObject.has("SipPort")) {
                sipPort = jsonObject.getInt("SipPort");
            }
            else sipPort = INTERNAL_SIP_PORT;
        } catch (JSONException ex) {
            Log.e(TAG, "Error in json SIP configuration", ex);
        }
    }

    private void addCamera(SipConfigurationCamera scc) {
        cameraList.add(scc);
    }

    /**
     * For "Front+Garden", this returns the camera named Front, then Garden, in the order the names
     * are given. Matching is case-sensitive, unknown names are dropped, and null gives an empty
     * list.
     */
    public ArrayList<SipConfigurationCamera> getCameraList(String coma) {
        ArrayList<SipConfigurationCamera> cameras = new ArrayList<>();
        if(coma != null) {
            String[] camNames = coma.split("\\+");
            for(int i = 0; i < camNames.length; i++) {
                for(SipConfigurationCamera sipCam : cameraList) {
                    if(camNames[i].equals(sipCam.getName())) {
                        cameras.add(sipCam);
                    }
                }
            }
        }
        return cameras;
    }

    private void addDoor(SipConfigurationDoor scd) {
        doorList.add(scd);
    }

    private void addSwitch(SipConfigurationSwitch scs) {
        switchList.add(scs);
    }

    /**
     * The first door in configuration order wins, so if two doors share an MSN, calls always
     * resolve to the earlier one.
     */
    public SipConfigurationDoor getCallingDoor(String s) {
        //check if it is the group MSN or the door MSN
        for(SipConfigurationDoor scd : doorList) {
            if(scd.getGroupMsn().equalsIgnoreCase(s) || (scd.getDoorMsn().equalsIgnoreCase(s))) {
                return scd;
            }
        }
        return null;
    }

    public int getPort() {
        return sipPort;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getOpenDoorDtmf() {
        return openDoorDtmf;
    }

    public String getAnswerDoorDtmf() {
        return answerDoorDtmf;
    }

    public String getHangUpDtmf() {
        return hangUpDtmf;
    }

    public boolean isShowStationName() {
        return showStationName;
    }

    /**
     * Outgoing calls are offered only when the flag is set and at least one door was configured.
     */
    public boolean isAllowMakeCall() {
        return allowMakeCall && (doorList.size() > 0);
    }

    /**
     * Returns the internal list itself, so changes to it alter this configuration.
     */
    public ArrayList<SipConfigurationCamera> getCameraList() {
        return cameraList;
    }

    public ArrayList<SipConfigurationDoor> getDoorList() {
        return doorList;
    }

    public ArrayList<SipConfigurationSwitch> getSwitchList() {
        return switchList;
    }
    /**
     * A switch with a null or empty Doors value applies to every door. Otherwise it is included
     * once for each '+'-separated entry equal to name ignoring case, so Doors "Front+Back" matches
     * "back".
     */
    public ArrayList<SipConfigurationSwitch> getSwitchList(String name) {
        Log.i(TAG, "getSwitchList " + name);

        ArrayList<SipConfigurationSwitch> list = new ArrayList<>();
        for(SipConfigurationSwitch sw : switchList) {
            String doors = sw.getDoors();
            if(doors != null && !doors.isEmpty()) {
                try {
                    String[] doorsList = doors.split("\\+");
                    for (int i = 0; i < doorsList.length; i++) {
                        if (doorsList[i].equalsIgnoreCase(name)) {
                            list.add(sw);
                        }
                    }
                }
                catch(Exception ex) {
                    Log.w(TAG, "Error parsing Doors " + doors);
                }
            }
            else list.add(sw);
        }
        return list;
    }
}
