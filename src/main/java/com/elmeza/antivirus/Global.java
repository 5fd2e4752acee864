/*
 * Holds app-wide constants and shared static state: server endpoints built on DOMAIN, the method
 * codes HttpRequestTask switches on, intents for the store page and a social page, and fields that
 * MyApplication.onCreate fills from the package info at start-up. Readers see the defaults below
 * until then.
 */
package com.elmeza.antivirus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public class Global {

    public static final String INTENT_FREED_STORAGE = "INTENT_STORAGE_FREED";

    public static final String PacakgeName = "com.elmeza.antivirus";

    /**
     * The backend; the system property antivirus.domain replaces it, e.g. to point at a server on
     * this machine.
     */
    public static final String DOMAIN = System.getProperty("antivirus.domain", "https://api.scanner.example");
    /**
     * Every endpoint is DOMAIN plus a path, so setting the property moves them all; URL_STAT, for
     * example, becomes the property value followed by "/stat".
     */
    public static final String URL_SCAN = DOMAIN + "/ai/scan";
    public static final String URL_CERT = DOMAIN + "/ai/cert";
    public static final String URL_TOKEN = DOMAIN + "/ai/token";
    public static final String URL_UPDATE = DOMAIN + "/update";
    public static final String URL_RATE = DOMAIN + "/rate";
    public static final String URL_STAT = DOMAIN + "/stat";
    /**
     * HttpRequestTask sends nothing for any other value and returns null.
     */
    public static final int HTTP_METHOD_GET = 0;
    public static final int HTTP_METHOD_POST = 1;

    public static final Intent RateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PacakgeName));
    public static final Intent FacebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"));

    /**
     * Stay empty or 0 if the package lookup in MyApplication.onCreate fails.
     */
    public static String sVersionName = "";
    public static String sCertMd5 = "";
    public static String sApkMd5 = "";
    public static String sLanguage = "";
    public static String sPackageName = "";
    public static int sVersionCode = 0;
    public static Bitmap sDefaultIcon = null;
    public static boolean sIsFirstRate = true;

    public static int iCntRate = 0;
}
