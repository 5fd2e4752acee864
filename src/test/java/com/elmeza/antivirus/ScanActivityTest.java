/*
 * Tests a full scan by ScanActivity against apps built by TestHost, the local BackendServer and
 * the stub TavScanner engine. Each case sets verdicts in server.data under "cert." or "apk."
 * followed by the lowercase MD5 of the signature bytes or of the APK file. It then waits for the
 * result screen and inspects RecordDatabase. Mixed threats must open DangerActivity, a clean app
 * must open SafeActivity, and with no active network only the local engine's EICAR finding may be
 * marked black.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the virus scan through the backend and the local engine. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private Intent scanAndGetResult() throws Exception {
        // The signature must be in place before setupActivity, because that call creates and
        // starts the activity.
        TestHost.signTheApp();
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        // The scan finishes off the activity's startup path, so the helper waits until the shadow
        // records the result screen's start.
        TestHost.waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        return shadowOf(scan).getNextStartedActivity();
    }

    /**
     * Gives the expected scan count: apps whose flags lack FLAG_SYSTEM. For example, 4 user apps
     * plus any system packages yield 4.
     */
    private static int userAppCount() {
        int count = 0;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            count += (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void scanFindsThreatsByCertificateApkMd5AndLocalEngine() throws Exception {
        BackendServer server = BackendServer.get();
        TestHost.install("com.test.certblack", "cert-black", "dex1");
        // The key uses the MD5 of the same bytes that TestHost stores as the package signature,
        // lowercased to match the server's lookup.
        server.data.setProperty("cert." + MyUtil.getByteMd5("cert-black".getBytes()).toLowerCase(), "black");
        String apk = TestHost.install("com.test.apkblack", "cert-2", "dex2");
        // This verdict is keyed by the MD5 of the whole written APK file, not of its certificate.
        server.data.setProperty("apk." + MyUtil.getFileMd5(apk).toLowerCase(), "black");
        TestHost.install("com.test.eicar", "cert-3", TestHost.EICAR);
        TestHost.install("com.test.white", "cert-white", "dex4");
        // A white verdict must be stored with safeType "white" but not counted among the black
        // records.
        server.data.setProperty("cert." + MyUtil.getByteMd5("cert-white".getBytes()).toLowerCase(), "white");

        Intent result = scanAndGetResult();
        assertEquals(DangerActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(userAppCount(), result.getIntExtra(ScanActivity.INTENT_SCAN_COUNT, -1));

        RecordDatabase db = RecordDatabase.getInstance();
        // Expects 3 black records: certblack and apkblack from backend verdicts, and eicar from
        // the local engine. The white app is not counted.
        assertEquals(3, db.getCountByType("black"));
        assertTrue(db.getRecord("com.test.certblack").virusName.startsWith("Trojan.Android.hbagent."));
        // The stored md5 keeps getFileMd5's own case, while the server key above was lowercased.
        assertEquals(MyUtil.getFileMd5(apk), db.getRecord("com.test.apkblack").md5);
        assertTrue(db.getRecord("com.test.apkblack").virusName.startsWith("Trojan.Android.hbagent."));
        assertEquals("EICAR-Test-File", db.getRecord("com.test.eicar").virusName);
        assertEquals("black", db.getRecord("com.test.eicar").safeType);
        assertEquals("white", db.getRecord("com.test.white").safeType);
    }

    @Test
    public void scanWithoutThreatsOpensSafe() throws Exception {
        BackendServer.get();
        TestHost.install("com.test.clean", "cert-clean", "dex-clean");
        Intent result = scanAndGetResult();
        assertEquals(SafeActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(0, RecordDatabase.getInstance().getCountByType("black"));
    }

    @Test
    public void offlineScanUsesTheLocalEngineAlone() throws Exception {
        BackendServer server = BackendServer.get();
        TestHost.install("com.test.offlineblack", "cert-offline", "dex5");
        server.data.setProperty("cert." + MyUtil.getByteMd5("cert-offline".getBytes()).toLowerCase(), "black");
        TestHost.install("com.test.offlineeicar", "cert-6", TestHost.EICAR);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(DangerActivity.class.getName(), scanAndGetResult().getComponent().getClassName());
        RecordDatabase db = RecordDatabase.getInstance();
        assertEquals("black", db.getRecord("com.test.offlineeicar").safeType);
        // The cert is blacklisted on the server, but offline that verdict is never fetched, so the
        // record keeps an empty safeType.
        assertEquals("", db.getRecord("com.test.offlineblack").safeType);
    }
}
