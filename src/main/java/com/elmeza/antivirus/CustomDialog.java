package com.elmeza.antivirus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Dialog with a title, a message and two text buttons. The setters only store values, which
 * onCreate() copies into the views, so they must be called before the dialog is first shown.
 */
public class CustomDialog extends Dialog {

    private TextView mTitle = null;
    private TextView mMessage = null;
    private TextView mPositiveButton = null;
    private TextView mNegativeButton = null;

    /**
     * Default title and button labels, used when the setters aren't called.
     */
    private String mStringTitle = "提示";
    private String mStringMessage = "";
    private String mStringPositiveButton = "确定";
    private String mStringNegativeButton = "取消";

    /**
     * Forwards the tap to the caller's listener with a null dialog and which = 0, then always
     * dismisses.
     */
    private View.OnClickListener mPostiveListener = new View.OnClickListener(){
        public void onClick(View v) {
            if(null!=mCustomPostiveListener){
                mCustomPostiveListener.onClick(null, 0);
            }
            CustomDialog.this.dismiss();    
        }
    };

    /**
     * Same as the positive handler, but reports which = 1.
     */
    private View.OnClickListener mNegativeListener =  new View.OnClickListener(){
        public void onClick(View v) {
            if(null!=mCustomNegativeListener){
                mCustomNegativeListener.onClick(null, 1);
            }
            CustomDialog.this.dismiss();     
        }   
    };

    private DialogInterface.OnClickListener mCustomPostiveListener = null;
    private DialogInterface.OnClickListener mCustomNegativeListener = null;  


    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView(), or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);

        mTitle = (TextView)findViewById(R.id.title);
        mMessage = (TextView)findViewById(R.id.message);
        mPositiveButton = (TextView)findViewById(R.id.positive_button);
        mNegativeButton = (TextView)findViewById(R.id.negative_button);

        mPositiveButton.setOnClickListener(mPostiveListener);
        mNegativeButton.setOnClickListener(mNegativeListener);

        mTitle.setText(mStringTitle);
        mMessage.setText(mStringMessage);  
        mPositiveButton.setText(mStringPositiveButton);
        mNegativeButton.setText(mStringNegativeButton);

    }

    /**
     * <p>set title</p>
     * @param title
     */
    public void setTile(String title){
        mStringTitle = title;
    }

    /**
     * <p>set message</p>
     * @param msg
     */
    public void setMessage(String msg){
        mStringMessage = msg;
    }

    /**
     * <p>set positive button</p>
     * @param text
     * @param listener
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener){
        mStringPositiveButton = text;
        mCustomPostiveListener = listener;
    }

    /**
     * <p>set negative button</p>
     * @param text
     * @param listener
     */
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener){
        mStringNegativeButton = text;
        mCustomNegativeListener = listener;
    }


}
