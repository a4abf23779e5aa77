/*
 * Shows a paged, pull-to-refresh list of gift cards that the user can tick, and returns the ticked
 * card ids and the sum of their balances to the caller. getGiftList loads each page on a
 * background thread and reports every stage back through mHandler. The handler's message codes
 * drive the progress dialog, the pull-to-refresh header and the "more" footer row, and
 * updateListView rebuilds the adapter over mPresentCardList. Ids passed in through the
 * "presentcard" extra are kept in mSelectedCard and used to pre-tick rows as pages arrive. When a
 * load finds the user logged out, mErrorCode records which load failed so onActivityResult can
 * repeat it after login.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ChooseCardAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 选择礼品卡
 */
public class ChooseCardActivity extends BaseActivity implements AdapterView.OnItemClickListener,android.view.View.OnClickListener, MyPullToRefreshListView.OnChangeStateListener {

	private ListView mListView;
	private LinearLayout mFootView;
	private ChooseCardAdapter mAdapter;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private ArrayList<String> mSelectedCard;//已经被选择的礼品卡id
	private List<PriviLiaEntity.ChooseGiftCard> mPresentCardList; //获取到的礼品卡列表
	private PriviLiaEntity.PresentcardList mPresentCard;//获取到的礼品卡列表
	private MyPullToRefreshListView mContainer;
	/**
	 * True from the start of a pull refresh until its end message arrives; a second pull while it
	 * is true only closes the header instead of starting another load.
	 */
	private boolean mIsRefreshing = false;
	
	private TextView mRefreshViewLastUpdated;
	private LinearLayout mBackBtn;
	private Button mAddBtn;
	private TextView mTitleTextView;
    
	/**
	 * Set only by a footer tap, which is the only way add-more starts, so it is set whenever
	 * mErrorCode is ADDMORE.
	 */
	private View mAddMoreView;
	
	//失败后的操作
	private int mErrorCode = 0;
	/**
	 * Values of mErrorCode naming the load to repeat after login, with 0 meaning the first full
	 * load. LOGIN and GIFTCARD are request codes that are only compared in onActivityResult, so
	 * sharing the values 1 and 2 with these does not mix them up.
	 */
	private static final int REFRESH = 1;
	private static final int ADDMORE = 2;
	private static final int LOGIN = 1;
	
	/**
	 * Sum of the balances of the ticked cards, added up when the screen closes and returned under
	 * the mTotalPrice extra.
	 */
	private float mTotalPrice = 0;
	private static final int GIFTCARD = 2;
	
	//获取列表的方式
	private static final int LOAD_LIST = 501;
	private static final int LOAD_PULLFRESH = 502;
	private static final int LOAD_ADDMORE = 503;
	
	//用户注销时的状态码
	private static final int USER_LOGOUT = 5502;
	
	//handler传递消息的处理
	public static final int NO_DATA = 0x2BFD;  //没有数据
	public static final int UPDATE_DATA = 0x2D29;//刷新数据
	/**
	 * Message codes posted by the loading thread or by UI callbacks; each END or HIDE code closes
	 * the loading state that its start code opened.
	 */
	private static final int HANDLER_LIST_PULLFRESH = 11110;
	private static final int HANDLER_LIST_PULLFRESH_END = 11111;
	private static final int HANDLER_LIST_SHOW_PROGRESS = 11112;
	private static final int HANDLER_LIST_HIDE_PROGRESS = 11113;
	private static final int HANDLER_LIST_ADDMORE = 11114;
	private static final int HANDLER_LIST_ADDMORE_END = 11115;
	private static final int HANDLER_LIST_ERROR = 11116;
	private static final int HANDLER_LIST_GETDETAIL_ERROR = 11118;
	private static final int HANDLER_LOGIN = 11332;
	private static final int HANDLER_EXCEPTION = 11820;
	/**
	 * Created with the default constructor while the activity is built on the main thread, so
	 * every message, including those sent from the loading thread, is handled on the UI thread
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case HANDLER_LIST_SHOW_PROGRESS:
    			showProgressDialog();
    			// The dialog opens first and then the load starts; the load's thread ends with
    			// HANDLER_LIST_HIDE_PROGRESS, which closes the dialog and rebuilds the list.
    			getGiftList(LOAD_LIST);
    			break;
    			
    		case HANDLER_LIST_HIDE_PROGRESS:
    			hideProgressDialog();
    			updateListView();
    			break;
    			
    		case HANDLER_LIST_PULLFRESH:
    			// While a pull load is running, another pull only ends the header animation, so
    			// loads never overlap.
    			if (mIsRefreshing) {
    				mContainer.onRefreshComplete();
				}else {
					mIsRefreshing = true;
					getGiftList(LOAD_PULLFRESH);
				}
    			break;
    			
    		case HANDLER_LIST_PULLFRESH_END:
    			mIsRefreshing = false;
    			updateListView();
				mContainer.onRefreshComplete();
    			break;
    			
    		case HANDLER_LIST_ADDMORE//开始加载更多
    		:
    			LinearLayout layout = (LinearLayout) msg.obj;
    			ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.addmore_progressbar);
    			progressBar.setVisibility(View.VISIBLE);
    			((TextView)layout.findViewById(R.id.footer_text)).setText(R.string.list_loading);
    			getGiftList(LOAD_ADDMORE);
    			break;
    		case HANDLER_LIST_ADDMORE_END://加载更多结束
    			if (mFootView != null) {
					ProgressBar footProgressBar = (ProgressBar) mFootView.findViewById(R.id.addmore_progressbar);
					footProgressBar.setVisibility(View.GONE);
					((TextView)mFootView.findViewById(R.id.footer_text)).setText(R.string.add_more);
				}
    			// Example: after page 3 of 3, currentPage equals pageCount, so the footer is
    			// dropped and add-more can no longer be tapped; updateListView adds it back only
    			// while pages remain.
    			if (mPresentCard != null && mPresentCard.pagination != null && mPresentCard.pagination.currentPage >= mPresentCard.pagination.pageCount ) { //加载完全部产品时，隐藏footview
    				mListView.removeFooterView(mFootView);
    			}
    			if (mAdapter != null) {
    				mAdapter.notifyDataSetChanged();
				}
    			break;
    			
			case HANDLER_LIST_GETDETAIL_ERROR: 
				String errorDetail = (String) msg.obj;
				// Shows the server's error text when there is one; a null reply sends no object,
				// so the generic load error shows instead.
				if (errorDetail != null && !errorDetail.equals("")) {
					Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
					break;
				}
				Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				break;
				
			case HANDLER_LIST_ERROR: //网络错误
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
				
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
				
				break;
			case HANDLER_LOGIN: //登录
				// The login result comes back to onActivityResult under LOGIN, where mErrorCode
				// picks the load to repeat.
				Intent intent_login = new Intent(mContext, LoginActivity.class);
				startActivityForResult(intent_login, LOGIN);
				break;
				
			case UPDATE_DATA:
				if (mAdapter != null) {
    				mAdapter.notifyDataSetChanged();
				}
				break;
				
			case HANDLER_EXCEPTION:
				String errorMsg = (String) msg.obj;
				// Failures other than logout are posted with the status code's string; an empty or
				// missing text falls back to the timeout message.
				if (errorMsg==null||errorMsg.equals("")) {
					errorMsg  = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext,  errorMsg, Toast.LENGTH_LONG).show();
				
				break;
			default:
				break;

			}

		}
	};

	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.presentcard_list);
		mContext = this;
		initComponent();
		// initComponent must run first because the handler uses the list and container views; the
		// message is queued, so the dialog opens after onCreate returns.
		mHandler.sendEmptyMessage(HANDLER_LIST_SHOW_PROGRESS);
	}
	private void initComponent() {
		mAddBtn = (Button)findViewById(R.id.sendbtn);
		mAddBtn.setOnClickListener(this);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		
		 //设置listview参数
		 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		 // A 10 dp margin on every side, converted to pixels for the screen density.
		 layoutParams.setMargins(FeatureFunction.dip2px(mContext, 10), FeatureFunction.dip2px(mContext, 10), FeatureFunction.dip2px(mContext, 10), FeatureFunction.dip2px(mContext, 10));
		 mListView.setLayoutParams(layoutParams);
		 mListView.setBackgroundResource(R.drawable.comment_edit);
		 mListView.setCacheColorHint(Color.TRANSPARENT);
		 mListView.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
		 mListView.setSelector(R.drawable.address_item_selector);
		 mListView.setOnItemClickListener(this);
		 
		 mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(mContext.getResources().getString(R.string.choose_giftcard));
		
		// Ids already chosen by the caller arrive under the same presentcard key the result uses;
		// when the extra is absent the selection starts empty, so it is never null after this
		// point.
		mSelectedCard = getIntent().getStringArrayListExtra("presentcard");
		if (mSelectedCard == null) {
			mSelectedCard = new ArrayList<String>();
		}
		// The rows the list shows; the adapter is given this same list, so each load changes it in
		// place.
		mPresentCardList = new ArrayList<PriviLiaEntity.ChooseGiftCard>();

	}
	/**
	 * 显示等待框
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
	
	/**
	 * 隐藏等待框
	 */
	private void hideProgressDialog() {

		// The null check lets this run more than once, since onDestroy calls it even when no
		// dialog is open.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	protected void onDestroy() {
		// Closing the dialog before the activity goes keeps the dialog's window from outliving the
		// activity.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts only on key release, so the press and release of a single back tap finish the
		// screen once.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //点击后退键
			// When no page has loaded there are no rows to read ticks from, so the incoming
			// selection is returned unchanged.
			if (mPresentCard == null || mPresentCardList == null || mPresentCardList.size() == 0) {
			}else {
				// The selection is rebuilt from the rows' check flags, so unticked cards drop out
				// and newly ticked ones are added, each id as a string.
				if(mSelectedCard!= null && mSelectedCard.size()!=0){
					mSelectedCard.clear();
				}
				for (int i = 0; i < mPresentCardList.size(); i++) {
					 if(mPresentCardList.get(i).isIschek()){
						 mSelectedCard.add(String.valueOf(mPresentCardList.get(i).mPresentcard.id));
						 mTotalPrice += mPresentCardList.get(i).mPresentcard.balance;
					 }
				}
			}
			
			Intent data = new Intent();
			// With nothing ticked no result is set, so the caller gets the default cancelled
			// result and no extras.
			if (mSelectedCard == null || mSelectedCard.size() == 0) {
			}else {
				data.putExtra("presentcard", mSelectedCard);
				data.putExtra("mTotalPrice", mTotalPrice);
				setResult(RESULT_OK, data);
			}
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		// The old adapter is notified and then replaced by a new one over the same
		// mPresentCardList.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new ChooseCardAdapter(mContext,mPresentCardList);
		// A footer is added only when none is present and the last loaded page comes before the
		// last page, for example page 1 of 4. It is added before setAdapter, as older ListView
		// versions require.
		if (mListView.getFooterViewsCount() == 0 && mPresentCard != null && mPresentCard.pagination != null  
				 && mPresentCard.pagination.currentPage < mPresentCard.pagination.pageCount	) { //未添加footview
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate( R.layout.listview_footer, null);
			ProgressBar progressBar = (ProgressBar) mFootView.findViewById(R.id.addmore_progressbar);
			progressBar.setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);
	
	}
	
	
	/**
	 * 通过接口获取礼品卡
	 */
	public void getGiftList(final int loadType) {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						// Example for add-more: currentPage 2 of 3 requests page 3, while
						// currentPage 3 of 3 gives page 4, which ends add-more with a no-data
						// notice and skips the request. When no page has loaded yet, it stays 1.
						int page_index = 1;
						switch (loadType) {
						case LOAD_LIST://获取列表
						case LOAD_PULLFRESH://刷新
							page_index = 1;
							break;
						case LOAD_ADDMORE://加载更多
							if (mPresentCard !=  null && mPresentCard.pagination != null) {
								page_index = mPresentCard.pagination.currentPage + 1;
								if (page_index > mPresentCard.pagination.pageCount) {
									mHandler.sendEmptyMessage(HANDLER_LIST_ADDMORE_END);
									mHandler.sendEmptyMessage(NO_DATA);
									return;
								}
							}
							
							break;
						}
						// Pages are requested 20 cards at a time. Only a successful reply replaces
						// mPresentCard, so a failed one keeps the pagination of the rows shown.
						PriviLiaEntity.PresentcardList presentCard = PriviLiaCommon.getPriviLiaInfo().getPresentCard(page_index,20);
						if (presentCard != null) {
								if (presentCard.state.errorCode == 0) {
									// Written on this thread and read by the handler on the UI
									// thread, where it decides the footer and the paging.
									mPresentCard = presentCard;
									if (mPresentCard.presentcardlist != null) {
										// Add-more appends to the current rows, while list and
										// refresh clear them and rebuild from page 1. In both
										// cases a card starts checked if its id is in
										// mSelectedCard, so choices survive reloads and paging.
										// The rows are built here and put into the adapter's list
										// on the UI thread, before the closing message below.
										final List<PriviLiaEntity.ChooseGiftCard> cards = new ArrayList<PriviLiaEntity.ChooseGiftCard>();
										// Both branches build the rows the same way; the load type
										// matters only when the rows are merged on the UI thread.
										if (loadType == LOAD_ADDMORE) { //加载更多时，不需清除上一页数据
											for (int i = 0; i < mPresentCard.presentcardlist.size(); i++) {
												boolean isexsite = false;
												for (int j = 0; mSelectedCard!= null && j < mSelectedCard.size(); j++) {
													// Ids are compared as strings with equals, the form
													// in which mSelectedCard holds them.
													if (mPresentCard.presentcardlist.get(i).id.equals( mSelectedCard.get(j))) {
														cards.add(PriviLiaCommon.getPriviLiaEntity().new ChooseGiftCard(mPresentCard.presentcardlist.get(i), true));
														isexsite = true;
														break;
													}
												}
												if (!isexsite) {
													cards.add(PriviLiaCommon.getPriviLiaEntity().new ChooseGiftCard(mPresentCard.presentcardlist.get(i), false));
												}
											}
										}else {
											for (int i = 0; i < mPresentCard.presentcardlist.size(); i++) {
												boolean isexsite = false;
												for (int j = 0; mSelectedCard !=null && j < mSelectedCard.size(); j++) {
													if (mPresentCard.presentcardlist.get(i).id.equals( mSelectedCard.get(j))) {
														cards.add(PriviLiaCommon.getPriviLiaEntity().new ChooseGiftCard(mPresentCard.presentcardlist.get(i), true));
														isexsite = true;
														break;
													}
												}
												if (!isexsite) {
													cards.add(PriviLiaCommon.getPriviLiaEntity().new ChooseGiftCard(mPresentCard.presentcardlist.get(i), false));
												}
											}
										}
										runOnUiThread(new Runnable() {
											public void run() {
												// Loads other than add-more replace the old rows;
												// add-more appends, so page 2 rows follow page 1
												// rows.
												if (loadType != LOAD_ADDMORE && mPresentCardList.size() != 0) {
													mPresentCardList.clear();
												}
												mPresentCardList.addAll(cards);
											}
										});
									
									}
								}else {
									Message message = new Message();
									message.what = HANDLER_LIST_GETDETAIL_ERROR;
									message.obj = presentCard.state.errorDetail;
									mHandler.sendMessage(message);
								}
						}else {
							mHandler.sendEmptyMessage(HANDLER_LIST_GETDETAIL_ERROR);
	
						}
						// Reached after both successful and error replies, so the dialog, header
						// or footer opened for this load type is closed.
						switch (loadType) {
						case LOAD_LIST:
							mHandler.sendEmptyMessage(HANDLER_LIST_HIDE_PROGRESS);
							break;
						case LOAD_PULLFRESH:
							mHandler.sendEmptyMessage(HANDLER_LIST_PULLFRESH_END);
							break;
						case LOAD_ADDMORE:
							mHandler.sendEmptyMessage(HANDLER_LIST_ADDMORE_END);
							break;
						}
					} catch (WeiboException e) {
						//捕获异常
						if (e.getStatusCode() == USER_LOGOUT) {//用户注销，需要重新登录
							switch (loadType) {
							case LOAD_LIST:
								mHandler.sendEmptyMessage(HANDLER_LIST_HIDE_PROGRESS);
								mErrorCode = 0;
								break;
							case LOAD_PULLFRESH:
								mHandler.sendEmptyMessage(HANDLER_LIST_PULLFRESH_END);
								mErrorCode = REFRESH;
								break;
							case LOAD_ADDMORE:
								mHandler.sendEmptyMessage(HANDLER_LIST_ADDMORE_END);
								mErrorCode = ADDMORE;
								break;
							}
							mHandler.sendEmptyMessage(HANDLER_LOGIN);
						}else {
							switch (loadType) {
							case LOAD_LIST:
								mHandler.sendEmptyMessage(HANDLER_LIST_HIDE_PROGRESS);
								break;
							case LOAD_PULLFRESH:
								mHandler.sendEmptyMessage(HANDLER_LIST_PULLFRESH_END);
								break;
							case LOAD_ADDMORE:
								mHandler.sendEmptyMessage(HANDLER_LIST_ADDMORE_END);
								break;
							}
							Message msg = new Message();
							msg.what = HANDLER_EXCEPTION;
							// The status code is used as a string resource id to get the text that
							// is shown.
							msg.obj = mContext.getResources().getString(e.getStatusCode())	;
							mHandler.sendMessage(msg);
						}
					}

				}
			}.start();
		} else {
			// With no network, no thread starts; the load's UI state closes at once and a network
			// error is shown.
			switch (loadType) {
			case LOAD_LIST:
				mHandler.sendEmptyMessage(HANDLER_LIST_HIDE_PROGRESS);
				break;
			case LOAD_PULLFRESH:
				mHandler.sendEmptyMessage(HANDLER_LIST_PULLFRESH_END);
				break;
			case LOAD_ADDMORE:
				mHandler.sendEmptyMessage(HANDLER_LIST_ADDMORE_END);
				break;
			}
			mHandler.sendEmptyMessage(HANDLER_LIST_ERROR); //网络异常
		}

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Builds the result the same way as the back key does in dispatchKeyEvent.
			if (mPresentCard == null || mPresentCardList == null || mPresentCardList.size() == 0) {
			}else {
				if(mSelectedCard!= null && mSelectedCard.size()!=0){
					mSelectedCard.clear();
				}
				for (int i = 0; i < mPresentCardList.size(); i++) {
					 if(mPresentCardList.get(i).isIschek()){
						 mSelectedCard.add(String.valueOf(mPresentCardList.get(i).mPresentcard.id));
						 mTotalPrice += mPresentCardList.get(i).mPresentcard.balance;
					 }
				}
			}
			
			Intent data = new Intent();
			if (mSelectedCard == null || mSelectedCard.size() == 0) {
			}else {
				data.putExtra("presentcard", mSelectedCard);
				data.putExtra("mTotalPrice", mTotalPrice);
				setResult(RESULT_OK, data);
			}
			finish();
			break;
		case R.id.sendbtn:
			// The add screen's result returns under GIFTCARD, where a successful add refreshes the
			// list.
			Intent intent = new Intent(mContext, AddGiftCardActivity.class);
			startActivityForResult(intent, GIFTCARD);
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// The last-update label is rewritten on every state change, and its fields are not zero
		// padded, so minute 7 shows as 7.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSecond = c.get(Calendar.SECOND);
		mRefreshViewLastUpdated.setText(getResources().getString(R.string.updatetime) +mMonth+"/"+mDay+"/"+mYear+" " +mHour + ":" + mMinute + ":"+mSecond);
		
		 switch(state){
         // State 3 is the refreshing state reported by the pull-to-refresh container; the load
         // goes through the handler's guard against overlapping pulls.
         case 3: //正在刷新
         	//加载数据
        	 mHandler.sendEmptyMessage(HANDLER_LIST_PULLFRESH);
             break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The footer row follows all card rows, so a position equal to the list size is the "more"
		// footer. The row is kept in mAddMoreView so add-more can be retried after login.
		if (arg2 == mPresentCardList.size()) { //选中“下一页”
			mAddMoreView = arg1;
			Message message = new Message();
			message.what = HANDLER_LIST_ADDMORE;
			message.obj = arg1;
			mHandler.sendMessage(message);
		}else {
			// Flips the row's checkbox and the card's flag together; the flag is what the back
			// paths read to build the result.
			CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.checkcard);
			boolean click_flag = false;
			if( checkBox.isChecked() ){
				click_flag = false;
			}
			else{
				click_flag = true;
			}
			checkBox.setChecked(click_flag);
			mPresentCardList.get(arg2).setIschek(click_flag);
			mHandler.sendEmptyMessage(UPDATE_DATA);
			
		}
		
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LOGIN:
			if (resultCode == RESULT_OK) { //登录成功
				// Repeats the load that hit the logout: 0 reruns the full load with its dialog,
				// ADDMORE re-sends add-more with the saved footer row, and REFRESH starts a pull
				// refresh through the container.
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(HANDLER_LIST_SHOW_PROGRESS);
					break;
				case ADDMORE:
					Message message = new Message();
					message.what = HANDLER_LIST_ADDMORE;
					message.obj = mAddMoreView;
					mHandler.sendMessage(message);
					break;
				case REFRESH:
					mContainer.clickrefresh();
					break;

				default:
					break;
				}
			
			}
			break;
		case GIFTCARD:
			// A newly added card shows after a refresh, which reloads from page 1 and pre-ticks
			// rows from mSelectedCard.
			if (resultCode == RESULT_OK) { //添加礼品卡成功
				mContainer.clickrefresh();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
