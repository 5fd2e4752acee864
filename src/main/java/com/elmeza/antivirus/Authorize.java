/*
 * Obtains and caches a server token for the scan requests. init records the device id. When no
 * token is cached or the cached one is older than 20 minutes, getToken sends the device id and a
 * seconds timestamp, scrambled by encrypt with an md5-derived key, and pulls the token from the
 * JSON reply. All state lives in static fields shared by every caller.
 */
package com.elmeza.antivirus;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Authorize {
    /**
     * Stays empty when init is not called or returns no TelephonyManager, and the device info then
     * carries an empty id.
     */
    private static String sDeviceId = "";
    private static String sToken = null;
    private static long sTimeStamp = 0L;
    /**
     * 20 minutes is 1,200,000 ms.
     */
    private static final long TOKEN_EXPIRED_TIME_MILLIS = 20 * 60 * 1000L;
    private static final String mKey = "YOUR_TOKEN_KEY";

    public static void init(Context context) {
        TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (teleManager == null) {
            MyLog.e("antivirus", "TelephonyManager Null");
        } else {
            sDeviceId = teleManager.getDeviceId();
            MyLog.d("antivirus", "sDeviceId:" + sDeviceId);
        }
    }
    
    public static String getToken() {
        // A null reply returns null without touching the cache, so the next call retries; a reply
        // without status 1 stores a null token, and the null check makes the next call retry as
        // well.
        if (sToken == null || System.currentTimeMillis() - sTimeStamp > TOKEN_EXPIRED_TIME_MILLIS) {
            final byte[] encrpytInfo = Authorize.encrypt(Authorize.getDeviceInfo(), mKey);
            
            String tokenResult = MyUtil.httpPost(Global.URL_TOKEN, null, new HashMap<String, String>(){{
                put("GetToken", new String(encrpytInfo));
            }});
            
            if (tokenResult == null) {
                return null;
            }
            
            sToken = Authorize.decodeJsonResult(tokenResult);
            
            sTimeStamp = System.currentTimeMillis();
        }
        return sToken;
    }

    // Interleaves key bytes with the xored data, then xors the whole buffer with the key again
    private static byte[] encrypt(String info, String key) {
        
        // The key is the lowercase hex md5 of mKey. Each source byte s and key byte k become the
        // pair k, k^s, so n bytes give 2n; e.g. s 0x41 with k 0x61 gives 0x61, 0x20.
        String md5Key = MyUtil.getStringMd5(key).toLowerCase();
        byte[] keyArray = md5Key.getBytes();
        
        byte[] sourceArray = info.getBytes();
        
        byte[] tempArray = new byte[sourceArray.length * 2];
        for (int i = 0, keyIndex = 0; i < sourceArray.length; ++i, ++keyIndex) {
            if (keyIndex == keyArray.length) {
                keyIndex = 0;
            }
            
            tempArray[i * 2] = keyArray[keyIndex];
            tempArray[i * 2 + 1] = (byte)(keyArray[keyIndex] ^ sourceArray[i]);
        }
        
        return Authorize.xorWithKey(tempArray, md5Key.getBytes());
    }
    
    private static String decrypt(String source, String key) {

        // Undoes the outer xor with the key bytes, then xors each pair to get back one byte per
        // two.
        byte tempArray[] = Authorize.xorWithKey(source.getBytes(), key.getBytes());
        
        byte targetArray[] = new byte[tempArray.length];
        
        for (int i = 0; i < tempArray.length; i += 2) {
            targetArray[i >> 1] = (byte) (tempArray[i] ^ tempArray[i + 1]);
        }
        
        return new String(targetArray);
    }

    private static byte[] xorWithKey(byte[] source, byte[] key) {
        
        byte[] target = new byte[source.length];
        
        // j wraps to 0 at the key length, so the key repeats over the whole source.
        for (int i = 0, j = 0; i < source.length; ++i, ++j) {
            if (j == key.length) {
                j = 0;
            }
            
            target[i] = (byte)(source[i] ^ key[j]);
        }
        
        return target;
    }

    private static String getDeviceInfo() {
        long timestamp = System.currentTimeMillis() / 1000L;
        return String.format("{\"DeviceId\":\"%s\",\"TimeStamp\":\"%d\"}", sDeviceId, timestamp);
    }
    
    private static String decodeJsonResult(String jsonResult) {
        String token = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            // Only status 1 yields a token; any other status, or malformed JSON, returns null.
            if (jsonObj.getInt("status") == 1) {
                token = jsonObj.getString("info");
            }
        } catch (JSONException e) {
            MyLog.e("antivirus", "Authorize decodeJsonResult JSONException", e);
        }
        return token;
    }
}
