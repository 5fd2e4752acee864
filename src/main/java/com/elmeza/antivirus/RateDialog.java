/*
 * Shows a dialog with no title bar, built from rate_dialog, holding a title and two text buttons.
 * The title and the listeners must be set before the dialog is first created, because onCreate
 * copies them into the views. Each button calls its listener with a null dialog and a which value
 * (0 for positive, 1 for negative), then dismisses the dialog.
 */
package com.elmeza.antivirus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class RateDialog extends Dialog {
	private String 	mStringTitle 				= "";
	private OnClickListener mCustomPostiveListener 	= null;
	private OnClickListener mCustomNegativeListener = null;
	
	public RateDialog(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView for the window feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_dialog);
		
		TextView mTitle = (TextView)findViewById(R.id.rate_title);
		TextView mPositiveButton = (TextView)findViewById(R.id.positive_button_rate);
		TextView mNegativeButton = (TextView)findViewById(R.id.negative_button_rate);
		
		// mStringTitle is read only here, so calling setTile after creation does not change the
		// shown text.
		mTitle.setText(mStringTitle);
		mPositiveButton.setOnClickListener(mPostiveListener);
		mNegativeButton.setOnClickListener(mNegativeListener);
	}
	
	public void setTile(String title) {
		mStringTitle = title;
	}
	
	public void setPositiveButton(OnClickListener listener) {
		mCustomPostiveListener = listener;
	}
	
	public void setNegativeButton(OnClickListener listener) {
		mCustomNegativeListener = listener;
	}
	
	private View.OnClickListener mPostiveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCustomPostiveListener != null) {
				// The dialog argument is null, so listeners must not use it.
				mCustomPostiveListener.onClick(null, 0);
			}
			dismiss();
		}
	};
	
	private View.OnClickListener mNegativeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCustomNegativeListener != null) {
				mCustomNegativeListener.onClick(null, 1);
			}
			dismiss();
		}
	};
}
