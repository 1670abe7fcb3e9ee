/*
 * Fetches paged lists per numeric code and keeps them merged in a JSON cache under the preference
 * key huabian_<code>. refresh asks for page 1 and getMore derives the next page from the cached
 * item count; both post through request with this handler. onSuccess combines the returned page
 * with the stored array, writes it back and always broadcasts UPDATE_CONTENT_DATA. Screens then
 * read the cache through getDataByTag or getDataByCode, not from the callback.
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

public class HuabianHandler extends AsyncHttpResponseHandler {

    private static final String aTag = HuabianHandler.class.getSimpleName();
    private static HuabianHandler instance = null;

    /**
     * SUCCESS only once a page has been stored, FAILED after a network failure; it is shared by
     * every code.
     */
    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;

    private HuabianHandler() {
    }

    public synchronized static HuabianHandler getInstance() {
        if ( instance == null )
            instance = new HuabianHandler();
        return instance;
    }

    @Override
    public void onSuccess( String response ) {
        super.onSuccess(response);
        mLog.d(aTag,"onSuccess : "+response);

        if ( response != null ) {
            try {
                JSONObject o = new JSONObject(response);

                // A body missing code, data or page leaves cache and status untouched, though
                // listeners are still notified.
                if ( o != null && o.has("code") && o.has("data") && o.has("page") ) {
                    JSONArray jArray = o.getJSONArray("data");
                    int page = o.getInt("page");
                    int code = o.getInt("code");

                    // The code echoed by the server picks the cache key. With an existing entry,
                    // the new page and stored array are combined, passing the page number;
                    // otherwise the page alone becomes the cache.
                    if ( ESportApp.sp.contains("huabian_"+code ) ) {
                        String persisStr = ESportApp.sp.getString("huabian_" + code, "");

                        JSONArray persisArray = new JSONArray(persisStr);

                        jArray = CommonUtils.getInstance().Combine2JSONArray(jArray, persisArray,
                                page);
                    }
                    ESportApp.sp.edit().putString("huabian_"+code, jArray.toString()).commit();

                    status = Constant.REQUEST_STATUS.SUCCESS;

                    // When the returned page equals page_all the user is told no further pages
                    // exist.
                    if ( o.has("page_all") ) {
                        int page_all = o.getInt( "page_all" );
                        if ( page == page_all )
                            ToastShow.show( R.string.toast_page_all );
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs for every non-null body, including unparsable ones, so listeners always
                // reload from the cache.
                ESportApp.self.sendBroadcast(new Intent("UPDATE_CONTENT_DATA"));
            }

            return;
        }

        // A null body skips parsing but still notifies listeners.
        ESportApp.self.sendBroadcast(new Intent("UPDATE_CONTENT_DATA"));
    }

    @Override
    public void onFinish() {
        super.onFinish();
        mLog.d(aTag,"onFinish");
    }

    @Override
    public void onFailure( Throwable error ) {
        super.onFailure(error);
        mLog.d( aTag,"onFailure : "+error.getMessage() );
        status = Constant.REQUEST_STATUS.FAILED;
        // The toast and broadcast leave the cached list as it was.
        ToastShow.show(R.string.toast_refresh_failed);

        ESportApp.self.sendBroadcast(new Intent("UPDATE_CONTENT_DATA"));
    }

    public void refresh( int code ) {
        request( 1, code );
    }

    public void getMore( int code ) {
        String cacheData = ESportApp.sp.getString("huabian_"+code,"");
        int page = 1;

        try {
            if ( cacheData.length() > 0 ) {
                // With 25 cached items this asks for page 25/12+1 = 3; an empty or unreadable
                // cache falls back to page 1.
                JSONArray jArray = new JSONArray( cacheData );

                if ( jArray != null ) {
                    // next page derived from the cached item count, 12 items per page
                    page = jArray.length() / 12 + 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(page, code);
    }

    /**
     * Returns null when obj is null, lacks code, or that code has no readable cache.
     */
    public JSONArray getDataByTag( JSONObject obj ) {
        mLog.d(aTag,"getDataByTag with null parame ? "+(obj == null));
        JSONArray jArray = null;

        if ( obj != null && obj.has("code")) {
            try {

                jArray = getDataByCode( obj.getInt("code") );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jArray;
    }

    public JSONArray getDataByCode( int code ) {
        mLog.d(aTag,"getDataByCode with code  "+code);

        // Parses the stored string on each call, so every caller gets its own array.
        String cacheData = ESportApp.sp.getString( "huabian_" + code, "" );
        try {
            if ( cacheData.length() > 0 ) {
                return new JSONArray(cacheData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Posts action get_huabian_list with code and page as strings.
     */
    private void request( int page, int code ) {

        RequestParams rp = new RequestParams();
        rp.put("a", "get_huabian_list");
        rp.put("code",""+code);
        rp.put("page",""+page);

        AsyncHttpUtils.getInstance().post( "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, this );
    }
}
