/*
 * Runs one HTTP request off the main thread. doInBackground reads the first TaskHolder, adds a
 * token cookie plus package, version code and language, packs every param into one JSON object
 * sent as the single field "data", and calls MyUtil's GET or POST with it. The response string
 * becomes the task result, or null for an unknown method code.
 */
package com.elmeza.antivirus;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<HttpRequestTask.TaskHolder, Map<String, Integer>, String> {

    public static class TaskHolder {
        public TaskHolder(String url, int methodType) {
            this.url = url;
            this.methodType = methodType;
        }

        public String url;
        public int methodType;
        public Map<String, String> header = new HashMap<String, String>();
        public Map<String, String> param = new HashMap<String, String>();
    }

    @Override
    protected String doInBackground(TaskHolder... holder) {
        String result = null;
        // Only holder[0] is read.
        TaskHolder th = holder[0];
        th.header.put("cookie", "token=" + Authorize.getToken());
        // put replaces values, so these common fields override a caller's param of the same key.
        th.param.put("package", Global.sPackageName);
        th.param.put("versioncode", String.valueOf(Global.sVersionCode));
        th.param.put("lang", Global.sLanguage);
        JSONObject jo = new JSONObject();
        for (String key : th.param.keySet()) {
            // A key whose put throws is left out of the JSON.
            try {
                jo.put(key, th.param.get(key));
            } catch (JSONException e) {
            }
        }
        Map<String, String> m = new HashMap<>();
        m.put("data", jo.toString());

        switch (th.methodType) {
            case Global.HTTP_METHOD_GET: {
                result = MyUtil.httpGet(th.url, th.header, m);
            }
            break;
            case Global.HTTP_METHOD_POST: {
                result = MyUtil.httpPost(th.url, th.header, m);
            }
            break;
        }

        return result;
    }
}
