/*
 * Result screen shown when a scan finds no blacklisted apps. It displays counts of installed and
 * system apps, offers a rate button, and, when the network is up, posts the number of scanned apps
 * to a rating endpoint on a background task.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SafeActivity extends Activity {

	private TextView mInstalledAppCountText = null;
	private TextView mSysmtemAppCountText = null;

	/**
	 * Counts every package the PackageManager reports, including uninstalled packages whose data
	 * is kept (GET_UNINSTALLED_PACKAGES). FLAG_SYSTEM is bit value 1, so the masked result equals
	 * 1 exactly for system apps.
	 */
	private void update() {
		int installedAppCount = 0;
		int systemAppCount = 0;
		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			List<ApplicationInfo> AppInfoList = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			if (AppInfoList != null) {
				for (ApplicationInfo appInfo : AppInfoList) {
					systemAppCount += ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) ? 1
							: 0;
				}
				installedAppCount = AppInfoList.size();
			}
		}
		mInstalledAppCountText.setText(String.valueOf(installedAppCount));
		mSysmtemAppCountText.setText(String.valueOf(systemAppCount));
	}

	/**
	 * Only the counts are refreshed when the activity is brought back; the server report runs only
	 * in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		update();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
		Button buttonRateApp = (Button) findViewById(R.id.button_rate_app);
		mInstalledAppCountText = (TextView) findViewById(R.id.installed_app_count);
		mSysmtemAppCountText = (TextView) findViewById(R.id.system_app_count);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttonRateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure to start the rate intent is swallowed, so the button simply does
				// nothing.
				try {
					startActivity(Global.RateIntent);
				} catch (Exception e) {
				}
			}
		});
		update();
		// A scanCount of 0, whether the extra is missing or nothing was scanned, reports type
		// "fixall"; otherwise it reports "scan". "before" carries the count and "after" is always
		// 0. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
		// behind them.
		if (MyUtil.isNetworkConnected(this)) {
			int scanCount = 0;
			Intent intent = this.getIntent();
			if (intent != null) {
				scanCount = intent.getIntExtra(ScanActivity.INTENT_SCAN_COUNT,
						0);
			}
			HttpRequestTask.TaskHolder th = new HttpRequestTask.TaskHolder(
					Global.URL_RATE, Global.HTTP_METHOD_POST);
			if (scanCount == 0) {
				th.param.put("type", "fixall");
			} else {
				th.param.put("type", "scan");
			}
			th.param.put("before", String.valueOf(scanCount));
			th.param.put("after", String.valueOf(0));
			new ServerMessageTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, th);
		}
		loadAdView();
	}

	private void loadAdView() {
	}
}
