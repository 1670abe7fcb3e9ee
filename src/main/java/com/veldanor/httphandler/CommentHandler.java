/*
 * Posts a user comment to the interface endpoint and reports the outcome to the app as a
 * broadcast. A caller takes the shared instance and calls request; the loopj client then invokes
 * onSuccess or onFailure, and exactly one of COMMENT_SUCCESS or COMMENT_FAILED is sent.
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

public class CommentHandler extends AsyncHttpResponseHandler {

    private static final String aTag = CommentHandler.class.getSimpleName();
    private static CommentHandler instance = null;

    /**
     * Public and static so screens can poll it; NOT_YET until the first callback runs.
     */
    public static Constant.REQUEST_STATUS status = Constant.REQUEST_STATUS.NOT_YET;

    private CommentHandler() {
    }

    public synchronized static CommentHandler getInstance() {
        if ( instance == null )
            instance = new CommentHandler();
        return instance;
    }

    /**
     * Any HTTP success sets status to SUCCESS, even when the body reports a failed insert.
     */
    @Override
    public void onSuccess( String response ) {
        super.onSuccess(response);
        mLog.d(aTag,"onSuccess : "+response);
        status = Constant.REQUEST_STATUS.SUCCESS;

        if ( response != null ) {
            try {
                JSONObject o = new JSONObject(response);

                if ( o != null ) {

                    // Only return_num equal to 0 counts as success, and the return skips the
                    // failure broadcast below.
                    if ( o.has("return_num") && 0 == o.getInt("return_num") ) {
                        ESportApp.self.sendBroadcast(new Intent("COMMENT_SUCCESS"));
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null body, unparsable JSON, a missing return_num or a nonzero one.
        ESportApp.self.sendBroadcast( new Intent("COMMENT_FAILED") );
    }

    @Override
    public void onFailure( Throwable error ) {
        super.onFailure(error);
        mLog.d( aTag,"onFailure : "+error.getMessage() );
        status = Constant.REQUEST_STATUS.FAILED;

        ESportApp.self.sendBroadcast( new Intent("COMMENT_FAILED") );
    }

    /**
     * Numbers and content become strings by concatenation, so a null content is posted as the text
     * null.
     */
    public void request( String uid, int target_code, String content ) {

        RequestParams rp = new RequestParams();
        rp.put("a", "comment_insert");
        rp.put("uid",uid);
        rp.put("target_code",""+target_code);
        rp.put("content",""+content);

        AsyncHttpUtils.getInstance().post( "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, this );
    }
}
