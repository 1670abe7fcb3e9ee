/*
 * Feedback screen. A tap on btn_back closes it, and a tap on btn_send posts the typed text to the
 * server as a "give_back_insert" action. A successful post closes the screen and shows a
 * confirmation toast, while a failed post shows an error toast and keeps the screen open with the
 * text still in place.
 */
package com.veldanor.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldanor.R;
import com.veldanor.utils.AsyncHttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class FeedBack extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_send:
                // send feed back to the server with the default format.

                EditText et = (EditText) findViewById(R.id.content);
                // When the content field is missing or empty, nothing is sent and no message is
                // shown.
                if (et != null && et.length() > 0) {
                    RequestParams rp = new RequestParams();
                    rp.put("a", "give_back_insert");
                    rp.put("content", et.getText().toString());

                    AsyncHttpUtils.getInstance().post(
                            "http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY",
                            rp,
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(String content) {
                                    super.onSuccess(content);
                                    finish();
                                    // Uses the application context, which stays valid after
                                    // finish() above has closed this screen.
                                    Toast.makeText(getApplicationContext(),
                                            R.string.toast_send_success, Toast.LENGTH_SHORT)
                                            .show();
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    super.onFailure(error);
                                    // The typed text is left untouched, so the user can press send
                                    // again.
                                    Toast.makeText(getApplicationContext(),
                                            R.string.toast_send_failed, Toast.LENGTH_SHORT).show();
                                }

                            });

                }
                break;
            default:
                break;
        }
    }
}
