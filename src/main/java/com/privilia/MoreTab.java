/*
 * Builds the "more" tab: two grids of modules read from XML assets, a login/logout button, a
 * greeting-and-balance line, and a client-upgrade check. Grid taps launch the activity class named
 * in each module entry, or start the upgrade check when an entry has no class name. Network calls
 * run on plain worker threads. Those threads post message codes to mHandler, which shows or hides
 * the progress dialog, toasts and dialogs on the main thread. The static mIsRefresh flag decides
 * whether onResume reloads the login state, and onPause raises the matching flags of the other
 * tabs.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.MoreAppAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.MoreModule;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 更多
 */
public class MoreTab extends Activity implements AdapterView.OnItemClickListener,
		android.view.View.OnClickListener{
	/**
	 * Entries parsed from the account asset. Names and icons are appended in this same order, so a
	 * grid position indexes this list directly in onItemClick.
	 */
	private List<MoreModule.ModuleInfo> mAccountAppList = new ArrayList<MoreModule.ModuleInfo>();
	/**
	 * Parallel to mAccountAppList and handed to the account grid's adapter together with
	 * mAccountAppIcons.
	 */
	private List<String> mAccountAppNames;
	private List<Drawable> mAccountAppIcons;
	/**
	 * Entries parsed from the project asset, indexed by project grid position in the same way as
	 * the account list.
	 */
	private List<MoreModule.ModuleInfo> mProjectAppList = new ArrayList<MoreModule.ModuleInfo>();
	private List<String> mProjectAppNames;
	private List<Drawable> mProjecttAppIcons;
	private GridView mAccountGrid, mProjectGrid;
	private MoreAppAdapter mAccountAdapter, mProjectAdapter;
	private Context mContext;
	private Button mLoginBtn;
	private TextView mBanlceView;
	private RelativeLayout mBanlceLayout;
	/**
	 * Request code for LoginActivity, used both by the login button and by the SHOW_LOGIN message.
	 */
	public static final int LOGIN_REQUEST = 1132;
	/**
	 * Posted when the server reports that the login is no longer valid; the handler then opens
	 * LoginActivity.
	 */
	public static final int SHOW_LOGIN = 11332;

	private ProgressDialog mProgressDialog;
	/**
	 * Static and shared across tabs. onResume reloads only while it is true and clears it at once,
	 * so later resumes skip the reload until some other code sets it again.
	 */
	public static boolean mIsRefresh = true;
	private Display mDisplay;
	/**
	 * Written by checkUpgrade's worker thread and read later by showUpgradeDialog's download
	 * thread.
	 */
	private PriviLiaEntity.Version mVersion;
	public static final int NO_NEW_VERSION = 1115;
	public static final int SHOW_UPGRADE_DIALOG = 1116;
	/**
	 * Request code for activities launched from the account grid; an OK result makes
	 * onActivityResult recheck the login.
	 */
	public static final int GET_ACCOUNT_INFO = 1136;
	private PriviLiaEntity.Users mUser;
	public static final int SHOW_ACCOUNT_INFO = 11036;
	/**
	 * Kept so that the dialog's own item listener can dismiss it.
	 */
	protected AlertDialog mUpgradeNotifyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_tab);
		// Passed to getTellInfo when an upgrade check gathers device details.
		mDisplay = getWindowManager().getDefaultDisplay(); 
		mContext = this;
		initComponent();
	}

	/**
	 * 初始化控件
	 */
	private void initComponent(){
		// The lists must exist before the load methods run, because those methods append to them.
		mAccountAppNames = new ArrayList<String>();
		mAccountAppIcons = new ArrayList<Drawable>();
		mProjectAppNames = new ArrayList<String>();
		mProjecttAppIcons = new ArrayList<Drawable>();
		mAccountGrid = (GridView)findViewById(R.id.account_grid);
		mAccountGrid.setOnItemClickListener(this);
		mProjectGrid = (GridView)findViewById(R.id.project_grid);
		mProjectGrid.setOnItemClickListener(this);
		mBanlceView = (TextView)findViewById(R.id.balance_text);
		mLoginBtn = (Button)findViewById(R.id.loginbtn);
		mLoginBtn.setOnClickListener(this);
		mBanlceLayout = (RelativeLayout)findViewById(R.id.balance_layout);
		loadAccountAppData();
		loadProjectAppData();
		// The adapters get the lists only after both loads have filled them.
		mAccountAdapter = new MoreAppAdapter(mContext, mAccountAppNames, mAccountAppIcons);
		mAccountGrid.setAdapter(mAccountAdapter);
		mProjectAdapter = new MoreAppAdapter(mContext, mProjectAppNames, mProjecttAppIcons);
		mProjectGrid.setAdapter(mProjectAdapter);
	}

	@Override
	protected void onResume() {
		if (mIsRefresh) {
			// Records this tab's index, 4, in the shared current-tab field.
			PriviLiaCommon.mCurrentTab = 4;
			mIsRefresh = false;
			if (FeatureFunction.verifyLogin()) {
				mLoginBtn.setText(mContext.getResources().getString(R.string.exit_login));
				// Code 11112 shows a progress dialog with the loading text. Every outcome of
				// getAccountInfo except a WeiboException first posts 11113, which hides it again.
				Message message = new Message();
				message.what = 11112;
				message.obj = mContext.getResources().getString(R.string.loading);
				mHandler.sendMessage(message);
				getAccountInfo();
			} else {
				mLoginBtn.setText(mContext.getResources().getString(R.string.login));
				// A logged-out user sees no balance line.
				mBanlceLayout.setVisibility(View.GONE);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Raising these flags makes each of those tabs reload the next time it resumes.
		CategoryTab.isRefresh = true;
		SearchTab.mIsRefresh = true;
		ShoppingCartTab.mIsRefresh = true;
		super.onPause();
	}

	/**
	 * 更多项数据加载
	 */
	private void loadAccountAppData(){
		InputStream in;
		try {
			in = getAssets().open("accountappfile.xml");
			MoreModule moreModule = new MoreModule();
			mAccountAppList = moreModule.readXml(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < mAccountAppList.size(); i++) {
			String imagename = mAccountAppList.get(i).iconname;
			mAccountAppNames.add(mAccountAppList.get(i).modulename);
			// Icons are resolved by name through getResourceByReflect, so an unknown icon name
			// shows the fallback drawable instead of failing.
			mAccountAppIcons.add(mContext.getResources().getDrawable(getResourceByReflect(imagename)));
		}
	}
	/**
	 * 项目数据加载
	 */
	private void loadProjectAppData(){
		InputStream in;
		try {
			in = getAssets().open("projectappfile.xml");
			MoreModule moreModule = new MoreModule();
			mProjectAppList = moreModule.readXml(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < mProjectAppList.size(); i++) {
			String imagename = mProjectAppList.get(i).iconname;
			mProjectAppNames.add(mProjectAppList.get(i).modulename);
			mProjecttAppIcons.add(mContext.getResources().getDrawable(getResourceByReflect(imagename)));
		}

	}
	/**
	 * Looks up the static field named imageName on R.drawable. Any exception, including a missing
	 * field, yields R.drawable.myordericon and a debug log. Example: a name with no matching
	 * drawable throws NoSuchFieldException, and the method returns the fallback id.
	 */
	public int getResourceByReflect(String imageName){
		Field field;
		int r_id;
		try {
			field = R.drawable.class.getField(imageName);
			// The field is static, so Field.getInt ignores its object argument.
			r_id=field.getInt(field.getName());
		} catch (Exception e) {
			r_id=R.drawable.myordericon;
			Log.d("ERROR","PICTURE NOT FOUND!");
		}
		return r_id;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// One listener serves both grids; the parent view's id chooses which module list the
		// position indexes.
		switch(parent.getId()){
			case  R.id.account_grid:
				String accountclassname = mAccountAppList.get(position).moduleclassname;
				if(null != accountclassname && !accountclassname.equals("")){
					try {
						// The class named in the XML is resolved at runtime. An unknown name only
						// prints the ClassNotFoundException, and nothing opens.
						Class<?> className = Class.forName(accountclassname);
						try {
							// The created instance is discarded. If instantiation throws, the
							// intent is never started.
							className.newInstance();
							Intent intent = new Intent(this, className);
							// Started for a result so that onActivityResult can pick up a login
							// made inside that activity.
							startActivityForResult(intent, GET_ACCOUNT_INFO);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.project_grid:
				String name = mProjectAppList.get(position).moduleclassname;
				Log.e("name////", "====="+name);
				if(name != null && !name.equals("")){
					try {
						Class<?> className = Class.forName(name);

						// The entry's id must parse as an integer. Ids 3 and 5 open the class with
						// url and title extras, id 1 opens nothing, and any other id opens the
						// class with no extras.
						switch (Integer.parseInt(mProjectAppList.get(position).id)) {
							case 3: //服务条款
								Intent serviceintent = new Intent(this,className);
								serviceintent.putExtra("url", "http://www.bookstore.example/fragment/41");
							     serviceintent.putExtra("title",mContext.getResources().getString(R.string.service_item));
							     startActivity(serviceintent);
								break;
							case 5: //帮助
								Intent helpintent = new Intent(this,className);
								helpintent.putExtra("url", "http://www.bookstore.example/fragment/42");	
								helpintent.putExtra("title",mContext.getResources().getString(R.string.help));
								startActivity(helpintent);
								break;
							case 1:

								break;
	
							default:
								Intent intent = new Intent(this, className);
								startActivity(intent);
								break;
						} 
    				} catch (ClassNotFoundException e) {
							e.printStackTrace();
					}
				} else {
					// An entry without a class name runs the upgrade check. When getTellInfo
					// returns null, the tap does nothing.
					PriviLiaEntity.TellInfo tellInfo = PriviLiaCommon
							.getPriviLiaInfo().getTellInfo(mContext, mDisplay);
					if (tellInfo != null) {
						Message message = new Message();
						message.what = 11112;
						message.obj = mContext.getResources().getString(
								R.string.checking_upgrade);
						mHandler.sendMessage(message);
						// The progress dialog is posted first, and checkUpgrade's result messages
						// later replace or hide it.
						checkUpgrade(tellInfo);
					}
				}

				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.loginbtn:
				// The login state is read from the button label: a label equal to the login string
				// means logged out.
				if (mLoginBtn.getText().toString().trim().equals(
						mContext.getResources().getString(R.string.login))) {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
				} else {
					// Logout clears the whole preferences file. The reads that follow therefore
					// store each key's default in the shared fields: an empty token, an empty
					// refresh token and an expiry of 0.
					SharedPreferences preferences = mContext
							.getSharedPreferences("winxuanaccount", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					editor.commit();
					PriviLiaCommon.mPriviLiaAccessToken = preferences.getString("winxuantoken", "");
					PriviLiaCommon.mPriviLiaRefreshToken = preferences.getString("winxuanrefreshtoken", "");
					PriviLiaCommon.mPriviLiaExpired = preferences.getLong("winxuanexpired", 0);
					// Resets the cart count and hides the shared cart badge if it has been
					// created.
					PriviLiaCommon.mCartCount = 0;
					if (PriviLiaCommon.mCountText != null) {
						PriviLiaCommon.mCountText.setVisibility(View.GONE);
					}
					if (!PriviLiaCommon.mPriviLiaAccessToken.equals("")) {
						PriviLiaCommon.getPriviLiaInfo().setAccessToken();
					}
					// Restores the logged-out look: login label, empty balance text and hidden
					// balance line.
					mLoginBtn.setText(mContext.getResources().getString(R.string.login));
					mBanlceView.setText("");
					mBanlceLayout.setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Fetches the customer on a worker thread when the network is up. With errorCode 0 it posts
	 * 11113 and then, if a profile is present, SHOW_ACCOUNT_INFO. A nonzero code posts 11113, then
	 * 11118 with errorDetail. A null user posts 11113, then 11118 with no text, so the handler
	 * shows load_error.
	 */
	private void getAccountInfo() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						mUser = PriviLiaCommon.getPriviLiaInfo().getCustomer();
						if (mUser != null) {
							if (mUser.state.errorCode == 0) {
								mHandler.sendEmptyMessage(11113);
								if (mUser.profile != null) {
									Message message = new Message();
									message.what = SHOW_ACCOUNT_INFO;
									message.obj = mUser.profile;
									mHandler.sendMessage(message);
								}
							} else {
								mHandler.sendEmptyMessage(11113);
								Message message = new Message();
								message.what = 11118;
								message.obj = mUser.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11113);
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						// 5502: the login is no longer valid
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							// The handler hides the progress dialog and opens LoginActivity.
							mHandler.sendEmptyMessage(SHOW_LOGIN);
						} else {
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used as a string resource id for the
							// message text.
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}
			}.start();
		} else {
			// Code 11116 hides the progress dialog and shows the network error toast.
			mHandler.sendEmptyMessage(11116);
		}

	}

	/**
	 * 检查更新
	 * @param tellInfo
	 */
	private void checkUpgrade(final PriviLiaEntity.TellInfo tellInfo) {

		new Thread() {
			@Override
			public void run() {
				// Here the network check runs on the worker thread, while getAccountInfo checks it
				// before starting its thread.
				if (PriviLiaCommon.verifyNetwork(mContext)) {
					try {
						mVersion = PriviLiaCommon.getPriviLiaInfo().clientUpgrade(
								tellInfo.sign, tellInfo.name, tellInfo.size,tellInfo.appVersion,
                                tellInfo.systemVersion, tellInfo.network,tellInfo.operators);

						// A successful reply leads to a toast when needUpdate is false and to the
						// upgrade dialog when it is true.
						if (mVersion != null && mVersion.state.errorCode == 0) {
							if (!mVersion.needUpdate) {
								mHandler.sendEmptyMessage(NO_NEW_VERSION);
							} else {
								mHandler.sendEmptyMessage(SHOW_UPGRADE_DIALOG);
							}
						} else {
							mHandler.sendEmptyMessage(11113);
							Message message = new Message();
							message.what = 11118;
							// With a null reply, obj stays null and the handler falls back to the
							// load_error text.
							if (mVersion != null && mVersion.state != null) {
								message.obj = mVersion.state.errorDetail;
							}
							mHandler.sendMessage(message);
						}

					} catch (WeiboException e) {
						Message msg = new Message();
						msg.what = 11820;
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				} else {
					mHandler.sendEmptyMessage(11116);
				}
			}
		}.start();
	}

	private void showUpgradeDialog() {
		// Item 0 starts the upgrade and item 1 only closes the dialog.
		String[] items = {getString(R.string.upgrade),
				getString(R.string.not_upgrade) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.softerware_upgrade)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								new Thread() {
									public void run() {
										// Reads the version that checkUpgrade stored; a missing
										// version or versionInfo skips the download.
										if ( mVersion != null && mVersion.versionInfo != null) {
											PriviLiaCommon.getPriviLiaInfo().upgradeApp(
													mContext,
													mVersion.versionInfo.updateAddress
															);
										}
									};
								}.start();
								// After the download thread starts, the dialog is dismissed and
								// the activity finishes.
								if (mUpgradeNotifyDialog != null) {
									mUpgradeNotifyDialog.dismiss();
									// 退出应用程序	
									((Activity) mContext).finish();
								}
								break;
							case 1:
								if (mUpgradeNotifyDialog != null) {
									mUpgradeNotifyDialog.dismiss();
								}
								break;
						}
					}
				});
		// show returns the dialog, and keeping it lets the item listener above dismiss it.
		mUpgradeNotifyDialog = builder.show();
	} 

	private void showProgressDialog(String message) {
		// Each call builds a new dialog and replaces the reference, so hideProgressDialog
		// dismisses only the most recent one.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * hide progress dialog
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the reference makes repeated hide calls do nothing.
			mProgressDialog = null;
		}
	}

	/**
	 * The handler is created on the main thread, so every message that a worker thread posts is
	 * handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 11113:
					hideProgressDialog();
					break;
				case 11112:
					String mess = (String) msg.obj;
					showProgressDialog(mess);
					break;
				case NO_NEW_VERSION:
					hideProgressDialog();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.nonewversion),
							Toast.LENGTH_LONG).show();
					break;
				case SHOW_UPGRADE_DIALOG:
					hideProgressDialog();
					showUpgradeDialog();
					break;
				// A null or empty text falls back to the timeout string.
				case 11820:
					hideProgressDialog();
					String error_Detail = (String)msg.obj;
					if(error_Detail == null || error_Detail.equals("")){
						error_Detail = mContext.getResources().getString(R.string.timeout);
					}
					Toast.makeText(mContext, error_Detail,
							Toast.LENGTH_LONG).show();
					break;
				// This case does not hide the dialog itself; each sender posts 11113 just before
				// it.
				case 11118:
					String errorDetail = (String) msg.obj;
					if (errorDetail == null || errorDetail.equals("")) {
						errorDetail = mContext.getResources().getString(
								R.string.load_error);
					}
					Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG)
							.show();
					break;
				case 11116:
					hideProgressDialog();
					Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					break;
				case SHOW_ACCOUNT_INFO:
					PriviLiaEntity.Profile profile = (PriviLiaEntity.Profile) msg.obj;
					mBanlceLayout.setVisibility(View.VISIBLE);
					// Example layout: greeting, display name, two spaces, balance label, then the
					// balance value.
					mBanlceView.setText(mContext.getResources().getString(
							R.string.customer_hello)
							+ profile.displayName
							+ "  "
							+ mContext.getResources()
							.getString(R.string.balance)
							+ profile.account.balance);
					break;
				case SHOW_LOGIN:
					hideProgressDialog();
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case LOGIN_REQUEST:
				// A successful login refreshes the label and balance the same way onResume does.
				if (resultCode == RESULT_OK) {
					mLoginBtn.setText(mContext.getResources().getString(R.string.exit_login));
					Message message = new Message();
					message.what = 11112;
					message.obj = mContext.getResources().getString(R.string.loading);
					mHandler.sendMessage(message);
					getAccountInfo();
				}
				break;
			case GET_ACCOUNT_INFO:
				if(resultCode == RESULT_OK){
					// The check runs only while the button still says login, so a login completed
					// inside the launched activity is shown here.
					if(mLoginBtn.getText().toString().trim().equals(mContext.getResources().getString(R.string.login))){
						if(FeatureFunction.verifyLogin()){
							mLoginBtn.setText(mContext.getResources().getString(R.string.exit_login));
							Message message = new Message();
							message.what = 11112;
							message.obj = mContext.getResources().getString(R.string.loading);
							mHandler.sendMessage(message);
							getAccountInfo();
						} 
					}
				}
				break;
		}

	}

	//重写dispatchKeyEvent
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	   // When Back is released, StartActivity is started with the "switch_tab" action and the
	   // event is consumed, so the release never reaches the default key handling.
	   if(event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(mContext, StartActivity.class);
			intent.setAction("switch_tab");
			startActivity(intent);
			return true;
	   }
	    return super.dispatchKeyEvent(event);
	}
}
