/*
 * Writes zero-filled files under Android/data on external storage and fixes the StatFs figures. It
 * then runs CleanScanActivity through its scan and clean and checks CleanResultActivity's display.
 * The checks cover row order, sizes, deletion, formatted storage, the delayed rate dialog and the
 * /rate report. Two shorter tests cover a clean with nothing found and leaving the screen during
 * the scan, where no result may open.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the junk clean and its result. */
@RunWith(RobolectricTestRunner.class)
public class CleanScanActivityTest {
    /**
     * The per-app data folders that the clean scan walks. Files written here are the junk it
     * should find.
     */
    private final File mData = new File(Environment.getExternalStorageDirectory(), "Android/data");

    /**
     * Writes a zero-filled file of the given length under mData, creating parent folders first.
     */
    private void write(String path, int bytes) throws Exception {
        File file = new File(mData, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the scan and, when it found something, the clean; returns the result screen's intent. */
    private static Intent scanAndClean(CleanScanActivity clean) throws Exception {
        // Waits for either outcome. When nothing is found, the scan opens the result screen
        // itself; otherwise the clean button becomes visible and must be pressed.
        TestHost.waitUntil(() -> shadowOf(clean).peekNextStartedActivity() != null
                || clean.findViewById(R.id.button_clean).getVisibility() == View.VISIBLE);
        // peek leaves the intent queued, so getNextStartedActivity below can still return it.
        if (shadowOf(clean).peekNextStartedActivity() == null) {
            clean.findViewById(R.id.button_clean).performClick();
            TestHost.waitUntil(() -> shadowOf(clean).peekNextStartedActivity() != null);
        }
        return shadowOf(clean).getNextStartedActivity();
    }

    @Test
    public void cleanListsCachesLargestFirstDeletesAllAndShowsTheResult() throws Exception {
        BackendServer server = BackendServer.get();
        server.reports("/rate").clear();
        TestHost.install("com.test.small", "cert-s", "dex-s");
        TestHost.install("com.test.big", "cert-b", "dex-b");
        // Only cache folders are listed, a at 3000 bytes and b at 9000. files/c is not listed, yet
        // the whole Android/data folder ends up empty after the clean.
        write("com.test.small/cache/a", 3000);
        write("com.test.big/cache/b", 9000);
        write("com.test.big/files/c", 1000);
        // Registers 1000 total, 500 free and 400 available blocks. With 4096-byte blocks,
        // available is 400 × 4096 = 1,638,400 bytes (1.56 MB) and total is 4,096,000 bytes (3.91
        // MB).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 400);

        CleanScanActivity clean = Robolectric.setupActivity(CleanScanActivity.class);
        TestHost.waitUntil(() -> "Scan Finished".equals(text(clean.getWindow().getDecorView(), R.id.text_scan_progress)));
        ListView list = clean.findViewById(R.id.listview_junk);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the Sdcard Junks entry. App rows follow, largest first, so big (9000) comes
        // before small (3000).
        CleanScanActivity.JunkRecord sdcard = (CleanScanActivity.JunkRecord) list.getAdapter().getItem(0);
        CleanScanActivity.JunkRecord big = (CleanScanActivity.JunkRecord) list.getAdapter().getItem(1);
        CleanScanActivity.JunkRecord small = (CleanScanActivity.JunkRecord) list.getAdapter().getItem(2);
        assertEquals("Sdcard Junks", sdcard.label);
        assertEquals("com.test.big", big.label);
        assertEquals(9000, big.size);
        assertEquals(3000, small.size);

        Intent done = scanAndClean(clean);
        assertEquals(CleanResultActivity.class.getName(), done.getComponent().getClassName());
        long freed = done.getLongExtra(Global.INTENT_FREED_STORAGE, 0);
        // Freed is the sdcard entry plus 9000 + 3000 = 12000, without the 1000-byte files/c.
        assertEquals(sdcard.size + 12000, freed);
        assertEquals(0, mData.list().length);

        Global.iCntRate = 0;
        CleanResultActivity result = Robolectric.buildActivity(CleanResultActivity.class, done).setup().get();
        View screen = result.getWindow().getDecorView();
        // freed_storage shows only the number from makeSize; the unit is a separate view.
        assertEquals(MyUtil.makeSize(freed).first, text(screen, R.id.freed_storage));
        assertEquals("1.56 MB", text(screen, R.id.available_storage) + " " + text(screen, R.id.available_storage_unit));
        assertEquals("3.91 MB", text(screen, R.id.total_storage) + " " + text(screen, R.id.total_storage_unit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);

        JSONObject report = server.reports("/rate").poll(20, TimeUnit.SECONDS);
        assertEquals("clean", report.getString("type"));
        // Used space is (1000 − 400) × 4096 = 2,457,600 bytes. The report's before adds the freed
        // bytes back, and after is the used space alone.
        long used = (1000 - 400) * 4096L;
        assertEquals(String.valueOf(used + freed), report.getString("before"));
        assertEquals(String.valueOf(used), report.getString("after"));
    }

    @Test
    public void nothingToCleanShowsAllCleaned() throws Exception {
        Intent done = scanAndClean(Robolectric.setupActivity(CleanScanActivity.class));
        assertEquals(CleanResultActivity.class.getName(), done.getComponent().getClassName());
        CleanResultActivity result = Robolectric.buildActivity(CleanResultActivity.class, done).setup().get();
        // With nothing freed, the number view shows All Cleaned. The recovered title is INVISIBLE,
        // so it is hidden but still takes its space.
        assertEquals("All Cleaned", text(result.getWindow().getDecorView(), R.id.freed_storage));
        assertEquals(View.INVISIBLE, result.findViewById(R.id.text_recovered_title).getVisibility());
    }

    @Test
    public void leavingDuringTheScanOpensNoResult() throws Exception {
        // Built with create() only. One screen is left through its back button and the other
        // through onBackPressed.
        CleanScanActivity linked = Robolectric.buildActivity(CleanScanActivity.class).create().get();
        linked.findViewById(R.id.button_back).performClick();
        CleanScanActivity pressed = Robolectric.buildActivity(CleanScanActivity.class).create().get();
        pressed.onBackPressed();
        for (CleanScanActivity clean : new CleanScanActivity[] {linked, pressed}) {
            // Waiting for mScanFinished lets the background scan end after the screen was left.
            // Idling the looper a further second runs anything it posted, and neither screen may
            // then have started the result.
            TestHost.waitUntil(() -> ReflectionHelpers.<Boolean>getField(clean, "mScanFinished"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf(clean).getNextStartedActivity());
        }
    }
}
