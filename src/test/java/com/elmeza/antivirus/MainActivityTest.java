/*
 * Drives MainActivity through Robolectric shadows. It checks tile clicks, the four settings popup
 * items, the repeating scan reminder alarm set on start, and the update dialog. The alarm's
 * broadcast posts a notification that opens ScanActivity. The update dialog appears when the
 * backend reports a higher version code, and its Yes button opens the backend's URL.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 2 and 3: the main screen's tiles, settings popup and update message, and the scan reminder. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each click is followed by taking the started intent off the shadow's queue, so each
     * assertion sees only the intent from its own click.
     */
    private Intent clickAndGetStarted(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheirScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ScanActivity.class.getName(), clickAndGetStarted(main, R.id.layout_scan).getComponent().getClassName());
        assertEquals(BoostActivity.class.getName(), clickAndGetStarted(main, R.id.layout_boost).getComponent().getClassName());
        assertEquals(CleanScanActivity.class.getName(), clickAndGetStarted(main, R.id.layout_clean).getComponent().getClassName());
    }

    /**
     * Opens the popup from the settings tile each time and calls its item listener directly with
     * the chosen menu item.
     */
    private Intent chooseInSettings(MainActivity main, int itemId) {
        main.findViewById(R.id.layout_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(itemId));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settingsPopupDoesEachAction() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Global.RateIntent, chooseInSettings(main, R.id.action_rate_us));
        assertEquals(Global.FacebookIntent, chooseInSettings(main, R.id.action_facebook));
        Intent chooser = chooseInSettings(main, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + Global.PacakgeName));
        assertEquals(AboutActivity.class.getName(), chooseInSettings(main, R.id.about).getComponent().getClassName());
    }

    @Test
    public void resumeSetsTheReminderWhichOpensTheScan() throws Exception {
        // before is taken ahead of setup so the trigger time can be bounded on both sides: no
        // earlier than before + DURATION and no later than now + DURATION.
        long before = System.currentTimeMillis();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + ScanAlarm.DURATION);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + ScanAlarm.DURATION);
        // The alarm repeats every DURATION, the same span as its first delay.
        assertEquals(ScanAlarm.DURATION, alarm.interval);

        // The alarm's saved intent names AlarmReceiver. Delivering it runs onReceive, which posts
        // exactly one notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        TestHost.deliverBroadcast(fired);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification reminder = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(ScanActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void updateMessageShowsAndYesOpensItsUrl() throws Exception {
        BackendServer server = BackendServer.get();
        // A backend version code one above sVersionCode makes MainActivity show the update
        // message. The finally restores 1 so later tests get no dialog.
        server.data.setProperty("update.versioncode", String.valueOf(Global.sVersionCode + 1));
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            // The update check finishes in the background, so the test polls until a CustomDialog
            // is the latest dialog.
            TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(server.data.getProperty("update.msg"),
                    ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            dialog.findViewById(R.id.positive_button).performClick();
            // The positive button starts an intent whose data is the backend's update.url.
            assertEquals(Uri.parse(server.data.getProperty("update.url")), shadowOf(main).getNextStartedActivity().getData());
        } finally {
            server.data.setProperty("update.versioncode", "1");
        }
    }
}
