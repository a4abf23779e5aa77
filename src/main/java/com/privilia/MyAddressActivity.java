/*
 * Shows the signed-in user's saved addresses in a pull-to-refresh list and lets the user add,
 * edit, delete or mark one as the default. Each server call runs on a new plain thread and reports
 * back by sending message codes to one Handler, which runs on the UI thread and shows toasts,
 * opens and closes the progress dialog and redraws the list. The adapter and the worker threads
 * share the single list mAddressList, and worker threads change it only through runOnUiThread,
 * before they send the message that redraws. onCreate sends 11112 for the first load, and the
 * widget's state 3 sends 11110 for a refresh. A login failure sends 11332, which opens the login
 * screen; on return, mErrorCode decides whether to redo the first load or a refresh.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.AddressAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

public class MyAddressActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,MyPullToRefreshListView.OnChangeStateListener{
    /**
     * Dialog codes are sent as messages because worker threads cannot touch the dialog directly;
     * the Handler opens or closes it on the UI thread.
     */
    private static final int SHOW_PROGRESS_DIALOG = 11352;
    private static final int HIDE_PROGRESS_DIALOG = 11353;
    /** 无数据*/
    public static final int NO_DATA         = 11261;
    /**设置默认地址*/
	public static final int SET_DEFAULT_ADDR = 11320;
	/**设置默认地址成功*/
	public static final int SET_DEFAULT_ADDR_SUCCESS = 11321;
	/**设置默认地址失败*/
	public static final int SET_DEFAULT_ADDR_FAIL = 11322;
	/**修改地址*/
	public static final int MODIFY_ADDR = 11323;
	/**删除地址*/
	public static final int DELETE_ADDR = 11329;
	/**删除地址成功*/
	public static final int DELETE_ADDR_SUCCESS = 11330;
	/**删除地址失败*/
	public static final int DELETE_ADDR_FAIL = 11331;
    /**
     * Pull-to-refresh wrapper whose inner ListView is kept in mListView; its clickrefresh is used
     * below to reload after a change.
     */
    private MyPullToRefreshListView mContainer;
    private ListView mListView;
    /**
     * Last response of getAddressList, written by the worker thread.
     */
    private PriviLiaEntity.AddressList mAddress;
    /**
     * The one list instance that every AddressAdapter is built on; it is never reassigned, only
     * cleared, refilled or shortened on the UI thread.
     */
    private List<PriviLiaEntity.Address> mAddressList = new ArrayList<PriviLiaEntity.Address>();
    private TextView mRefreshViewLastUpdated;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    /**
     * True from the start of a pull refresh until 11111 arrives.
     */
    private boolean mIsRefreshing = false;
    private AddressAdapter mAdapter;
    /**
     * Last results of set-default and delete, written by their worker threads.
     */
    public PriviLiaEntity.State mSetState;
    public PriviLiaEntity.State mDeleteState;
    /**
     * Records which operation got a login error: 0 first load, 1 refresh, 2 delete, 3 set default.
     * onActivityResult for request 1 retries only codes 0 and 1.
     */
    private int mErrorCode = 0x0000;
    /** 刷新*/
    public static final int REFRESH_CODE = 2311;
    private LinearLayout mBackBtn;
    private Button mEditAddress;
    private LinearLayout mFootView;
    /**
     * Built as a field while the activity is constructed on the main thread, so every case below
     * runs on the UI thread in the order the messages were sent.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            // 下拉刷新
            case 11110:
                // A pull that arrives while a refresh is running only ends the gesture and starts
                // no second request.
                if(mIsRefreshing){
                    mContainer.onRefreshComplete();
                }else{
                    mIsRefreshing = true;
                    getAddressList(502);
                }
                break;
            // 刷新完成
           case 11111:
            {
                mIsRefreshing = false;
                // A refresh that brings addresses shows the edit button that an empty list hid.
                if(mAddressList.size()!=0){
                    mEditAddress.setVisibility(View.VISIBLE);
                }
                if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
                }
                mContainer.onRefreshComplete();
            }
                break;
            // 首次加载
            case 11112:
                // obj is null when onActivityResult sends 11112 as an empty message after login,
                // so the dialog then gets a null message.
                String prompt = (String) msg.obj;
                showProgressDialog(prompt);
                getAddressList(501);
                break;
            // 首次加载完成
            case 11113:
                // The dialog closes before the adapter is rebuilt over the data that the worker
                // already placed in mAddressList.
                hideProgressDialog();
                updateListView();
                break;
            case NO_DATA:
                Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
                break;
            // 加载失败
            case 11118:
                String errorDetail = (String) msg.obj;
                // Uses the server's detail text when it is not empty, and the generic load_error
                // text otherwise.
                if(errorDetail != null && !errorDetail.equals("")){
                    Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                }
                break;
            // 需要重新登录
            case 11332:
                // Request code 1 routes the login result to the retry switch in onActivityResult.
                Intent loginIntent = new Intent(mContext, LoginActivity.class);
                startActivityForResult(loginIntent, 1);
                break;
            // 网络不可用
            case 11116:
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;
            // 请求出错
            case 11820:
                String message = (String) msg.obj;
                // An empty or missing message falls back to the timeout text.
                if(message == null || message.equals("")){
                    message = mContext.getResources().getString(R.string.timeout);
                }
                Toast.makeText(mContext, message,Toast.LENGTH_LONG).show();
                break;
            case SHOW_PROGRESS_DIALOG:
                String str = (String)msg.obj;
                showProgressDialog(str);
                break;
            case HIDE_PROGRESS_DIALOG:
                hideProgressDialog();
                break;
                //设置默认地址
            case SET_DEFAULT_ADDR:
                String setMsg = mContext.getResources().getString(R.string.set_default_loading);
                // SHOW is queued before setDefaultAddress starts its thread, so it is always
                // handled ahead of the HIDE that the thread sends.
                Message set_message = mHandler.obtainMessage(SHOW_PROGRESS_DIALOG,setMsg);
                mHandler.sendMessage(set_message);
                // obj holds the row index as an Integer.
                int position = (Integer) msg.obj;
                setDefaultAddress(position);
                break;
            case SET_DEFAULT_ADDR_SUCCESS:
                Toast.makeText(mContext, mContext.getResources().getString(R.string.set_default_address_success), Toast.LENGTH_SHORT).show();
                // The list is reloaded through the widget's refresh so that the new default shows.
                mContainer.clickrefresh();
                break;
            case SET_DEFAULT_ADDR_FAIL:
                String setStr = (String) msg.obj;
                String setFailMsg = mContext.getResources().getString(R.string.set_default_address_fail);
                if(setStr !=null&&!setStr.equals("")){
                    // The detail is appended after a comma, for example fail text "X" and detail
                    // "Y" give "X,Y".
                    setFailMsg = setFailMsg+","+setStr;
                }
                Toast.makeText(mContext, setFailMsg, Toast.LENGTH_SHORT).show();
                break;
            case MODIFY_ADDR:
                int pos = (Integer) msg.obj;
                Intent intent = new Intent(mContext,AddAddressActivity.class);
                // The chosen Address goes to the edit screen as a Serializable extra with
                // "ismodify" set to true; a result of RESULT_OK comes back under REFRESH_CODE and
                // reloads the list.
                intent.putExtra("address", (Serializable)mAddressList.get(pos));
                intent.putExtra("ismodify", true);
                startActivityForResult(intent, REFRESH_CODE);
                break;
            case DELETE_ADDR:
                String delMsg = mContext.getResources().getString(R.string.delete_address_loading);
                Message del_message = mHandler.obtainMessage(SHOW_PROGRESS_DIALOG,delMsg);
                mHandler.sendMessage(del_message);
                int pos2 = (Integer) msg.obj;
                deleteAddress(pos2);
                break;
            case DELETE_ADDR_SUCCESS:
                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_address_successfully), Toast.LENGTH_SHORT).show();
                // The row was already removed by the runnable that the worker posted before this
                // message, so this redraw shows the shorter list.
                mAdapter.notifyDataSetChanged();
                break;
            case DELETE_ADDR_FAIL:
                String delStr = (String) msg.obj;
                String delFailMsg = mContext.getResources().getString(R.string.delete_address_fail);
                if(delStr !=null&&!delStr.equals("")){
                    delFailMsg = delFailMsg+","+delStr;
                }
                Toast.makeText(mContext, delFailMsg, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setView(R.layout.my_address);
        mContext = this;
        initComponent();
        // The first load is sent as a message, so the dialog and the request start only after
        // onCreate has returned.
        Message message = mHandler.obtainMessage(11112, mContext.getResources().getString(R.string.loading));
        mHandler.sendMessage(message);
    }
    
    private void initComponent() {
    	mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
        mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
        mContainer.setOnChangeStateListener(this);
        mListView = mContainer.getList();
        // A cache color hint of 0 and a null divider leave row drawing to the item layout and the
        // selector.
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.address_item_selector);
        mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mEditAddress = (Button) findViewById(R.id.modifybtn);
        mEditAddress.setOnClickListener(this);
	}

	@Override
    protected void onResume() {
    	
    	super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {

                // Redoes the operation that hit the login error; codes 2 and 3 match no case, so
                // nothing is repeated for them.
                switch (mErrorCode) {
                case 0x0000:
                    mHandler.sendEmptyMessage(11112);
                    break;
                case 0x0001:
                    mContainer.clickrefresh();
                    break;
                }
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                mContainer.clickrefresh();
            }
            break;
        case REFRESH_CODE:
            if(resultCode == RESULT_OK){
            	// The button text doubles as the edit-mode flag. If the list is still in edit
            	// mode, the code leaves that mode and rebuilds the adapter before the reload.
            	if(mEditAddress.getText().equals(getResources().getString(R.string.complete))){
    				showEditLayout(false);
    				mEditAddress.setText(getResources().getString(R.string.modify));
    				updateListView();
    				mBackBtn.setVisibility(View.VISIBLE);
    			}
                mContainer.clickrefresh();
            }
            break;
        default:
            break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void deleteAddress(final int position) {
		// When the network check fails, the queued dialog is closed and the network toast is
		// shown, so the caller's SHOW is always paired with a HIDE.
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run() {
					try {
						// position indexes mAddressList as it stands when the thread runs.
						mDeleteState = PriviLiaCommon.getPriviLiaInfo().deleteAddress(mAddressList.get(position).addressId);
						if(mDeleteState.errorCode == 0){
							// The removal runs on the UI thread before DELETE_ADDR_SUCCESS, so the
							// redraw in that case sees the shortened list.
							runOnUiThread(new Runnable() {
								public void run() {
									mAddressList.remove(position);
								}
							});
							// HIDE is sent before SUCCESS, so the dialog is gone when the toast
							// appears.
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							mHandler.sendEmptyMessage(DELETE_ADDR_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							Message message =  new Message();
							message.what = DELETE_ADDR_FAIL;
							message.obj = mDeleteState.errorDetail;
							mHandler.sendMessage(message);
						}
					} catch (WeiboException e) {
                        if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            // Marks the delete as the operation to redo after login.
                            mErrorCode = 0x0002;
                            mHandler.sendEmptyMessage(11332);
                        } else{
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            Message msg = new Message();
                            msg.what = 11820;
                            // The exception's status code is used as a string resource id for the
                            // toast text.
                            msg.obj = mContext.getResources().getString(e.getStatusCode());
                            mHandler.sendMessage(msg);
                        }

					}
				};
			}.start();
		}else{
			mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            mHandler.sendEmptyMessage(11116);
		}
	}

	private void setDefaultAddress(final int position) {
		// An index outside 0..size-1 returns at once with no message sent.
		if(position<0 || position>=mAddressList.size()) return;
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run() {
					try {
						PriviLiaEntity.Address address = mAddressList.get(position);
						// Every field is resent from the stored entry, with 1 as the trailing
						// argument.
						mSetState = PriviLiaCommon.getPriviLiaInfo().modifyAddress(address.addressId,address.address, 
								address.district.id, address.city.id, address.province.id, address.consignee, address.email, 
								address.mobile, address.phone, address.zipCode, 1);
						if(mSetState.errorCode == 0){
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							mHandler.sendEmptyMessage(SET_DEFAULT_ADDR_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							Message message =  new Message();
							message.what = SET_DEFAULT_ADDR_FAIL;
							message.obj = mSetState.errorDetail;
							mHandler.sendMessage(message);
						}
					} catch (WeiboException e) {
					    if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            // Marks set-default as the operation to redo after login.
                            mErrorCode = 0x0003;
                            mHandler.sendEmptyMessage(11332);
                        } else{
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            Message msg = new Message();
                            msg.what = 11820;
                            msg.obj = mContext.getResources().getString(e.getStatusCode());
                            mHandler.sendMessage(msg);
                        }
					}
				};
			}.start();
		}else{
			mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            mHandler.sendEmptyMessage(11116);
		}
	}
	
	/**
	 * Switches the adapter's edit flag and redraws every visible row with or without the edit
	 * controls.
	 */
	public void showEditLayout(boolean isShow){
		mAdapter.mIsEdit = isShow;
		mAdapter.notifyDataSetChanged();
	}

    private void updateListView() {
    	// The edit button is hidden while there are no addresses; case 11111 shows it again once a
    	// refresh brings rows.
    	if(mAddressList==null||mAddressList.size()==0){
    		mEditAddress.setVisibility(View.GONE);
    	}else{
    		mEditAddress.setVisibility(View.VISIBLE);
    	}
        // The old adapter is notified, then replaced by a new one over the same list, so the list
        // starts out of edit mode through a fresh adapter.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
        mAdapter = new AddressAdapter(mContext,mAddressList,mHandler);
        
        // The footer is added only the first time, because this method runs again after every
        // first load and every edit. It must be in place before setAdapter, as older ListView
        // versions require.
        if(mListView.getFooterViewsCount() == 0){
        mFootView = (LinearLayout) LayoutInflater
                .from(this).inflate(R.layout.address_footview, null);
        	mListView.addFooterView(mFootView);
        }
        mListView.setAdapter(mAdapter);
    }

    private void showProgressDialog(String str) {
        // A new dialog is created for each call; hideProgressDialog closes only the one stored
        // here.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(str);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Clearing the field after dismiss makes later calls, such as the one in onDestroy, do
        // nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// A position equal to the list size is taken as the footer row and opens the add screen;
		// with three addresses that is position 3.
		if(position == mAddressList.size()){
    		Intent intent = new Intent(mContext,AddAddressActivity.class);
            startActivityForResult(intent, REFRESH_CODE);
    	}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        // Only the key-up of Back is consumed, and it returns RESULT_OK like the back button. The
        // key-down and all other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }
	
	@Override
	protected void onDestroy() {
	    // The dialog is dismissed here so that it is not left open after the activity is
	    // destroyed.
	    hideProgressDialog();
	    System.gc();
	    super.onDestroy();
	}
	
	// loadType: 501 首次加载, 502 下拉刷新
	public void getAddressList(final int loadType){
        // On every path, 11113 or 11111 (chosen by loadType) is sent, so the dialog or the refresh
        // animation always ends. The only difference is which toast is sent with it.
        if (PriviLiaCommon.verifyNetwork(mContext)) {
            new Thread() {
                public void run() {
                    try {
                        mAddress = PriviLiaCommon.getPriviLiaInfo().getAddressList();
                        // A null response sends 11118 with no text, so the toast uses the generic
                        // text. A nonzero errorCode sends the server's detail instead. A null
                        // addressList with errorCode 0 leaves the current rows unchanged.
                        if(mAddress!=null){
                        	if(mAddress.state.errorCode == 0){
                        		if(mAddress.addressList!=null){
                        			// The list is cleared and refilled in place rather than
                        			// replaced, because the adapter holds this same list object.
                        			// That happens on the UI thread, ahead of the message that
                        			// notifies.
                        			final List<PriviLiaEntity.Address> addresses = mAddress.addressList;
                        			runOnUiThread(new Runnable() {
                        				public void run() {
                        					if(mAddressList!=null&&mAddressList.size()!=0){
                        						mAddressList.clear();
                        					}
                        					mAddressList.addAll(addresses);
                        				}
                        			});
                        		}
                        	}else{
                    			Message message =  new Message();
                    			message.what = 11118;
                    			message.obj = mAddress.state.errorDetail;
                    			mHandler.sendMessage(message);
                    	    }
                        }else{
                        	mHandler.sendEmptyMessage(11118);
                        }
                        // The completion message is sent after the runnable is posted to the same
                        // UI queue, so the redraw sees the refilled list.
                        switch (loadType) {
                        case 501:
                            mHandler.sendEmptyMessage(11113);
                            break;
                        case 502:
                            mHandler.sendEmptyMessage(11111);
                            break;
                        }

                    } catch (WeiboException e) {
                        // The completion message goes first to close the dialog or end the
                        // refresh. Then mErrorCode records which load to redo, and 11332 opens the
                        // login screen.
                        if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                            switch (loadType) {
                            case 501:
                                mHandler.sendEmptyMessage(11113);
                                mErrorCode = 0x0000;
                                break;
                            case 502:
                                mHandler.sendEmptyMessage(11111);
                                mErrorCode = 0x0001;
                                break;
                            }
                            mHandler.sendEmptyMessage(11332);
                        } else {
                            switch (loadType) {
                            case 501:
                                mHandler.sendEmptyMessage(11113);
                                break;
                            case 502:
                                mHandler.sendEmptyMessage(11111);
                                break;
                            }
                            Message msg = new Message();
                            msg.what = 11820;
                            msg.obj = mContext.getResources().getString(e.getStatusCode());
                            mHandler.sendMessage(msg);
                        }
                    }

                };
            }.start();
        } else {
            // With no network the load ends at once and the network toast follows.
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
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			setResult(RESULT_OK);
            finish();
			break;
		case R.id.modifybtn:
			// The button text holds the mode. "modify" enters edit mode and hides the back button
			// so the user cannot leave mid-edit, and "complete" reverses both.
			if(mEditAddress.getText().equals(getResources().getString(R.string.modify))){
				showEditLayout(true);
				mEditAddress.setText(getResources().getString(R.string.complete));
				mBackBtn.setVisibility(View.GONE);
			}else if(mEditAddress.getText().equals(getResources().getString(R.string.complete))){
				showEditLayout(false);
				mEditAddress.setText(getResources().getString(R.string.modify));
				mBackBtn.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView listView, int state) {
		// Builds a timestamp for every state change. The month is zero-based, so 1 is added.
		// Minutes and seconds are not zero-padded, so 9 hours, 5 minutes and 7 seconds show as
		// "9:5:7".
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        mRefreshViewLastUpdated.setText(getResources().getString(R.string.updatetime)+(month+1)+"/"+day+"/"+year+" "+hour+":"+min+":"+sec);
		switch(state){
		// Only state 3 from the widget starts a reload; it reaches getAddressList(502) through
		// case 11110.
		case 3:
            mHandler.sendEmptyMessage(11110);
			break;
		}
	}

}
