package com.renbezo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.renbezo.RenbezoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Util class to use to identify a user - such as generating an ID or HMAC for
 * Scoutmob.
 */
public class Identifier {

    /**
     * Statics
     */

    // Constants
    final static String DUBIOUS_ANDROID_ID = "9774d56d682e549c";
    private static final String INSTALLATION = "FS-INSTALLATION";
    final static String LOG_TAG = "Identifier"; 

    // Cached ID
    static String scoutmobId;
    static String deviceId;
    
    // Hash Key
    private static final String SCOUTMOB_HMAC_KEY = "YOUR_HMAC_KEY";
    
    /**
     * Same value as getDeviceId(), cached in its own field.
     */
    public synchronized static String getScoutmobId() {
        if (scoutmobId != null) {
            return scoutmobId;
        } else {
            scoutmobId = getDeviceId();
            return scoutmobId;
        }
    }

    /**
     * Prefers ANDROID_ID, then a hashed Wi-Fi MAC, then a per-install UUID file; the result is
     * cached for the process.
     */
    public synchronized static String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        } else {
            RenbezoApplication app = Macros.FS_APPLICATION();
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {

            }
            // A null or blacklisted ANDROID_ID is not used as the ID.
            if (androidId == null || isDubiousAndroidId(androidId)) {
                String mac = getMacAddressHash();
                if (mac != null) {
                    deviceId = mac;
                } else {
                    deviceId = getUUID();
                }
            } else {
                deviceId = androidId;
            }

            return deviceId;
        }
    }

    static boolean isDubiousAndroidId(String androidId) {
        // Compared lower-case, so an upper-case form of the blacklisted value also matches.
        return androidId == null ? false : androidId.toLowerCase(Locale.US).equals(DUBIOUS_ANDROID_ID);
    }

    /*
     * Generates a random id on first use and saves it in a file. If a user
     * reinstalls or clears data, a new id is generated.
     */
    public synchronized static String getUUID() {
        RenbezoApplication app = Macros.FS_APPLICATION();
        final File installation = new File(app.getFilesDir(), INSTALLATION);
        try {
            // Created on first use; clearing app data or reinstalling yields a new ID.
            if (!installation.exists())
                writeInstallationFile(installation);
            return readInstallationFile(installation);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Couldn't retrieve installation ID for " + app.getPackageName(), e);
            // On failure a random ID, not saved, is returned, and getDeviceId caches it as the device ID.
            return UUID.randomUUID().toString();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Couldn't retrieve installation ID for " + app.getPackageName(), e);
            return UUID.randomUUID().toString();
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file; the length cast to int assumes a small file.
        byte[] bytes = new byte[(int) f.length()];
        try {
            f.readFully(bytes);
        } finally {
            f.close();
        }
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = UUID.randomUUID().toString();
            // Written and read with the platform default charset; a UUID is ASCII so both sides
            // agree.
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * Gets the MAC address of the current device as a Base64 encoded
     * HMAC-SHA1 hash.
     * 
     * @return Hash of the mac address or null if not present or there was an
     *         error hashing the result.
     */
    public static String getMacAddressHash() {
        // Init dependencies
        RenbezoApplication app = Macros.FS_APPLICATION();
        String macAddress = null;
        String base64Hash = null;
        String algorithm = "HmacSHA1";

        // Get mac address
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Missing Wi-Fi service or connection info leaves the MAC null and the method returns
        // null.
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
            }
        }

        // Generate hash of the mac address
        if (macAddress != null) {
            try {
                Mac hMac = Mac.getInstance(algorithm);
                SecretKeySpec key;
                key = new SecretKeySpec(SCOUTMOB_HMAC_KEY.getBytes("UTF-8"), hMac.getAlgorithm());
                hMac.init(key);
                byte[] bytes = hMac.doFinal(macAddress.getBytes());
                // URL-safe alphabet, no line wrapping
                base64Hash = Base64.encodeToString(bytes, 10);
            } catch (Exception e) {
                // Any hashing failure yields null so the caller falls back to the UUID.
                Log.e(LOG_TAG, e.getMessage());
                base64Hash = null;
            }
        }

        return base64Hash;
    }

}
