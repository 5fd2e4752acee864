/*
 * Static helpers used across the app: form-encoded HTTP GET and POST that return the body or null,
 * upper-case hex MD5 of files, bytes and strings, network and storage queries, boolean default
 * preferences, size formatting, and drawable to bitmap or PNG conversion. httpGet and httpPost
 * both go through request, which builds the query with makeQuery and reads the reply with readAll.
 * The three MD5 helpers share toHex. The class keeps no state of its own; only the preferences
 * store persists anything.
 */
package com.elmeza.antivirus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

public class MyUtil {

    /**
     * Joins entries as key=value pairs separated by '&', URL-encoding both sides as UTF-8, so a
     * value "a b" becomes "a+b". Order follows the map's iteration order, and a null value is
     * encoded as the text "null" by String.valueOf. An empty map gives an empty string. A null map
     * throws here, and request catches that and returns null.
     */
    private static String makeQuery(Map<String, String> param) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : param.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Sends the request and returns the response body, or null on any failure.
     */
    private static String request(String url, boolean post, Map<String, String> header, Map<String, String> param) {
        HttpURLConnection conn = null;
        try {
            String query = makeQuery(param);
            // For GET the parameters go in the URL, and the '?' is added only when there is at
            // least one, so an empty map leaves the URL unchanged. For POST they go in the body
            // below.
            if (!post && query.length() > 0) {
                url = url + "?" + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // The method, output mode and content type are set before getOutputStream, because
            // opening the stream sends the request and later changes would throw.
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }
            // getInputStream throws for an HTTP error status, so error replies also reach the
            // catch and give null.
            InputStream is = conn.getInputStream();
            String body = new String(readAll(is), "UTF-8");
            is.close();
            return body;
        } catch (Exception e) {
            // For GET the logged url already includes the query string, since url was reassigned
            // above.
            MyLog.e("antivirus", "request " + url, e);
            return null;
        } finally {
            // conn is still null if makeQuery or URL parsing failed, so disconnect runs only for a
            // connection that was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String httpGet(String url, Map<String, String> header, Map<String, String> param) {
        return request(url, false, header, param);
    }

    public static String httpPost(String url, Map<String, String> header, Map<String, String> param) {
        return request(url, true, header, param);
    }

    /**
     * Copies the stream into memory in 8 KB chunks until read returns -1. The whole body is held
     * at once, and the caller closes the stream.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Each byte becomes two upper-case hex digits. Masking with 0xff turns a negative byte such as
     * -1 into 255, which prints as "FF" instead of a sign-extended value. A 16-byte MD5 digest
     * therefore gives 32 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Upper-case hex MD5 of the file, or null when it can't be read.
     */
    public static String getFileMd5(String path) {
        // The file is streamed through the digest in 8 KB chunks, so a large file is never held in
        // memory whole.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            is.close();
            return toHex(md.digest());
        } catch (Exception e) {
            MyLog.e("antivirus", "getFileMd5 " + path, e);
            return null;
        }
    }

    /**
     * Any exception, such as the MD5 algorithm being unavailable, gives null instead of a hash.
     */
    public static String getByteMd5(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android, so the result equals
     * getByteMd5 of the UTF-8 bytes.
     */
    public static String getStringMd5(String str) {
        return getByteMd5(str.getBytes());
    }

    /**
     * Returns false when getActiveNetworkInfo returns null because no network is active, and also
     * when a network exists but is not yet connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * commit blocks until the value is written to disk.
     */
    public static void setPreferences(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Reads the same default preferences file that setPreferences writes, and returns defValue
     * when the key was never set.
     */
    public static boolean gettPreferences(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * Bytes free for the app on external storage, where the junk clean works.
     */
    public static long getAvailableStorage() {
        // The first factor is cast to long before multiplying so the product cannot overflow int.
        // For example, 400 blocks of 4096 bytes give 1,638,400 bytes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Uses the same long cast. The total counts every block, including used ones.
     */
    public static long getTotalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    /**
     * Splits a byte count into a number and its unit, e.g. 1536 gives ("1.50", "KB"). The number
     * always has a '.' so that Float.parseFloat reads it back.
     */
    public static Pair<String, String> makeSize(long size) {
        // Divides by 1024 while the value is at least 1024 and a larger unit remains, so GB is the
        // last step. 1,638,400 bytes becomes 1600 KB, then 1.5625 MB, shown as "1.56". 2048 GB
        // stays "2048.00" GB, and 0 gives "0.00" B. Locale.US keeps the decimal separator as '.'
        // on every device locale.
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new Pair<String, String>(String.format(Locale.US, "%.2f", value), units[unit]);
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as a plain colour, report -1. Clamping to 1 keeps
        // createBitmap from getting a zero or negative size.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG bytes of the drawable, which RecordDatabase stores and decodes back.
     */
    public static byte[] drawableToByteArray(Drawable drawable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
