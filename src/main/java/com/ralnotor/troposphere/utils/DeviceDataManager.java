/*
 * Keeps two JSON maps of device key/value data, both stored as strings in shared preferences:
 * values waiting to upload and values the server last accepted. New values arrive through send or
 * the "send" action. Values equal to ones already accepted are dropped, then the maps are saved
 * and a background thread is scheduled after a short delay. That thread signs the pending payload
 * with SHA-256 and PUTs it to a templated URL with Basic authorization. Success moves values into
 * the accepted map, and failure reschedules with a longer delay.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class DeviceDataManager implements ActionHandler {

    /**
     * Waits, then uploads; token ties the thread to the defer_send call that created it, so a
     * thread replaced by a later call does nothing.
     */
    private class SendThread extends Thread {
        private final int delay;
        private final long token;

        SendThread(int delay, long token) {
            this.delay = delay;
            this.token = token;
        }

        @Override
        public void run() {
            try {
                sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted wait abandons this attempt without rescheduling.
                return;
            }

            try {
                DeviceDataManager.this._send_data(token);
            } catch (Exception e) {
                // Any exception from the upload, including network or JSON errors, is handled like
                // a bad response and retried after ERROR_SEND_DELAY.
                TropoLogger.e(TAG, e, "Unable to send data");
                DeviceDataManager.this._on_send_failure();
            }
        }
    }

    public static final String TAG = "devdm";

    private static final String PREF_NAME = "device_data_manager";
    private static final String TO_SEND_PREF = PREF_NAME + ".to_send";
    private static final String SENT_PREF = PREF_NAME + ".sent";
    private static final String DEVICE_DATA_ID_PREF = PREF_NAME + ".device_data_id";

    private static final byte[] SECRET = "YOUR_DEVICE_DATA_SECRET".getBytes();
    private static final int SEND_DELAY = 3000;
    /**
     * 3 * 60 * 1000 = 180000 ms, so retries after a failure come three minutes apart.
     */
    private static final int ERROR_SEND_DELAY = 3 * 60 * 1000;

    private static DeviceDataManager instance = null;

    private final JSONObject to_send;
    private final JSONObject sent;
    private final String serverUrl;
    private String deviceDataId;
    private long token;

    /**
     * Built lazily by getInstance; prefs() needs the BaseApp instance, so this must not run before
     * it exists.
     */
    private DeviceDataManager() {
        to_send = load_preferences(TO_SEND_PREF);
        sent = load_preferences(SENT_PREF);

        // A null URL disables scheduling in defer_send, so nothing is ever uploaded.
        serverUrl = (String) Config.opt("device_data_manager.server_url");

        deviceDataId = prefs().getString(DEVICE_DATA_ID_PREF, null);
        // With no stored id, the vendor id is adopted and everything previously accepted is queued
        // again.
        if (deviceDataId == null) {
            deviceDataId = Utils.getVendorId();
            prefs().edit().putString(DEVICE_DATA_ID_PREF, deviceDataId).apply();

            // move data to send to resend after id change
            to_send.putAll(sent);
            sent.clear();
            save();
        }

        // Database names are queued unless they equal the list last accepted under "db_names".
        ArrayList<String> dbs = WebCache.getInstance().getHelper().getDatabaseNames();
        if (!dbs.equals(sent.get("db_names"))) {
            to_send.put("db_names", dbs);
        }
    }

    private void _send_data(long token) throws JSONException, NoSuchAlgorithmException, IOException, InterruptedException, ExecutionException {
        synchronized (this) {
            // Returns if nothing is pending or a newer defer_send has replaced this thread's
            // token. The lock is held for the whole network call, so send() waits until the upload
            // finishes.
            if (to_send.isEmpty() || (token != this.token)) {
                return;
            }

            // The copy lets platform_id go into the payload without being added to to_send.
            JSONObject send_data = Utils.deepCopy(to_send);
            // platform_id is included until the server has accepted the current
            // Config.PLATFORM_ID.
            if (sent.optInt("platform_id", 0) != Config.PLATFORM_ID) {
                send_data.put("platform_id", Config.PLATFORM_ID);
            }

            String data = send_data.toString();
            byte[] enc_data = data.getBytes("utf-8");

            // Signature is SHA-256 over SECRET, the body bytes, the device id and the shortname,
            // in that order, then hex encoded.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SECRET);
            md.update(enc_data);
            md.update(deviceDataId.getBytes());
            md.update(Config.getString("shortname").getBytes("utf-8"));
            byte[] sig = md.digest();

            String shortname = Config.getString("shortname");
            String signature = bin2hex(sig);

            // The configured URL's {{device_id}} and {{shortname}} placeholders are filled in.
            String url = this.serverUrl.replace("{{device_id}}", deviceDataId).replace("{{shortname}}", shortname);

            if (Utils.isLoggingEnabled()) {
                TropoLogger.d(TAG, "device url: %s\n%s", url, data);
            }

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            con.setRequestMethod("PUT");
            // Credentials are "shortname:signature" in base64 with no line breaks.
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(Utils.format("%s:%s", shortname, signature).getBytes(), Base64.NO_WRAP));
            con.setRequestProperty("Content-Type","application/json;charset=UTF-8");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            con.getOutputStream().write(enc_data);

            int response_code = con.getResponseCode();
            if (Utils.isLoggingEnabled()) {
                TropoLogger.d(TAG, "response code: %d", response_code);
            }

            // Only 200 and 201 count as success; any other code schedules a retry.
            if (response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_CREATED) {
                _on_send_success(send_data);
            } else {
                _on_send_failure();
            }
        }
    }

    /**
     * Every uploaded key is recorded as accepted. It leaves to_send only when the pending value
     * equals the uploaded one, with null matching null.
     */
    private void _on_send_success(JSONObject send_data) {
        for (String key: send_data.keySet()) {
            Object last_value = send_data.get(key);
            sent.put(key, last_value);

            if ((last_value == null && to_send.get(key) == null) || (last_value != null && last_value.equals(to_send.get(key)))) {
                to_send.remove(key);
            }
        }
        save();
    }

    private void _on_send_failure() {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "send failure");
        }
        defer_send(ERROR_SEND_DELAY);
    }

    /**
     * BigInteger with signum 1 reads the bytes as unsigned, and the width pads leading zeros. For
     * example, a 32-byte digest gives "%064x", which is 64 hex characters.
     */
    private static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    private void defer_send() {
        defer_send(SEND_DELAY);
    }

    private void defer_send(int delay) {
        synchronized (this) {
            if (serverUrl == null) {
                return;
            }
            // A fresh token makes any waiting thread give up. So a burst of send calls ends in a
            // single upload, made one delay after the last call.
            this.token = System.nanoTime();

            if (!to_send.isEmpty()) {
                new SendThread(delay, token).start();
            }
        }
    }

    public static DeviceDataManager getInstance() {
        // Returns null while no application instance exists.
        if (instance == null && BaseApp.getInstance() != null) {
            instance = new DeviceDataManager();
        }
        return instance;
    }

    private static JSONObject load_preferences(String key) {
        // A missing key loads as an empty object.
        String value = prefs().getString(key, "{}");
        return new JSONObject(value);
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void requireDeviceData() {
        Config.getString("device_data_manager.server_url");
    }

    private void save() {
        save_preferences(TO_SEND_PREF, this.to_send);
        save_preferences(SENT_PREF, this.sent);
    }

    private static void save_preferences(String key, JSONObject data) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, data.toString());
        editor.apply();
    }

    /**
     * Requests the stored device data through WebCache. Its signature covers SECRET, device id and
     * shortname, with no body. Any exception while building the request is reported to the
     * listener as a bad request.
     */
    public void get(WebCache.AsyncRequestListener listener) {
        try {
            String shortname = Config.getString("shortname");

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SECRET);
            md.update(deviceDataId.getBytes());
            md.update(shortname.getBytes("utf-8"));

            String token = bin2hex(md.digest());

            String url = this.serverUrl.replace("{{device_id}}", deviceDataId).replace("{{shortname}}", shortname);
            String authorization = "Basic " + Base64.encodeToString(Utils.format("%s:%s", shortname, token).getBytes(), Base64.NO_WRAP);

            CacheRequest request = new CacheRequest(url, listener);
            request.addRequestHeader("Authorization", authorization);

            WebCache.getInstance().get(request);
        } catch (Exception e) {
            Utils.notifyAsyncListener(listener, CacheResponse.badRequestResponse());
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public JSONObject getSent() {
        return sent;
    }

    public JSONObject getToSend() {
        return to_send;
    }

    @Override
    public void handleAction(String method, JSONObject args, Object object, NavigationManager.ActionRequestListener listener) {
        // Acknowledges "send" right after queueing, before any upload happens; any other method
        // gets a not-found response.
        if (method.equals("send")) {
            send(args);
            Utils.notifyAsyncListener(listener, CacheResponse.okResponse());
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(method));
        }
    }

    /**
     * Removing a key from sent makes the next send of the same value queue it again.
     */
    public void reset(String key) {
        this.sent.remove(key);
        save();
    }

    /**
     * Null values are always queued. A value equal to the one last accepted cancels any pending
     * change, and other values replace it. For example, with sent {a:1}, send {a:1} removes a from
     * to_send, while send {a:2} queues a=2.
     */
    public void send(JSONObject data) {
        synchronized (this) {
            for (String key: data.keySet()) {
                Object value = data.get(key);
                if (value != null && this.sent.containsKey(key)) {
                    if (value.equals(sent.get(key))) {
                        this.to_send.remove(key);
                    } else {
                        this.to_send.put(key, value);
                    }
                } else {
                    this.to_send.put(key, value);
                }
            }

            save();
            defer_send();
        }
    }
}
