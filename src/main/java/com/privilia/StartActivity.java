/*
 * Hosts the app's five tab screens and does the startup work around them. On creation it installs
 * a process-wide uncaught exception handler and restores the saved access token, refresh token and
 * expiry from the "winxuanaccount" preferences into PriviLiaCommon. It then starts a background
 * upgrade check, registers a connectivity receiver and builds the tabs. The upgrade check runs on
 * a worker thread that stores its reply in mVersion and posts to mHandler, so the dialog is shown
 * on the UI thread. Intents delivered through onNewIntent switch the visible tab and keep
 * PriviLiaCommon.mCurrentTab in step with the tab order set in initTabActivity.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.Toast;

import com.privilia.exception.ExceptionHandler;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.tab.TabActivity;
import com.privilia.tab.TabHost;

import sinaweibo.WeiboException;

public class StartActivity extends TabActivity {
	
	public final static String HOME = "Home";
	public final static String SEARCH = "Search";
	public final static String CATEGORY = "Category";
	public final static String MORE = "More";
	public final static String SHOPPINGCART = "Shoppingcart";
	
	private TabHost mTabHost;
	private Context mContext;
	private Display mDisplay;
	/**
	 * True only between registerNetWorkMonitor and onDestroy, so onDestroy never unregisters a
	 * receiver that is not registered; Android rejects that with an IllegalArgumentException.
	 */
	private boolean mIsRegisterReceiver = false;
	
	public final static int NORMAL = 1;

	public static long mNewStatus = 0;
	public static long mAtMeStatus = 0;
	public static long mCommentStatus = 0;
	
	/**
	 * Written by the upgrade-check worker thread, then read on the UI thread and by the download
	 * thread; the dialog is only posted after it has been set.
	 */
	private PriviLiaEntity.Version mVersion; 
	/**
	 * Message codes handled by mHandler: SHOW_UPGRADE_DIALOG is posted by checkUpgrade, and
	 * NO_NEW_VERSION shows a toast when received.
	 */
	public final static int SHOW_UPGRADE_DIALOG = 10001;
	public final static int SHOW_SERVICE_NOTIFY = 10002;
	public final static int NO_NEW_VERSION = 11315; 
    
	/**
	 * Result code a child activity can return to close this activity as well, handled in
	 * onActivityResult.
	 */
	public final static int RESULT_EXIT = 702;
	public final static int TAB = 0;
	public final static int RESULT_LOGIN = 20001;
	
	//intent actions
	public final static String SWITCH_TAB = "switch_tab";
	public final static String ACTION_NETWORK_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public final static String PAY_AFTER = "pay_after";
	
	public final static String CATEGORY_TAB = "category_tab";
	public final static String SEARCH_TAB = "search_tab";
	public final static String MORE_TAB = "more_tab";
	public final static String ISNOTIFY = "isNotify";
	
	protected AlertDialog mUpgradeNotifyDialog;
	protected AlertDialog mDownDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// setDefaultUncaughtExceptionHandler is static on Thread, so this covers every thread in
		// the process, not just the current one.
		Thread.currentThread().setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		
        mContext = this;
        
		mDisplay = getWindowManager().getDefaultDisplay();
		
        PriviLiaCommon.verifyNetwork(mContext);
        
        // 读取本地账号 
        SharedPreferences sp = mContext.getSharedPreferences("winxuanaccount",MODE_PRIVATE);
        
        // Missing keys fall back to an empty token and an expiry of 0; only a non-empty access
        // token is pushed into the shared info object below.
        PriviLiaCommon.mPriviLiaAccessToken = sp.getString(
        						             "winxuantoken", "");
        PriviLiaCommon.mPriviLiaRefreshToken = sp.getString(
				                             "winxuanrefreshtoken", "");
        PriviLiaCommon.mPriviLiaExpired = sp.getLong("winxuanexpired", 0);
        if (!PriviLiaCommon.mPriviLiaAccessToken.equals("")) {
        	PriviLiaCommon.getPriviLiaInfo().setAccessToken();
        }
        
        //check version, if needed，then update
        PriviLiaEntity.TellInfo tellInfo = PriviLiaCommon.getPriviLiaInfo().getTellInfo(mContext, mDisplay);
        // When getTellInfo returns null, no upgrade check is made at all.
        if (tellInfo != null) {
        	checkUpgrade(tellInfo);
        }
        
        //register network receiver
        registerNetWorkMonitor();
        // The receiver is registered before the tabs exist; its SWITCH_TAB branch uses mTabHost,
        // which initTabActivity sets right after.
        initTabActivity();
        
	}
    
    
    
	/**
	 * Registered at runtime with an explicit filter, so the receiver lives only as long as this
	 * activity; onDestroy undoes it.
	 */
	private void registerNetWorkMonitor() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ACTION_NETWORK_CHANGE);
    	registerReceiver(mReceiver, filter);
    	mIsRegisterReceiver = true;
    }
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back-key ACTION_DOWN returns false without reaching super, so the default back
		// handling in super is skipped for that press; all other keys, and the back key's
		// ACTION_UP, go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public void initTabActivity(){
		 
		 mTabHost = getTabHost();
		 // Tabs are cleared first so a repeated call does not append a second set. The add order
		 // below fixes the indices stored in PriviLiaCommon.mCurrentTab: Home 0, Search 1, Category
		 // 2, Shoppingcart 3, More 4.
		 mTabHost.clearAllTabs();
		 // 重点页
		     Intent mainTab = new Intent().setClass(this, MainTab.class);
		     // The tag string given to newTabSpec is what setCurrentTabByTag matches in
		     // onNewIntent and in the receiver.
		     Drawable dr = mContext.getResources().getDrawable(R.drawable.selector_tab_home);
		     mTabHost.addTab(mTabHost.newTabSpec(HOME)
		                     .setIndicator(getResources().getString(R.string.home_tab), dr)
		                     .setContent(mainTab));
		     
		     // 搜索页
		     dr = mContext.getResources().getDrawable(R.drawable.selector_tab_search);
		     Intent searchTab = new Intent().setClass(this, SearchTab.class);
		     mTabHost.addTab(mTabHost.newTabSpec(SEARCH)
					         .setIndicator(getResources().getString(R.string.search_tab), dr)
					         .setContent(searchTab));
		     
		     dr = mContext.getResources().getDrawable(R.drawable.selector_tab_category);
		     Intent categoryTab = new Intent().setClass(this, CategoryTab.class);
		     mTabHost.addTab(mTabHost.newTabSpec(CATEGORY)
			                 .setIndicator(getResources().getString(R.string.category_tab), dr)
			                 .setContent(categoryTab));
		     
		     dr = mContext.getResources().getDrawable(R.drawable.selector_tab_shoppingcart);
		     Intent shoppingcartTab = new Intent().setClass(this, ShoppingCartTab.class);
		     // Only this tab passes NORMAL as a third argument to setIndicator.
		     mTabHost.addTab(mTabHost.newTabSpec(SHOPPINGCART)
		                     .setIndicator(getResources().getString(R.string.shoppingcart_tab), dr, NORMAL)
		                     .setContent(shoppingcartTab));
		     
		     dr = mContext.getResources().getDrawable(R.drawable.selector_tab_more);
		     Intent moreTab = new Intent().setClass(this, MoreTab.class);
		     mTabHost.addTab(mTabHost.newTabSpec(MORE)
		                     .setIndicator(getResources().getString(R.string.more_tab), dr)
		                     .setContent(moreTab));
		     
	 }
	 
	 /**
	  * Called when an intent reaches the already running instance. Each recognised action selects
	  * a tab by tag and stores its index in PriviLiaCommon.mCurrentTab; an unknown action changes
	  * nothing, and an intent without an action skips even the super call.
	  */
	 protected void onNewIntent(Intent intent) {
		 
		 if (intent != null) {
			 if (intent.getAction() != null) {
				 
			     if (intent.getAction().equals(SWITCH_TAB)) {
			    	//navigate to the home page
			    	 mTabHost.setCurrentTabByTag(HOME);
			    	 PriviLiaCommon.mCurrentTab = 0;
		    	 
			     } else if (intent.getAction().equals(PAY_AFTER)) {
			    	//pay successfully, then go to the cart page
			    	 ShoppingCartTab.mIsRefresh = true;
			    	 mTabHost.setCurrentTabByTag(SHOPPINGCART);
			    	 PriviLiaCommon.mCurrentTab = 3;
			    	 
			     } else if (intent.getAction().equals(CATEGORY_TAB)) {
			    	 mTabHost.setCurrentTabByTag(CATEGORY);
			    	 PriviLiaCommon.mCurrentTab = 2;
			    	 
			     } else if (intent.getAction().equals(SEARCH_TAB)) {
			    	 mTabHost.setCurrentTabByTag(SEARCH);
			    	 PriviLiaCommon.mCurrentTab = 1;
			    	 
			     } else if (intent.getAction().equals(MORE_TAB)) {
			    	 mTabHost.setCurrentTabByTag(MORE);
			    	 PriviLiaCommon.mCurrentTab = 4;
			     }
			     
			     super.onNewIntent(intent);
			 }
		 }
		 
	 }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("StartActivity", "onDestroy");
	    super.onDestroy();
	    
	    // super.onDestroy runs first; the flag is cleared before unregistering, so a second pass
	    // cannot unregister again.
	    if (mIsRegisterReceiver) {
	    	mIsRegisterReceiver = false;
	    	unregisterReceiver(mReceiver);
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A child returning RESULT_EXIT closes this activity too; every other result goes to the
		// default handling.
		if (resultCode == RESULT_EXIT) {
			this.finish();
		} 
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}  
    
    //检查升级，如服务器返回需要更新则提示升级
    private void checkUpgrade(final PriviLiaEntity.TellInfo tellInfo) {
    	// The network check and the clientUpgrade call run off the UI thread. Only a reply with
    	// errorCode 0 and needUpdate set posts SHOW_UPGRADE_DIALOG; a null reply or a
    	// WeiboException leaves no dialog, the exception only printed.
    	new Thread(){ 
        	@Override
        	public void run(){             
        		if (PriviLiaCommon.verifyNetwork(mContext)) {
        			try {     
        				mVersion = PriviLiaCommon.getPriviLiaInfo().clientUpgrade(
        						tellInfo.sign,
        						tellInfo.name, tellInfo.size, tellInfo.appVersion, 
        						tellInfo.systemVersion,
        						tellInfo.network, tellInfo.operators);
        				if (mVersion != null) {
        					if ((mVersion.state.errorCode == 0) && (mVersion.needUpdate == true)) {
        						mHandler.sendEmptyMessage(SHOW_UPGRADE_DIALOG);
        					} 
        				}
        			} catch (WeiboException e) {
        				e.printStackTrace(); 
        			}
        		} 
        	}
        }.start();
    }
    

    
    /**
	 * 显示提示对话框
	 */
   private void showUpgradeDialog() {
	 	// Item order matters: index 0 is upgrade and index 1 is decline, matching the cases of the
	 	// switch below.
	 	final String[] items = { 
	 			getString(R.string.upgrade), getString(R.string.not_upgrade) };

	 	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			 	.setTitle(R.string.softerware_upgrade)
			 	.setItems(items, new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int which) {

       				switch (which) {
       					// Choosing upgrade starts the download on its own thread and then finishes
       					// this activity at once, without waiting for the download.
       					case 0:
       						// 下载
       					    new Thread() {
							     @Override
       					    	 public void run() {
       					    		 // versionInfo may be null even when an update was flagged;
       					    		 // then nothing is downloaded.
       					    		 if ((mVersion != null) && (mVersion.versionInfo != null)) {
       					    		
       					    		    //download latest version
       					    		    PriviLiaCommon.getPriviLiaInfo().upgradeApp(mContext, mVersion.versionInfo.updateAddress);
       					    		 }
       					    	 }
       					    }.start();
       						 		
       						// 关闭对话框并退出
       				        if (mUpgradeNotifyDialog != null) {
                			    mUpgradeNotifyDialog.dismiss();
                			    ((Activity) mContext).finish();
                		      }
       						 		
       						break;
       					case 1:
       		   						
       						// 取消
       				       if (mUpgradeNotifyDialog != null) {
                			    mUpgradeNotifyDialog.dismiss();
                		      }
       						
       						break;
        			   }
        		   }
                });
	 	
	 	// show() returns the dialog, kept so the click handler can dismiss it.
	 	mUpgradeNotifyDialog = builder.show();
	}	
    
	/**
	 * Reacts to connectivity broadcasts by toasting the new state and storing it in
	 * PriviLiaCommon. Example: an active but disconnected network toasts network_error plus a
	 * space and its type name, and stores false.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean netWorkConnected = false;
	    	
			if (intent.getAction().equals(ACTION_NETWORK_CHANGE)) {
				//get current network information
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetwork = connectivityManager.getActiveNetworkInfo();
				
				if (mNetwork != null) {
					if (mNetwork.isConnected()) {
					    netWorkConnected = true;
					    Toast.makeText(context, mContext.getResources().getString(R.string.message_net_connect) + mNetwork.getTypeName(),  Toast.LENGTH_SHORT).show();
						
					} else {
						Toast.makeText(context, mContext.getResources().getString(R.string.network_error) + " " + mNetwork.getTypeName(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
				
				// Runs for every connectivity broadcast, so the stored state is false whenever
				// there is no active network or it is not connected.
				PriviLiaCommon.setNetWorkState(netWorkConnected);
	    	
			} else if (intent.getAction().equals(SWITCH_TAB)) {
				//navigate to the home page
				mTabHost.setCurrentTabByTag(HOME);
				PriviLiaCommon.mCurrentTab = 0;
				
			}
	    	
        }
    };
    
    
    
    /**
     * Created as a field while the activity is built on the UI thread, so messages sent from
     * worker threads are handled there, where dialogs and toasts may be shown.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		switch (msg.what) {
    		
    		    case SHOW_UPGRADE_DIALOG:
    			     // 显示发现新版本
    			     showUpgradeDialog();
    			     break;
    			     
    		    case NO_NEW_VERSION:
    		    	 Toast.makeText(getApplicationContext(), 
    		    			  getResources().getString(R.string.nonewversion),
    		        	      Toast.LENGTH_LONG).show();
    		    	 break;
    	    }
    	}		
    };

}
