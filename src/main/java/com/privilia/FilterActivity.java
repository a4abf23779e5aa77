/*
 * Lets the user drill down a category tree and returns the chosen category id. The top level comes
 * either from the server, fetched by keyword on a worker thread when "issearch" is set, or from
 * ShopResultActivity's list. mTypeList is the one list shown, refilled in place on each level
 * change, while mListsByDepth keeps a separate list per level so the back key can restore the
 * parent level. Choosing a leaf, or the header row at the top of a sub-level, sets the result and
 * finishes.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.privilia.adapter.CategoryAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * A category picker that steps down through nested categories. Each level is kept in mListsByDepth
 * under its depth mDepth, and the picked id is returned as the "categoryid" result.
 */
public class FilterActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	// fields
	// ===
	private Context mContext;

	// view
	private ListView mListView;

	private ProgressDialog mProgressDialog;
	private CategoryAdapter<PriviLiaEntity.SearchCategoryItem> mAdapter;

	public static final int LIST_LOAD_FIRST = 501;
	public static final int LIST_LOAD_REFERSH = 502;
	public static final int LIST_LOAD_MORE = 503;
	public static final int MSG_NET_ERROR = 11116;
	public static final int MSG_TICE_OUT_EXCEPTION = 11820;
	public static final int MSG_LOAD_ERROR = 11118;
	public static final int SHOW_SCROLLREFRESH = 11110;
	public static final int HIDE_SCROLLREFRESH = 11111;
	private static final int SHOW_PROGRESS_DIALOG = 0x1112;
	private static final int HIDE_PROGRESS_DIALOG = 0x1113;
	public static final int SHOW_LOADINGMORE_INDECATOR = 11114;
	public static final int HIDE_LOADINGMORE_INDECATOR = 11115;
	private String mKeyWord;
	/**
	 * Level lists keyed from 0 up to mDepth; each entry is a separate list from mTypeList, so
	 * clearing mTypeList never empties a stored level.
	 */
	private HashMap<Integer, List<PriviLiaEntity.SearchCategoryItem>> mListsByDepth;
	private int mDepth = 0;
	private List<PriviLiaEntity.SearchCategoryItem> mTypeList = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
	/**
	 * The parent item of the level being shown, set on each descent and used to build that level's
	 * header row.
	 */
	private PriviLiaEntity.SearchCategoryItem mTopStatus;
	private boolean mIsSearch;
	private PriviLiaEntity.SearchCategory mCategoryList;
	/**
	 * Main-thread receiver for getCategory's results; SHOW_PROGRESS_DIALOG starts the fetch, and
	 * HIDE_PROGRESS_DIALOG is the success code that also binds the fetched list.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String error_Detail;
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				getCategory();

				break;
			case HIDE_PROGRESS_DIALOG:

				hideProgressDialog();

				updateListView();
				break;
			case MSG_NET_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				break;
			case MSG_TICE_OUT_EXCEPTION:
				hideProgressDialog();
				String msg_timeout = (String) msg.obj;
				if (null == msg_timeout || msg_timeout.equals("")) {
					msg_timeout = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, msg_timeout, Toast.LENGTH_LONG).show();
				break;
			case MSG_LOAD_ERROR:
				hideProgressDialog();
				error_Detail = (String) msg.obj;
				if (null == error_Detail || error_Detail.equals("")) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.load_error), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.category_tab);
		mContext = this;
		initComponents();
		// Search mode fetches the top level from the server; otherwise the shop's list is shown
		// with no request.
		if (mIsSearch) {
			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		} else {
			// A copy of the shop's list: descending clears and refills mTypeList, and the shop must
			// keep its top level for the next filter.
			mTypeList = ShopResultActivity.mTypeList == null ? null
					: new ArrayList<PriviLiaEntity.SearchCategoryItem>(ShopResultActivity.mTypeList);
			// store a copy, since mTypeList itself is cleared when descending into a category
			mListsByDepth.put(mDepth, mTypeList == null ? null
					: new ArrayList<PriviLiaEntity.SearchCategoryItem>(mTypeList));
			updateListView();
		}
	}

	private void initComponents() {

		mListView = (ListView) findViewById(R.id.category_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources()
				.getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListsByDepth = new HashMap<Integer, List<PriviLiaEntity.SearchCategoryItem>>();

		mKeyWord = getIntent().getStringExtra("keyword");
		mIsSearch = getIntent().getBooleanExtra("issearch", false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (position < mTypeList.size()) {
			Intent intent;
			// Below the top level, row 0 is the header row built on descent, whose id is the
			// parent's id, so picking it returns the whole parent category.
			if (mDepth != 0 && position == 0) {

				intent = new Intent();
				intent.putExtra("categoryid", mTypeList.get(position).id);
				setResult(RESULT_OK, intent);
				finish();
			} else if (mTypeList.get(position).children != null) {

				// Descending pushes a new level: for a parent with id 12 and two children, mDepth
				// goes from 0 to 1 and level 1 becomes the header row with id 12 followed by both
				// children.
				mTopStatus = mTypeList.get(position);
				mDepth++;
				List<PriviLiaEntity.SearchCategoryItem> categoryList = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
				categoryList.add(PriviLiaCommon.getPriviLiaEntity().new SearchCategoryItem(
						null, mTypeList.get(position).id, mContext.getResources().getString(
								R.string.choose_filter)
								+ mTopStatus.name + mContext.getResources().getString(R.string.category_tab),
						mTypeList.get(position).count,
						PriviLiaCommon.getPriviLiaEntity().new Status(mTopStatus.id, mTopStatus.name, mTopStatus.count)));

				categoryList.addAll(mTypeList.get(position).children);
				mListsByDepth.put(mDepth, categoryList);
				if (mTypeList != null) {
					if (0 != mTypeList.size()) {
						// mTypeList is refilled in place, keeping the same list object that
						// updateListView passed to the adapter.
						mTypeList.clear();
					}
					mTypeList.addAll(categoryList);
					mAdapter.notifyDataSetChanged();
				}

			} else {
				intent = new Intent();
				if (mTypeList.get(position).id == -1) {
					intent.putExtra("categoryid", 0);
				} else {
					intent.putExtra("categoryid", mTypeList.get(position).id);
				}

				setResult(RESULT_OK, intent);
				finish();
			}

		}

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Back at a lower level discards the current level and refills mTypeList from the parent's
	 * stored list, rebuilding the adapter; back at the top level finishes without setting a
	 * result. For example, at depth 2 one back shows level 1 and a second shows level 0.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK && mDepth != 0) {
			mListsByDepth.remove(mDepth);
			mDepth--;
			if (null != mTypeList && 0 != mTypeList.size()) {
				mTypeList.clear();
			}
			mTypeList.addAll(mListsByDepth.get(mDepth));
			updateListView();
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK && mDepth == 0) {
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing if the activity is destroyed during a fetch.
		hideProgressDialog();

		super.onDestroy();
	}

	/**
	 * Returns before binding when there is nothing to show, so an empty or missing list leaves the
	 * list view as it was. Otherwise a new adapter is created over mTypeList on every call.
	 */
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		if (mTypeList == null || mTypeList.size() == 0) {
			return;
		}

		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new CategoryAdapter<PriviLiaEntity.SearchCategoryItem>(mContext, mTypeList, true);
		mListView.setAdapter(mAdapter);

	}

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Runs the request off the main thread and reports through mHandler: no network posts
	 * MSG_NET_ERROR without a request, a null response or nonzero errorCode posts MSG_LOAD_ERROR,
	 * and a WeiboException posts MSG_TICE_OUT_EXCEPTION with its status code read as a string
	 * resource id.
	 */
	public void getCategory() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					try {

						mCategoryList = PriviLiaCommon.getPriviLiaInfo().getSearchCategory(
								mKeyWord);

						if (mCategoryList == null) {
							mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
						} else {
							if (mCategoryList.state.errorCode == 0) {

								List<PriviLiaEntity.SearchCategoryItem> categoryList = new ArrayList<PriviLiaEntity.SearchCategoryItem>();

								categoryList.addAll(mCategoryList.category);
								// The fetched level is stored under the current depth and copied
								// into mTypeList before the success message is posted, so the
								// handler binds the filled list.
								mListsByDepth.put(mDepth, categoryList);
								if (mTypeList != null) {
									if (0 != mTypeList.size()) {
										mTypeList.clear();
									}
									mTypeList.addAll(categoryList);

								}
								mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);

							} else {
								Message message = new Message();
								message.what = MSG_LOAD_ERROR;
								message.obj = mCategoryList.state.errorDetail;
								mHandler.sendMessage(message);
							}

						}

					} catch (WeiboException e) {

						Message msg = new Message();
						msg.what = MSG_TICE_OUT_EXCEPTION;
						msg.obj = mContext.getResources().getString(e.getStatusCode());

						mHandler.sendMessage(msg);
					}

				}

			};
			thread.start();
		} else {
			mHandler.sendEmptyMessage(MSG_NET_ERROR);

		}
	}

}
