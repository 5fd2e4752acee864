/*
 * Tests the threat dialog using records written straight into RecordDatabase, with no scan
 * involved. With one black record, the dialog shows its label and virus name, and uninstall
 * launches ACTION_DELETE for that package and finishes. With two records, it shows a count in
 * place of the label, hides the virus name, and uninstall opens DangerActivity, while cancel
 * finishes the dialog.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the threat dialog. */
@RunWith(RobolectricTestRunner.class)
public class VirusDialogActivityTest {

    /**
     * The label is set to the package name plus " app", so the assertion below tells the label
     * apart from the package name.
     */
    private static void storeThreat(String packageName) {
        Record r = new Record();
        r.packageName = packageName;
        r.label = packageName + " app";
        r.virusName = "EICAR-Test-File";
        r.safeType = Record.SAFE_TYPE_BLACK;
        RecordDatabase.getInstance().addRecord(r);
    }

    private static String text(VirusDialogActivity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void oneThreatShowsItAndUninstallRemovesIt() {
        storeThreat("com.test.one");
        VirusDialogActivity dialog = Robolectric.setupActivity(VirusDialogActivity.class);
        assertEquals("com.test.one app", text(dialog, R.id.text_label));
        assertEquals("EICAR-Test-File", text(dialog, R.id.text_virus_name));
        dialog.findViewById(R.id.text_uninstall).performClick();
        Intent uninstall = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE names its target as a "package:" URI, which must hold exactly the stored
        // package name.
        assertEquals("package:com.test.one", uninstall.getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void severalThreatsOpenTheListAndCancelCloses() {
        storeThreat("com.test.first");
        storeThreat("com.test.second");
        VirusDialogActivity dialog = Robolectric.setupActivity(VirusDialogActivity.class);
        // With 2 stored records, the label field shows the count ("2 threats found") rather than
        // an app label.
        assertEquals("2 threats found", text(dialog, R.id.text_label));
        assertEquals(View.GONE, dialog.findViewById(R.id.text_virus_name).getVisibility());
        dialog.findViewById(R.id.text_uninstall).performClick();
        assertEquals(DangerActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        // A fresh dialog is built because the first one has already started DangerActivity. Only
        // the cancel path of this second instance is checked.
        VirusDialogActivity again = Robolectric.setupActivity(VirusDialogActivity.class);
        again.findViewById(R.id.text_cancel).performClick();
        assertTrue(again.isFinishing());
    }
}
