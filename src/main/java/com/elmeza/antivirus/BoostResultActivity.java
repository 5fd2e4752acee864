/*
 * Shows the result of a memory boost. It reads before and after figures from the launching intent
 * and shows available, total and freed memory, taking the first two from the system's MemoryInfo.
 * When a network is connected it posts the two figures to Global.URL_RATE in the background. It
 * may also schedule a rating prompt, gated by the sIsFirstRate preference, the static
 * Global.iCntRate counter and the size freed. The dialog's positive button and the rate button
 * both launch Global.RateIntent and then set that preference.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BoostResultActivity extends Activity {

    /**
     * Positive action for the rating dialog. The preference is written only after startActivity
     * returns, so a failed launch is logged and leaves the prompt able to appear again.
     */
    private DialogInterface.OnClickListener mOnPositiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                startActivity(Global.RateIntent);
                MyUtil.setPreferences(BoostResultActivity.this, "sIsFirstRate", true);
            } catch (Exception e) {
                MyLog.e("antivirus", "", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        long memoryBefore = 0;
        long memoryAfter = 0;

        // Both figures stay 0 when there is no intent or an extra is absent.
        if (getIntent() != null) {
            memoryBefore = getIntent().getLongExtra(BoostActivity.INTENT_MEMORY_BEFORE, 0);
            memoryAfter = getIntent().getLongExtra(BoostActivity.INTENT_MEMORY_AFTER, 0);
        }

        if (MyUtil.isNetworkConnected(this)) {
            HttpRequestTask.TaskHolder th = new HttpRequestTask.TaskHolder(Global.URL_RATE, Global.HTTP_METHOD_POST);
            th.param.put("type", "boost");
            th.param.put("before", String.valueOf(memoryBefore));
            th.param.put("after", String.valueOf(memoryAfter));
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks rather than
            // wait behind them on the default serial executor.
            new ServerMessageTask(BoostResultActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, th);
        }


        // Clamped at zero: before 300 and after 250 give -50, which is shown as 0.
        long memoryFreed = (memoryAfter - memoryBefore);
        if (memoryFreed < 0) {
            memoryFreed = 0;
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        Button buttonRateApp = (Button) findViewById(R.id.button_rate_app);

        TextView availableMemory = (TextView) findViewById(R.id.available_memory);
        TextView totalMemory = (TextView) findViewById(R.id.total_memory);
        TextView freedMemory = (TextView) findViewById(R.id.freed_memory);
        TextView availableMemoryUnit = (TextView) findViewById(R.id.available_memory_unit);
        TextView totalMemoryUnit = (TextView) findViewById(R.id.total_memory_unit);
        TextView freedMemoryUnit = (TextView) findViewById(R.id.freed_memory_unit);


        Pair<String, String> p = MyUtil.makeSize(mi.availMem);
        availableMemory.setText(p.first);
        availableMemoryUnit.setText(p.second);


        p = MyUtil.makeSize(mi.totalMem);
        totalMemory.setText(p.first);
        totalMemoryUnit.setText(p.second);


        p = MyUtil.makeSize(memoryFreed);
        freedMemory.setText(p.first);
        freedMemoryUnit.setText(p.second);
        // The threshold below tests this displayed number, not the raw long, so a value of 12 in
        // whatever unit makeSize picked passes the > 10 test.
        float fFreedMemory = Float.parseFloat(p.first);
        final String sCleanedSize = p.first + p.second;

        // The static counter is shared with the clean result screen and is raised before the test,
        // so the prompt is offered on the 1st, 6th, 11th and later results when it starts at 0. It
        // is never offered once sIsFirstRate is true.
        Global.iCntRate++;
        if (MyUtil.gettPreferences(this, "sIsFirstRate", false) == false && fFreedMemory > 10 && Global.iCntRate % 5 == 1) {
            final RateDialog rd = new RateDialog(this);
            rd.setTile("You just cleaned " + sCleanedSize + " !");
            rd.setPositiveButton(mOnPositiveListener);
            rd.setNegativeButton(null);
            // The dialog appears two seconds after layout, and any exception from show is printed
            // rather than thrown out of the posted runnable.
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

        // Uses the same launch-then-mark order as the dialog listener. A failed launch is
        // swallowed and leaves the preference unchanged.
        buttonRateApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(Global.RateIntent);
                    MyUtil.setPreferences(BoostResultActivity.this, "sIsFirstRate", true);
                } catch (Exception e) {

                }
            }
        });


        loadAdView();
    }

    private void loadAdView() {
    }
}
