/*
 * Shows the result of a storage clean. It reads the freed amount from the launching intent and
 * shows it beside available and total storage from MyUtil. When a network is connected it reports
 * used-storage figures to Global.URL_RATE in the background. A freed value that is zero or
 * negative shows "All Cleaned" and skips the rating prompt entirely. Otherwise the prompt follows
 * the same sIsFirstRate preference and shared Global.iCntRate counter as the boost screen, with a
 * threshold of 2 on the displayed number.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CleanResultActivity extends Activity {

    /**
     * Positive action for the rating dialog. The preference is set only after the launch succeeds,
     * and a failure is logged.
     */
    private DialogInterface.OnClickListener mOnPositiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                startActivity(Global.RateIntent);
                MyUtil.setPreferences(CleanResultActivity.this, "sIsFirstRate", true);
            } catch (Exception e) {
                MyLog.e("antivirus", "", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_result);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra gives 0, which takes the "All Cleaned" branch below.
        long freed = getIntent().getLongExtra(Global.INTENT_FREED_STORAGE, 0);


        Button buttonRateApp = (Button) findViewById(R.id.button_rate_app);

        TextView availableStorage = (TextView) findViewById(R.id.available_storage);
        TextView totalStorage = (TextView) findViewById(R.id.total_storage);
        TextView freedStorage = (TextView) findViewById(R.id.freed_storage);

        TextView availableStorageUnit = (TextView) findViewById(R.id.available_storage_unit);
        TextView totalStorageUnit = (TextView) findViewById(R.id.total_storage_unit);
        TextView freedStorageUnit = (TextView) findViewById(R.id.freed_storage_unit);

        TextView recoverTilte = (TextView) findViewById(R.id.text_recovered_title);

        long as = MyUtil.getAvailableStorage();
        long ts = MyUtil.getTotalStorage();

        Pair<String, String> available = MyUtil.makeSize(as);
        availableStorage.setText(available.first);
        availableStorageUnit.setText(available.second);

        Pair<String, String> total = MyUtil.makeSize(ts);
        totalStorage.setText(total.first);
        totalStorageUnit.setText(total.second);

        // A zero or negative amount hides the recovered title and shows text instead of a size, so
        // makeSize and parseFloat never see it.
        if (freed <= 0) {
            freedStorage.setText("All Cleaned");
            freedStorageUnit.setText("");
            recoverTilte.setVisibility(View.INVISIBLE);
        } else {
            Pair<String, String> freedPair = MyUtil.makeSize(freed);
            freedStorage.setText(freedPair.first);
            freedStorageUnit.setText(freedPair.second);
            recoverTilte.setVisibility(View.VISIBLE);

            // The > 2 test below uses this displayed number in whatever unit makeSize chose, not
            // the raw freed count.
            float fFreedMemory = Float.parseFloat(freedPair.first);
            String sCleanedSize = freedPair.first + freedPair.second;

            // Raised only when something was freed, so "All Cleaned" visits leave the shared
            // counter untouched.
            Global.iCntRate++;
            if (MyUtil.gettPreferences(this, "sIsFirstRate", false) == false && fFreedMemory > 2 && Global.iCntRate % 5 == 1) {
                final RateDialog rd = new RateDialog(this);
                rd.setTile("You just cleaned " + sCleanedSize + " !");
                rd.setPositiveButton(mOnPositiveListener);
                rd.setNegativeButton(null);
                // Shows the dialog two seconds later, and any exception from show is printed
                // instead of escaping the runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rd.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);

            }
        }

        if (MyUtil.isNetworkConnected(this)) {
            HttpRequestTask.TaskHolder th = new HttpRequestTask.TaskHolder(Global.URL_RATE, Global.HTTP_METHOD_POST);
            th.param.put("type", "clean");
            // Used storage is total minus available, and "before" adds the freed amount back. With
            // total 64, available 20 and freed 4, this sends before 48 and after 44.
            th.param.put("before", String.valueOf((ts - as) + freed));
            th.param.put("after", String.valueOf(ts - as));
            new ServerMessageTask(CleanResultActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, th);
        }

        // A failed launch is swallowed, and the preference is only set once startActivity returns.
        buttonRateApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(Global.RateIntent);
                    MyUtil.setPreferences(CleanResultActivity.this, "sIsFirstRate", true);
                } catch (Exception e) {

                }
            }
        });


        loadAdView();
    }

    private void loadAdView() {
    }
}
