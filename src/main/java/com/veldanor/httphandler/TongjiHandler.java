/*
 * Counts hits per type and code in memory and uploads them as one batch. The static persistData
 * needs no instance; it adds or increments an entry {type, code, count} in the shared array.
 * request posts the whole array as the data of hit_count and then drops it, so later hits start a
 * new array. Responses only update status.
 */
package com.veldanor.httphandler;

import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.mLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TongjiHandler extends AsyncHttpResponseHandler {

    private static final String aTag = TongjiHandler.class.getSimpleName();
    private static TongjiHandler instance = null;

    /**
     * Holds one entry per type and code pair; null after an upload until persistData recreates it.
     */
    public static JSONArray jArray = null;
    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;

    private TongjiHandler() {
        if ( jArray == null ) jArray = new JSONArray();
    }

    public static void persistData( Constant.TONGJI_TYPE type, String code ) {
        if ( type == null || code == null ) return;

        if ( jArray == null ) {
            jArray = new JSONArray();
        }

        boolean bNew = true;
        // Linear scan: if an entry {type 1, code "7", count 2} exists, another call for that pair
        // makes it 3 and adds nothing. An entry that cannot be read is skipped.
        for ( int i = 0 ; i<jArray.length() ; i++ ) {
            try {
                JSONObject o = jArray.getJSONObject( i );
                if ( o.getInt("type") == type.get() ) {
                    if ( o.getString("code").equals( code ) ) {
                        o.put( "count", o.getInt("count")+1 );
                        bNew = false;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ( bNew ) {
            JSONObject o = new JSONObject();
            try {
                o.put("type", type.get());
                o.put("code", code);
                o.put("count", 1);
                jArray.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public synchronized static TongjiHandler getInstance() {
        if ( instance == null )
            instance = new TongjiHandler();
        return instance;
    }

    @Override
    public void onSuccess( String response ) {
        super.onSuccess(response);
        mLog.d(aTag,"onSuccess : "+response);
        status = Constant.REQUEST_STATUS.SUCCESS;
    }

    @Override
    public void onFailure( Throwable error ) {
        super.onFailure(error);
        mLog.d(aTag,"onFailure : "+error.getMessage());
        status = Constant.REQUEST_STATUS.FAILED;
    }

    public void request() {
        mLog.d( aTag,"request" );
        // Nothing is posted when no hits have been recorded.
        if ( jArray != null && jArray.length() > 0 ) {
            RequestParams rp = new RequestParams();
            rp.put("a", "hit_count");
            rp.put("data",jArray.toString());
            mLog.d(aTag, jArray.toString());

            // The counts are not restored if this upload fails; only status records it.
            AsyncHttpUtils.getInstance().post("http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, instance);

            // pending counts are dropped once sent
            jArray = null;
        }
    }
}
