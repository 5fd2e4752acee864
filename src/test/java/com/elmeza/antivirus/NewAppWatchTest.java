/*
 * Tests the watch on package installs and removals. An added-package broadcast goes to the
 * manifest's receivers, and the helper checks that they start ScanService, then runs that service
 * itself, because the Robolectric shadow only records the started intent. An app whose classes.dex
 * holds the EICAR string must lead to a VirusDialogActivity launch and a stored record, and its
 * removal broadcast must delete that record. A clean app must lead to one notification naming it
 * and a stored record.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the watch on added and removed packages. */
@RunWith(RobolectricTestRunner.class)
public class NewAppWatchTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Broadcasts the package change and runs the service that the receiver starts. */
    private void packageAdded(String packageName) throws Exception {
        TestHost.deliverBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // getNextStartedService pops the recorded start intent. Asserting its class catches a
        // receiver that started some other component, or none, in which case the call gives null
        // and fails here.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(ScanService.class.getName(), service.getComponent().getClassName());
        // create() followed by startCommand(0, 1) drives the lifecycle that the system would run
        // for startService, with flags 0 and start id 1.
        Robolectric.buildService(ScanService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void addedThreatIsStoredAndShownAndItsRemovalDeletesTheRecord() throws Exception {
        // Called only for its side effect: on first use it starts the process-wide local backend
        // that the scan talks to.
        BackendServer.get();
        TestHost.install("com.test.added", "cert-added", TestHost.EICAR);
        packageAdded("com.test.added");
        // Polls for up to 20 seconds and idles the main looper on each pass, so the scan's posted
        // work can reach the point where the dialog start is recorded.
        TestHost.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VirusDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("com.test.added", dialog.getStringExtra(ScanService.INTENT_RECORD_PACKAGENAME));
        assertEquals("EICAR-Test-File", RecordDatabase.getInstance().getRecord("com.test.added").virusName);

        // The record is checked right after delivery, without waiting, so the removal receiver
        // must delete it within onReceive itself.
        TestHost.deliverBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.added")));
        assertFalse(RecordDatabase.getInstance().existRecord("com.test.added"));
    }

    @Test
    public void addedCleanAppIsStoredAndNotified() throws Exception {
        BackendServer.get();
        TestHost.install("com.test.fine", "cert-fine", "dex-fine");
        packageAdded("com.test.fine");
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requires exactly one notification. A second one, such as a threat alert, would keep the
        // count off 1 until the wait times out.
        TestHost.waitUntil(() -> shadowOf(nm).size() == 1);
        // The notification is looked up by id 2, and its text must quote the package name in
        // single quotes.
        assertTrue(shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString().contains("'com.test.fine'"));
        assertTrue(RecordDatabase.getInstance().existRecord("com.test.fine"));
    }
}
