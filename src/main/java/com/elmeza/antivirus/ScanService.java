/*
 * Handles package-change intents one at a time on a background worker. It turns the named app into
 * a Record holding its label, icon, source path and the MD5 of its first signing certificate, runs
 * AIScanner on it, and inserts or updates it in RecordDatabase by package name. The record's
 * safeType then picks the outcome: black opens VirusDialogActivity, and anything else posts a
 * tap-to-open notification.
 */
package com.elmeza.antivirus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.tencent.tav.TavScanner;

import java.util.LinkedList;
import java.util.List;

public class ScanService extends IntentService {
	public static final String INTENT_RECORD_PACKAGENAME = "INTENT_RECORD_PACKAGENAME";

	public ScanService() {
		super("ScanService");
	}

	/**
	 * Sets two engine options on a new TavScanner and then initialises it with this context; any
	 * non-zero Init result counts as failure and yields null, so callers must null-check.
	 */
	private TavScanner makeScanner() {
		TavScanner scan = new TavScanner(); /* 构造scanner */
		scan.SetConfig(5, 9);
		scan.SetConfig(4, 6);

		if (scan.Init(this) != 0) { /* 初始化引擎 */
			scan = null;
		}
		return scan;
	}

	// 判断是否是病毒文件
	private boolean isDanger(TavScanner scan) {
		// A null virus name means no detection; a named hit counts as dangerous unless its type is
		// 3, 4 or 5, so type 1 gives true and type 4 gives false.
		String name = scan.GetVirusName();

		if (name != null) {
			int type = scan.GetVirusType();
			if (type == 3 || type == 4 || type == 5) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra ends the intent without doing anything.
		String packageName = intent.getStringExtra(PackageChangeReceiver.INTENT_PACKAGE_NANE);
		if (packageName == null) {
			return;
		}

		PackageManager pm = getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// An unknown package leaves ai null after the caught exception, so that case and a null
		// data directory both end the intent with nothing saved or shown.
		if (ai == null || ai.dataDir == null)
			return;

		Record r = new Record();
		r.packageName = ai.packageName;
		r.filePath = ai.sourceDir;
		r.label = pm.getApplicationLabel(ai).toString();
		r.img = pm.getApplicationIcon(ai);

		try {
			PackageInfo pi = pm.getPackageInfo(r.packageName, PackageManager.GET_SIGNATURES);
			byte[] sig = pi.signatures[0].toByteArray();
			r.certificate = MyUtil.getByteMd5(sig);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		List<Record> list = new LinkedList<Record>();
		list.add(r);
		// r.safeType is read further down with equalsIgnoreCase, so it must be set by the time
		// scan returns.
		AIScanner aiScanner = new AIScanner(this, null);
		aiScanner.scan(list, 0.0f, 100.0f);

		r.imageBytes = MyUtil.drawableToByteArray(r.img);

		if (RecordDatabase.getInstance().existRecord(r.packageName) == false) {
			RecordDatabase.getInstance().addRecord(r);
		} else {
			RecordDatabase.getInstance().updateRecord(r);
		}

		/*
		 * 提示用户
		 */
		if (r.safeType.equalsIgnoreCase(Record.SAFE_TYPE_BLACK)) {
			Intent i = new Intent(this, VirusDialogActivity.class);
			// NEW_TASK is required to start an activity from a service context; SINGLE_TOP lets an
			// already visible dialog receive this through onNewIntent and refresh instead of
			// stacking.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.putExtra(INTENT_RECORD_PACKAGENAME, r.packageName);
			startActivity(i);
		} else {
			// Apps without a launchable activity give null here, and the notification is then
			// posted with no tap action.
			Intent notificationIntent = this.getPackageManager().getLaunchIntentForPackage(r.packageName);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(MyUtil.drawableToBitmap(r.img))
					.setContentTitle("AI Antivirus")
					.setContentText(
							String.format("'%s' no threats found, tap to open", r.label));
			if (notificationIntent != null) {
				PendingIntent contentIntent =
						PendingIntent.getActivity(getApplicationContext(), 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			}

			// Play the default notification sound
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			// Dismiss the notification from the status bar when the user touches it.
			mBuilder.setAutoCancel(true);

			// ID allows you to update the notification later on.
			NotificationManager mNotificationManager =
					(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed ID 2 makes each clean result replace the previous notification rather than
			// add one per app.
			mNotificationManager.notify(2, mBuilder.build());
		}

	}


}
