/*
 * Checked exception for app runtime errors that carries either a string resource id or a literal
 * message. It can show that text as a short Toast by posting to a given Handler, so the Toast is
 * built on that Handler's thread.
 */
package com.privilia.exception;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.privilia.R;

/**
 * SP应用运行时需要处理的异常
 */
public class SPException extends Exception {

	private static final long serialVersionUID = -5333745547651166329L;

	/* 异常显示的文本消息 */
	int stringId;
	
	String msg = null;

	/**
	 * 异常消息
	 * @param stringId 字符串资源id
	 */
	public SPException(int stringId) {
		super();
		this.stringId = stringId;
	}
	
	public SPException(String msg) {
		super(msg);
		this.msg = msg;
		// Fallback resource id; it is not shown while msg is non-null.
		this.stringId = R.string.exception;
	}


	public int getExceptionStringId() {
		return stringId;
	}

	/**
	 * 通过Toast显示文本消息
	 * @param context
	 * @param handler
	 */
	public void showExceptionByToast(final Context context, Handler handler) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				// A literal message wins over the resource id.
				String msg = SPException.this.msg != null ? SPException.this.msg : context.getString(stringId);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
