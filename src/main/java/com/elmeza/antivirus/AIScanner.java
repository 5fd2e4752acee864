/*
 * Sorts package records into known safe, malicious or unknown in up to three passes, reporting
 * progress and a running malware count through a listener. When a network is up, scan runs
 * certificateScan and then cloudScan. Each of these posts one query with an auth token and drops
 * the records the JSON reply marks white or black. Whatever is left goes to localScan, which uses
 * the on-device engine; offline, only localScan runs. Every pass writes its results into the
 * shared Record objects and into mVirusCount, and stop() sets a volatile flag that cloudScan and
 * localScan check between records so they can return early.
 */
package com.elmeza.antivirus;

import android.content.Context;

import com.tencent.tav.TavScanner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AIScanner {

    /**
     * Progress callback, where percent lies between the start and end given to scan and virusCount
     * is the running total of black records; the constructor puts this empty default in place of a
     * null listener so the passes can call it without null checks.
     */
    public static class AIScannerListener
    {
        public void onUpdate(float percent, int virusCount) {

        }
    }
    
    /**
     * Written by stop() from another thread and read per record by cloudScan and localScan, hence
     * volatile; nothing resets it, so a stopped instance stays stopped.
     */
    private volatile boolean mFinished = false;
    private Context mContext = null;
    private AIScannerListener mListener = null;
    /**
     * Every pass increments this for each record it marks black, and it is never reset, so
     * repeated scan calls on one instance keep adding to it.
     */
    private int mVirusCount = 0;

    
    public AIScanner(Context context, AIScannerListener listener) {
        mContext = context;
        if (listener == null) {
            mListener = new AIScannerListener();
        } else {
            mListener = listener;
        }
    }

    // Builds a name suffix of letters from the md5 (or the certificate when no md5 is known)
    private String makeVirusName(Record record) {
        StringBuilder sb = new StringBuilder();
        String str = record.md5;
        if (str.length() == 0) {
            str = record.certificate;
        }
        
        // Reads four 7-character hex windows starting at 0, 8, 16 and 24 and maps each value mod
        // 26 to a letter, e.g. "000001a" is 26, giving 'a'; a source shorter than 31 characters or
        // with non-hex text throws, and the fixed fallback name is returned.
        for (int i = 0; i < 32; i += 8) {
            try {
                int num = Integer.parseInt(str.substring(i, i + 7).toLowerCase(), 16);
                sb.append((char)(num % 26 + 'a'));
            } catch (Exception e) {
                MyLog.e("AIScanner", "", e);
                return "Trojan.Android.hbagent.xxxx";
            }
        }
        return "Trojan.Android.hbagent." + sb.toString();
    }

    /**
     * Sends every record's certificate and package name in one request and applies the verdict for
     * each key. Progress moves to 20% of the range once the query is built and to 80% after the
     * reply. The result is a fresh copy of the input minus the white and black records.
     */
    private List<Record> certificateScan(List<Record> records, float start, float end) {
        TimeLogger tl = new TimeLogger("ScanTime");

        List<Record> unknownRecords = new LinkedList<Record>();
        unknownRecords.addAll(records);
        
        float diff = end - start;
        
        // Keys are the lowercase certificate plus the package name, and two records with the same
        // key share one map entry, so only the last of them is looked up and the earlier one stays
        // unknown.
        Map<String, Record> m = new HashMap<String, Record>();
        StringBuilder sb = new StringBuilder();

        for (Record r : records) {
            String key = String.format("%s@%s", r.certificate.toLowerCase(), r.packageName);
            m.put(key, r);
            // Each key is followed by '|', including the last one.
            sb.append(key + "|");
        }
        
        Map<String, String> httpHeader = new HashMap<String, String>();
        Map<String, String> httpParam = new HashMap<String, String>();
        
        httpHeader.put("cookie", "token=" + Authorize.getToken());
        httpParam.put("list", sb.toString());
        
        mListener.onUpdate(start + diff * 0.2f, mVirusCount);
        
        String result = null;

        JSONObject jsonObject = null;
        try {
            tl.logTime("certificateScan make query param");
            result = MyUtil.httpPost(Global.URL_CERT, httpHeader, httpParam);
            tl.logTime("certificateScan Post");
            MyLog.d("AIScanner", "certificateScanResult:"+result);
            jsonObject = new JSONObject(result);
            tl.logTime("certificateScan JSONObject");
        } catch (Exception e) {
            MyLog.e("AIScanner", "", e);
        }
        
        mListener.onUpdate(start + diff * 0.8f, mVirusCount);

        // A failed post or an unparsable reply leaves every record unknown, so the later passes
        // still see all of them.
        if (jsonObject == null) {
            mListener.onUpdate(end, mVirusCount);
            return unknownRecords;
        }

        Iterator<String> kl = m.keySet().iterator();
        while (kl.hasNext()) {
            String key = kl.next();
            try {
                Record r = m.get(key);
                // A key missing from the reply throws JSONException, which the catch logs, and
                // that record stays in the unknown list; values other than white or black are
                // stored on the record but also leave it unknown.
                r.safeType = jsonObject.getString(key);
                MyLog.d("AIScanner", r.packageName + ":" + r.safeType);
                if (r.safeType.equals(Record.SAFE_TYPE_WHITE)) {
                    unknownRecords.remove(r);
                } else if (r.safeType.equals(Record.SAFE_TYPE_BLACK)) {
                    r.virusName = makeVirusName(r);
                    mVirusCount++;
                    unknownRecords.remove(r);
                }
            } catch (Exception e) {
                MyLog.e("AIScanner", "", e);
            }
        }
        
        tl.logTime("certificateScan make result");
        
        mListener.onUpdate(end, mVirusCount);

        return unknownRecords;
    }
    
    /**
     * Hashes each record's file, posts md5, certificate and package name for all of them, and then
     * classifies by md5. Hashing fills the first 90% of the range, one step per file, and 95% is
     * reported once the reply is parsed.
     */
    private List<Record> cloudScan(List<Record> records, float start, float end) {
        TimeLogger tl = new TimeLogger("ScanTime");

        List<Record> unknownRecords = new LinkedList<Record>();
        unknownRecords.addAll(records);
        
        if (unknownRecords.size() == 0) {
            mListener.onUpdate(end, mVirusCount);
            return unknownRecords;
        }
        
        float diff = end - start;
        float finished = 0;

        StringBuilder sb = new StringBuilder();

        for (Record r : records) {
            // After stop() this returns at once without the end update; scan sends that
            // afterwards.
            if (mFinished) {
                return unknownRecords;
            }
            r.md5 = MyUtil.getFileMd5(r.filePath);
            finished++;
            // finished is a float, so the ratio is not truncated; with 4 records and a range of 20
            // to 50, the second file reports 20 + 30 * 0.9 * 0.5 = 33.5.
            mListener.onUpdate(start + diff * 0.9f * (finished / records.size()), mVirusCount);
            // A file whose md5 cannot be computed is left out of the query; its later lookup
            // throws on the null md5, the catch handles it, and the record stays unknown.
            if (r.md5 == null) {
                continue;
            }
            sb.append(String.format("%s@%s@%s|", r.md5, r.certificate, r.packageName));
        }
        
        Map<String, String> httpHeader = new HashMap<String, String>();
        Map<String, String> httpParam = new HashMap<String, String>();
        
        httpHeader.put("cookie", "token=" + Authorize.getToken());
        httpParam.put("list", sb.toString());
        
        String result = null;

        JSONObject jsonObject = null;
        try {
            tl.logTime("cloudScan calculate md5");
            result = MyUtil.httpPost(Global.URL_SCAN, httpHeader, httpParam);
            tl.logTime("cloudScan Post");
            MyLog.d("AIScanner", "cloudScanResult:"+result);
            jsonObject = new JSONObject(result);
            tl.logTime("cloudScan JSONObject");
        } catch (Exception e) {
            MyLog.e("AIScanner", "", e);
        }

        if (jsonObject == null) {
            mListener.onUpdate(end, mVirusCount);
            return unknownRecords;
        }
        
        mListener.onUpdate(start + diff * 0.95f, mVirusCount);

        for (Record r : records) {
            if (mFinished) {
                return unknownRecords;
            }
            try {
                // The reply is keyed by lowercase md5 here, while the certificate pass keys by
                // certificate and package.
                r.safeType = jsonObject.getString(r.md5.toLowerCase());
                MyLog.d("AIScanner", r.packageName + ":" + r.safeType);
                if (r.safeType.equals(Record.SAFE_TYPE_WHITE)) {
                    unknownRecords.remove(r);
                } else if (r.safeType.equals(Record.SAFE_TYPE_BLACK)) {
                    r.virusName = makeVirusName(r);
                    mVirusCount++;
                    unknownRecords.remove(r);
                }
            } catch (Exception e) {
                MyLog.e("AIScanner", "", e);
            }
        }
        
        tl.logTime("cloudScan make result");
        
        mListener.onUpdate(end, mVirusCount);

        return unknownRecords;
    }

    /**
     * Dangerous only when the engine reports a virus name and a type other than 3, 4 or 5; those
     * types are ignored even when a name is present.
     */
    private boolean isDanger(TavScanner tavScanner) {
        if (tavScanner.GetVirusName() != null) {
            int type = tavScanner.GetVirusType();
            if (type != 3 && type != 4 && type != 5) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Scans whatever the earlier passes left, advancing progress one step per file across the
     * whole range; if Init does not return 0, nothing is scanned and this method sends no
     * progress.
     */
    private void localScan(List<Record> records, float start, float end) {
        if (records.size() == 0) {
            return;
        }
        
        float diff = end - start;
        float finished = 0;
        
        TavScanner tavScanner = new TavScanner();
        tavScanner.SetConfig(5, 9);
        tavScanner.SetConfig(4, 6);
        if (tavScanner.Init(mContext) == 0) {
            
            for (Record r : records) {
                if (mFinished) {
                    // Unit runs on both the stop path and the normal end, so a successful Init is
                    // always paired with a release.
                    tavScanner.Unit();
                    return;
                }
                tavScanner.Scan(r.filePath);
                finished++;
                mListener.onUpdate(start + diff * (finished / records.size()), mVirusCount);
                if (isDanger(tavScanner)) {
                    // A hit overwrites the certificate with the engine's value and marks the
                    // record black; records with no hit keep their current state.
                    r.certificate = tavScanner.GetCertSha1();
                    r.dexSha1 = tavScanner.GetDexSh1();
                    r.virusName = tavScanner.GetVirusName();
                    r.safeType = Record.SAFE_TYPE_BLACK;
                    mVirusCount++;
                }
            }
            
            tavScanner.Unit();
        }
    }
    
    /**
     * Online, the range splits 20% certificate, 30% cloud and 50% local; start 0 and end 100 gives
     * 0-20, 20-50 and 50-100. Each pass gets only what the previous pass could not classify, and
     * the caller's list is left as is while its Record objects are updated.
     */
    public void scan(List<Record> records, float start, float end) {
        float diff = end - start;
        
        List<Record> unknownRecords = records;
        
        if (MyUtil.isNetworkConnected(mContext)) {
            long startTime = System.currentTimeMillis();
            long count = unknownRecords.size();
            unknownRecords = certificateScan(unknownRecords, start, start + diff * 0.2f);
            // The average uses float division, so an empty list logs a non-finite value instead of
            // throwing.
            MyLog.d("ScanTime", String.format("certificateScan(%d):%d , average:%f", count, System.currentTimeMillis() - startTime, (float)(System.currentTimeMillis() - startTime) / count));
            
            startTime = System.currentTimeMillis();
            count = unknownRecords.size();
            unknownRecords = cloudScan(unknownRecords, start + diff * 0.2f, start + diff * 0.5f);
            MyLog.d("ScanTime", String.format("cloudScan(%d):%d , average:%f", count, System.currentTimeMillis() - startTime, (float)(System.currentTimeMillis() - startTime) / count));
            
            startTime = System.currentTimeMillis();
            count = unknownRecords.size();
            localScan(unknownRecords, start + diff * 0.5f, end);
            MyLog.d("ScanTime", String.format("localScan(%d):%d , average:%f", count, System.currentTimeMillis() - startTime, (float)(System.currentTimeMillis() - startTime) / count));
            
        } else {
            long startTime = System.currentTimeMillis();
            long count = unknownRecords.size();
            localScan(unknownRecords, start, end);
            MyLog.d("ScanTime", String.format("localScan(%d):%d , average:%f", count, System.currentTimeMillis() - startTime, (float)(System.currentTimeMillis() - startTime) / count));
        }
        
        // Sends end even when a pass returned early, or when localScan had nothing to scan or
        // could not start, so the listener always sees completion.
        mListener.onUpdate(end, mVirusCount);
    }

    /**
     * Only sets the flag, and the passes notice it at their next per-record check; certificateScan
     * never checks it.
     */
    public void stop() {
        mFinished = true;
    }
}
