/*
 * Loads one league's content by code into static fields that screens read after the
 * UPDATE_SAISHI_DATA broadcast. request posts get_league_content; onSuccess copies ad and the data
 * array into ad and obj. onFinish broadcasts after success or failure, so listeners should check
 * status. Nothing is persisted, so each response overwrites the previous league's values.
 */
package com.veldanor.httphandler;

import android.content.Intent;

import com.veldanor.ESportApp;
import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.mLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaishiDetailHandler extends AsyncHttpResponseHandler {

    private static final String aTag = SaishiDetailHandler.class.getSimpleName();
    private static SaishiDetailHandler instance = null;

    /**
     * Keeps the previous value whenever a later body lacks ad or data.
     */
    public static String ad = null;
    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;
    public static JSONArray obj = null;

    private SaishiDetailHandler() {
        super();
    }

    public synchronized static SaishiDetailHandler getInstance() {
        if ( instance == null )
            instance = new SaishiDetailHandler();
        return instance;
    }

    @Override
    public void onSuccess( String response ) {
        super.onSuccess(response);
        mLog.d(aTag,"onSuccess : "+response);

        if (response != null) {
            try {
                JSONObject o = new JSONObject(response);

                // Both keys must be present or neither field changes, yet any parsable body still
                // sets status to SUCCESS below.
                if ( o != null && o.has("data") && o.has("ad") ) {
                    ad = o.getString("ad");
                    obj = o.getJSONArray("data");
                }

                status = Constant.REQUEST_STATUS.SUCCESS;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure( Throwable error ) {
        super.onFailure(error);
        mLog.d( aTag,"onFailure : "+error.getMessage() );
        status = Constant.REQUEST_STATUS.FAILED;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        ESportApp.self.sendBroadcast( new Intent( "UPDATE_SAISHI_DATA" ) );
    }

    public void request( int code ) {
        RequestParams rp = new RequestParams();
        rp.put("a", "get_league_content");
        rp.put("code", ""+code );

        AsyncHttpUtils.getInstance().post( "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, this );
    }

}
