/*
 * Downloads the tab configuration and keeps the last good copy in the INIT_DATA preference across
 * restarts. The constructor loads any stored copy into the static obj, so obj can be set before
 * any request. onSuccess replaces both obj and the stored copy, and onFinish broadcasts
 * UPDATE_INIT_DATA after success or failure so listeners reread obj.
 */
package com.veldanor.httphandler;

import android.content.Intent;

import com.veldanor.ESportApp;
import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.mLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class InitHandler extends AsyncHttpResponseHandler {

    private static final String aTag = InitHandler.class.getSimpleName();
    private static InitHandler instance = null;

    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;
    /**
     * Latest parsed configuration; a failed or unparsable response leaves the previous value in
     * place.
     */
    public static JSONObject obj = null;

    private InitHandler() {
        super();

        try {
            if ( ESportApp.sp.getString("INIT_DATA", "").length() > 0 )
                obj = new JSONObject(ESportApp.sp.getString("INIT_DATA", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized static InitHandler getInstance() {
        if ( instance == null )
            instance = new InitHandler();
        return instance;
    }

    @Override
    public void onSuccess( String response ) {
        super.onSuccess(response);
        mLog.d(aTag,"onSuccess : "+response);

        // Parsing comes before the write, so only a non-empty body that parses as JSON is
        // persisted.
        if ( response != null && !response.isEmpty() ) {
            try {
                obj = new JSONObject(response);
                ESportApp.sp.edit().putString("INIT_DATA", response).commit();

                status = Constant.REQUEST_STATUS.SUCCESS;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure( Throwable error ) {
        super.onFailure(error);
        mLog.d( aTag,"onFailure : "+error.getMessage() );
        // obj keeps the cached configuration; only status changes.
        status = Constant.REQUEST_STATUS.FAILED;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        mLog.d(aTag,"onFinish : ");
        // Sent after both outcomes, so listeners must check status or obj themselves.
        ESportApp.self.sendBroadcast( new Intent("UPDATE_INIT_DATA") );
    }

    public void request() {
        RequestParams rp = new RequestParams();
        rp.put("a", "get_tab");
        rp.put("type", "0" );

        AsyncHttpUtils.getInstance().post( "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, this );
    }

}
