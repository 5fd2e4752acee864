/*
 * Shows a compact alert built from every black-listed record in RecordDatabase. With one record it
 * shows the label, virus name and icon plus an uninstall button; with several it shows a count and
 * a button into DangerActivity. It closes itself when there is nothing to show, both on creation
 * and when a new intent reaches an existing instance.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VirusDialogActivity extends Activity {
	private String mPackageName = null;
	private TextView mTextLabel = null;
	private TextView mTextVirusName = null;
	private TextView mTextCanel = null;
	private TextView mTextUninstall = null;
	private ImageView mImageIcon = null;
	private View.OnClickListener mOnClickToOpenDanagerActivity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(VirusDialogActivity.this, DangerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	};
	private View.OnClickListener mOnClickToUninstall = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The package: URI names the app for the system uninstall screen; mPackageName is set
			// only in the single-record branch of processIntent.
			Uri packageURI = Uri.parse("package:" + mPackageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
			finish();
		}
	};

	/**
	 * Rereads the black list on each call and does not read the intent argument. It returns false
	 * for an empty list or for a single record without a package name; for example, two records
	 * give the label "2 threats found" and return true.
	 */
	private boolean processIntent(Intent intent) {
		boolean ret = false;
		List<Record> mList = RecordDatabase.getInstance().getRecordList(Record.SAFE_TYPE_BLACK);
		if (mList.size() > 0) {
			if (mList.size() == 1) {
				Record r = mList.get(0);
				if (r == null || r.packageName == null || r.packageName.equals("")) {
					return ret;
				}
				mTextLabel.setText(r.label);
				mTextVirusName.setVisibility(View.VISIBLE);
				mTextVirusName.setText(r.virusName);
				mImageIcon.setBackground(r.img);
				mPackageName = r.packageName;
				mTextUninstall.setOnClickListener(mOnClickToUninstall);
			} else {
				mTextLabel.setText(String.valueOf(mList.size()) + " threats found");
				mTextVirusName.setVisibility(View.GONE);
				mImageIcon.setBackgroundResource(R.drawable.icon_danger);
				mTextUninstall.setOnClickListener(mOnClickToOpenDanagerActivity);
			}
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_virus_dialog);
		mTextLabel = (TextView) findViewById(R.id.text_label);
		mTextVirusName = (TextView) findViewById(R.id.text_virus_name);
		mTextCanel = (TextView) findViewById(R.id.text_cancel);
		mTextUninstall = (TextView) findViewById(R.id.text_uninstall);
		mImageIcon = (ImageView) findViewById(R.id.image_icon);
		mTextCanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Finishing here avoids leaving an empty dialog on screen when no threat remains.
		if (!processIntent(getIntent())) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached when the activity is already on top and is started again with SINGLE_TOP, so the
		// contents are rebuilt from the current list.
		if (!processIntent(intent)) {
			finish();
		}
	}

}
