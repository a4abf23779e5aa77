/*
 * Logs any uncaught exception with its thread name. It then passes the exception to whatever
 * default handler existed when this object was built, or prints it to System.err if there was
 * none.
 */
package com.privilia.exception;

import android.content.Context;
import android.util.Log;

/**
 * 全局未捕获异常处理：记录日志后交给原来的默认处理器
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionHandler";

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Only captures the previous handler; the context is not used, and installing the handler is
	 * left to the caller.
	 */
	public ExceptionHandler(Context context) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 重复安装时不套娃
		if (mDefaultHandler instanceof ExceptionHandler) {
			// After unwrapping, a second instance forwards straight to the outer handler instead
			// of logging the same crash twice.
			mDefaultHandler = ((ExceptionHandler) mDefaultHandler).mDefaultHandler;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// 没有原处理器时同ThreadGroup的默认做法
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace(System.err);
		}
	}
}
