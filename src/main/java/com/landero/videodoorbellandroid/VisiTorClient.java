/*
 * Wraps the door server's HTTPS API for one host and port. The request methods build a URL under
 * /apidevice/, send it through getJSON for text or getBitmap for images, and report failure as
 * null or false. Most snapshot calls first try the path-style snapshot endpoint and, only when
 * that yields null, repeat the request against a per-action .php endpoint with GET. Each getJSON
 * call builds its own socket factory and connection and disconnects afterwards, so calls share no
 * network state beyond the stored server, port and context.
 */
package com.landero.videodoorbellandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/*
 * Client for the REST API of the visiTor server.
 */
public class VisiTorClient {
    private static final String TAG = "VisiTorClient";

    /**
     * Host put into every URL; getJSON's hostname verifier also compares the connection's host
     * against this exact string.
     */
    private String server = null;
    private int port=0;
	/**
	 * Used only to build the MyHttpClient in getBitmap.
	 */
	private Context context = null;

    public VisiTorClient(String server, int port, Context context)
    {
        this.server=server;
        this.port=port;

        this.context = context;
    }

    public String getServer()
    {
        return this.server;
    }

    public int getPort()
    {
        return this.port;
    }

    /**
     * Returns the raw response body, or null when getJSON fails. Only deviceName goes through
     * URLEncoder; the catch covers exceptions raised while building the URL, since getJSON itself
     * never throws.
     */
    public String getConfiguration(String SIP_UserID, String deviceName, String pushZid)
    {
        Log.i(TAG, "getConfiguration called");

        try {
            return this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/getConfiguration.php?id=" + SIP_UserID + "&name=" + URLEncoder.encode(deviceName, "UTF-8") + "&token=" + pushZid);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in getConfiguration", e);
        }

        return null;
    }

    /**
     * Returns the JSON text that VisitorService.updateCounter parses. getJSON yields null on any
     * exception, including an HTTP error status (getInputStream throws for those), and only then
     * is the older endpoint asked.
     */
    public String getSnapshotCounter(String SIP_UserID)
    {
        try
        {
            String returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?count="+SIP_UserID);
            if (returnValue == null)
            {
                // Fall back to the old API
                return this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/getSnapshotCount.php?id="+SIP_UserID);
            }

            return returnValue;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in getSnapshotCounter", e);
        }

        return null;
    }

    /**
     * Same two-step lookup as getSnapshotCounter, returning the list body unparsed.
     */
    public String getSnapshotList(String SIP_UserID)
    {
        try
        {
            String returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?list="+SIP_UserID);
            if (returnValue == null)
            {
                // Fall back to the old API
                return this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/getSnapshotList.php?id="+SIP_UserID);
            }

            return returnValue;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in getSnapshotList", e);
        }

        return null;
    }

    /**
     * The new endpoint is sent as PUT and must answer a JSON object whose boolean status is the
     * result; the old endpoint is a GET whose success is just a non-null body, whatever it
     * contains. SIP_UserID appears in neither URL. A body without a boolean status makes
     * getBoolean throw, which is caught and gives false.
     */
    public boolean setSnapshotRead(String SIP_UserID, String snapshotID)
    {
        Log.i(TAG, "setSnapshotRead called");
        try {
            String returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?viewed=" + snapshotID, "put");
            if (returnValue == null) {
                // Fall back to the old API
                Log.i(TAG, "setSnapshotRead: old API called");
                returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/updateSnapshot.php?id=" + snapshotID + "&state=read");
                return (returnValue != null);
            }
            Log.i(TAG, "setSnapshotRead: new API used: "+returnValue);
            JSONObject jsonObject = new JSONObject(returnValue);
            return jsonObject.getBoolean("status");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in setSnapshotRead", e);
        }

        return false;
    }

    /**
     * Same flow as setSnapshotRead with unviewed and state=unread; its log messages carry the
     * setSnapshotRead wording.
     */
    public boolean setSnapshotUnread(String SIP_UserID, String snapshotID)
    {
        Log.i(TAG, "setSnapshotRead called");
        try {
            String returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?unviewed=" + snapshotID, "put");
            if (returnValue == null) {
                // Fall back to the old API
                Log.i(TAG, "setSnapshotRead: old API called");
                returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/updateSnapshot.php?id=" + snapshotID + "&state=unread");
                return (returnValue != null);
            }
            Log.i(TAG, "setSnapshotRead: new API used: "+returnValue);
            JSONObject jsonObject = new JSONObject(returnValue);
            return jsonObject.getBoolean("status");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in setSnapshotRead", e);
        }

        return false;
    }

    /**
     * The new API removes the snapshot with DELETE on the same ?ID= URL that getSnapshotImage
     * reads with GET; the fallback and result rules match setSnapshotRead.
     */
    public boolean deleteSnapshot(String SIP_UserID, String snapshotID)
    {
        Log.i(TAG, "deleteSnapshot called");
        try
        {
            String returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?ID=" + snapshotID, "delete");
            if (returnValue == null) {
                // Fall back to the old API
                Log.i(TAG, "deleteSnapshot: old API called");
                returnValue = this.getJSON("https://" + this.server + ":" + this.port + "/apidevice/deleteSnapshot.php?id=" + snapshotID);
                return (returnValue != null);
            }
            Log.i(TAG, "deleteSnapshot: new API used: "+returnValue);
            JSONObject jsonObject = new JSONObject(returnValue);
            return jsonObject.getBoolean("status");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in setSnapshotRead", e);
        }

        return false;
    }

    /**
     * Has no older endpoint to fall back on: a null response gives false, otherwise the status
     * field decides.
     */
    public boolean setSnapshotDoorOpened(String callID)
    {
        Log.i(TAG, "setSnapshotDoorOpened called");
        try {
            String url = "https://" + this.server + ":" + this.port + "/apidevice/snapshot/?doorOpened=" + callID;

            Log.i(TAG, "setSnapshotDoorOpened calling: " + url);
            String returnValue = this.getJSON(url, "put");
            if(returnValue == null)
            {
                return false;
            }
            JSONObject jsonObject = new JSONObject(returnValue);
            return jsonObject.getBoolean("status");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception in setSnapshotRead", e);
        }

        return false;
    }

    /**
     * getBitmap returns null for a non-200 status, a protocol or I/O error, or data BitmapFactory
     * cannot decode, and any of these sends the request to the .php endpoint.
     */
    public Bitmap getSnapshotImage(String SIP_UserID, String snapshotID)
    {
        try
        {
            Bitmap image = this.getBitmap("https://" + this.server + ":" + this.port + "/apidevice/snapshot/?ID=" + snapshotID);
            if (image == null)
            {
                // Fall back to the old API
                return this.getBitmap("https://" + this.server + ":" + this.port + "/apidevice/getSnapshot.php?id=" + snapshotID);
            }

            return image;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getSnapshotImage", e);
        }

        return null;
    }

    /**
     * The door server's certificate is self-signed, so its connections accept any certificate.
     * Only the connections that are given this factory do; the process-wide default stays.
     */
    private static SSLSocketFactory disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
        }
        };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when the TLS context cannot be created or initialised, after the stack trace is
        // printed.
        return null;
    }

    /**
     * GET shorthand used by the read-only calls and the old-API fallbacks.
     */
    public String getJSON(String urlString)
    {
        return this.getJSON(urlString, "get");
    }

    /**
     * The method name is upper-cased, so "put" and "delete" become PUT and DELETE. The body is
     * read line by line and the lines are joined without separators, so line breaks are dropped,
     * which JSON parsing tolerates. Any exception, including an error status surfacing from
     * getInputStream, is logged and turned into null, which callers use to pick their fallback.
     */
    public String getJSON(String urlString, String method)
    {
        Log.i(TAG, "getJSON (" + method + ")");
        SSLSocketFactory sslSocketFactory = disableSSLCertificateChecking();
        Log.i(TAG, "getJSON called: "+urlString);

        HttpsURLConnection con = null;

        try
        {
            URL url = new URL(urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setSSLSocketFactory(sslSocketFactory);
            // The session is accepted only when the requested host equals the server field
            // exactly, so a URL naming any other host fails the handshake.
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if(s.equals(server))
                    {
                        return true;
                    }

                    Log.i(TAG, "Northwind:: hostname invalid");
                    return false;
                }
            });

            con.setRequestMethod(method.toUpperCase());
            con.connect();
            InputStream is = con.getInputStream();

            // No charset is given, so the platform default charset decodes the body.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while((line = rd.readLine()) != null) {
                response.append(line);
                Log.i(TAG, "getJSON: line found");
            }
            Log.i(TAG, "getJSON returning "+response.toString());
            return response.toString();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getJSON exception ("+ex.getStackTrace()+") thrown: "+ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            // Runs on success and failure alike, so each call releases its own connection.
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Uses MyHttpClient built from the stored context instead of HttpsURLConnection, so the TLS
     * handling for images is whatever that class sets up. A bitmap is decoded only for status 200;
     * other statuses and protocol or I/O errors leave it null. The connection manager is shut down
     * in the finally block, so each call owns and discards its client.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;

        HttpClient client = new MyHttpClient(this.context);
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                bitmap = BitmapFactory.decodeStream(content);
            } else {
                Log.e(TAG, "Failed to get bitmap");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return bitmap;
    }
}
