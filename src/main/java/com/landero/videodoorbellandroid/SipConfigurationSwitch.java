/*
 * Holds a switch entry: a name, the DTMF code that operates it, and the '+'-separated names of the
 * doors it belongs to. Entries without a name are rejected. SipConfiguration.getSwitchList offers
 * a switch with null or empty doors for every door.
 */
package com.landero.videodoorbellandroid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SipConfigurationSwitch {
    static final String TAG = "SipConfiguration";

    private String name;
    private String dtmf;
    private String doors;

    private SipConfigurationSwitch() {
    }

    public static SipConfigurationSwitch parseJsonConfiguration(JSONObject jsonObject) {
        SipConfigurationSwitch scs = new SipConfigurationSwitch();
        scs.setValues(jsonObject);
        if(scs.name == null || scs.name.isEmpty()) return null;  // name required

        return scs;
    }

    private void setValues(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("Name");
            dtmf = jsonObject.getString("DTMF");
            // If "DTMF" is missing, this line is never reached, so doors stays null and the switch
            // is shown for all doors.
            doors = jsonObject.getString("Doors");
        } catch (JSONException ex) {
            Log.e(TAG, "Error in json switch configuration", ex);
        }
    }


    public String getName() {
        return name;
    }

    public String getDtmf() {
        return dtmf;
    }

    public String getDoors() { return doors; }
}
