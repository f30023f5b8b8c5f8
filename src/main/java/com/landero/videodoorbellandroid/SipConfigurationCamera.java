/*
 * Holds one camera entry read from JSON: a name, internal and external stream URLs, and optional
 * credentials. It also keeps a slot for the last frame. Parsing rejects entries without a name and
 * falls back to the internal URL when no external one is given.
 */
package com.landero.videodoorbellandroid;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SipConfigurationCamera {
    static final String TAG = "SipConfiguration";

    private String name;
    private String url;
    private String extUrl;
    private String user;
    private String password;

    /**
     * Only initialised to null here; other code stores the latest frame in it.
     */
    public Bitmap lastBitmap = null;

    private SipConfigurationCamera() {
    }

    public static SipConfigurationCamera parseJsonConfiguration(JSONObject jsonObject) {
        SipConfigurationCamera scc = new SipConfigurationCamera();
        scc.setValues(jsonObject);
        // If "Name" is missing, setValues stops at the first getString, so name stays null and the
        // entry is dropped.
        if(scc.name == null || scc.name.isEmpty()) return null;  // name required

        // A missing "ExtURL" also means Username and Password were never read, since setValues
        // stops at the first missing key.
        if(scc.extUrl == null || scc.extUrl.isEmpty()) scc.extUrl = scc.url;
        return scc;
    }

    private void setValues(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("Name");
            url = jsonObject.getString("URL");
            extUrl = jsonObject.getString("ExtURL");
            user = jsonObject.getString("Username");
            password = jsonObject.getString("Password");
        } catch (JSONException ex) {
            Log.e(TAG, "Error in json camera configuration", ex);
        }
    }

    /**
     * Both values must be non-empty, so a camera with only a user name counts as unauthenticated.
     */
    public boolean hasAuthentication() {
        return (user != null) && (password != null) && (!user.isEmpty()) && (!password.isEmpty());
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getExtUrl() {
        return extUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Compares URL, user and password with null-aware equality and ignores the name and external
     * URL. Two cameras with different names but the same stream and credentials are therefore
     * equal.
     */
    @Override
    public boolean equals (Object o) {
        if(o instanceof SipConfigurationCamera) {
            SipConfigurationCamera scc = (SipConfigurationCamera) o;
            if(url == null) {
                if(scc.getUrl() != null) return false;
            }
            else if(!url.equals(scc.getUrl())) return false;

            if(user == null) {
                if(scc.getUser() != null) return false;
            }
            else if(!user.equals(scc.getUser())) return false;

            if (password == null) {
                if(scc.getPassword() != null) return false;
            }
            else if(!password.equals(scc.getPassword())) return false;

            return true;
        }
        return false;
    }
}
