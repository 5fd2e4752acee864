/*
 * Seeds RecordDatabase with installed black-listed apps, opens DangerActivity, and answers each
 * ACTION_DELETE request by deleting that app's APK and returning RESULT_OK. The list then drops
 * the app. The tests cover a single delete, fix-all with one uninstall after another, the switch
 * to SafeActivity once the list is empty, and the /rate and /stat reports. A last test delivers a
 * result to a recreated screen.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: the threat list, its uninstalls one at a time and all in turn, and its reports. */
@RunWith(RobolectricTestRunner.class)
public class DangerActivityTest {
    /**
     * Maps each package name to its installed APK path, filled while seeding, so uninstallNext can
     * delete the right file.
     */
    private final Map<String, String> mApks = new HashMap<>();

    /** Answers the uninstall dialog that the list opened by removing the app's APK. */
    private int uninstallNext(DangerActivity danger) {
        ShadowActivity.IntentForResult request = shadowOf(danger).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
        assertTrue(new File(mApks.get(request.intent.getData().getSchemeSpecificPart())).delete());
        shadowOf(danger).receiveResult(request.intent, Activity.RESULT_OK, null);
        return request.requestCode;
    }

    @Test
    public void deleteAndFixAllUninstallEveryThreatThenSafeOpens() throws Exception {
        BackendServer server = BackendServer.get();
        server.reports("/rate").clear();
        server.reports("/stat").clear();
        for (String name : new String[] {"com.test.v1", "com.test.v2", "com.test.v3"}) {
            Record r = new Record();
            r.packageName = name;
            r.filePath = TestHost.install(name, "cert-" + name, "dex-" + name);
            r.virusName = "EICAR-Test-File";
            r.safeType = Record.SAFE_TYPE_BLACK;
            RecordDatabase.getInstance().addRecord(r);
            mApks.put(name, r.filePath);
        }
        Context context = RuntimeEnvironment.getApplication();
        // The scan count of 5 comes back as the /rate report's before value.
        Intent intent = new Intent(context, DangerActivity.class).putExtra(ScanActivity.INTENT_SCAN_COUNT, 5);
        DangerActivity danger = Robolectric.buildActivity(DangerActivity.class, intent).setup().get();
        ListView list = danger.findViewById(R.id.listview_dangers);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Viruses (3)", ((TextView) danger.findViewById(R.id.text_list_count)).getText());

        // Deleting row 1 sends request code 1. After the answer the list has 2 rows and the app
        // count label shows 2.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button_delete).performClick();
        assertEquals(1, uninstallNext(danger));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", ((TextView) danger.findViewById(R.id.danger_app_count)).getText());

        // Fix-all uses request code 2 and starts the next uninstall only after the previous
        // answer, so one row is left between the two answers.
        danger.findViewById(R.id.button_fix_all).performClick();
        assertEquals(2, uninstallNext(danger));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, uninstallNext(danger));
        // With the last threat gone, the screen opens SafeActivity and finishes itself.
        Intent safe = shadowOf(danger).getNextStartedActivity();
        assertEquals(SafeActivity.class.getName(), safe.getComponent().getClassName());
        assertTrue(danger.isFinishing());

        JSONObject rate = server.reports("/rate").poll(20, TimeUnit.SECONDS);
        assertEquals("5", rate.getString("before"));
        assertEquals("3", rate.getString("after"));
        // The /stat report has type virus and a JSON array with one entry for each of the 3 seeded
        // threats, including those already removed.
        JSONObject stat = server.reports("/stat").poll(20, TimeUnit.SECONDS);
        assertEquals("virus", stat.getString("type"));
        assertEquals(3, new JSONArray(stat.getString("data")).length());
    }

    @Test
    public void anUninstallAnsweredAfterTheScreenIsRecreatedDropsTheApp() throws Exception {
        for (String name : new String[] {"com.test.v1", "com.test.v2"}) {
            Record r = new Record();
            r.packageName = name;
            r.filePath = TestHost.install(name, "cert-" + name, "dex-" + name);
            r.safeType = Record.SAFE_TYPE_BLACK;
            RecordDatabase.getInstance().addRecord(r);
        }
        ActivityController<DangerActivity> controller = Robolectric.buildActivity(DangerActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listview_dangers);
        // The delete request comes from the first instance, and the APK is removed before
        // recreate, so the app is already gone when the answer arrives.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_delete).performClick();
        assertTrue(new File(RecordDatabase.getInstance().getRecord("com.test.v1").filePath).delete());
        DangerActivity recreated = controller.recreate().get();
        // Request code 1 is delivered straight to the recreated instance, which must still drop
        // the uninstalled app and leave one row.
        recreated.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, ((ListView) recreated.findViewById(R.id.listview_dangers)).getAdapter().getCount());
    }
}
