/*
 * Shows an About screen with the app version and a list of three tappable entries, each holding a
 * label and the Runnable to run when tapped. The adapter builds rows from mList, and the click
 * listener runs the Runnable at the tapped position. onCreate must set mLayoutInflater before it
 * attaches the adapter, because getView uses the inflater.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class AboutActivity extends Activity {

    /**
     * getView tests these flags as bits and only FLAG_GROUPBAR picks the group header layout, so
     * FLAG_SWITCH_BUTTON (2 & 1 = 0) renders as a normal row.
     */
    private static int FLAG_NORMOL = 0;
    private static int FLAG_GROUPBAR = 1;
    private static int FLAG_SWITCH_BUTTON = 2;

    private class ItemHolder {
        public String text = null;
        public String tips = null;
        public int flag = FLAG_NORMOL;
        public Runnable runnable = null;

        public ItemHolder(String textValue, String tipsValue, int flagValue, Runnable runnableValue) {
            text = textValue;
            tips = tipsValue;
            flag = flagValue;
            runnable = runnableValue;
        }
    };
    
    /**
     * Launch failures, such as no activity able to handle the intent, are caught and logged so a
     * tap cannot crash the screen.
     */
    private Runnable mRunRateUs = new Runnable() {
        public void run() {
            try {
                startActivity(Global.RateIntent);
            } catch (Exception e) {
                MyLog.e("antivirus", "", e);
            }
        }
    };

    private Runnable mRunFacebook = new Runnable() {
        public void run() {
            try {
                startActivity(Global.FacebookIntent);
            } catch (Exception e) {
                MyLog.e("antivirus", "", e);
            }
        }
    };

    private Runnable mRunShareWith = new Runnable() {
        public void run() {
            try {
                // A plain-text send intent is wrapped in a system chooser so the user picks which
                // app receives the text.
                Intent intent = new Intent("android.intent.action.SEND");
                // 设置分享类型为纯文本格式
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Subject 相当于邮件的标题
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share AI Antivirus");
                // Extra text 相当于邮件的内容
                intent.putExtra(Intent.EXTRA_TEXT, "Keep your mobile safe and clean https://play.google.com/store/apps/details?id=" + Global.PacakgeName);

                // 调用系统的分享选择界面
                startActivity(Intent.createChooser(intent, "Share AI Antivirus!"));

            } catch (Exception e) {
                MyLog.e("antivirus", "", e);
            }
        }
    };

    /**
     * This must be declared after the three Runnable fields, because field initializers run in
     * textual order; declared earlier, it would capture null runnables and taps would do nothing.
     */
    private ItemHolder mList[] = new ItemHolder[] { 
            new ItemHolder("Rate us at GooglePlay", null, FLAG_SWITCH_BUTTON, mRunRateUs),
            new ItemHolder("Like us on Facebook", null, FLAG_NORMOL, mRunFacebook), 
            new ItemHolder("Share with", null, FLAG_NORMOL, mRunShareWith) };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes mList directly because the adapter exposes the same array in the
            // same order.
            if (mList[position].runnable != null) {
                mList[position].runnable.run();
            }
        }
    };

    private LayoutInflater mLayoutInflater = null;
    private ListView mListView = null;

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, since clicks are resolved by position and not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new row.
            int flag = mList[position].flag;

            View view = null;
            if ((flag & FLAG_GROUPBAR) != 0) {
                view = mLayoutInflater.inflate(R.layout.setting_group_item_layout, null);

                TextView t = (TextView) view.findViewById(R.id.setting_group_item_text);
                t.setText(mList[position].text);
            } else {
                view = mLayoutInflater.inflate(R.layout.setting_item_layout, null);

                TextView t = (TextView) view.findViewById(R.id.setting_item_text);
                t.setText(mList[position].text);
            }

            return view;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about);
        
        TextView title = (TextView) findViewById(R.id.text_title);
        title.setText("About");
        
        LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        TextView version = (TextView)findViewById(R.id.text_version);
        version.setText(Global.sVersionName);

        // This is set before the adapter is attached because getView inflates with it.
        mLayoutInflater = LayoutInflater.from(this);
        mListView = (ListView) findViewById(R.id.listview_setting);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }
}
