/*
 * Tests the result screen shown after a clean scan. It installs one user app and one app flagged
 * as system, then opens SafeActivity with a scan count of 2. The test checks the displayed counts,
 * the rate button's launch of Global.RateIntent, and the scan report that the backend receives on
 * /rate.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the safe result. */
@RunWith(RobolectricTestRunner.class)
public class SafeActivityTest {

    @Test
    public void showsCountsRatesAndReportsTheResult() throws Exception {
        BackendServer server = BackendServer.get();
        // The server lives for the whole process, so reports left by earlier tests are cleared
        // first. Otherwise the poll below could return a stale report.
        server.reports("/rate").clear();
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        TestHost.install("com.test.user", "cert-user", "dex9");
        TestHost.install("com.test.system", "cert-system", "dex10");
        // Sets FLAG_SYSTEM on the package manager's stored info for this package, so exactly one
        // installed test app counts as a system app.
        shadowOf(pm).getInternalMutablePackageInfo("com.test.system").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;

        Intent intent = new Intent(context, SafeActivity.class).putExtra(ScanActivity.INTENT_SCAN_COUNT, 2);
        SafeActivity safe = Robolectric.buildActivity(SafeActivity.class, intent).setup().get();
        // The expected total is read from the package manager rather than fixed at 2, since it
        // also includes packages that this test did not install.
        int installed = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES).size();
        assertEquals(String.valueOf(installed), ((TextView) safe.findViewById(R.id.installed_app_count)).getText());
        assertEquals("1", ((TextView) safe.findViewById(R.id.system_app_count)).getText());

        safe.findViewById(R.id.button_rate_app).performClick();
        assertEquals(Global.RateIntent, shadowOf(safe).getNextStartedActivity());

        // The report arrives asynchronously, so poll waits up to 20 seconds. If none comes, it
        // returns null and the next line throws.
        JSONObject report = server.reports("/rate").poll(20, TimeUnit.SECONDS);
        assertEquals("scan", report.getString("type"));
        // "before" echoes the INTENT_SCAN_COUNT extra of 2, and "after" is 0 because the screen
        // reports a clean result.
        assertEquals("2", report.getString("before"));
        assertEquals("0", report.getString("after"));
        assertEquals(Global.PacakgeName, report.getString("package"));
    }
}
