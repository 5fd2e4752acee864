/*
 * Scans installed apps and the external storage's Android/data tree for cache junk, lists it by
 * size, then deletes it with a row-by-row slide-out animation before opening the result screen.
 * scan() fills a package map and starts size queries: a reflected PackageManager call below API
 * 23, plus a worker thread that walks Android/data. Results reach the main thread through Handler
 * posts into a size-sorted list that backs the adapter. A 30 ms polling loop from onCreate redraws
 * totals until mScanFinished, then endScan() shows the clean button. Its click starts a deletion
 * thread and cleanAnimation(), which hand off through volatile flags.
 */
package com.elmeza.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CleanScanActivity extends Activity {
    /**
     * Per-app caches of at most 12 * 1024 = 12288 bytes are counted as scanned but never listed.
     */
    private final long CLEAN_CACHE_SIZE = 12 * 1024;
    private PackageManager mPackageManager = null;
    private TextView mTextScanning = null;
    private TextView mTextJunkSize = null;
    private Button mButton = null;
    private ScrollView mScrollView = null;
    private ListView mListView = null;
    private long mBeforeAvailable = 0;
    private Handler mHandler = new Handler();
    private long mDuration = 300;
    /**
     * One record per installed package, keyed by package name, so that async size results can find
     * the record made in scan().
     */
    private ConcurrentMap<String, JunkRecord> mMap  = new ConcurrentHashMap<String, JunkRecord>();
    /**
     * Copy-on-write because worker threads read it while the main thread inserts and removes; kept
     * in descending size order.
     */
    private CopyOnWriteArrayList<JunkRecord> mArrayList = new CopyOnWriteArrayList<JunkRecord>();
    /**
     * These flags are written on one thread and read on another, so they are volatile; the stop
     * flags make the recursive walks, callbacks and animation loop return early.
     */
    private volatile boolean mCleanStop  = false;
    private volatile boolean mCleanFinished  = false;
    private volatile boolean mScanStop   = false;
    private volatile boolean mScanFinished = false;
    private volatile boolean mSdcardScanFinish  = false;
    private volatile String mScanning = "";
    /**
     * Number of size results not yet handled; the scan is finished only when this reaches zero and
     * the storage walk is done.
     */
    private AtomicInteger mScanCount = new AtomicInteger(0);
    private AtomicLong    mJunkSize  = new AtomicLong(0);
    private AtomicLong    mSdcardSize  = new AtomicLong(0);
    private LayoutInflater mLayoutInflater = null;
    private String makeSize(long size) {

        Pair<String, String> pair = MyUtil.makeSize(size);
        return pair.first + " " + pair.second;
    }
    class JunkRecord {
        String label;
        Drawable image;
        String packageName;
        /**
         * Volatile because it is set on a binder or worker thread and read on the main thread when
         * sorting and drawing.
         */
        volatile long size;
        /**
         * Records match by package name alone, so the summary row, which has no package name,
         * never equals another record.
         */
        public boolean equals(Object o) {
            if (o instanceof JunkRecord) {
                return packageName.equals(((JunkRecord)o).packageName);
            }
            return false;
        }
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
            // rows skip the lookups.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_junk, null);
                ViewHolder holder = new ViewHolder();
                holder.imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
                holder.textLable = (TextView )convertView.findViewById(R.id.text_label);
                holder.textJunkSize = (TextView )convertView.findViewById(R.id.text_junk_size);
                convertView.setTag(holder);
            }
            JunkRecord jr = mArrayList.get(position);
            if (jr != null) {
                ViewHolder holder = (ViewHolder)convertView.getTag();
                holder.imageIcon.setBackground(jr.image);
                holder.textLable.setText(jr.label);
                holder.textJunkSize.setText(makeSize(jr.size));
            }
            return convertView;
        }
        class ViewHolder {
            public ImageView imageIcon;
            public TextView  textLable;
            public TextView  textJunkSize;
        }
    };
    /**
     * On NameNotFoundException the error is logged and label and image stay null, so the row draws
     * with no text or icon.
     */
    private void getLabelAndImage(JunkRecord jr) {
        ApplicationInfo ai = null;
        try {
            ai = mPackageManager.getApplicationInfo(jr.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e("antivirus", "", e);
        }

        if (ai != null) {
            jr.label = mPackageManager.getApplicationLabel(ai).toString();
            jr.image = mPackageManager.getApplicationIcon(ai);
        }
    }
    /**
     * Called on a binder thread for each getPackageSizeInfo request made by scan() below API 23;
     * the list is changed only inside the posted Runnable, on the main thread.
     */
    private IPackageStatsObserver mIso = new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(final PackageStats pStats,
                boolean succeeded) throws RemoteException {
            if (mScanStop) {
                return;
            }
            final JunkRecord jr = mMap.get(pStats.packageName);
            jr.size = pStats.cacheSize;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (jr.size <= CLEAN_CACHE_SIZE) {
                    } 
                    else {
                        int i;
                        // Finds the first row smaller than the new one, which keeps the list in
                        // descending order; for sizes 50, 30, 10 and a new 20, i stops at 2,
                        // giving 50, 30, 20, 10.
                        for (i = 0; i < mArrayList.size(); i++) {
                            if (jr.size <= mArrayList.get(i).size) {
                                continue;
                            }
                            break;
                        }
                        
                        mJunkSize.addAndGet(jr.size);
                        getLabelAndImage(jr);
                        mArrayList.add(i, jr);
                        mAdapter.notifyDataSetChanged();
                        mTextJunkSize.setText(makeSize(mJunkSize.get()));
                        mTextScanning.setText("Scanning: " + jr.packageName);
                    }
                    // The count drops even for caches under the threshold, because every requested
                    // package was counted in scan().
                    if (mScanCount.decrementAndGet() == 0 && mSdcardScanFinish) {
                        mScanFinished = true;
                    } 
                }
                
            });
        }
    };
    private Runnable scanDirRunnable = new Runnable() {
        private String mSdcardData = "";
        // Returns the bytes in the subtree, each entry's own length included, and adds every
        // length to the storage and junk totals as it goes. mScanning shows the latest file name
        // to the polling loop.
        public long getFolderSize(File file) {
            if (mScanStop) {
                return 0;
            }
            mSdcardSize.addAndGet(file.length());
            mJunkSize.addAndGet(file.length());
            long size = 0;
            if (file.isDirectory()) {
                File [] files = file.listFiles();
                if (files == null) {
                } else {
                    for (File f : files) {
                        size += getFolderSize(f);
                    }
                }
            } else {
                mScanning = file.getName(); 
            }
            if (Build.VERSION.SDK_INT >= 23) {
                String dirPath = file.getPath();
                // From API 23, a directory ending in "cache" directly under a package folder gives
                // that package's size; for ".../Android/data/com.foo/cache", cutting the prefix
                // and the 6 characters of "/cache" leaves "com.foo".
                if (dirPath.startsWith(mSdcardData) && dirPath.endsWith("cache")) {
                    // strip the trailing "/cache" to get the package name
                    final String pachageName = dirPath.substring(mSdcardData.length(), dirPath.length() - 6);
                    final JunkRecord jr = mMap.get(pachageName);
                    // The count goes up before the post so that run() cannot see zero and end the
                    // scan while this row is still queued.
                    if (jr != null && size != 0) {
                        jr.size = size;
                        mScanCount.incrementAndGet();
                        mHandler.post(new Runnable() {
                            public void run(){
                                int i;
                                for (i = 0; i < mArrayList.size(); i++) {
                                    if (jr.size <= mArrayList.get(i).size) {
                                        continue;
                                    }
                                    break;
                                }
                                getLabelAndImage(jr);
                                mArrayList.add(i, jr);
                                mAdapter.notifyDataSetChanged();
                                mTextJunkSize.setText(makeSize(mJunkSize.get()));
                                mTextScanning.setText("Scanning: " + jr.packageName);
                                if (mScanCount.decrementAndGet() == 0 && mSdcardScanFinish) {
                                    mScanFinished = true;
                                } 
                            }
                        });
                    }
                }
            }

            size += file.length();
            return size;
        }
        // Only the children of Android/data are walked, so mSdcardData must be set before
        // getFolderSize() compares paths against it.
        private void scanDir() {
            File esd = Environment.getExternalStorageDirectory();

            if (esd != null) {
                mSdcardData = esd.getPath() + "/Android/data/";
                File data = new File(mSdcardData);
                if (data != null && data.exists() && data.isDirectory()) {
                    File listDir[] = data.listFiles();
                    if (listDir != null) {
                        for (File f : listDir) {
                            getFolderSize(f);
                        }
                    }
                }
            }
        }
        public void run() {
            scanDir();
            // The storage walk sets mScanFinished itself when no size results are still pending;
            // otherwise the last pending callback does.
            mSdcardScanFinish = true;
            if (mScanCount.get() == 0) {
                mScanFinished = true;
            }
        }  
    };
    /**
     * Clears the totals and lists from any earlier scan, counts one pending result per installed
     * app, and starts the storage walk on a new thread.
     */
    private void scan() {
        mJunkSize.set(0);
        mSdcardSize.set(0);
        mScanning = "";
        mSdcardScanFinish = false;
        mScanFinished = false;
        mArrayList.clear();
        mMap.clear();
        Method getPackageSizeInfo  = null;
        mPackageManager = getPackageManager();
        List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        try {
            // A hidden PackageManager method, so it is looked up by reflection; if the lookup
            // fails, each invoke throws and its package's count is taken back in the catch below.
            getPackageSizeInfo = PackageManager.class.getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (Exception e) {
            MyLog.e("jdoe", "", e);
        }
        mScanCount.set(apps.size());
        for (ApplicationInfo app : apps) {
            try {
                JunkRecord jr = new JunkRecord();
                jr.packageName = app.packageName;
                mMap.put(jr.packageName, jr);
                if (Build.VERSION.SDK_INT < 23) {
                    getPackageSizeInfo.invoke(mPackageManager, app.packageName, mIso);
                }
            } catch (Exception e) {
                mScanCount.decrementAndGet();
                MyLog.e("jdoe", "", e);
            }
        }
        // From API 23 no size queries are made, so nothing is pending from this loop; the storage
        // walk adds its own counts.
        if (Build.VERSION.SDK_INT >= 23) {
            mScanCount.set(0);
        }
        new Thread(scanDirRunnable).start();
    }
    private void endScan() {
        // With no junk found, the result screen is opened at once with zero freed bytes.
        if (mJunkSize.get() == 0) {
            Intent intent = new Intent(this, CleanResultActivity.class);
            intent.putExtra(Global.INTENT_FREED_STORAGE, 0);
            startActivity(intent);
            finish();
        }
        mTextScanning.setText("Scan Finished");
        // From API 23 the per-package cache sizes are also inside the storage total, so they are
        // subtracted to keep the summary row from counting them twice.
        if (Build.VERSION.SDK_INT >= 23) {
            for (JunkRecord r : mArrayList) {
                mSdcardSize.addAndGet(-r.size);
            }
        }
        if (mSdcardSize.get() != 0) {
            // A summary row with no package name goes at the top for storage junk not tied to a
            // listed app.
            JunkRecord fjr = new JunkRecord();
            fjr.label = "Sdcard Junks";
            fjr.image = getResources().getDrawable(R.drawable.ic_system);
            fjr.size = mSdcardSize.get();
            mArrayList.add(0,fjr);     
            mAdapter.notifyDataSetChanged();
        } 
        mButton.setVisibility(View.VISIBLE);
    }
    private Runnable mCleanRunnable = new Runnable() {
        // Deletes depth-first so that directories are empty when delete() reaches them; a set
        // mCleanStop ends the walk early.
        private void deleteFolder(File file) {
            if (mCleanStop) {
                return;
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                } else {
                    for (File f : files) {
                        deleteFolder(f);
                    }
                }
            }
            file.delete();
        }
        
        // Empties a directory but keeps the directory itself, so Android/data stays in place.
        private void deleteSubFolder(File file) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                } else {
                    for (File f : files) {
                        deleteFolder(f);
                    }
                }
            }
        }
        @Override
        public void run() {
            mCleanFinished = false;
            mCleanStop = false;
            File esd = Environment.getExternalStorageDirectory();
            if (esd != null) {
                deleteSubFolder(new File(esd.getPath() + "/Android/data/"));
            }
            mCleanFinished = true;
        }
        
    };
    private void cleanCache() {
        try {
            PackageManager pm = this.getPackageManager();
            // Hidden method reached by reflection; asking for Long.MAX_VALUE free bytes asks the
            // system to clear as much app cache as it can. The observer ignores the result, and
            // any failure is only logged.
            Method freeStorageAndNotify = PackageManager.class.getMethod(
                    "freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
            long desiredFreeStorage = Long.MAX_VALUE;
            freeStorageAndNotify.invoke(pm, desiredFreeStorage, new IPackageDataObserver() {
                @Override
                public IBinder asBinder() {
                    return null;
                }

                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded)
                        throws RemoteException {
                    return;
                }
            });
        } catch (Exception e) {
            MyLog.e("jdoe", "", e);
        }
    }
    View.OnClickListener mClickToClean = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarts the animation at 300 ms, scrolls to the top so the first rows are visible,
            // and hides the button so cleaning can't start twice.
            mBeforeAvailable = MyUtil.getAvailableStorage();
            mDuration = 300;
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
            mScrollView.setClickable(false);
            mButton.setVisibility(View.GONE);
            cleanAnimation();
            if (Build.VERSION.SDK_INT < 23) {
                cleanCache();
            }
            new Thread(mCleanRunnable).start();
        }
        
    };
    /**
     * Each round slides out the first visible row. The duration drops by 20 ms per round, to a
     * floor of 100 (300, 280, ... 100), and the next round is posted 20 ms before that duration.
     * Once it is at 100 and deletion has finished, all visible rows go at once and the list is
     * cleared.
     */
    private void cleanAnimation() {
        if (mListView.getChildCount() > 0 && !mCleanStop) {
            int loopCount = 1;
            if (mDuration <= 100 && mCleanFinished) {
                loopCount = mListView.getChildCount();
                mArrayList.clear();
            }
            for (int i = 0; i < loopCount; i++) {
                View view = mListView.getChildAt(i);
                Animation animation = AnimationUtils.loadAnimation(this,
                        android.R.anim.slide_out_right);
                animation.setDuration(mDuration);
                animation.setInterpolator(new AccelerateInterpolator());
                view.startAnimation(animation);
            }
            mDuration -= 20;
            mDuration = (mDuration >= 100) ? mDuration : 100;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCleanStop) {
                        return;
                    }
                    // An empty list ends cleaning and reports the scanned junk total as the freed
                    // amount.
                    if (mArrayList.size() <= 0) {
                        Intent intent = new Intent(CleanScanActivity.this, CleanResultActivity.class);
                        intent.putExtra(Global.INTENT_FREED_STORAGE, mJunkSize.get());
                        startActivity(intent);
                        finish();
                    } else {
                        // The last row stays until deletion has finished.
                        if (mArrayList.size() > 1 || mCleanFinished) {
                            mArrayList.remove(0);
                        }
                        mAdapter.notifyDataSetChanged();
                        cleanAnimation();
                    }               
                }
            }, mDuration - 20);
        }

    }
    
    @Override
    public void onBackPressed() {
        // Stops the worker threads, callbacks and Handler loops before the activity closes.
        mScanStop = true;
        mCleanStop = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_clean);
        TextView textTitle= (TextView)findViewById(R.id.text_title);
        textTitle.setText("JUNK FILES");
        LinearLayout llBack = (LinearLayout) findViewById(R.id.button_back);
        llBack.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View v) {
                mScanStop = true;
                mCleanStop = true;
                CleanScanActivity.this.finish();
            }
        });
      
        mLayoutInflater = getLayoutInflater();
        mListView = (ListView) findViewById(R.id.listview_junk);
        mTextScanning = (TextView) findViewById(R.id.text_scan_progress);
        mTextJunkSize = (TextView) findViewById(R.id.text_junk_size);
        mButton = (Button) findViewById(R.id.button_clean);
        mScrollView = (ScrollView) findViewById(R.id.scrollView_list);
        mButton.setOnClickListener(mClickToClean);
        mButton.setVisibility(View.GONE);
        mListView.setAdapter(mAdapter);
        scan();
        
        // Every 30 ms, refreshes the list and totals from the workers' updates until the scan has
        // finished or been stopped.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScanStop) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
                mTextJunkSize.setText(makeSize(mJunkSize.get()));
                mTextScanning.setText("Scanning: " + mScanning);
                if (mScanFinished) {
                    endScan();
                } else {
                    mHandler.postDelayed(this, 30);
                }
            }     
        }, 30);
        
    }

}
