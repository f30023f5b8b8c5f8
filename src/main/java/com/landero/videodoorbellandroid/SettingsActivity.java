/*
 * Shows the app's preference screen and keeps each preference's summary in step with its stored
 * value. onCreate loads the screen, fills a default device name, sets initial summaries and wires
 * the echo-calibration and ringtone entries; onResume and onPause register and unregister the
 * shared-preferences listener, so onSharedPreferenceChanged reacts only while the screen is
 * visible. A non-empty connection code is resolved on a background task by ConnectionCodeUpdater
 * through getExternalConnection, which stores the returned serial number and hardware ID and
 * clears the code, firing the listener again.
 */
package com.landero.videodoorbellandroid;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    final static String TAG = "SettingsActivity";
	/**
	 * Keys into the default SharedPreferences; they are public so other classes read the same
	 * stored values, and changing a string leaves values already stored under the old key
	 * unreachable.
	 */
	public static final String PREFERENCE_STATIC_IP			= "pref_static_ip";
	public static final String PREFERENCE_RINGTONE			= "pref_ringtone";
	public static final String PREFERENCE_STATIC_PORT		= "pref_static_port";
	public static final String PREFERENCE_DEVICE			= "pref_device_name";
	public static final String PREFERENCE_CONNECTION_CODE	= "pref_connection_code";
	public static final String PREFERENCE_HWID				= "pref_hwid";
	public static final String PREFERENCE_SNR				= "pref_snr";
	public static final String PREFERENCE_ONLY_LAN			= "pref_only_local";
	public static final String PREFERENCE_RTSP_OVER_TCP 	= "pref_rtsp_over_tcp";
	public static final String PREFERENCE_AUTOSTART			= "pref_autostart";
    public static final String PREFERENCE_SHUTDOWN_AFTER_CALL = "pref_shutdown_after_call";

	/**
	 * Parallel lists: serverIds at index i is the hardware ID for the name at the same index in
	 * serverNames, used when a serial number is chosen.
	 */
	private ArrayList<CharSequence> serverNames;
	private ArrayList<CharSequence> serverIds;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i( TAG, "Create Settings" );
		addPreferencesFromResource(R.xml.preferences);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		ListPreference pref_snr = (ListPreference) findPreference(PREFERENCE_SNR);
		String val = pref.getString(PREFERENCE_SNR, "");
		
		serverNames = new ArrayList<CharSequence>();
		serverIds = new ArrayList<CharSequence>();
		
		// The serial-number list shows whatever serverNames holds at this point, as both entries
		// and values.
		CharSequence ss[] = new CharSequence[serverNames.size()];
		serverNames.toArray(ss);
		
		pref_snr.setEntries(ss);
		pref_snr.setEntryValues(ss);
		pref_snr.setDefaultValue( val );
		
        String name = pref.getString(PREFERENCE_DEVICE, "");
        // An empty name is replaced once with Installation.defaultDeviceName and committed, so the
        // summary set below shows it.
        if( name.isEmpty() ) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PREFERENCE_DEVICE, Installation.defaultDeviceName());
            edit.commit();
        }

		findPreference(PREFERENCE_SNR).setSummary( pref.getString(PREFERENCE_SNR, "") );
		findPreference(PREFERENCE_DEVICE).setSummary( pref.getString(PREFERENCE_DEVICE, "") );

		findPreference(PREFERENCE_STATIC_IP).setSummary( pref.getString(PREFERENCE_STATIC_IP, "") );
		findPreference(PREFERENCE_STATIC_PORT).setSummary( pref.getString(PREFERENCE_STATIC_PORT, "") );
		String version = "3.1.1";

		findPreference("version").setSummary(version);
		
		findPreference("pref_calibrate_echo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Toast.makeText(SettingsActivity.this, "Starting echo calibration",
							Toast.LENGTH_SHORT).show();
                    // Sets the static flag MainActivity.eccRequested and closes the settings
                    // screen; the calibration itself is not started here.
                    MainActivity.eccRequested = true;
					finish();
					return true;
				}
			});
		
		RingtonePreference rp = (RingtonePreference) findPreference(PREFERENCE_RINGTONE);
		rp.setShowDefault(true);
		rp.setShowSilent(false);

		// When no Ringtone is returned for the stored URI, the summary stays blank.
		Ringtone r = RingtoneManager.getRingtone( this, Uri.parse(pref.getString(PREFERENCE_RINGTONE, "")) );
		if( r != null ) {
			rp.setSummary(r.getTitle(this));
		} else {
			rp.setSummary("");
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		Log.i( TAG, "New Setting " + key );
		if( key.equals(PREFERENCE_RTSP_OVER_TCP) ) {
			// Nothing to do/display here
		} else if( key.equals(PREFERENCE_SNR) ) {
			String val = pref.getString(key, "");
			findPreference(key).setSummary( val );
			// Writing PREFERENCE_HWID fires this listener again, where that key is ignored.
			for( int i=0;i<serverNames.size();i++ ) {
				if( val.equalsIgnoreCase(serverNames.get(i).toString()) ) {
					final SharedPreferences.Editor edit = pref.edit();
					edit.putString(PREFERENCE_HWID, serverIds.get(i).toString());
					edit.commit();
				}
			}
		} else if( key.equals(PREFERENCE_HWID) ) {
			// Nothing to do/display here
		} else if( key.equals(PREFERENCE_CONNECTION_CODE) ) {
			String val = pref.getString(key, "");
			if( val.length() > 0 ) {
				// Runs the lookup off the UI thread; the summary shows the connection-code error
				// text until the updater stores a result and clears the code, which calls this
				// method again with an empty value and blanks the summary.
				AsyncTask.execute(new ConnectionCodeUpdater( pref, val ));
				findPreference(PREFERENCE_CONNECTION_CODE).setSummary(getText( R.string.notification_conectioncode_error ).toString() );
			} else {
				findPreference(key).setSummary("");
			}
		} else if( key.equals(PREFERENCE_RINGTONE) || key.equals(PREFERENCE_SHUTDOWN_AFTER_CALL) ) {
			// Nothing to do/display here
		} else {
			findPreference(key).setSummary( pref.getString(key, "") );
		}	
	}
	
	/**
	 * Registered only on the ringtone preference in onResume, so the cast holds; returning true
	 * lets the new value be saved.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		updateRingtoneSummary( (RingtonePreference)preference, Uri.parse( (String) newValue) );
		return true; 
	}
	
	/**
	 * Besides showing the new title, stops and clears any ringtone SipServiceV2 currently holds so
	 * the old sound does not keep playing.
	 */
	private void updateRingtoneSummary( RingtonePreference rp, Uri uri ) {
		Ringtone r = RingtoneManager.getRingtone( this, uri );
		if( r != null ) {
			rp.setSummary(r.getTitle(this));
            Ringtone currentRingtone = SipServiceV2.getRingtone();
            if( currentRingtone != null ) {
                if( currentRingtone.isPlaying() ) {
                    currentRingtone.stop();
                }
                SipServiceV2.setRingtone(null);
            }
		} else {
			rp.setSummary("");
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		RingtonePreference rp = (RingtonePreference) findPreference(PREFERENCE_RINGTONE);
		rp.setOnPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}


    /**
     * Runs on an AsyncTask executor thread; on success it writes serial number, hardware ID and an
     * empty code in one commit and calls SipServiceV2.createVisitorClient, on failure it only
     * logs.
     */
    private class ConnectionCodeUpdater implements
  			Runnable {
  		private SharedPreferences pref;
  		private String code;

  		public ConnectionCodeUpdater( SharedPreferences pref, String code) {
  			this.pref = pref;
  			this.code = code;
  		}

  		@Override
  	    public void run() {
  			ServerInfo newInfo = getExternalConnection( code );
  			if( newInfo != null ) {
  				final SharedPreferences.Editor edit = pref.edit();
  				edit.putString(PREFERENCE_SNR, newInfo.serialNumber);
  				edit.putString(PREFERENCE_HWID, newInfo.hardwareID);
  				edit.putString(PREFERENCE_CONNECTION_CODE, "");
  				edit.commit();
  				Log.w( TAG, "Connection changed to " + newInfo.serialNumber );
                SipServiceV2.createVisitorClient();
  			} else {
  				Log.w( TAG, "Illegal code entered...");
  			}
  	    }
    }
  	
  	
  	/**
  	 * Sends the URL-encoded code over HTTPS and returns a ServerInfo with only serial number and
  	 * hardware ID set when the JSON reply's State is "OK" (case ignored); a non-200 status,
  	 * network or JSON error, or any other State yields null, and the client is shut down in
  	 * finally on every path.
  	 */
  	private ServerInfo getExternalConnection(String code) {
  		
		String url = "https://doorbell-service.example/api/getConnection.php?code=" + Uri.encode(code);

		// The service's certificate is checked against the platform's trusted authorities
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpGet httpGet = new HttpGet(url);

		try {
			
			HttpResponse httpResponse = httpClient.execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				String result = convertInputStreamToString(inputStream);

				// Expects keys State, SNR and HW; a missing key throws JSONException, which ends
				// in null.
				JSONObject jObj = new JSONObject(result);
				if( "OK".equalsIgnoreCase( jObj.getString("State") )) {
					ServerInfo info = new ServerInfo();
					info.serialNumber = jObj.getString("SNR");
					info.hardwareID = jObj.getString("HW");
					return info;
				}
				return null;
			} else {
                Log.e( TAG, "Failed to get JSON data" );
            }

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Joins lines without their line breaks, e.g. "{" and "\"State\":\"OK\"}" become one string,
	 * which JSON parsing accepts.
	 */
	private static String convertInputStreamToString(InputStream isr) throws IOException {
		StringBuilder resu = new StringBuilder();
		BufferedReader buf = new BufferedReader(new InputStreamReader(isr));
		String line;

		while ((line = buf.readLine()) != null)
			resu.append(line);

		return resu.toString();
	}
	
}
