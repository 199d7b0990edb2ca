/*
 * Loads and serves the application configuration as a single process-wide JSON tree. Loading
 * fetches a blob from the initial URL through WebCache, checks its header, decrypts it with AES
 * and verifies an RSA signature before parsing it and indexing controllers by class name. Readers
 * use dotted paths such as "controllers[2].title": get and its typed variants report a missing key
 * through a modal error dialog, while opt and its variants fall back to a default silently. The
 * static flags initializing, error and dialog are shared by all callers, and while initializing is
 * set, reads return null or defaults.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {

    public static final int PLATFORM_ID = 14;
    /**
     * Cached initial URL, filled by getInitialUrl on first use.
     */
    static String INITIAL_URL;
    private static Config instance = null;

    /**
     * error stays true after the first reported problem until reset or close, so later problems
     * add no second dialog; dialog is true while the dialog is on screen; initializing marks a
     * load in progress.
     */
    private static boolean error = false;
    private static boolean dialog = false;
    private static boolean initializing = false;

    private TroposphereActivity mActivity = null;
    private JSONObject config = null;
    /**
     * Maps each controller's class_name to its index in the "controllers" array; getPath uses it
     * to build addresses.
     */
    private HashMap<String, Integer> classToControllerPaths = new HashMap<>();

    protected Config() {
    }

    /**
     * Key shown in the error dialog when logging is enabled; set by getLocalObject and cleared
     * when loading itself fails.
     */
    private static String lastIncorrectKey = null;

    /**
     * Drops the singleton and clears error and initializing; the next access creates a new
     * instance with no activity.
     */
    public static void close() {
        error = false;
        instance = null;
        initializing = false;
    }

    /**
     * Rebuilt after every successful decode. Entries that are not objects are skipped, and when
     * two controllers share a class name the later index wins; for example class "Home" at index 2
     * maps to 2.
     */
    private void createControllersMap() {
        classToControllerPaths.clear();

        JSONArray controllers = config.getJSONArray("controllers");
        int size = controllers == null ? 0 : controllers.length();
        for (int i = 0; i < size; ++i) {
            JSONObject controller = controllers.optJSONObject(i);
            if (controller != null) {
                String className = controller.getString("class_name");
                classToControllerPaths.put(className, i);
            }
        }
    }

    private boolean decodeData(byte[] data) {
        try {
            // Data must start with the "%PDF" marker
            if (data[0] != 0x25 || data[1] != 0x50 || data[2] != 0x44 || data[3] != 0x46)
                return false;
            // After the four-byte header check, bytes before offset 27 are skipped. Next comes a
            // signature as long as the RSA modulus in bytes, then a 16-byte IV, then the
            // ciphertext to the end. With a 2048-bit key, keySize is 256: the signature covers
            // bytes 27 to 282, the IV 283 to 298, and the ciphertext starts at 299.
            RSAPublicKey publicKey = getPublicKey();
            int keySize = publicKey.getModulus().bitLength() / 8;

            byte[] signature = new byte[keySize];

            System.arraycopy(data, 27, signature, 0, keySize);

            byte[] iv = new byte[16];
            System.arraycopy(data, 27 + keySize, iv, 0, 16);

            byte[] encryptedData = new byte[data.length - 27 - keySize - 16];
            System.arraycopy(data, 27 + keySize + 16, encryptedData, 0, encryptedData.length);

            data = decrypt(encryptedData, iv);

            // The signature is checked over the decrypted plaintext, not the ciphertext; only a
            // valid signature replaces config and rebuilds the controller map. Any exception,
            // including one from a too-short array, is logged and yields false.
            if (isSignatureValid(publicKey, data, signature)) {
                String configContent = new String(data);
                config = new JSONObject(configContent);
                if (Utils.isLoggingEnabled()) {
                    TropoLogger.d("config", "%s", config);
                }
                createControllersMap();
                return true;
            }
        } catch (Exception e) {
            TropoLogger.e("config", e, "Unable to decode config");
        }
        return false;
    }

    /**
     * The AES key is derived by encryptKey from text built from the app short name, the project
     * version and fixed text appended to them. doFinal removes the PKCS7 padding.
     */
    private static byte[] decrypt(byte[] encryptedData, byte[] ivdata) throws Exception {
        String key = Utils.getShortName() + Utils.getProjectVersion() +
                "CONFIG_KEY_SECRET_PLACEHOLDER";

        SecretKeySpec skey = new SecretKeySpec(encryptKey(key), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        IvParameterSpec iv = new IvParameterSpec(ivdata);
        cipher.init(Cipher.DECRYPT_MODE, skey, iv);

        return cipher.doFinal(encryptedData);
    }

    /**
     * Hashes the key text with SHA-512 and keeps the first half, so the 64-byte digest gives a
     * 32-byte AES-256 key. Returns null if SHA-512 is unavailable.
     */
    private static byte[] encryptKey(String key) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (messageDigest != null) {
            messageDigest.update(key.getBytes());
            byte[] hashedBytes = messageDigest.digest();
            byte[] newHashedBytes = new byte[hashedBytes.length / 2];
            System.arraycopy(hashedBytes, 0, newHashedBytes, 0, newHashedBytes.length);
            return newHashedBytes;
        } else {
            return null;
        }
    }

    /**
     * While a load is running this returns null rather than calling getInstance, which could start
     * another init. Otherwise a missing key is reported through showConfigError.
     */
    public static <T> T get(String attribute) {
        if (initializing) {
            return null;
        }
        return (T) getInstance().getLocalObject(attribute);
    }

    /**
     * Non-array values give null, like missing ones.
     */
    public static JSONArray getArray(String path) {
        Object value = get(path);
        if (value == null || !(value instanceof JSONArray)) {
            return null;
        }
        return (JSONArray) value;
    }

    public static JSONObject getAsMap() {
        return getInstance().config;
    }

    /**
     * getBoolean, getInt and getString fall back to false, -1 and "" when the value is missing or
     * of another type; a missing key still triggers the error dialog through get.
     */
    public static boolean getBoolean(String attribute) {
        Object value = get(attribute);
        return (value != null && value instanceof Boolean) ? (Boolean) value : false;
    }

    /**
     * A missing color reaches string2color as "".
     */
    public static int getColor(String address) {
        return Utils.string2color(getString(address));
    }

    /**
     * In debug builds the URL may come from a "url" field in the defines.json asset; any read or
     * parse failure is ignored and the built-in default is used. The result is cached for the life
     * of the process.
     */
    public static String getInitialUrl() {
        if (INITIAL_URL == null && Utils.isDebugEnabled()) {
            try {
                byte[] data = Utils.readDataFromStream(BaseApp.getInstance().getAssets().open("defines.json"));
                INITIAL_URL = new JSONObject(data).getString("url");
            } catch (Exception e) {
            }
        }
        if (INITIAL_URL == null) {
            INITIAL_URL = "https://config.example/4.1/config";
        }
        return INITIAL_URL;
    }


    /**
     * Lazily creates the instance and starts a load whenever no config is held, so the first
     * reader after reset or newInstance triggers the fetch. Without an attached activity, init
     * loads nothing and config stays null.
     */
    private static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        if (instance.config == null) {
            instance.init(false);
        }
        return instance;
    }

    public static int getInt(String address) {
        Object value = get(address);
        return (value != null && value instanceof Integer) ? (Integer) value : -1;
    }

    public static JSONObject getJSONObject(String address) {
        Object value = get(address);
        return (value != null && value instanceof JSONObject) ? (JSONObject) value : null;
    }

    /**
     * Missing values are reported with the key passed through prepareKey, so the dialog can show a
     * class name instead of a controller index.
     */
    private Object getLocalObject(String attribute) {

        if (config == null)
            return null;

        Object value = Utils.getFromMap(attribute, this.config);

        if (value == null) {
            Config.lastIncorrectKey = prepareKey(attribute);
            showConfigError(new Exception("Unable to find element key in config: " + attribute));
        }

        return value;
    }

    /**
     * Builds an address under the controller's entry; e.g. class "Home" at index 2 with path
     * "title" gives "controllers[2].title".
     */
    public static String getPath(String className, String path) {
        return Utils.format("controllers[%d].%s",
                getInstance().classToControllerPaths.get(className),
                path);
    }

    /**
     * Reads the RSA public key from the bundled DER asset as an X.509 key spec.
     */
    private static RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(openAsset("tropo.android.der"));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public static String getString(String attribute) {
        Object value = get(attribute);
        return (value != null && value instanceof String) ? (String) value : "";
    }

    /**
     * A missing value gives ""; otherwise the raw value is passed to
     * Utils.getAlternativeResourceUrl.
     */
    public static String getURL(String attribute) {
        Object url = get(attribute);
        return url == null ? "" : Utils.getAlternativeResourceUrl(url);
    }

    /**
     * Does nothing while a load is running; otherwise getInstance loads config if none is held.
     */
    public static void init() {
        if (initializing)
            return;
        getInstance();
    }

    /**
     * Setting initializing makes get and opt return null or defaults during loading instead of
     * re-entering getInstance. Without an activity nothing is loaded and initializing is cleared
     * again, so the load runs once an activity is attached.
     */
    private void init(boolean delete) {
        initializing = true;
        try {
            if (mActivity != null) {
                // Removes the "internet_available" entry from Environment.env before fetching.
                Environment.env.remove("internet_available");
                // With delete, the cached config is removed first, so WebCache has to fetch it
                // again.
                if (delete) {
                    WebCache.getInstance().delete(getInitialUrl());
                }
                CacheResponse response = WebCache.getInstance().get(getInitialUrl());
                if (decodeData(response.getData())) {
                    // initializing is cleared before firstJump, so code run from it can read
                    // config.
                    initializing = false;
                    instance.mActivity.firstJump();
                } else
                    throw new IllegalStateException("Unable to decode config data");
                // On failure showConfigError resets initializing
            } else
                initializing = false;
        } catch (Exception e) {
            // Clearing lastIncorrectKey keeps a stale key out of the dialog for a load failure.
            lastIncorrectKey = null;
            showConfigError(e);
            TropoLogger.e("config", e, "");
        }

    }

    public static boolean isError() {
        return error;
    }

    /**
     * Requires an instance, a loaded config and no load in progress.
     */
    public static boolean isInitialized() {
        return instance != null && initializing == false && instance.config != null;
    }

    /**
     * Verifies a SHA512withRSA signature over the given bytes with the public key.
     */
    private static boolean isSignatureValid(RSAPublicKey publicKey, byte[] signedData, byte[] hashdata)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance("SHA512withRSA");

        sig.initVerify(publicKey);
        sig.update(signedData);
        return sig.verify(hashdata);
    }

    /**
     * Installs a fixed JSON tree directly, bypassing download, decryption and the controller map.
     * No activity is attached, so no error dialog is shown.
     */
    public static void mock(JSONObject json) {
        instance = new Config();
        instance.config = json;
    }

    /**
     * Keeps the existing instance but drops its config, so the next read loads again with this
     * activity attached.
     */
    public static Config newInstance(TroposphereActivity activity) {
        if (instance == null) {
            instance = new Config();
        }
        reset();
        instance.mActivity = activity;
        return instance;
    }

    private static byte[] openAsset(String filename) throws IOException {
        return Utils.readDataFromStream(BaseApp.getInstance().getAssets().open(filename));
    }

    public static <T> T opt(String attribute) {
        return opt(attribute, null);
    }

    /**
     * Returns defaultValue while a load is running and never triggers the error dialog.
     */
    public static <T> T opt(String address, T defaultValue) {
        if (initializing)
            return defaultValue;
        return getInstance().optLocalObject(address, defaultValue);
    }

    /**
     * Defaults to white.
     */
    public static int optColor(String attribute) {
        return optColor(attribute, "#ffffff");
    }

    public static int optColor(String attribute, String defaultColor) {
        return Utils.string2color(opt(attribute, defaultColor));
    }

    /**
     * Walks the dotted address one segment at a time; a segment like "items[3]" selects element 3
     * of the array "items". For example, "controllers[2].title" moves to the object at index 2 of
     * controllers and returns its "title". Any lookup failure, including a missing key or a bad
     * index, is caught and gives defaultValue.
     */
    private <T> T optLocalObject(String attribute, T defaultValue) {
        try {
            String[] address = attribute.split("\\.");
            JSONObject obj = config;

            if (config == null)
                return defaultValue;

            Pattern p = Pattern.compile("(.*?)\\[(\\d+)\\]");
            Object result = null;

            for (int i = 0; i < address.length; i++) {
                String key = address[i];
                Matcher m = p.matcher(key);
                if (m.matches()) {
                    String arrayKey = m.group(1);
                    int index = Integer.parseInt(m.group(2));
                    if (i == address.length - 1) {
                        result = obj.getJSONArray(arrayKey).get(index);
                        break;
                    } else {
                        JSONArray array = obj.getJSONArray(arrayKey);
                        obj = array.getJSONObject(index);
                    }
                } else {
                    if (i == address.length - 1) {
                        result = obj.get(key);
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
            }
            return (result == null) ? defaultValue : (T) result;
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static int optSize(String attribute) {
        return optSize(attribute, 0);
    }

    /**
     * Integer values are taken as dp and strings are handed to Utils.dpxString2px; missing or
     * other values give dp2px(defaultValue). For example, 16 gives dp2px(16).
     */
    public static int optSize(String attribute, int defaultValue) {
        Object value = opt(attribute);
        if (value == null)
            return Utils.dp2px(defaultValue);

        if (value instanceof Integer)
            return Utils.dp2px((Integer) value);

        if (value instanceof String)
            return Utils.dpxString2px((String) value);

        return Utils.dp2px(defaultValue);
    }

    /**
     * Rewrites controller addresses with the class name. "controllers[2].title.size" matches with
     * group 1 "controllers[2]" and group 2 ".title.size", and if that controller's class_name is
     * "Home" the result is "Home.title.size". Keys not starting with "controllers" come back
     * unchanged.
     */
    private String prepareKey(String key) {
        Pattern p = Pattern.compile("(controllers.*?)(\\..*?)");
        Matcher m = p.matcher(key);
        if (m.matches()) {
            String className = (String) opt(m.group(1) + ".class_name");
            if (className != null)
                key = className + m.group(2);
        }
        return key;
    }

    /**
     * Clears the error flag and the loaded config but keeps the instance and its activity.
     */
    public static void reset() {
        error = false;
        if (instance != null)
            instance.config = null;
    }

    /**
     * Synchronized on the class so concurrent failures produce at most one dialog. error blocks
     * repeats until reset, and dialog blocks a second dialog while one is shown. No dialog appears
     * without a live activity.
     */
    public static void showConfigError(final Exception e) {
        synchronized (Config.class) {
            try {
                if (error)
                    return;

                if (dialog || instance.mActivity == null || instance.mActivity.isFinishing()) {
                    return;
                }
                error = true;
                dialog = true;
                String defaultMessage = "Application configuration error.";
                // The failing key is appended after an HTML line break only when logging is
                // enabled.
                final String message = (Utils.isLoggingEnabled() && lastIncorrectKey != null) ? defaultMessage + "<br>" + lastIncorrectKey
                        : defaultMessage;

                // The dialog is built inside a Runnable posted to the activity's handler rather
                // than on the calling thread.
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dlg = new AlertDialog.Builder(instance.mActivity).create();
                        dlg.setMessage(Html.fromHtml(message));
                        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit finishes the activity and drops the singleton.
                                dlg.dismiss();
                                Config.dialog = false;
                                instance.mActivity.finish();
                                instance = null;
                            }
                        });
                        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Update Config and Restart", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dlg.dismiss();
                                Config.dialog = false;

                                // Restart resets and reloads with delete set, so the cached config
                                // is discarded and downloaded again; this runs on a new thread
                                // instead of inside the click handler.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Config.reset();
                                        instance.init(true);
                                    }
                                }.start();
                            }

                        });
                        // The dialog can be closed only through its buttons.
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.setCancelable(false);
                        dlg.show();
                    }

                });
            } finally {
                // Runs on every path, including the early returns, so a failed load never leaves
                // reads stuck returning defaults.
                initializing = false;
            }

        }
    }
}
