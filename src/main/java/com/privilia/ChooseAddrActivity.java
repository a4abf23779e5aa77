/*
 * Lists delivery addresses fetched from the server, lets the user tick one, and sends it with the
 * incoming product extra to DeliveryTypeActivity. getAddressList does the fetch on a worker
 * thread, swaps the result into mAddressList on the UI thread, then posts a code to mHandler whose
 * case calls updateListView. mHandler holds all UI work: the workers post codes to it for toasts,
 * for opening login, for setting a default address or for editing one. After a login error,
 * mErrorCode tells onActivityResult whether to repeat the first load or a pull refresh.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ChooseAddrAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 选择地址
 **/
public class ChooseAddrActivity extends BaseActivity implements
AdapterView.OnItemClickListener,View.OnClickListener,MyPullToRefreshListView.OnChangeStateListener
{
	private MyPullToRefreshListView mContainer;
	private ListView 			mListView;
	private TextView 			mRefreshViewLastUpdated;
	private ChooseAddrAdapter 		mAdapter;
	private Context 			mContext;
	private PriviLiaEntity.AddressList 	mAddress;
	public  PriviLiaEntity.State 		mSetState;
	/**
	 * Codes handled by mHandler; for SET_DEFAULT_ADDR and MODIFY_ADDR, obj must be an Integer list
	 * position, since the handler casts it.
	 */
	public  final static int SET_DEFAULT_ADDR         	 = 11320;
	public  final static int SET_DEFAULT_ADDR_SUCCESS 	 = 11321;
	public  final static int SET_DEFAULT_ADDR_FAIL    	 = 11322;
	public  final static int MODIFY_ADDR               	 = 11323;

	public final static int NO_DATA               		 = 11261;
	
	private ProgressDialog 		mProgressDialog;
	private TextView 			mTitleTextView;
	private LinearLayout 		mBackBtn;
	private Button				mNextStep;
	private LinearLayout		mFootView;
	private int					mItemPos      = 0;//记录已经选中的地址所在的坐标
	/**
	 * Request code for AddAddressActivity, used both to add and to edit; a RESULT_OK return
	 * reloads through a pull refresh.
	 */
	public  final static int REFRESH_CODE                = 2311;
	/**
	 * Posted by onItemClick so the adapter redraws the check marks.
	 */
	public  final static int UPDATE_DATA                 = 2342;
	public  final static int UPDATE_CHECK                = 2341;
	private boolean 			mIsRefreshing = false; //判断是否进行刷新
	private List<PriviLiaEntity.ChooseAddress> 		mAddressList = new ArrayList<PriviLiaEntity.ChooseAddress>();
	/**
	 * 0代表加载地址列表过程中出错，1代表刷新地址列表
	 */
	private int mErrorCode=0;
	/**
	 * Created on the UI thread, so worker threads post here instead of touching views; each case
	 * maps one code to one UI action.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case UPDATE_DATA:
				if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Sent when the pull view reaches state 3: if a refresh is already running only the
			// header closes, otherwise a 502 load starts and its reply arrives as 11111.
			case 11110:
				if(mIsRefreshing){
					mContainer.onRefreshComplete();
				}
				else{
					mIsRefreshing = true;
					getAddressList(502);
				}
				break;
			// End of a pull refresh: the flag is cleared so the next pull can load again, then the
			// list is rebuilt and the header closed.
			case 11111:
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;
				
			case 11116:
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			// First load, and retry after login: the dialog shown here is hidden again by the
			// 11113 that every 501 load posts.
			case 11112:	
				showProgressDialog();
				getAddressList(501);
				break;
			case 11113:
				hideProgressDialog();
				updateListView();
				break;	
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
				break;
			// Request code 1 routes the login result to onActivityResult.
			case 11332:
				Intent inte = new Intent(mContext,LoginActivity.class);
				startActivityForResult(inte, 1);
				break;
			// Server-side failure; a null or empty detail falls back to the generic load error
			// text.
			case 11118:
				String error_Detail = (String)msg.obj;
				if(error_Detail!=null&&!error_Detail.equals("")){
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			case SET_DEFAULT_ADDR:
				int position = (Integer)msg.obj;
				setDefaultAddress(position);
				break;
			case SET_DEFAULT_ADDR_SUCCESS:
				Toast.makeText(mContext, 
						mContext.getResources().getString(R.string.set_default_address_success), 
						Toast.LENGTH_SHORT).show();
				break;
			// With a detail of "x" the toast reads the base failure text followed by ",x"; with no
			// detail only the base text shows.
			case SET_DEFAULT_ADDR_FAIL:
				String errorMsg = (String)msg.obj;
				String baseError = mContext.getResources().getString(R.string.set_default_address_fail);
				if(errorMsg!=null&&!errorMsg.equals("")){
					baseError+=","+errorMsg;
				}
				Toast.makeText(mContext, baseError, 
						Toast.LENGTH_SHORT).show();
				break;
			// Exceptions from the workers; obj is the text of the exception's status code looked
			// up as a string resource, and an empty one becomes the timeout text.
			case 11820:
				String message =(String)msg.obj;
				if(message ==null|| message.equals("")){
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			// Opens the editor on the address at obj, flagged as a modify; its RESULT_OK return
			// under REFRESH_CODE reloads the list.
			case MODIFY_ADDR:
				int index = (Integer)msg.obj;
				Intent intent = new Intent(mContext,AddAddressActivity.class);
				intent.putExtra("address", mAddressList.get(index));
				intent.putExtra("ismodify", true);
				startActivityForResult(intent, REFRESH_CODE);
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.my_address);
		mContext = this;
		initComponent();
		// The first load goes through the handler so it takes the same 11112 path, dialog
		// included, as the retry after login.
		mHandler.sendEmptyMessage(11112);
	}

	/**
	 * 初始化按钮、监听器及布局资源
	 */
	private void initComponent()
	{
		mContainer  = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setSelector(R.drawable.address_item_selector);
		//监听列表项目按钮事件
		mListView.setOnItemClickListener(this);
		
		//标题标志
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(ChooseAddrActivity.this);
		//跳到下一步
		mNextStep = (Button)findViewById(R.id.modifybtn);
		mNextStep.setText(mContext.getResources().getString(R.string.next_step));
		mNextStep.setOnClickListener(ChooseAddrActivity.this);
		// Stays hidden until updateListView finds at least one address.
		mNextStep.setVisibility(View.GONE);
		mTitleTextView = (TextView)findViewById(R.id.title);
		//设置标题
		mTitleTextView.setText(mContext.getResources().getString(R.string.choose_addr));
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the login screen: mErrorCode, set by the worker that met the login error,
		// picks a new 11112 load (0) or a pull refresh (1); any result other than RESULT_OK does
		// nothing.
		switch(requestCode){
		case 1:
			if(resultCode==RESULT_OK){
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(11112);
					break;
				case 1:
					mContainer.clickrefresh();
					break;
				}
			}
			break;
		case 2:
			if(resultCode==RESULT_OK){
				mContainer.clickrefresh();
			}
			break;
		case REFRESH_CODE:
			if(resultCode==RESULT_OK){
				mContainer.clickrefresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Marks the address at position as default by resending all its fields with a final argument
	 * of 1 on a worker thread; the outcome comes back as SET_DEFAULT_ADDR_SUCCESS,
	 * SET_DEFAULT_ADDR_FAIL with the server detail, or 11820. A position outside the list, or no
	 * network, does nothing, and the list is not reloaded after success.
	 */
	private void setDefaultAddress(final int position)
	{
		if(position<0||position>=mAddressList.size())
			return ;
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread()
			{
				public void run()
				{
					 try
					   {
						   //修改收货人的相关信息
						   PriviLiaEntity.Address address = 
						 mAddressList.get(position).mAddress;
						   mSetState = PriviLiaCommon.getPriviLiaInfo().modifyAddress(address.addressId,address.address,
								   			address.district.id, address.city.id, 
								   			address.province.id, address.consignee, 
								   			address.email, address.mobile, address.phone, 
								   			address.zipCode,1);
						
						   if(mSetState.errorCode==0)//表示设置成功
						   {
							   mHandler.sendEmptyMessage(SET_DEFAULT_ADDR_SUCCESS);
						   }else
						   {
							   //获取错误信息
							   Message message = new Message();
							   message.what = SET_DEFAULT_ADDR_FAIL;
							   message.obj = mSetState.errorDetail;
							   mHandler.sendMessage(message);
						   }
					   }catch(WeiboException e)
					   {
						   Message msg = new Message();
						   msg.what = 11820;
						   msg.obj = mContext.getResources().getString(e.getStatusCode());
						   mHandler.sendMessage(msg);
					   }
				}
			}.start();
		}
	}
	/**
	 * 更新ListView并且设置默认值
	 */
	private void updateListView()
	{
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
		// The Next button shows only while the list holds an address.
		if(mAddressList!=null&&mAddressList.size()!=0)
		{
			mNextStep.setVisibility(View.VISIBLE);
		}
		else
		{
			mNextStep.setVisibility(View.GONE);
		}
		// A new adapter is built on every call over the same mAddressList, and it receives
		// mHandler.
		mAdapter = new ChooseAddrAdapter(mContext,mAddressList,mHandler);
		// The footer is added only once; it becomes the extra last row, at index
		// mAddressList.size(), that onItemClick treats as the add-address entry.
		if(mListView.getFooterViewsCount()==0){
			mFootView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.address_footview,null);
			mListView.addFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);
		// Scrolls to the ticked address, whose index the load set in mItemPos.
		mListView.setSelection(mItemPos);
	}
	/**
	 * 显示进度条对话框
	 */
	private void showProgressDialog()
	{
		// A new dialog is made on each call; hideProgressDialog dismisses and drops it, and
		// onDestroy calls that too.
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
	private void hideProgressDialog()
	{
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg3) {
		// The position equal to the list size is the footer, so with 3 addresses a tap on row 3
		// opens AddAddressActivity for a new address.
		if(position==mAddressList.size()){
			Intent intent = new Intent(mContext,AddAddressActivity.class);
			startActivityForResult(intent, REFRESH_CODE);
		}
		else{
			// Single choice: tapping the ticked row only re-checks it; otherwise the old row's
			// checkbox is cleared when its view exists, its model flag is cleared and mItemPos
			// moves.
			if(mItemPos==position){
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkaddress);
				checkbox.setChecked(true);
			}
			else{
				View selectview = parent.getChildAt(mItemPos);
				if(selectview!=null){
					CheckBox checkbox = (CheckBox) selectview.findViewById(R.id.checkaddress);
					checkbox.setChecked(false);
				}
				mAddressList.get(mItemPos).setIschek(false);
				mItemPos = position;
			}
			mAddressList.get(position).setIschek(true);
			mHandler.sendEmptyMessage(UPDATE_DATA);
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back acts on key release and finishes with RESULT_OK, the same as the title back button.
		if (event.getAction() == KeyEvent.ACTION_UP&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{       
			this.setResult(RESULT_OK);
			finish();                
			return true;            
		}         
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	/**
	 * 获取地址列表
	 */
	public void getAddressList(final int loadType)
	{
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run() {
					try {
						mAddress = PriviLiaCommon.getPriviLiaInfo().getAddressList();
						if (mAddress != null) 
						{
							if (mAddress.state.errorCode == 0) {
								// The new list is built here and swapped into the shared list on the
								// UI thread, before the 11111 or 11113 posted below redraws it.
								final List<PriviLiaEntity.ChooseAddress> addresses = new ArrayList<PriviLiaEntity.ChooseAddress>();
								// With addresses A, B (usual), C, usualPos ends at 1 and only B is
								// built ticked.
								int usualPos = 0;
								if (mAddress.addressList != null) 
								{
									for (int i = 0; i < mAddress.addressList.size(); i++) {
										if(mAddress.addressList.get(i).usual){
											// If several entries are marked usual, the last one
											// wins; if none is, the first address is chosen.
											usualPos = i;
											addresses.add( PriviLiaCommon.getPriviLiaEntity().new ChooseAddress(mAddress.addressList.get(i),true));
										}
										else{
											addresses.add( PriviLiaCommon.getPriviLiaEntity().new ChooseAddress(mAddress.addressList.get(i),false));
										}
									}
								}
								final int itemPos = usualPos;
								runOnUiThread(new Runnable() {
									public void run() {
										if (mAddressList.size() != 0) {
											mAddressList.clear();
										}
										mAddressList.addAll(addresses);
										mItemPos = itemPos;
									}
								});
							} else 
							{
								Message message = new Message();
								message.what = 11118;
								message.obj = mAddress.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} 
						else 
						{
							mHandler.sendEmptyMessage(11118);
						}
						switch(loadType){
						case 501:
							mHandler.sendEmptyMessage(11113);
							break;
						case 502:
							mHandler.sendEmptyMessage(11111);
							break;
						}
					} catch (WeiboException e) 
					{
						// A login error stores which load to repeat in mErrorCode before 11332
						// opens LoginActivity; onActivityResult reads it when login returns.
						if(e.getStatusCode()==PriviLiaInfo.ERROR_LOGIN){
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								mErrorCode = 0;
								break;
							case 502:
								mHandler.sendEmptyMessage(11111);
								mErrorCode = 1;
								break;
							}
							mHandler.sendEmptyMessage(11332);
						}
						else{
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								break;
							case 502:
								mHandler.sendEmptyMessage(11111);
								break;
							}
							// Any other status closes the dialog or header first, then shows the
							// status text through 11820.
							Message msg = new Message();
							msg.what = 11820;
							msg.obj = mContext
									.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				};
			}.start();
		}
		else{
			// Without network no thread starts, but the closing message still goes out so the
			// dialog or header does not stay open, and 11116 then shows the network error.
			switch (loadType) {
			case 501:
				mHandler.sendEmptyMessage(11113);
				break;
			case 502:
				mHandler.sendEmptyMessage(11111);
				break;
			}
			mHandler.sendEmptyMessage(11116);
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_btn:
			this.setResult(RESULT_OK);
			finish();
			break;
		case R.id.modifybtn:
			if(mAddressList!=null){
				Intent intent = new Intent(mContext,DeliveryTypeActivity.class);
				// The product extra this activity received is passed on unchanged, together with
				// the ticked address.
				intent.putExtra("product", getIntent().getSerializableExtra("product"));
				// mItemPos indexes a loaded address: each load resets it, and the button is shown only
				// while the list is not empty.
				intent.putExtra("address", mAddressList.get(mItemPos).mAddress);
				startActivity(intent);
			}
			break;
		}
	}
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// Stamps the header with the time as month/day/year hour:minute:second without zero
		// padding, so 9:05:02 shows as 9:5:2; the month is raised by one because Calendar counts
		// months from 0.
		String refreshTime = "";
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		refreshTime = month + "/" + date + "/" + year + " "
				+ hour + ":" + minute + ":" + second;
		mRefreshViewLastUpdated.setText(getResources().getString(R.string.updatetime)+refreshTime);
		switch (state) {
		// Only state 3 starts a load, by posting 11110; other states just update the time text.
		case 3:
			mHandler.sendEmptyMessage(11110);
			break;
		}
	}
}
