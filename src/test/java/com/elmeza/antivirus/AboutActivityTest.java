/*
 * Opens AboutActivity under Robolectric and checks the version label against Global.sVersionName
 * and the texts of the three setting rows in order. It then checks the intent that each row starts
 * and that the back button finishes the activity.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the About screen and its settings list. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Clicks a row by building its view from the adapter and passing it to performItemClick, then
     * takes the next started intent. Each call uses up one intent, so rows are checked one at a
     * time.
     */
    private static Intent choose(AboutActivity about, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void showsVersionAndEachRowDoesItsAction() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals(Global.sVersionName, ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        ListView list = about.findViewById(R.id.listview_setting);
        ListAdapter adapter = list.getAdapter();
        String[] rows = {"Rate us at GooglePlay", "Like us on Facebook", "Share with"};
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            TextView row = adapter.getView(i, null, list).findViewById(R.id.setting_item_text);
            assertEquals(rows[i], row.getText().toString());
        }

        assertEquals(Global.RateIntent, choose(about, list, 0));
        assertEquals(Global.FacebookIntent, choose(about, list, 1));
        // The share row starts a chooser that wraps an ACTION_SEND intent, so the inner intent is
        // read from EXTRA_INTENT.
        Intent chooser = choose(about, list, 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        about.findViewById(R.id.button_back).performClick();
        assertTrue(about.isFinishing());
    }
}
