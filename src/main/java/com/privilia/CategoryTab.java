/*
 * Shows a drill-down list of categories fetched through PriviLiaCommon.getPriviLiaInfo(), loaded
 * on a worker thread and redrawn through mHandler on the UI thread. A load starts when onResume
 * finds isRefresh set, resetting to the top level, or when a row is tapped; SHOW_PROGRESS_DIALOG
 * opens the dialog and calls getCategory with mCategoryId. A fetched category either adds a depth
 * with a view-all row first, or, when it has no children, opens ProductListActivity. Back walks up
 * one depth, or at the top opens StartActivity. Leaving the screen sets the refresh flags of the
 * other tabs.
 */
package com.privilia;

import android.app.Activity;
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
 * Category browser that drills down one level at a time. mDepth is the current depth, with 0 as the
 * top level. mListsByDepth keeps the list shown at each depth, so Back can restore it without a fetch.
 */
public class CategoryTab extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Handler codes start at 11110. Only SHOW_PROGRESS_DIALOG, HIDE_PROGRESS_DIALOG,
	 * MSG_NET_ERROR, MSG_LOAD_ERROR and MSG_TICE_OUT_EXCEPTION (11820) have cases; any other code
	 * falls to default.
	 */
	public static final int SHOW_SCROLLREFRESH = 11110;
	public static final int HIDE_SCROLLREFRESH = SHOW_SCROLLREFRESH + 1;
	public static final int SHOW_PROGRESS_DIALOG = SHOW_SCROLLREFRESH + 2;
	public static final int HIDE_PROGRESS_DIALOG = SHOW_SCROLLREFRESH + 3;
	public static final int SHOW_LOADINGMORE_INDECATOR = SHOW_SCROLLREFRESH + 4;
	public static final int HIDE_LOADINGMORE_INDECATOR = SHOW_SCROLLREFRESH + 5;
	public static final int MSG_NET_ERROR = SHOW_SCROLLREFRESH + 6;
	public static final int MSG_LOAD_ERROR = SHOW_SCROLLREFRESH + 8;
	public static final int MSG_TICE_OUT_EXCEPTION = SHOW_SCROLLREFRESH + 710;
	
	public static final int LIST_LOAD_FIRST = 500 + 1;
	public static final int LIST_LOAD_REFERSH = LIST_LOAD_FIRST + 1;
	public static final int LIST_LOAD_MORE = LIST_LOAD_FIRST + 2;
	
	private ListView mListView;
	private CategoryAdapter<PriviLiaEntity.Status> mAdapter;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	/**
	 * Static, so it is shared by every instance and can be set from outside. It starts true so the
	 * first resume loads the top level, and onResume clears it so later resumes keep the current
	 * depth.
	 */
	public static boolean isRefresh = true;
	
	/**
	 * The row last tapped; its name goes into the label of the view-all row at the next depth.
	 */
	private PriviLiaEntity.Status mTopStatus;
	private int mDepth = 0;
	/**
	 * Id fetched on the next SHOW_PROGRESS_DIALOG; 0 means the top-level list.
	 */
	private long mCategoryId;
	private HashMap<Integer, List<PriviLiaEntity.Status>> mListsByDepth;
	/**
	 * The adapter's backing list. It is always refilled by copying, so clearing it never empties a
	 * list stored in mListsByDepth.
	 */
	private List<PriviLiaEntity.Status> mTypeList = new ArrayList<PriviLiaEntity.Status>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_tab);
		
		mContext = this;
		initComponent();
		
		mCategoryId = 0;
	}

	private void initComponent() {
		
		mListView = (ListView)findViewById(R.id.category_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListsByDepth = new HashMap<Integer, List<PriviLiaEntity.Status>>();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Taps past the end of mTypeList are ignored. Below the top level, row 0 is the view-all
		// row built in getCategory, whose id is the parent category, so it opens that category's
		// products directly.
		if(position < mTypeList.size()){
			if(mDepth != 0 && position == 0){
				Intent intent = new Intent(mContext, ProductListActivity.class);
		        intent.putExtra("categoryid", mTypeList.get(position).id);
				startActivity(intent);
			}else{
				mCategoryId = mTypeList.get(position).id;
				mTopStatus = mTypeList.get(position);
				// The handler reads mCategoryId when the message runs, so the id must be stored
				// before this message is sent.
				mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isRefresh){
			// 2 is the category button's index in BaseActivity's bar.
			PriviLiaCommon.mCurrentTab = 2;
			
			isRefresh = false;
			mDepth = 0;
			mCategoryId = 0;
			// Hidden until the load's HIDE_PROGRESS_DIALOG runs updateListView, so the previous
			// list is not seen during the reload.
			mListView.setVisibility(View.INVISIBLE);
			
			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Back pops one level: the current depth's list is dropped and the parent's stored list is
		// shown again. Every depth above 0 was stored when mDepth was raised, so the lookup finds
		// it.
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && mDepth != 0) {
			
			mListsByDepth.remove(mDepth);
			// Example: at depth 2, key 2 is dropped, mDepth becomes 1 and the list stored under
			// key 1 is shown.
			mDepth--; 
			if(mTypeList != null){
				if(mTypeList.size() !=0 ){
					mTypeList.clear();
				}
			}
			mTypeList.addAll(mListsByDepth.get(mDepth));
			updateListView();
			return true;
			
		} else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && mDepth == 0) {

			// At the top level Back opens StartActivity with "switch_tab" without finishing this
			// activity; returning true on the up event keeps Activity's own Back handling from
			// running.
			mCategoryId = 0;
			Intent intent = new Intent(mContext, StartActivity.class);
			intent.setAction("switch_tab");
			mContext.startActivity(intent);
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	protected void onPause() {

		// Sets the static mIsRefresh flag of the three other tab classes every time this screen is
		// left.
		MoreTab.mIsRefresh = true;
		SearchTab.mIsRefresh = true;
		ShoppingCartTab.mIsRefresh = true;
		super.onPause();
	}
	
	/**
	 * 刷新分类列表
	 * ***/
	private void updateListView() {

		// Made visible even when the list is empty, undoing the INVISIBLE set in onResume; an
		// empty list then leaves the old adapter in place.
		mListView.setVisibility(View.VISIBLE);
		if (mTypeList == null || mTypeList.size() == 0) {
			return;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// A new adapter over the same mTypeList is set on every non-empty refresh.
		mAdapter = new CategoryAdapter<PriviLiaEntity.Status>(mContext,mTypeList,false);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * 显示进度对话框
	 * ****/
	private void showProgressDialog(){
		// A new dialog is made on each call. hideProgressDialog nulls the field, so a second hide
		// does nothing.
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
	
	/**
	 * 隐藏进度框
	 * ****/
	private void hideProgressDialog(){

		if (this.mProgressDialog != null) {
			mProgressDialog.dismiss();
			this.mProgressDialog = null;
		}
	}
	
	/**
	 * Created on the UI thread along with the activity, so every case below runs there, including
	 * the view updates the worker asks for.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				// getCategory only starts the worker, so the dialog stays up until a
				// HIDE_PROGRESS_DIALOG or an error message arrives.
				getCategory(mCategoryId);
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				updateListView();
				break;
			case MSG_NET_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,Toast.LENGTH_LONG).show();
				break;
			case MSG_TICE_OUT_EXCEPTION:
				hideProgressDialog();
				// The text comes from the WeiboException branch, and an empty or missing text
				// falls back to R.string.timeout. This case hides the dialog itself because that
				// branch sends no HIDE_PROGRESS_DIALOG.
				String message = (String) msg.obj;
				if (message == null || message.equals("")) {
					
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case MSG_LOAD_ERROR:
				
				// No hide is needed here because every sender posts HIDE_PROGRESS_DIALOG first. A
				// null obj, as sent when the response itself is null, shows R.string.load_error.
				String error_Detail = (String) msg.obj;
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * 适配器的数据只在界面线程上换，排在随后的 HIDE_PROGRESS_DIALOG 之前
	 * ****/
	private void showList(final List<PriviLiaEntity.Status> shown) {
		runOnUiThread(new Runnable() {
			public void run() {
				// shown is the same list stored in mListsByDepth; it is copied into mTypeList
				// rather than assigned, which keeps the stored list intact when mTypeList is
				// cleared later.
				if(mTypeList != null){
					if(mTypeList.size() != 0){
						mTypeList.clear();
					}
					mTypeList.addAll(shown);
				}
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public void getCategory(final long categoryId){
		
		// Without network no thread starts, and the MSG_NET_ERROR case closes the dialog that
		// SHOW_PROGRESS_DIALOG opened.
		if(PriviLiaCommon.verifyNetwork(mContext))
		{
			// The worker fills mListsByDepth and mDepth, has mTypeList refilled on the UI thread, then
			// posts HIDE_PROGRESS_DIALOG so the handler redraws there.
			new Thread(){
				
				public void run() {
					
					try {
						
						// 0 fetches the top-level list and stores it under the current mDepth,
						// which onResume has reset to 0.
						if(categoryId == 0){
							
							PriviLiaEntity.CategoryList result = PriviLiaCommon.getPriviLiaInfo().getCategory();
							if(result != null) {
								
								if(result.state.errorCode == 0){
									
									List<PriviLiaEntity.Status> categoryList = new ArrayList<PriviLiaEntity.Status>();
									categoryList = result.categoryList;
									mListsByDepth.put(mDepth, categoryList);
									
									showList(categoryList);
									
									mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
								}else{
									mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
									Message message = new Message();
									message.what = MSG_LOAD_ERROR;
									message.obj = result.state.errorDetail;
									mHandler.sendMessage(message);
								}
							}else{
								mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
								mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
							}
						}else{
							
							PriviLiaEntity.Categories result = PriviLiaCommon.getPriviLiaInfo().getCategory(categoryId);
							
							if(result != null){
								if(result.state.errorCode == 0 ){
									
									// A category with children becomes a new depth. One whose
									// children are null is a leaf and opens ProductListActivity
									// instead, leaving mDepth and the shown list unchanged.
									if(result.category.children != null){
										
										mDepth = mDepth +1;
										List<PriviLiaEntity.Status> categoryList = new  ArrayList<PriviLiaEntity.Status>();
										// Row 0 is the view-all row: its id is mCategoryId and its
										// label joins R.string.category_view, mTopStatus.name and
										// R.string.view_all. Example: tapping a row with id 7 at
										// depth 0 gives depth 1 and the list of the view-all row
										// with id 7 followed by the children of 7, stored under
										// key 1.
										categoryList.add(PriviLiaCommon.getPriviLiaEntity().new Status(mCategoryId,mContext.getResources().getString(R.string.category_view)+mTopStatus.name+mContext.getResources().getString(R.string.view_all)));
										categoryList.addAll(result.category.children);
										
										mListsByDepth.put(mDepth, categoryList);
										
										showList(categoryList);
										mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
									}else{
										mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
										Intent intent = new Intent(mContext, ProductListActivity.class);
								        intent.putExtra("categoryid", categoryId);
										startActivity(intent);
									}
								}else{
									mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
									Message message = new Message();
									message.what = MSG_LOAD_ERROR;
									message.obj = result.state.errorDetail;
									mHandler.sendMessage(message);
								}
							}else{
								mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
								mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
							}
						}

					}catch(WeiboException e){
						Message msg = new Message();
						msg.what = MSG_TICE_OUT_EXCEPTION;
						// getStatusCode is used as a string resource id, so the toast shows that
						// resource's text.
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
				
			}.start();
		}else{
			mHandler.sendEmptyMessage(MSG_NET_ERROR);
		}
	}
}
