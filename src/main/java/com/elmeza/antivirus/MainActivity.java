/*
 * Home screen: four tiles start the scan, boost and clean screens or open a settings popup, and
 * each tile logs a user action before acting. Popup items are told apart by their title, compared
 * with strings loaded in onCreate. Each return to the foreground calls ScanAlarm.endScan and then
 * setAlarm. When MyUtil.isNetworkConnected is true, onCreate posts the app's apk and certificate
 * hashes to URL_UPDATE.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.tencent.beacon.event.UserAction;

public class MainActivity extends Activity {

    /**
     * Localized menu titles, loaded in onCreate before any popup can open; the click handler
     * matches items against them in the order rate, social page, share, about.
     */
    private String mRateUs = null;
    private String mFacebook = null;
    private String mShare = null;
    private String mAbout = null;

    @Override
    protected void onResume() {
        super.onResume();
        ScanAlarm.endScan(this);
        ScanAlarm.setAlarm(this);
    }

    private PopupMenu.OnMenuItemClickListener mMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getTitle().equals(mRateUs)) {
                // startActivity throws when no app can handle an external intent, so these
                // launches are logged instead of crashing the screen.
                try {
                    startActivity(Global.RateIntent);
                } catch (Exception e) {
                    MyLog.e("antivirus", "", e);
                }
            } else if (item.getTitle().equals(mFacebook)) {
                try {
                    startActivity(Global.FacebookIntent);
                } catch (Exception e) {
                    MyLog.e("antivirus", "", e);
                }
            } else if (item.getTitle().equals(mShare)) {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // Clears the share target from this task when the task is reset.
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    share.putExtra(Intent.EXTRA_SUBJECT, "Share AI Antivirus");
                    share.putExtra(Intent.EXTRA_TEXT, "Keep your mobile safe and clean https://play.google.com/store/apps/details?id=" + Global.PacakgeName);
                    startActivity(Intent.createChooser(share, "Share AI Antivirus!"));
                } catch (Exception e) {
                    MyLog.e("antivirus", "", e);
                }
            } else if (item.getTitle().equals(mAbout)) {
                // AboutActivity is in this app, so this launch has no try block.
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }

            // Every click counts as handled, even when no title matches.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mRateUs = getResources().getString(R.string.rate_us);
        mFacebook = getResources().getString(R.string.facebook);
        mShare = getResources().getString(R.string.share);
        mAbout = getResources().getString(R.string.about);

        LinearLayout layoutScan = (LinearLayout) findViewById(R.id.layout_scan);
        LinearLayout layoutBoost = (LinearLayout) findViewById(R.id.layout_boost);
        LinearLayout layoutClean = (LinearLayout) findViewById(R.id.layout_clean);
        LinearLayout layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);

        layoutScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAction.onUserAction("ScanActivity", true, -1L, -1L, null, true);
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivity(intent);
            }
        });

        layoutBoost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAction.onUserAction("BoostActivity", true, -1L, -1L, null, true);
                Intent intent = new Intent(MainActivity.this, BoostActivity.class);
                startActivity(intent);
            }
        });

        layoutClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAction.onUserAction("CleanActivity", true, -1L, -1L, null, true);
                Intent intent = new Intent(MainActivity.this, CleanScanActivity.class);
                startActivity(intent);
            }
        });

        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAction.onUserAction("SettingButton", true, -1L, -1L, null, true);
                // The popup is anchored to the settings tile.
                PopupMenu popup = new PopupMenu(MainActivity.this, layoutSetting);
                popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
                popup.setOnMenuItemClickListener(mMenuListener);
                popup.show();
            }
        });

        if (MyUtil.isNetworkConnected(this)) {
            HttpRequestTask.TaskHolder th = new HttpRequestTask.TaskHolder(Global.URL_UPDATE, Global.HTTP_METHOD_POST);
            // Both hashes come from MyApplication.onCreate and are empty if reading the package
            // info failed.
            th.param.put("hash", Global.sApkMd5);
            th.param.put("chash", Global.sCertMd5);
            new ServerMessageTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, th);
        }
    }
}
