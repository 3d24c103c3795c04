/*
 * Sends one JSON POST to a named method of the mobile service on a background thread and passes
 * the parsed reply to an OnFinishListener. The constructor adds a "request" entry with the device
 * id, the stored auth key and fixed app values, and picks the host from the static demonstration
 * flag. doRequest then stores the listener and starts the thread. The auth key and the flag are
 * static and shared by all instances, and the key is mirrored in the default SharedPreferences.
 * kill only stops the callbacks, not the connection.
 */
package com.bridenia.mediax.ezschoolpay.Communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSRQ extends Thread {

    private URL connUrl = null;
    private JSONObject fullObject = null;
    private OnFinishListener finisher = null;
    private boolean killConnection = false;
    private static boolean demoMode = false;

    /**
     * Set this to the current application version
     */
    public static String versionToSend = "2.0";

    public JSRQ(Context context, String methodName, JSONObject content) {
     // first get the device id


     String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);



        if(content == null)
        {
            fullObject = new JSONObject();
        }
        else
        {
            // The caller's object is used directly, so the request entry added below also appears
            // in the caller's object.
            fullObject = content;
        }

        // get the auth code that we have
        if (authKey == null) {
            // Preferences are read only while the static key is null. Because the default here is
            // an empty string, later instances never read them again, so only setAuthKey changes
            // the key after that.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            authKey = sp.getString("AuthKey", "");
        }

        // prepare the connection data
        try {
            Map<String , Object> innerObject = new HashMap<>();
            innerObject.put("DeviceCode", Android_id);
            innerObject.put("AuthKey", authKey);
            innerObject.put("LanguageID", 1);
            innerObject.put("AppTypeID", 2);
            innerObject.put("AppVersion", versionToSend);
            // accumulate adds the key when it is absent; if the object already has a request
            // entry, both values end up in a JSON array under that key.
            fullObject.accumulate("request", new JSONObject(innerObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // create the url
        try {
            String urlLoc = "www.lunchfunds.example";
            if (demoMode)
                urlLoc = "demonstration.lunchfunds.example";
            // If the URL cannot be built, connUrl stays null, and run ends in its generic catch
            // with "Could not communicate with the server."
            connUrl = new URL("https://" + urlLoc + "/Interfaces/Mobile.svc/" + methodName);
        } catch (Exception e) {
            Log.e("JSRQ", "Failed to create URL connection to " + methodName);
        }

    }

    private static String authKey;

    /**
     * The in-memory key changes at once, so later constructors send it; apply writes it to
     * preferences asynchronously.
     */
    public static void setAuthKey(Context ctx, String value) {
        authKey = value;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("AuthKey", value);
        editor.apply();
    }

    /**
     * Unlike the constructor, this returns null rather than an empty string when no key was ever
     * stored.
     */
    public static String getAuthKey(Context ctx) {
        if(authKey != null)
        {
            return  authKey;
        }
        else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sp.getString("AuthKey", null);
        }

    }

    /**
     * A Thread can be started only once, so each instance carries a single request; a second call
     * throws IllegalThreadStateException.
     */
    public void doRequest(OnFinishListener listener) {
        finisher = listener;
        start();
    }

    /**
     * If there is a request in-progress get rid of it asap
     */
    public void kill() {
        // The thread is not interrupted and the request still completes, but no listener method
        // runs once run sees this flag.
        killConnection = true;
        finisher = null;
    }

    @Override
    public void run() {
        // Read once: kill() may clear the field between a check and a call below; killConnection
        // still stops every call after it.
        OnFinishListener finisher = this.finisher;
        HttpsURLConnection con = null;
        String recvData = null;
        try {
            con = (HttpsURLConnection) connUrl.openConnection();
            con.setSSLSocketFactory(new TLSSocketFactory());
            con.setDoInput(true);
            con.setDoOutput(true);
            // A length of zero asks for the default chunk size, so the body is streamed without
            // first computing a Content-Length.
            con.setChunkedStreamingMode(0);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Connect and read each have a 60-second limit; going over either one ends in the
            // SocketTimeoutException branch.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(fullObject.toString());
            writer.flush();
            writer.close();

            con.connect();
            int responseCode = con.getResponseCode();
            BufferedInputStream in;
            // Bodies with a status other than 200 are still read and parsed, so a JSON error body
            // reaches onSuccess and the listener must check its contents.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                Log.w("HTTP", "HTTP bad status" + responseCode);
                in = new BufferedInputStream(con.getErrorStream());
            } else
                in = new BufferedInputStream(con.getInputStream());

            recvData = getStringFromInputStream(in);

            JSONObject obj = new JSONObject(recvData);
            if (finisher != null && !killConnection) // no need if the request has done gone
                finisher.onSuccess(obj);

        } catch (JSONException e) {
            // we have failed to get a response or get a good one from the server
            Log.e("JSRQ", "Error parsing JSON from server!");

            boolean down = false;
            // A body that is not JSON is checked for the maintenance page's HTML title.
            final String downTestString =  "<title>Scheduled Maintenance</title>";
            if(recvData != null && recvData.length() > 0) {
                if (recvData.contains(downTestString))
                    down = true;
            }
            if(down) {
                if(finisher!= null && !killConnection)
                {
                    try
                    {
                        // The built reply carries StatusID 999 both at the top level and inside a
                        // Status object, so listeners that read either shape get the maintenance
                        // message through onSuccess.
                        JSONObject status = new JSONObject();
                        JSONObject status1 = new JSONObject();
                        status1.put("RecordID", 0);
                        status1.put("StatusID", 999);
                        status1.put("StatusText", "LunchFunds is currently down for scheduled maintenance and will be available again soon. Please try again later.");
                        status.put("Status", status1);
                        status.put("RecordID", 0);
                        status.put("StatusID", 999);
                        status.put("StatusText", "LunchFunds is currently down for scheduled maintenance and will be available again soon. Please try again later.");
                        finisher.onSuccess(status);
                    }
                    catch (JSONException e1)
                    {
                        Log.w("JSON", "Failed to build a failure object! What in the world is going on? " + e1.getLocalizedMessage());
                        finisher.onFailure("Could not understand the response from the server.", recvData);
                    }
                }
            }
            else {
                if (finisher != null && !killConnection) // no need if the request has done gone
                    finisher.onFailure("Could not understand the response from the server.", recvData);
            }
        } catch (SocketTimeoutException ste) {
            // Timeouts pass the literal "timeout" as servResult, which lets listeners tell them
            // apart from other failures.
            Log.e("JSRQ", "Timeout!");
            if (finisher != null && !killConnection) // no need if the request has done gone
                finisher.onFailure("Timeout while communicating with the server.", "timeout");
        } catch (Exception e) {
            Log.e("JSRQ", "Error connecting to server: " + e.getLocalizedMessage());
            e.printStackTrace();
            // servResult is the raw body if it was read before the error, otherwise null.
            if (finisher != null && !killConnection)
                finisher.onFailure("Could not communicate with the server.", recvData);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    // cleanly parse the input stream from the connection
    private static String getStringFromInputStream(InputStream is) {

        // Line breaks are dropped when lines are joined, and the reader uses the platform default
        // charset. On a read error the text read so far is returned, and parsing that text may
        // then fail.
        StringBuilder everything = new StringBuilder();
        BufferedReader br = null;

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                everything.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return everything.toString();

    }

    /**
     * Only objects built after this call see the change, because each JSRQ fixes its URL in its
     * constructor and getImage checks the flag on every call.
     */
    public static void setDemonstrationMode(boolean mode) {
        demoMode = mode;
    }

    public static boolean isDemonsrationMode() {
        return demoMode;
    }


    /**
     * Both methods run on the request thread. onSuccess may also receive a server error body or
     * the built maintenance reply.
     */
    public interface OnFinishListener {
        void onSuccess(JSONObject results);

        void onFailure(String failureToUser, String servResult);
    }



}
