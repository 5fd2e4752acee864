/*
 * Lists the apps that RecordDatabase flags as Record.SAFE_TYPE_BLACK and lets the user uninstall
 * them one at a time or all in a row. onCreate calls update, which syncs the database and refills
 * mArrayList, then updateView, which refreshes the counters; when the list is empty the screen
 * hands over to SafeActivity. Each uninstall opens the system delete screen for a result, and
 * onActivityResult removes the record and, in fix-all mode, starts the next one. mArrayList is
 * shared by the adapter, the counters and both uninstall paths. When the network check passes,
 * onCreate also sends a rate report and a report of the detected records.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DangerActivity extends Activity {
    /**
     * Request codes for the delete screen; only RESULT_CODE_UNINSTALL_ONE_BY_ONE makes
     * onActivityResult move on to the next queued record.
     */
    private static final int RESULT_CODE_UNINSTALL = 1;
    private static final int RESULT_CODE_UNINSTALL_ONE_BY_ONE = 2;
    private ListView mListView = null;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Records on screen; the adapter reads this list directly, so each change must be followed by
     * notifyDataSetChanged, which update and updateView both call.
     */
    private ArrayList<Record> mArrayList = new ArrayList<>();
    /**
     * Fix-all queue; its head is dequeued as soon as that record's delete screen is started.
     */
    private ArrayList<Record> mUninstallList = new ArrayList<>();
    /**
     * Record whose delete screen was opened last; onActivityResult checks this one only.
     */
    private Record mUninstallingRecord = null;
    private TextView mTextVirusCount = null;
    private TextView mTextTotalCount = null;
    private TextView mTextListCount = null;

    /**
     * GET_UNINSTALLED_PACKAGES also counts packages removed with their data kept; a null manager
     * or list gives 0.
     */
    private int getInstalledAppCount() {
        int installedApp = 0;
        PackageManager pm = getPackageManager();
        if (pm != null) {
            List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (appInfoList != null) {
                installedApp = appInfoList.size();
            }
        }
        return installedApp;
    }

    /**
     * Must run after every change to mArrayList so the two counters, the "Viruses (n)" title and
     * the rows stay in step.
     */
    private void updateView() {
        mTextTotalCount.setText(String.valueOf(getInstalledAppCount()));
        mTextVirusCount.setText(String.valueOf(mArrayList.size()));
        mTextListCount.setText(String.format("Viruses (%d)", mArrayList.size()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * pos must be a valid index into mArrayList; for a package "a.b" the intent data is
     * "package:a.b", and the outcome arrives later in onActivityResult under the given code.
     */
    private void uninstall(int pos, int code) {
        mUninstallingRecord = mArrayList.get(pos);
        Uri packageURI = Uri.parse("package:" + mUninstallingRecord.packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(packageURI);
        startActivityForResult(intent, code);
    }

    /**
     * Only one delete screen is open at a time: the next call comes from onActivityResult, and the
     * chain ends once the queue is empty; the head's position is looked up again because earlier
     * removals shift indices.
     */
    private void uninstallOnebyOne() {
        if (mUninstallList.size() > 0) {
            Record r = mUninstallList.get(0);
            uninstall(mArrayList.indexOf(r), RESULT_CODE_UNINSTALL_ONE_BY_ONE);
            mUninstallList.remove(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. A record counts as removed only when its file no longer
        // exists, so a cancelled dialog leaves it listed. A recreated screen has no record here;
        // its onCreate has already rebuilt the list without removed apps.
        if (mUninstallingRecord != null && !new File(mUninstallingRecord.filePath).exists()) {
            mArrayList.remove(mUninstallingRecord);
            updateView();
            if (mArrayList.size() == 0) {
                // SINGLE_TOP reuses a SafeActivity already on top instead of stacking a new one.
                Intent intent = new Intent(this, SafeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
        // The chain goes on whether or not the last removal happened, so a cancelled app stays
        // listed while the rest are still offered.
        if (requestCode == RESULT_CODE_UNINSTALL_ONE_BY_ONE) {
            uninstallOnebyOne();
        }
    }

    private View.OnClickListener mOnClickToUninstall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set in getView; the range check drops stale tags, for
            // example tag 3 after the list shrank to three rows.
            Integer t = (Integer)v.getTag();
            if (t != null && t >= 0 && t < mArrayList.size()) {
                uninstall(t, RESULT_CODE_UNINSTALL);
            }
        }
    };

    private View.OnClickListener mOnClickToUninstallOneByOne = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Queue a snapshot so that records removed from mArrayList during the chain don't
            // change which ones are still to be offered.
            mUninstallList.clear();
            mUninstallList.addAll(mArrayList);
            uninstallOnebyOne();
        }
    };

    /**
     * Also clears the fix-all queue, so a chain in progress stops at its next result; only the
     * list is notified here, and callers run updateView for the counters.
     */
    private void update() {
        mUninstallList.clear();
        mArrayList.clear();
        RecordDatabase.getInstance().sync();
        List<Record> records = RecordDatabase.getInstance().getRecordList(Record.SAFE_TYPE_BLACK);
        mArrayList.addAll(records);
        if (mArrayList.size() == 0) {
            Intent i = new Intent(this, SafeActivity.class);
            startActivity(i);
            finish();
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the existing screen rebuilds the list from the database the
        // same way onCreate does.
        update();
        updateView();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The click listener is attached once per inflated row; it works on recycled rows
            // because it reads the position from the button tag.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.item_danger, null);
                ViewHolder vh = new ViewHolder();
                vh.imageIcon = (ImageView) view.findViewById(R.id.image_icon);
                vh.textLable = (TextView) view.findViewById(R.id.text_label);
                vh.textVirus = (TextView) view.findViewById(R.id.text_virus_name);
                vh.buttonDelete = (Button) view.findViewById(R.id.button_delete);
                vh.buttonDelete.setOnClickListener(mOnClickToUninstall);

                view.setTag(vh);
            }

            Record r = mArrayList.get(position);
            if (r != null) {
                ViewHolder vh = (ViewHolder) view.getTag();
                vh.imageIcon.setBackground(r.img);
                vh.textLable.setText(r.label);
                vh.textVirus.setText(r.virusName);
                // Set on every bind, since a recycled row can move to another position.
                vh.buttonDelete.setTag(position);
            }
            return view;
        }

        // Keeps the child views of a row so rebinding needs no findViewById calls.
        class ViewHolder {
            public ImageView imageIcon;
            public TextView textLable;
            public TextView textVirus;
            public Button buttonDelete;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danger);

        mLayoutInflater = LayoutInflater.from(this);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.listview_dangers);
        mTextVirusCount = (TextView) findViewById(R.id.danger_app_count);
        mTextTotalCount = (TextView) findViewById(R.id.installed_app_count);
        mTextListCount = (TextView) findViewById(R.id.text_list_count);
        Button button = (Button) findViewById(R.id.button_fix_all);
        button.setOnClickListener(mOnClickToUninstallOneByOne);
        mListView.setAdapter(mAdapter);
        // update may already have called finish on an empty list; the rest of onCreate still runs.
        update();
        updateView();

        if (MyUtil.isNetworkConnected(this)) {
            int scanCount = 0;
            Intent intent = getIntent();
            if (intent != null) {
                // 0 when the launching intent carries no scan count.
                scanCount = intent.getIntExtra(ScanActivity.INTENT_SCAN_COUNT, 0);
            }

            // "before" is the count passed in by ScanActivity and "after" is the number of records
            // listed now.
            HttpRequestTask.TaskHolder th = new HttpRequestTask.TaskHolder(Global.URL_RATE, Global.HTTP_METHOD_POST);
            th.param.put("type", "scan");
            th.param.put("before", String.valueOf(scanCount));
            th.param.put("after", String.valueOf(mArrayList.size()));
            new ServerMessageTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, th);

            // One object per record holding virus name, package and md5; a record whose put throws
            // is logged and left out.
            JSONArray ja = new JSONArray();
            for (Record r : mArrayList) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("virusname", r.virusName);
                    jo.put("package", r.packageName);
                    jo.put("md5", r.md5);
                    ja.put(jo);
                } catch (JSONException e) {
                    MyLog.e("antivirus", "", e);
                }
            }

            HttpRequestTask.TaskHolder th1 = new HttpRequestTask.TaskHolder(Global.URL_STAT, Global.HTTP_METHOD_POST);
            th1.param.put("type", "virus");
            th1.param.put("data", ja.toString());
            new ServerMessageTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, th1);
        }
    }


}
