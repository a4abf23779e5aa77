/*
 * Takes a typed barcode and runs it as a product search. OK hides the soft keyboard, then either
 * shows an alert asking for input when the trimmed text is empty, or opens SearchResultActivity
 * with the trimmed text as "keyword" and finishes this screen.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InputBarcodeActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout mBackBtn;
	private EditText mBarcodeText;
	private Button mOkBtn;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.input_barcode);
		mContext = this;
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mBarcodeText = (EditText) findViewById(R.id.inputbarcode);

		mOkBtn = (Button) findViewById(R.id.okbtn);
		mOkBtn.setOnClickListener(this);

	}

	private void showDialog() {
		// AlertDialog's constructor is protected, so an empty anonymous subclass is created to
		// call it.
		AlertDialog dialog = new AlertDialog(mContext) {
		};
		dialog.setTitle(mContext.getResources().getString(R.string.unionpay_title));
		dialog.setMessage(mContext.getResources().getString(R.string.please_input_barcode));
		dialog.setButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}

				});
		dialog.show();
		// Set after show, so the alert can be dismissed by the back key or a touch outside it as
		// well as by its button.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
	}

	/**
	 * Back key release finishes this screen, like the on-screen back button.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.okbtn:
			hideKeyboard(InputBarcodeActivity.this);
			// The text is trimmed first, so input of only spaces counts as empty and opens the
			// alert instead of a search.
			if (mBarcodeText.getText().toString().trim() == null
					|| mBarcodeText.getText().toString().trim().equals("")) {
				showDialog();
				break;
			}
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("keyword", mBarcodeText.getText().toString().trim());
			mContext.startActivity(intent);
			InputBarcodeActivity.this.finish();
			break;

		default:
			break;
		}
	}

	public void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (inputManager != null && activity.getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
