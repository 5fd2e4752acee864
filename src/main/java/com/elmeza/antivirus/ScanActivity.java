/*
 * Runs the scan screen. When the progress view's start animation ends, a worker thread collects
 * each user app's label, icon and certificate hash, hands the list to AIScanner, then inserts or
 * updates each app's row in RecordDatabase. Progress reaches the UI thread through
 * publishProgress, which posts to mHandler; at 100 it opens SafeActivity or DangerActivity with
 * the scan count and finishes. The volatile mFinished flag is shared by the worker, the icon loop
 * and the back handlers: setting it stops the worker and the icon loop and prevents a second
 * navigation.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class ScanActivity extends Activity {

	/**
	 * Extra key carrying mScanCount to the result screens.
	 */
	public static String INTENT_SCAN_COUNT = "INTENT_MEMORY_SCAN_COUNT";
	private TextView mTextThreatsCount = null;
	private ProgressView mProgressView = null;
	private ImageView[] mImageViews = new ImageView[5];
	private List<ApplicationInfo> mAppInfoList = null;
	private PackageManager mPackageManager = null;
	private Animation mIconAnimation = null;
	private Handler mHandler = new Handler();
	/**
	 * Volatile because the UI thread writes these fields and the worker thread reads them, or the
	 * reverse.
	 */
	private volatile boolean mFinished = false;
	private volatile int mVirusCount = 0;
	private volatile int mScanCount = 0;
	private AIScanner mAIScannner = null;
	/**
	 * Each tick shows up to five icons, starting at position index*5 modulo the list size. With 12
	 * apps and index 2, it shows entries 10, 11, 0, 1 and 2. An empty list skips the loop, so the
	 * modulo never divides by zero.
	 */
	private Runnable mIconRefreshRunnable = new Runnable() {
		private int index = 0;

		@Override
		public void run() {
			mTextThreatsCount.setText(String.format("%d threat(s)",
					mVirusCount));
			for (int i = 0; i < mImageViews.length
					&& i < mAppInfoList.size(); ++i) {
				mImageViews[i].setVisibility(View.VISIBLE);
				mImageViews[i].startAnimation(mIconAnimation);
				mImageViews[i].setBackgroundDrawable(mAppInfoList.get((index
						* mImageViews.length + i)
						% mAppInfoList.size()).loadIcon(mPackageManager));
			}
			index++;
			if (!mFinished) {
				mHandler.postDelayed(this, 2800);
			}
		}
	};
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			List<Record> scanList = new LinkedList<Record>();
			long t = System.currentTimeMillis();
			long count = 0;
			List<ApplicationInfo> AppInfoList = new LinkedList<ApplicationInfo>();
			for (ApplicationInfo appInfo : mAppInfoList) {
				if (mFinished) {
					return;
				}
				// System apps are skipped; only apps without FLAG_SYSTEM become records.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					count++;
					Record record = new Record();
					record.packageName = appInfo.packageName;
					record.filePath = appInfo.sourceDir;
					record.label = mPackageManager.getApplicationLabel(
							appInfo).toString();
					record.img = mPackageManager.getApplicationIcon(appInfo);
					try {
						PackageInfo packageInfo = mPackageManager
								.getPackageInfo(record.packageName,
										PackageManager.GET_SIGNATURES);
						// The certificate is the MD5 of the first signature's bytes; if the
						// package has vanished, it stays null and the record is still kept.
						byte[] signs = packageInfo.signatures[0]
								.toByteArray();
						record.certificate = MyUtil.getByteMd5(signs);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					scanList.add(record);
					AppInfoList.add(appInfo);
				}
			}
			mScanCount = scanList.size();
			// Replaces the full list with the user apps only, so later icon ticks cycle through
			// the scanned apps.
			mAppInfoList = AppInfoList;
			MyLog.d("ScanTime",
					String.format("get cert(%d):%d , average:%f", count,
							System.currentTimeMillis() - t,
							(float) (System.currentTimeMillis() - t) / count));

			// 5 marks the end of the collection phase and 100 the end of the database phase; the
			// scanner is passed 5 and 95 as the bounds between them.
			publishProgress(5);

			t = System.currentTimeMillis();
			mAIScannner.scan(scanList, 5.f, 95.f);
			MyLog.d("ScanTime", String.format("get scan:%d",
					System.currentTimeMillis() - t));

			t = System.currentTimeMillis();
			count = 0;
			RecordDatabase db = RecordDatabase.getInstance();
			for (Record record : scanList) {
				if (mFinished) {
					return;
				}
				count++;
				// The icon is stored as bytes for the blob column. Existing rows are updated
				// rather than inserted, so a rescan overwrites the earlier result for each
				// package.
				record.imageBytes = MyUtil.drawableToByteArray(record.img);
				if (!db.existRecord(record.packageName)) {
					db.addRecord(record);
				} else {
					db.updateRecord(record);
				}
			}
			MyLog.d("ScanTime",
					String.format("insert result(%d):%d , average:%f", count,
							System.currentTimeMillis() - t,
							(float) (System.currentTimeMillis() - t) / count));
			publishProgress(100);
		}
	};
	private AIScanner.AIScannerListener mAIScannerListener = new AIScanner.AIScannerListener() {
		@Override
		public void onUpdate(float progress, int virusCount) {
			// Stores the count for the icon loop's threat text; the float progress is truncated to
			// a long.
			mVirusCount = virusCount;
			publishProgress((long) progress);
		}
	};

	/**
	 * writeToParcel and the Parcel constructor must read and write the two strings in the same
	 * order.
	 */
	static public class Virus implements Parcelable {
		public String packageName;
		public String virusName;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(packageName);
			out.writeString(virusName);
		}

		public static final Parcelable.Creator<Virus> CREATOR = new Parcelable.Creator<Virus>() {
			@Override
			public Virus createFromParcel(Parcel in) {
				return new Virus(in);
			}

			@Override
			public Virus[] newArray(int size) {
				return new Virus[size];
			}
		};

		private Virus(Parcel in) {
			packageName = in.readString();
			virusName = in.readString();
		}

		public Virus(String packageName, String virusName) {
			this.packageName = packageName;
			this.virusName = virusName;
		}
	}

	/**
	 * The handler was created on the UI thread, so views are touched only there. The choice of
	 * screen counts SAFE_TYPE_BLACK rows across the whole table, including rows still stored from
	 * earlier scans. Setting mFinished also stops the icon loop from rescheduling itself.
	 */
	protected void publishProgress(final long progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressView.setProgress(progress);
				if (progress == 100 && !mFinished) {
					if (RecordDatabase.getInstance().getCountByType(Record.SAFE_TYPE_BLACK) == 0) {
						Intent intent = new Intent(ScanActivity.this,
								SafeActivity.class);
						intent.putExtra(INTENT_SCAN_COUNT, mScanCount);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ScanActivity.this,
								DangerActivity.class);
						intent.putExtra(INTENT_SCAN_COUNT, mScanCount);
						startActivity(intent);
					}
					mFinished = true;
					finish();
				}
			}
		});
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
			// The worker starts only after the progress view's start animation ends.
			new Thread(mRunnable).start();
		}
	};
	Animation.AnimationListener mIconAnimationListener = new Animation.AnimationListener() {
		private int counter = 0;

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hides every icon after the scale animation; the next refresh tick makes them visible
			// again.
			for (int i = 0; i < mImageViews.length; ++i) {
				mImageViews[i].setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		if (mProgressView != null) {
			mProgressView.cancelStartAnimation();
		}
	}

	@Override
	public void onBackPressed() {
		// Setting the flag before stopping the scanner lets the worker's loops return at their
		// next check.
		mFinished = true;
		mAIScannner.stop();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		mFinished = false;

		TextView textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText("Scanning");
		LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFinished = true;
				mAIScannner.stop();
				finish();
			}
		});

		mProgressView = (ProgressView) findViewById(R.id.progress_view);
		mImageViews[0] = (ImageView) findViewById(R.id.image_view1);
		mImageViews[1] = (ImageView) findViewById(R.id.image_view2);
		mImageViews[2] = (ImageView) findViewById(R.id.image_view3);
		mImageViews[3] = (ImageView) findViewById(R.id.image_view4);
		mImageViews[4] = (ImageView) findViewById(R.id.image_view5);
		mTextThreatsCount = (TextView) findViewById(R.id.text_threats_count);
		mIconAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		mIconAnimation.setAnimationListener(mIconAnimationListener);
		for (int i = 0; i < mImageViews.length; ++i) {
			mImageViews[i].setAnimation(mIconAnimation);
		}
		mAIScannner = new AIScanner(this, mAIScannerListener);
		mPackageManager = getPackageManager();
		// Initially holds every package, including system apps, until the worker replaces it; the
		// first icon tick is due 800 ms later.
		mAppInfoList = mPackageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		mHandler.postDelayed(mIconRefreshRunnable, 800);
		mProgressView.runStartAnimation(mAnimationListener);
	}
}
