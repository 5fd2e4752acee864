/*
 * Checks that after start the fields set up by MyApplication and Global are filled in and
 * record.db exists. The fields are the boost path, version, package, language, default icon and
 * APK hash. MainActivity is then rendered, and its visible texts are collected depth-first and
 * compared as one line.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1, and the app's start: with the backend replacement running, the host creates MyApplication
 * from the manifest and shows MainActivity, whose tiles are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTheAppAndShowsTheMainScreen() throws Exception {
        // The backend is obtained before anything else, so it is running when the application's
        // fields are checked.
        BackendServer.get();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals(app.getFilesDir() + "/boost", MyApplication.sBoostExecutable);
        // The executable may not be ready when the application object exists, so the test polls
        // until the file can be executed.
        TestHost.waitUntil(() -> new File(MyApplication.sBoostExecutable).canExecute());
        assertEquals("1.0", Global.sVersionName);
        assertEquals(1, Global.sVersionCode);
        assertEquals("com.elmeza.antivirus", Global.sPackageName);
        assertEquals(Locale.getDefault().getLanguage(), Global.sLanguage);
        assertNotNull(Global.sDefaultIcon);
        assertTrue(new File(app.getFilesDir(), "record.db").exists());
        // Hashing sourceDir again ties Global.sApkMd5 to the installed APK. The null check that
        // follows rules out both sides being null and still matching.
        assertEquals(MyUtil.getFileMd5(app.getApplicationInfo().sourceDir), Global.sApkMd5);
        assertNotNull(Global.sApkMd5);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        StringBuilder screen = new StringBuilder("Main screen:");
        collectTexts(main.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertEquals("Main screen: [Scan] [Boost] [Clean] [Settings]", screen.toString());
    }

    /**
     * A depth-first walk that appends each shown TextView's text in child order. A TextView is
     * treated as a leaf, and hidden ones are skipped, so only visible labels reach the expected
     * string.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
