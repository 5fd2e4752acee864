/*
 * Runs a memory boost, then opens BoostResultActivity with the available memory before and after.
 * When the progress view's start animation ends, a background thread measures free memory, steps
 * the progress bar and runs an external executable with a size in MiB. It then measures again and
 * publishes 100. publishProgress moves each update to the UI thread through mHandler and, at 100,
 * opens the result screen unless the user has already left; mFinished is shared by the worker, the
 * UI thread and the back actions.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BoostActivity extends Activity {

    public final static String INTENT_MEMORY_BEFORE = "INTENT_MEMORY_BEFORE";
    public final static String INTENT_MEMORY_AFTER = "INTENT_MEMORY_AFTER";

    private volatile boolean mFinished = false;
    private ProgressView mProgressView = null;
    private volatile long mMemoryBefore = 0;
    private volatile long mMemoryAfter = 0;

    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    static {
        // Loads the native library behind malloc and free when the class is first used.
        System.loadLibrary("boost");
    }

    public native long malloc(long size);

    public native void free(long pointer);

    Runnable mRunnable = new Runnable() {
        public void run() {
            // Locks the Runnable itself, so two threads running it cannot overlap.
            synchronized (this) {
                final long MAX_SIZE = 900 * 1024 * 1024;

                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                mMemoryBefore = mi.availMem;

                // The target is 80% of available memory, capped at 900 MiB. 2 GiB free gives about
                // 1638 MiB, cut to 900, while 1 GiB gives 858993459 bytes, which becomes 819 after
                // the MiB division below.
                long memSize = (long) (mi.availMem * 0.8);
                if (memSize > MAX_SIZE) {
                    memSize = MAX_SIZE;
                }

                // Shows 0 through 80 in steps of 10, about 100 ms apart, before the real work
                // starts.
                for (int i = 0; i < 9; ++i) {
                    publishProgress(i * 10);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                memSize /= (1024 * 1024);

                try {

                    Process p = Runtime.getRuntime().exec(MyApplication.sBoostExecutable + " " + memSize);
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String retData = "";
                    String line = null;
                    // Reading to the end of the stream waits for the executable to close its
                    // output, so the second measurement comes after it finishes.
                    while ((line = in.readLine()) != null) {
                        retData = retData + line + "\n";
                    }

                    MyLog.d("antivirus", retData);
                    in.close();
                } catch (Exception e) {
                    MyLog.e("antivirus", "boost", e);
                }

                am.getMemoryInfo(mi);
                mMemoryAfter = mi.availMem;

                publishProgress(100);
            }
        }
    };
    
    protected void publishProgress(final long percent) {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                mProgressView.setProgress(percent);
                // mFinished stops the result screen from opening after the user has backed out,
                // and stops a second launch; the worker keeps running in either case.
                if (percent == 100 && !mFinished) {
                    Intent intent = new Intent(BoostActivity.this, BoostResultActivity.class);
                    intent.putExtra(INTENT_MEMORY_BEFORE, mMemoryBefore);
                    intent.putExtra(INTENT_MEMORY_AFTER, mMemoryAfter);

                    startActivity(intent);
                    
                    finish();
                    mFinished = true;
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // Only suppresses the result launch; the background thread is not interrupted.
        mFinished = true;
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost);

        TextView title = (TextView) findViewById(R.id.text_title);
        title.setText("Boosting");

        LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFinished = true;
                finish();
            }
        });

        mFinished = false;

        mProgressView = (ProgressView) findViewById(R.id.progress_view);
        mProgressView.runStartAnimation(mAnimationListener);
    }

    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The work starts only after the start animation ends, so progress updates begin once
            // the animation is done.
            new Thread(mRunnable).start();
        }
    };
}
