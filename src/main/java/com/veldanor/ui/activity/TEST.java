/*
 * Test activity that builds two small JSON arrays, merges them with CommonUtils.Combine2JSONArray
 * using page 2, and logs the length of the result. Any exception is only printed.
 */
package com.veldanor.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.veldanor.R;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.mLog;

import org.json.JSONArray;
import org.json.JSONException;

public class TEST extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        
        
        // test to combine json arrays
        try {
            // The org.json parser accepts single-quoted strings. Both arrays contain an object
            // with code 3, so the merge sees an overlapping entry.
            JSONArray jArray01 = new JSONArray(
            "[{'code':3,'key01':1,'key02':2},{'code':4,'key03':3,'key04':4}]");
            JSONArray jArray02 = new JSONArray(
                    "[{'code':2,'key05':5,'key06':6},{'code':3,'key07':7,'key08':8}]");
            JSONArray theResult = CommonUtils.getInstance().Combine2JSONArray(jArray01, jArray02, 2);

            mLog.d("TEST", theResult.length() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
