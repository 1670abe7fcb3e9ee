/*
 * Shows a full-width comment box for the activity and sends the typed text to Main.Comment with
 * the current nickname and the target code set by setTargetCode. The dialog closes in four ways: a
 * tap on the background layout, the soft keyboard hiding, a successful send, or a send while
 * logged out. The layout tells it when the keyboard hides through the
 * OnKeyboardStateChangeListener callback.
 */
package com.veldanor.ui.dialog;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veldanor.ESportApp;
import com.veldanor.R;
import com.veldanor.ui.activity.Main;
import com.veldanor.ui.widget.CustomRelativeLayout;
import com.veldanor.utils.Constant.Config;

public class CommentDialog extends Dialog implements
		CustomRelativeLayout.OnKeyboardStateChangeListener, View.OnClickListener {

	private static final String aTag = CommentDialog.class.getSimpleName();
	private Main activity;
	/**
	 * Stays Integer.MIN_VALUE until setTargetCode is called, and that value is passed on to
	 * Comment if the caller never sets it.
	 */
	private int targetCode = Integer.MIN_VALUE;
	private EditText mEditText;

	public CommentDialog(Main activity) {
		super(activity, R.style.FullHeightDialog);
		this.activity = activity;

		// With ADJUST_RESIZE the window shrinks when the keyboard opens, so CustomRelativeLayout
		// is resized and can report keyboard state changes to onKeyBoardStateChange.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.dialog_comment);
		CustomRelativeLayout dialog_comment = (CustomRelativeLayout) findViewById(R.id.dialog_comment);
		// Width ratios scale design sizes to the screen, so 47 and 452 design units become pixels
		// through DISPLAY_WIDTH_RATION.
		dialog_comment.getLayoutParams().width = Config.DISPLAY_WIDTH;
		mEditText = (EditText) findViewById(R.id.mEditText);
		mEditText.setMinimumHeight((int) (47f * Config.DISPLAY_WIDTH_RATION));
		mEditText.getLayoutParams().width = (int) (452f * Config.DISPLAY_WIDTH_RATION);
		View v = findViewById(R.id.comment_bottom);
		v.getLayoutParams().height = (int) (47f * Config.DISPLAY_WIDTH_RATION);
		v.getLayoutParams().width = (int) (452f * Config.DISPLAY_WIDTH_RATION);
		v = findViewById(R.id.comment_send);
		v.setOnClickListener(this);
		v.getLayoutParams().height = (int) (47f * Config.DISPLAY_WIDTH_RATION);
		v.getLayoutParams().width = (int) (97f * Config.DISPLAY_WIDTH_RATION);
		dialog_comment.setOnClickListener(this);
		dialog_comment.setOnKeyboardStateChangeListener(this);
	}

	public void setTargetCode(int targetCode) {
		this.targetCode = targetCode;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_comment:
			// A background tap is turned into a synthetic BACK key press. Instrumentation's
			// synchronous key methods may not run on the main thread, so the press is sent from a
			// new thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}
			}).start();
			break;
		case R.id.comment_send:
			// When logged out the dialog closes first and the typed text is kept, so it is still
			// there when the dialog is shown again.
			if(!ESportApp.login) {
				dismiss();
				Toast.makeText(ESportApp.self, R.string.toast_login_first, Toast.LENGTH_LONG).show();
				break;
			}
			String content = ((EditText) findViewById(R.id.mEditText))
					.getText().toString();
			if (null == content || content.isEmpty()) {
				Toast.makeText(ESportApp.self, R.string.toast_comment_empty,
						Toast.LENGTH_LONG).show();
			} else {
				// The text is cleared only after a successful send, so an empty-content toast
				// leaves the dialog open with nothing lost.
				activity.Comment(ESportApp.NickName, targetCode, content);
				dismiss();
				((EditText) findViewById(R.id.mEditText)).setText("");
			}
			break;
		}
	}

	@Override
	public void onKeyBoardStateChange(int state) {
		switch (state) {
		default:
			break;
		// Only state -2 is handled; other states from the layout are ignored.
		case -2:// 软键盘隐藏
			// 当软键盘隐藏时，对话框关闭
			dismiss();
			break;
		}
	}
}
