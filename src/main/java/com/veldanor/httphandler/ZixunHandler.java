/*
 * Fetches paged content lists for a category code over HTTP and keeps them in SharedPreferences
 * under "zixun_" plus the code. Each response is merged into the cached array there, and onFinish
 * then broadcasts "UPDATE_CONTENT_DATA" so screens can reread the cache through getDataByCode or
 * getDataByTag. refresh asks for page 1, while getMore works out the next page from how many items
 * are already cached. One shared instance is the response handler for every request, and the
 * static status field records how the last handled request ended.
 */
package com.veldanor.httphandler;

import android.content.Intent;

import com.veldanor.ESportApp;
import com.veldanor.R;
import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.ToastShow;
import com.veldanor.utils.mLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZixunHandler extends AsyncHttpResponseHandler {

    private static final String TAG = ZixunHandler.class.getSimpleName();

    private static ZixunHandler instance;
    /**
     * Starts as NOT_YET. It becomes SUCCESS only after a complete response is cached and FAILED on
     * a transport failure; a response that is incomplete or fails to parse leaves it unchanged.
     */
    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;

    private ZixunHandler() {
    }

    /**
     * Synchronized so that threads racing on first use still get a single instance, since this one
     * object receives the callbacks for every category.
     */
    public synchronized static ZixunHandler getInstance() {
        if (instance == null) {
            instance = new ZixunHandler();
        }
        return instance;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        mLog.d(TAG, "onSuccess : " + content);

        if (content != null) {
            try {
                JSONObject o = new JSONObject(content);
                // check if the response is complete; if not, nothing is cached
                if (o != null && o.has("code")
                        && o.has("data")
                        && o.has("page")) {

                    JSONArray jArray = o.getJSONArray("data");
                    int page = o.getInt("page");
                    int code = o.getInt("code");
                    // With an existing cache, the stored string is parsed and merged with the new
                    // page, and the page number is passed along; without one, the new page is
                    // stored as it is.
                    if (ESportApp.sp.contains("zixun_" + code)) {
                        // combine new json array and old json array
                        String persisStr = ESportApp.sp.getString("zixun_" + code, "");
                        jArray = CommonUtils.getInstance().Combine2JSONArray(jArray,
                                new JSONArray(persisStr), page);
                    }

                    // persist a string to SharedPreferences with "zixun_xxx" as key
                    ESportApp.sp.edit().putString("zixun_" + code, jArray.toString()).commit();

                    status = Constant.REQUEST_STATUS.SUCCESS;

                    // 是否是最后一页
                    if (o.has("page_all")) {
                        int page_all = o.getInt("page_all");
                        // Reaching the last page only shows a toast; the page is still cached and
                        // status is still SUCCESS.
                        if (page == page_all) {
                            // 已经是最后一页
                            ToastShow.show(R.string.toast_page_all);
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and onFinish still broadcasts, so listeners
                // reread an unchanged cache.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        mLog.d(TAG, "onFinish");
        // Sent after success and after failure alike, so receivers cannot tell from the broadcast
        // whether new data arrived.
        ESportApp.self.sendBroadcast(new Intent("UPDATE_CONTENT_DATA"));
    }

    @Override
    public void onFailure(Throwable error) {
        super.onFailure(error);
        mLog.d(TAG, "onFailure : " + error.getMessage());
        status = Constant.REQUEST_STATUS.FAILED;
        ToastShow.show(R.string.toast_refresh_failed);
    }

    public void refresh(int code) {
        mLog.d(TAG, "refresh");
        // A refresh still goes through the same merge in onSuccess as any other page.
        request(1, code);
    }

    public void getMore(int code) {
        mLog.d(TAG, "getMore");
        int page = 1;
        // start request with next page
        // 读取已缓存到本地的资讯数据，以确定下一页 page
        String cacheData = ESportApp.sp.getString("zixun_" + code, "");
        try {
            if (cacheData.length() > 0) {
                JSONArray jArray = new JSONArray(cacheData);
                if (jArray != null) {
                    // 12 items per page
                    page = jArray.length()
                            / 12
                            + 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(page, code);
    }

    /**
     * Returns cached data by tag
     * 
     * @param obj
     *            Tag what contains 'code'
     */
    public JSONArray getDataByTag(JSONObject obj) {
        mLog.d(TAG, "getDataByTag with null parame ? " + (obj == null));
        JSONArray data = null;
        try {
            // Returns null for a null tag or one without "code"; a "code" that is not an int
            // throws inside the try block and also yields null.
            if (obj != null && obj.has("code")) {
                int code = obj.getInt("code");
                data = getDataByCode(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns cached data by code
     * 
     * @param code
     *            The news category code
     */
    public JSONArray getDataByCode(int code) {
        // Returns null when nothing is cached or the cache does not parse, so callers must handle
        // null.
        String cacheData = ESportApp.sp.getString("zixun_" + code, "");
        mLog.d(TAG, "getDataByCode with code  " + code + " cacheData : " + cacheData);
        try {
            if (cacheData.length() > 0) {
                return new JSONArray(cacheData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Call http request
     * 
     * @param page
     *            The page number
     * @param code
     *            The news category code
     */
    private void request(int page, int code) {
        // Every value is sent as a string, and "a" names the server action.
        RequestParams rp = new RequestParams();
        rp.put("a", "get_content_list");
        rp.put("code", code + "");
        rp.put("page", page + "");

        AsyncHttpUtils.getInstance().post(
                "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY",
                rp, this);
    }
}
