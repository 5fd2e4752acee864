/*
 * Starts the process: copies the "boost" asset into the files directory and makes it executable,
 * configures and updates the scanner library, starts analytics and crash reporting, initializes
 * Authorize, records this app's version, hashes, package name and language in Global, and creates
 * the RecordDatabase instance. Activities later send these Global values with each request, so
 * they are filled here before any screen opens. onTerminate releases the database.
 */
package com.elmeza.antivirus;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import com.tencent.beacon.event.UserAction;
import com.tencent.feedback.eup.CrashReport;
import com.tencent.tav.TavScanner;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class MyApplication extends Application {

    /**
     * Absolute path of the app's files directory, set in onCreate.
     */
    public static String sFilesDir = "";
    public static String sBoostExecutable = null;

    /**
     * Copies an asset to dstName in 3 MiB chunks. Logs any exception and returns false; the
     * caller ignores the result.
     */
    private boolean CopyAssetFile(String srcName, String dstName) {
        AssetManager am = getAssets();
        try (InputStream is = am.open(srcName);
                DataOutputStream out = new DataOutputStream(new FileOutputStream(dstName))) {

            // Chunked copy: a 7 MiB asset is written as 3, 3 and 1 MiB, and read returns -1 at the
            // end; try-with-resources closes both streams even on failure.
            byte[] buffer = new byte[3 * 1024 * 1024];
            int len = is.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = is.read(buffer);
            }
            return true;
        } catch (Exception e) {
            MyLog.e("antivirus", "copy " + srcName, e);
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sFilesDir = getFilesDir().getAbsolutePath();
        sBoostExecutable = sFilesDir + "/boost";
        CopyAssetFile("boost", sBoostExecutable);
        try {
            // exec starts the chmod process and returns without waiting for it; a failure to start
            // is only logged.
            Runtime.getRuntime().exec("chmod 777 " + sBoostExecutable);
        } catch (Exception e) {
            MyLog.e("antivirus", "chmod", e);
        }

        TavScanner scanner = new TavScanner();
        scanner.SetConfig(5, 9);
        scanner.SetConfig(4, 6);
        scanner.UpdateLib(this);

        UserAction.initUserAction(this);
        CrashReport.initCrashReport(this);
        // getDir creates this private directory if needed; native crash files go there.
        String tombDirectoryPath = getDir("tomb", MODE_PRIVATE).getAbsolutePath();
        CrashReport.initNativeCrashReport(this, tombDirectoryPath, true);

        Authorize.init(this);

        Global.sDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);

        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES is needed to read signatures[0]; the fields are set in order, so an
            // exception part-way leaves the earlier ones filled and the rest at their defaults.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Global.sVersionCode = pi.versionCode;
            Global.sVersionName = pi.versionName;
            Global.sPackageName = this.getPackageName();
            Global.sApkMd5 = MyUtil.getFileMd5(pi.applicationInfo.sourceDir);
            byte[] sig = pi.signatures[0].toByteArray();
            Global.sCertMd5 = MyUtil.getByteMd5(sig);
        } catch (Exception e) {
            MyLog.e("antivirus", "Get version", e);
        }

        // Language code only, such as "en".
        Global.sLanguage = Locale.getDefault().getLanguage();

        // Creates the database instance at start-up rather than on first use by a screen or
        // receiver.
        RecordDatabase.getInstance();
    }

    @Override
    public void onTerminate() {
        MyLog.d("antivirus", "MyApplication onTerminate");
        // Android calls onTerminate only in emulated processes, so on devices this release
        // normally doesn't run.
        RecordDatabase.Uninit();
    }
}
