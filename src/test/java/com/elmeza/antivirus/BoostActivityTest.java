/*
 * Runs the boost executable directly, then drives BoostActivity with a faked memory reading and
 * BoostResultActivity with a hand-built intent. It checks the formatted sizes, the delayed rate
 * dialog, what its positive button does, and the /rate report received by the backend.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the phone boost and its result. */
@RunWith(RobolectricTestRunner.class)
public class BoostActivityTest {
    /**
     * One MiB as a long, so products such as 2048 * MB are computed in long.
     */
    private static final long MB = 1024 * 1024;

    private static String text(BoostResultActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    @Test
    public void boostRunsTheExecutableAndTheResultShowsMemoryPromptsAndReports() throws Exception {
        // The argument is a size in MB. The executable prints one line saying how much of it was
        // touched and exits with 0.
        Process p = Runtime.getRuntime().exec(MyApplication.sBoostExecutable + " 8");
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        assertEquals("boost: touched 8 of 8 MB", out);

        BackendServer server = BackendServer.get();
        // Clearing the queue drops reports left by earlier tests, so the poll below sees this
        // run's report.
        server.reports("/rate").clear();
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 100 * MB;
        mi.totalMem = 2048 * MB;
        // Both readings the boost takes return the faked 100 MB, so the before and after values in
        // the started intent are equal.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        BoostActivity boost = Robolectric.setupActivity(BoostActivity.class);
        TestHost.waitUntil(() -> shadowOf(boost).peekNextStartedActivity() != null);
        Intent done = shadowOf(boost).getNextStartedActivity();
        assertEquals(BoostResultActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(100 * MB, done.getLongExtra(BoostActivity.INTENT_MEMORY_BEFORE, 0));
        assertEquals(100 * MB, done.getLongExtra(BoostActivity.INTENT_MEMORY_AFTER, 0));

        // Reset before the result screen is built so a count left by another test does not change
        // its rate prompt.
        Global.iCntRate = 0;
        Intent freed = new Intent(context, BoostResultActivity.class)
                .putExtra(BoostActivity.INTENT_MEMORY_BEFORE, 100 * MB)
                .putExtra(BoostActivity.INTENT_MEMORY_AFTER, 300 * MB);
        BoostResultActivity result = Robolectric.buildActivity(BoostResultActivity.class, freed).setup().get();
        // Freed is 300 MB − 100 MB = 200 MB, shown as "200.00" and "MB". The total of 2048 MB
        // crosses 1024 MB once more and reads "2.00 GB".
        assertEquals("200.00 MB", text(result, R.id.freed_memory) + " " + text(result, R.id.freed_memory_unit));
        assertEquals("100.00 MB", text(result, R.id.available_memory) + " " + text(result, R.id.available_memory_unit));
        assertEquals("2.00 GB", text(result, R.id.total_memory) + " " + text(result, R.id.total_memory_unit));

        // No dialog exists yet because the rate prompt is posted with a delay. It appears only
        // after the main looper is advanced by 2 seconds.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);
        assertEquals("You just cleaned 200.00MB !", ((TextView) rate.findViewById(R.id.rate_title)).getText().toString());
        // The positive button starts Global.RateIntent and stores sIsFirstRate as true in the
        // default preferences.
        rate.findViewById(R.id.positive_button_rate).performClick();
        assertEquals(Global.RateIntent, shadowOf(result).getNextStartedActivity());
        assertTrue(MyUtil.gettPreferences(result, "sIsFirstRate", false));

        // The report arrives off the main thread, so the test waits up to 20 seconds. before and
        // after carry the raw byte counts as strings.
        JSONObject report = server.reports("/rate").poll(20, TimeUnit.SECONDS);
        assertEquals("boost", report.getString("type"));
        assertEquals(String.valueOf(100 * MB), report.getString("before"));
        assertEquals(String.valueOf(300 * MB), report.getString("after"));
    }
}
