/*
 * Handles an HTTP response string by parsing it as JSON. When the JSON carries code "1" with a
 * non-empty url and msg, it shows a Yes/No dialog whose Yes button opens that url in a viewer
 * activity.
 */
package com.elmeza.antivirus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class ServerMessageTask extends HttpRequestTask {
	private Context mContext = null;
	private String mUrl = null;
	private String mMsg = null;
	/**
	 * Reads mUrl when clicked, so it depends on onPostExecute having stored the url before the
	 * dialog is shown.
	 */
	private DialogInterface.OnClickListener mOnPositiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
		}
	};

	public ServerMessageTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPostExecute(String result) {
		MyLog.d("antivirus", "report:" + result);
		if (result != null) {
			try {
				JSONObject jo = new JSONObject(result);
				// getString throws when a key is absent, and the catch below only logs that, so
				// all three keys must be present for a dialog to appear.
				String code = jo.getString("code");
				mUrl = jo.getString("url");
				mMsg = jo.getString("msg");
				if (code.equals("1") && mUrl != null && mMsg != null
						&& !mUrl.equals("") && !mMsg.equals("")) {
					CustomDialog cd = new CustomDialog(mContext);
					cd.setTile("AI Antivirus");
					cd.setMessage(mMsg);
					cd.setPositiveButton("Yes", mOnPositiveListener);
					cd.setNegativeButton("No", null);
					cd.show();

				}
			} catch (Exception e) {
				MyLog.e("antivirus", "", e);
			}
		}
	}

}
