/*
 * Gathers helpers shared through one instance. It merges a fetched page of JSON items into a
 * cached list without repeating codes, turns JSON objects and arrays into string maps for
 * adapters, and checks the active network. It also copies string sets from ESportApp.sp and checks
 * email syntax. No method keeps state between calls.
 */
package com.veldanor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.veldanor.ESportApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    private static CommonUtils instance;
    /**
     * Accepts a local part of word characters, dots, plus signs and hyphens, then a domain with at
     * least one dot: "a.b+c@x-y.org" matches, and "a@localhost" does not.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public synchronized static CommonUtils getInstance() {
        if (instance == null)
            instance = new CommonUtils();
        return instance;
    }

    /**
     * Merges a fetched page with the cached list. Page 1 puts the new items first, followed by
     * the cached ones whose "code" they lack; a later page keeps the cached items first and
     * appends the new ones whose "code" is not cached yet.
     */
    public JSONArray Combine2JSONArray(JSONArray newItems, JSONArray cached, int page)
            throws JSONException {
        // Example: page 1 with new [a, b] and cached [b, c] gives [a, b, c] with the new b. Page 2
        // with cached [a, b] and new [b, c] gives [a, b, c] with the cached b.
        JSONArray first = page == 1 ? newItems : cached;
        JSONArray second = page == 1 ? cached : newItems;
        JSONArray theResult = new JSONArray();
        Set<String> codes = new HashSet<String>();
        // Every item of the first array is kept, even two with the same code; only the second
        // array is filtered. getJSONObject throws JSONException for an element that is not an
        // object.
        for (int i = 0; i < first.length(); i++) {
            theResult.put(first.getJSONObject(i));
            codes.add(first.getJSONObject(i).optString("code"));
        }
        for (int i = 0; i < second.length(); i++) {
            if (!codes.contains(second.getJSONObject(i).optString("code")))
                theResult.put(second.getJSONObject(i));
        }
        return theResult;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) ESportApp.self
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which both checks below
        // treat as not connected.
        return cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiActive() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public Map<String, String> JSONObject2Map(JSONObject o) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> iter = o.keys(); iter.hasNext();) {
            String key = iter.next();
            // optString turns every value into a string, so nested objects and arrays arrive as
            // their JSON text.
            map.put(key, o.optString(key));
        }
        return map;
    }

    public List<Map<String, String>> JArray2List(JSONArray jArray) {
        if (jArray == null)
            return null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jArray.length(); i++)
            list.add(JSONObject2Map(jArray.optJSONObject(i)));
        return list;
    }

    public List<Map<String, String>> JSONArray2MapList(JSONArray jArray) {
        // Same result as JArray2List, including null for a null array.
        return JArray2List(jArray);
    }

    public Bundle Map2Bundle(Map<String, String> map) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : map.entrySet())
            b.putString(e.getKey(), e.getValue());
        return b;
    }

    /**
     * A copy of the stored set, since the one SharedPreferences hands out must not be changed.
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return new HashSet<String>(ESportApp.sp.getStringSet(key, defValues));
    }

    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // The change is only staged: the caller must call apply or commit on the returned editor
        // for it to be saved.
        return ESportApp.sp.edit().putStringSet(key, values);
    }

    public boolean isEmail(String email) {
        // A null address counts as not an email instead of throwing.
        return email != null && EMAIL.matcher(email).matches();
    }
}
