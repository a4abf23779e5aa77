/*
 * Shows the about screen, filling the version text from FeatureFunction.getAppVersionName. Both
 * the back button view and a released hardware back key close the screen.
 */
package com.privilia;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.global.FeatureFunction;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	private LinearLayout mBackBtn;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.about_page);
		mContext = this;
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mNum = (TextView) findViewById(R.id.VersionNumberText);
		mNum.setText(FeatureFunction.getAppVersionName(mContext));
	}

	/**
	 * The screen finishes when the back key is released, not when it is pressed, and the event is
	 * consumed by returning true. Every other key event goes through the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
}
